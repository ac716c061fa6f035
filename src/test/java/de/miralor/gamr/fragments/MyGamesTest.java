/*
 * Exercises the my-games tab for a user whose one game was installed and played through TestApp.
 * The game's row shows its level time, progress and coins, and a second install joins after a full
 * data load. The first test also follows the taps. The info icon starts the game's launcher
 * activity, or nothing once it has none. Find games opens the games page, and the row body opens
 * that game's detail page. The second test flips the game's stored install source to empty the
 * list and recreates the page's view by paging away and back. It then checks that the game returns
 * after a pause and resume.
 */
package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.currentPage;
import static de.miralor.gamr.TestApp.await;
import static de.miralor.gamr.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.utils.backend.DataLoader;

/**
 * My games of a user who installed Sky Racer through the app and played it for 700 s.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {
    private static final String SKYRACER = "com.example.stubgames.skyracer";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        // nanoTime makes the email unique per run, so registration never meets an account left by
        // an earlier test.
        TestApp.registerByEmail(app, "mygames" + System.nanoTime() + "@example.com");
        TestApp.installAndPlay(app, SKYRACER, 700);
    }

    @Test
    public void myGamesShowsTheInstalledGamesAndLeadsOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        // Tab 1 is my games; idle lets the pager switch before the page is read.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity_MyGamesFragment myGames = (MainActivity_MyGamesFragment) currentPage(main);
        ListView list = (ListView) myGames.getView().findViewById(R.id.listView);
        // INVISIBLE, not GONE, is asserted: the empty-list hint is hidden while a game is listed.
        assertEquals(View.INVISIBLE, myGames.getView().findViewById(R.id.nothing_installed).getVisibility());
        assertEquals(1, list.getCount());
        View row = row(list, "Sky Racer");
        assertTrue(((TextView) row.findViewById(R.id.units_minutes)).getText().toString().matches("18:(20|19)")); // level 3 lasts 1200 s, 100 (or 101) s of it played
        // The bar shows whole percent of the level time: 100 of 1200 s is 8.33, shown as 8.
        assertEquals(8, ((ProgressBar) row.findViewById(R.id.level_progress)).getProgress());
        assertEquals("100", ((TextView) row.findViewById(R.id.units_amount)).getText().toString());
        // The icon is set after the row is bound, so the test polls for it instead of checking
        // once.
        await(() -> ((ImageView) row.findViewById(R.id.icon_view)).getDrawable() != null);

        // A second game installed: the sync updates it and the list refreshes on "updateGameList".
        TestApp.install(app, "com.example.stubgames.dungeonquest", "Dungeon Quest");
        // No callback is passed; the test instead waits for the list to grow to two rows.
        DataLoader.getLoader().loadAllData(app, true, null);
        await(() -> list.getCount() == 2);
        row(list, "Dungeon Quest");

        tap(row(list, "Sky Racer").findViewById(R.id.info_icon));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(SKYRACER).getComponent(), started.getComponent());
        // Without a launcher activity the tap starts nothing.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(SKYRACER, SKYRACER + ".Main"));
        tap(row(list, "Sky Racer").findViewById(R.id.info_icon));
        assertNull(shadowOf(main).getNextStartedActivity());

        myGames.getView().findViewById(R.id.find_games).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentPage(main) instanceof MainActivity_GamesFragment);

        // The list found earlier is reused, so the following taps rely on the my-games page
        // keeping the same view while the games page showed.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        tap(row(list, "Sky Racer").findViewById(R.id.content_container));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentPage(main) instanceof MainActivity_GameFragment);
        assertEquals("Sky Racer", ((TextView) currentPage(main).getView().findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void gamesComingBackShowInTheListOfARecreatedPage() throws Exception {
        // setup() takes the activity through create, start and resume before the pager is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.main_pager);
        // false switches without smooth scrolling, so the page changes at once.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity_MyGamesFragment myGames = (MainActivity_MyGamesFragment) currentPage(controller.get());
        // The list empties, the page's view is left behind and made anew, then the games come back.
        installedThroughTheApp(false);
        // Page 3 is two pages from page 1, beyond ViewPager's default offscreen limit of one, so
        // page 1's view is destroyed and rebuilt when paging back.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt view reads the database, where Sky Racer is no longer marked as installed
        // through the app, so the empty hint shows.
        assertEquals(View.VISIBLE, myGames.getView().findViewById(R.id.nothing_installed).getVisibility());
        installedThroughTheApp(true);
        // The list is read right after resume with no wait, so the refresh must happen during the
        // resume itself.
        controller.pause().resume();
        ListView list = (ListView) myGames.getView().findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        row(list, "Sky Racer");
    }

    /**
     * Rewrites the install source of the Sky Racer row: WE keeps it in my games, and AFTER, as
     * this test shows, takes it out of the list.
     */
    private void installedThroughTheApp(boolean we) throws Exception {
        UpdateBuilder<GameEntity, Integer> update = DatabaseHelper.getHelper(app).getGameDao().updateBuilder();
        update.updateColumnValue("installSource", we ? GameEntity.InstallSource.WE : GameEntity.InstallSource.AFTER);
        update.where().eq("appId", SKYRACER);
        update.update();
    }

    /**
     * Idles first so pending adapter changes are laid out. Only rows currently laid out are
     * searched. An AssertionError with the name fails the test when none matches.
     */
    private static View row(ListView list, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.game_name_view)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
