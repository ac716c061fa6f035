/*
 * Tests the dialog fragments the main screen shows, found by the tags "rating_dialog" and
 * "surprise_dialog" and switched on through SharedPreferencesHelper flags or backend data. setUp
 * registers an account, and each test calls fresh again before building its activities. The rating
 * test clicks the same yes button twice: the first click thanks the user and records the rating,
 * the second opens the store and dismisses the dialog, and a later resume leaves it hidden. The
 * surprise test goes through the splash screen so that the granted bonus is loaded before the main
 * screen opens.
 */
package de.miralor.gamr.activities;

import static de.miralor.gamr.TestApp.click;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.adapters.MainActivity_PagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.fragments.MainActivity_WalletFragment;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * The dialogs the main screen shows when it comes to the front: the rating prompt and the
 * surprise bonus.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {
    /**
     * Set only in setUp; the fresh calls inside the tests do not reassign it, so preferences and
     * strings still go through this application.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "dialogs@example.com");
    }

    @Test
    public void ratingYesOpensTheStoreAndIsNotAskedAgain() throws Exception {
        TestApp.fresh();
        // Written after fresh and before the activity is built, so the flag is in place when the
        // main screen comes to the front.
        SharedPreferencesHelper.setShowRating(app, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        DialogFragment rating = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rating_dialog");
        // Kept and clicked twice: the first click changes the text and hides the left button, the
        // second opens the store.
        View yes = rating.getView().findViewById(R.id.buttonRight);
        click(yes);
        assertEquals(app.getString(R.string.dialog_rating_after_rating),
                ((TextView) rating.getView().findViewById(R.id.description)).getText().toString());
        assertFalse(rating.getView().findViewById(R.id.buttonLeft).isShown());
        assertTrue(SharedPreferencesHelper.getUserHasRated(app, false));

        // Same view as before; the dialog now stores that the user rated, so this click opens the
        // store.
        click(yes);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating_dialog"));

        // Asked for again, the user who rated is left alone.
        SharedPreferencesHelper.setShowRating(app, true);
        // A pause and resume brings the screen to the front again; idling the main looper runs any
        // posted dialog transaction, so the null check cannot pass merely because a commit is
        // still pending.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating_dialog"));
    }

    @Test
    public void theSurpriseShowsItsCoinsAndLeadsToTheWallet() throws Exception {
        // Granted to the registered user's UUID before fresh, so the splash screen's load finds
        // the 30-coin bonus.
        BACKEND.surprise(AndroidBackend.getInstance(app).getAndroidUser().getUUID(), 30);
        SharedPreferencesHelper.setNextSurprise(app, 0);
        TestApp.fresh();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda keep the intent it finds; polling stops at the first
        // non-null intent, which is then used to build the main screen.
        final Intent[] next = {null};
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();

        DialogFragment surprise = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("surprise_dialog");
        // Formatted with 30, the same amount granted to the backend above.
        assertEquals(app.getString(R.string.fragment_feed_surprise_dialog_description, 30),
                ((TextView) surprise.getView().findViewById(R.id.description)).getText().toString());
        click(surprise.getView().findViewById(R.id.positive_button));
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // The positive button has to move the pager to the wallet page.
        assertTrue(((MainActivity_PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof MainActivity_WalletFragment);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("surprise_dialog"));
        // -1 is the default passed in, so after the dialog the helper holds no other value for the
        // next surprise.
        assertEquals(-1, SharedPreferencesHelper.getNextSurprise(app, -1));
    }

    @Test
    public void aNewDialogShowsThroughATransaction() throws Exception {
        TestApp.fresh();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GamrDialog dialog = GamrDialog.getDialog(R.layout.dialog_default, "Title", "Body", "OK");
        // Showing through a transaction only commits it; the dialog exists and shows once the main
        // looper has run the commit.
        dialog.show(main.getSupportFragmentManager().beginTransaction(), "gamr");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
    }
}
