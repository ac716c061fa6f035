/*
 * Runs a registered user's main screen against the backend: setUp registers a new random email
 * each time, so games installed in one test do not show up in another. One test follows the splash
 * screen to the games page and waits for three games; one installs a game dated before sign-up,
 * leaves, plays a second game and comes back, then checks the coin count and each game's install
 * source; one checks the drawer's entries and opens pages through it and through displayView. The
 * installSource helper reads the stored game row by app id and is called both directly and inside
 * await conditions.
 */
package de.miralor.gamr.activities;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.currentPage;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.fragments.MainActivity_GameFragment;
import de.miralor.gamr.fragments.MainActivity_GamesFragment;
import de.miralor.gamr.fragments.MainActivity_PayoutPaypalFragment;

/**
 * A registered user's start: the splash screen loads the data and opens the main screen, which
 * syncs again whenever the user comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String SKYRACER = "com.example.stubgames.skyracer";
    private static final String DUNGEONQUEST = "com.example.stubgames.dungeonquest";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        // an account of its own for each test: the stand-in keeps what a test installs
        TestApp.registerByEmail(app, "main-" + UUID.randomUUID() + "@example.com");
        // Registration used the first application; every screen in the tests is built after this
        // call.
        TestApp.fresh();
    }

    @Test
    public void registeredUserReachesTheGamesList() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final Intent[] next = {null};
        // Captures the first started intent in the array, so the main screen is built from what
        // the splash screen passed on.
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTrue(currentPage(main) instanceof MainActivity_GamesFragment);
        RecyclerView games = (RecyclerView) main.findViewById(R.id.recycler);
        assertNotNull(games);
        // The games arrive asynchronously, so this polls the adapter until it holds three.
        await(() -> games.getAdapter().getItemCount() == 3);
    }

    @Test
    public void comingBackSyncsTheGamesInstalledSinceTheSignUp() throws Exception {
        // Dungeon Quest was on the phone before the sign-up.
        TestApp.install(app, DUNGEONQUEST, "Dungeon Quest");
        // A first install time of zero is earlier than the sign-up, and it is set before the main
        // screen starts so that its sync records the game as installed before.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(DUNGEONQUEST).firstInstallTime = 0;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The sync runs off the main thread, so the install source is polled rather than read
        // once.
        await(() -> installSource(DUNGEONQUEST) == GameEntity.InstallSource.BEFORE);

        // The user leaves, installs and plays Sky Racer, and comes back.
        controller.pause().stop();
        // Played while the screen is stopped, so only the sync on coming back can report it.
        TestApp.play(app, SKYRACER, 700);
        controller.restart().start().resume();
        String uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        TextView coins = (TextView) controller.get().findViewById(R.id.main_coins);
        // The expected text is built from the backend's current units plus the coins string rather
        // than a fixed number; waiting for it also means the sync has finished before the install
        // source is checked.
        await(() -> coins.getText().toString().equals(BACKEND.account(uuid).optInt("units") + " " + app.getString(R.string.coins)));
        assertEquals(GameEntity.InstallSource.WE, installSource(SKYRACER));
    }

    /**
     * Takes the first stored row for the app id and fails if there is none; the SQLException
     * becomes an AssertionError so the await lambdas can call this without a checked exception.
     */
    private GameEntity.InstallSource installSource(String appId) {
        try {
            return DatabaseHelper.getHelper(app).getGameDao().queryForEq(GameEntity.C_APP_ID, appId).get(0).getInstallSource();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void drawerAndDisplayViewOpenTheirPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after sign-up and with nothing played, the balance shown is 50 coins.
        assertEquals("50 " + main.getString(R.string.coins), ((TextView) main.findViewById(R.id.main_coins)).getText().toString());

        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        List<FragmentChooser> entries = new ArrayList<>();
        // Reads the drawer adapter's items in order, so the list comparison below checks order as
        // well as content.
        for (int i = 0; i < drawer.getCount(); i++) {
            entries.add((FragmentChooser) drawer.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList(FragmentChooser.GAMES, FragmentChooser.MY_GAMES, FragmentChooser.WALLET, FragmentChooser.MY_APPS,
                FragmentChooser.PAYOUT_PAYPAL, FragmentChooser.FAQ, FragmentChooser.INVITE, FragmentChooser.IMPRINT), entries);
        // The position comes from the list, so the click hits PAYOUT_PAYPAL wherever it sits; the
        // view is null and the id 0.
        drawer.performItemClick(null, entries.indexOf(FragmentChooser.PAYOUT_PAYPAL), 0);
        assertTrue(currentPage(main) instanceof MainActivity_PayoutPaypalFragment);
        assertTrue(((TabLayout) main.findViewById(R.id.main_tabs)).isShown());

        // Takes the second stored game, so at least two games must already be stored by the
        // screen's start.
        GameEntity game = DatabaseHelper.getHelper(app).getGameDao().queryForAll().get(1);
        Bundle args = new Bundle();
        args.putInt(MainActivity_GameFragment.KEY_ID_OF_GAME, game.getId());
        // The Bundle carries the game's id; idling the looper lets the page change run before the
        // checks.
        main.displayView(FragmentChooser.GAME, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentPage(main) instanceof MainActivity_GameFragment);
        assertEquals(game.getName(), ((TextView) main.findViewById(R.id.title_text_view)).getText().toString());
    }
}
