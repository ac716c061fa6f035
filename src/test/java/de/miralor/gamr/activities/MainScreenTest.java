package de.miralor.gamr.activities;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.fragments.MainActivity_GameFragment;
import de.miralor.gamr.fragments.MainActivity_GamesFragment;
import de.miralor.gamr.fragments.MainActivity_PayoutPaypalFragment;

/**
 * A registered user's start: the splash screen loads the data and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "main@example.com");
        TestApp.fresh();
    }

    @Test
    public void registeredUserReachesTheGamesList() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final Intent[] next = {null};
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTrue(currentPage(main) instanceof MainActivity_GamesFragment);
        RecyclerView games = (RecyclerView) main.findViewById(R.id.recycler);
        assertNotNull(games);
        await(() -> games.getAdapter().getItemCount() == 3);
    }

    @Test
    public void drawerAndDisplayViewOpenTheirPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("50 " + main.getString(R.string.coins), ((TextView) main.findViewById(R.id.main_coins)).getText().toString());

        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        List<FragmentChooser> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            entries.add((FragmentChooser) drawer.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList(FragmentChooser.GAMES, FragmentChooser.MY_GAMES, FragmentChooser.WALLET, FragmentChooser.MY_APPS,
                FragmentChooser.PAYOUT_PAYPAL, FragmentChooser.FAQ, FragmentChooser.INVITE, FragmentChooser.IMPRINT), entries);
        drawer.performItemClick(null, entries.indexOf(FragmentChooser.PAYOUT_PAYPAL), 0);
        assertTrue(currentPage(main) instanceof MainActivity_PayoutPaypalFragment);
        assertTrue(((TabLayout) main.findViewById(R.id.main_tabs)).isShown());

        GameEntity game = DatabaseHelper.getHelper(app).getGameDao().queryForAll().get(1);
        Bundle args = new Bundle();
        args.putInt(MainActivity_GameFragment.KEY_ID_OF_GAME, game.getId());
        main.displayView(FragmentChooser.GAME, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentPage(main) instanceof MainActivity_GameFragment);
        assertEquals(game.getName(), ((TextView) main.findViewById(R.id.title_text_view)).getText().toString());
    }
}
