/*
 * Tests that a registered user with the upgrade-information preference set is sent from the splash
 * screen to UpgradeActivity, whose continue button leads back to a new splash screen. That second
 * splash screen then goes on to MainActivity. setUp registers the user and sets the preference
 * before any activity is built. The test follows each hop by reading the intent the previous
 * activity started and building the next activity from it.
 */
package de.miralor.gamr.activities;

import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * The upgrade notice that the splash screen shows once.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Application from TestApp.fresh(), used to register the user and write the preference.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "upgrade@example.com");
        // With this set, the first splash screen must start UpgradeActivity rather than
        // MainActivity.
        SharedPreferencesHelper.setShowUpgradeInformation(app, true);
        TestApp.fresh();
    }

    @Test
    public void theUpgradeNoticeIsShownOnceAndLeadsBackToTheSplashScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent upgradeIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgradeIntent.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the intent the splash screen actually sent, so any extras it put there reach
        // the upgrade screen.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, upgradeIntent).setup().get();
        assertTrue(upgrade.findViewById(R.id.upgrade_description).isShown());
        // the app is already updated: the button goes on into it
        assertEquals("Continue", ((TextView) upgrade.findViewById(R.id.proceed_button)).getText().toString());
        assertTrue(upgrade.findViewById(R.id.proceed_button).performClick());
        // Runs what the click posted to the main looper; the restart intent is read only
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(upgrade.isFinishing());

        // This time the splash screen goes on to the main screen.
        SplashScreenActivity second = Robolectric.buildActivity(SplashScreenActivity.class, again).setup().get();
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local.
        final Intent[] next = {null};
        // The second start is polled through await until the shadow records it, unlike the first,
        // which is read directly after setup.
        await(() -> (next[0] = shadowOf(second).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
