/*
 * Checks the drawer's fourth entry, the my-apps grid. Of three installed packages, it shows two,
 * and only the one the backend rewarded for usage carries a badge. setUp installs the packages,
 * registers, has the backend reward the chess app, and calls fresh(). It then waits for a wallet
 * sync so the reward is on the phone before the activity starts. Tapping the plain app starts its
 * launch intent at once. Tapping the rewarded app first shows a dialog, and the app starts from
 * its positive button.
 */
package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static de.miralor.gamr.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.adapters.MainActivity_PagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.utils.backend.DataLoader;

/**
 * My apps: the user's other apps in a grid, those rewarded today with a badge; a tap starts the
 * app, on a rewarded one after the "app completed" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {
    private static final String NOTES = "com.example.notes";
    private static final String CHESS = "com.example.chess";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.install(app, NOTES, "Notes");
        TestApp.install(app, CHESS, "Chess");
        TestApp.install(app, "com.example.stubgames.skyracer", "Sky Racer");
        TestApp.registerByEmail(app, "apps@example.com");
        BACKEND.rewardUsageOther(AndroidBackend.getInstance(app).getAndroidUser().getUUID(), CHESS, 5);
        TestApp.fresh();
        // A one-element array because the lambda may only capture effectively final locals; await
        // polls the flag until the callback sets it.
        final boolean[] synced = {false};
        DataLoader.getLoader().getWalletDataFromServer(app, true, () -> synced[0] = true);
        await(() -> synced[0]);
    }

    @Test
    public void gridMarksTodaysRewardAndTapsStartTheApps() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Pinning position 3 first makes a reordered drawer fail here rather than open a wrong
        // page.
        assertEquals(FragmentChooser.MY_APPS, drawer.getItemAtPosition(3));
        drawer.performItemClick(null, 3, 0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        MainActivity_MyAppsFragment page = (MainActivity_MyAppsFragment)
                ((MainActivity_PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());

        // the partner game and the app itself are left out; the rewarded app comes last
        RecyclerView grid = (RecyclerView) page.getView();
        // The grid fills after the page is created, so await polls the count; an immediate check
        // could still see no items.
        await(() -> grid.getAdapter().getItemCount() == 2);
        View notes = grid.findViewHolderForAdapterPosition(0).itemView;
        View chess = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Notes", ((TextView) notes.findViewById(R.id.name_view)).getText().toString());
        assertEquals("Chess", ((TextView) chess.findViewById(R.id.name_view)).getText().toString());
        assertEquals(View.GONE, notes.findViewById(R.id.badge).getVisibility());
        assertEquals(View.VISIBLE, chess.findViewById(R.id.badge).getVisibility());

        // No dialog comes between this tap and the launch, since the notes app has no reward.
        tap(grid, notes);
        assertLaunched(main, NOTES);

        tap(grid, chess);
        // The dialog is looked up by its tag, the rewarded app's package name, in the page's child
        // fragment manager.
        GamrDialog completed = (GamrDialog) page.getChildFragmentManager().findFragmentByTag(CHESS);
        assertTrue(completed.getDialog().isShowing());
        // The app is launched only after this positive button; the assertion below consumes that
        // start.
        completed.getDialog().findViewById(R.id.positive_button).performClick();
        assertLaunched(main, CHESS);
    }

    /**
     * filterEquals compares action, data, type, component, package and categories but not extras.
     * getNextStartedActivity consumes each start, so successive calls check launches in order.
     */
    private void assertLaunched(MainActivity main, String packageName) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(app.getPackageManager().getLaunchIntentForPackage(packageName).filterEquals(started));
        assertEquals(packageName, started.getComponent().getPackageName());
    }
}
