/*
 * Checks the game page, the video screen and the fullscreen pictures for a newly registered user
 * who installed Sky Racer and played it for 700 s. setUp registers a fresh address, installs and
 * plays the game and loads its GameEntity, which every test reads: the page test opens it through
 * displayView and checks level progress, wallet, tour and launch button, then contrasts a game
 * that is not installed; the video test drives the player by hand to its end and back to the game
 * page; the picture test hands image ids to the pager.
 */
package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.currentPage;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.FullscreenImageActivity;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.activities.VideoActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.dialogfragments.GameFragment_InstallDialogFragment;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * The game page of a game the user installed and played for 700 s (level 1 and 2 booked, 100 s
 * into level 3), its video and its pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
    private static final String SKYRACER = "com.example.stubgames.skyracer";
    private static final String BLOCKPUZZLE = "com.example.stubgames.blockpuzzle";
    private Application app;
    /**
     * Sky Racer's row, read after installAndPlay so that its level data and media ids reflect the
     * play time.
     */
    private GameEntity game;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        // An address per test: the stand-in outlives the test and binds a device to the account of a known address.
        TestApp.registerByEmail(app, "gamepage" + System.nanoTime() + "@example.com");
        TestApp.installAndPlay(app, SKYRACER, 700);
        game = DatabaseHelper.getHelper(app).getGameDao().queryForEq(GameEntity.C_APP_ID, SKYRACER).get(0);
    }

    @Test
    public void gamePageShowsProgressCoinsAndTourAndPlays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putInt(MainActivity_GameFragment.KEY_ID_OF_GAME, game.getId());
        // displayView queues the fragment switch; idling the main looper runs it before
        // currentPage is read.
        main.displayView(FragmentChooser.GAME, args);
        shadowOf(Looper.getMainLooper()).idle();
        View page = currentPage(main).getView();

        assertEquals("Sky Racer", text(page, R.id.title_text_view));
        assertEquals("Medium", text(page, R.id.difficulty_text));
        assertEquals(4, ((LinearLayout) page.findViewById(R.id.factor_images_layout)).getChildCount());
        assertEquals("50", text(page, R.id.units_sum));
        assertEquals("100", text(page, R.id.units_amount));
        // Time left in level 3 is 1200 − 100 = 1100 s, shown as 18:20; a second passing during the
        // test shows 18:19.
        assertTrue(text(page, R.id.units_minutes).matches("18:(20|19)")); // level 3 lasts 1200 s, 100 (or 101) s of it played
        // 100 of level 3's 1200 s is 8.3 %, which the bar shows as 8.
        assertEquals(8, ((ProgressBar) page.findViewById(R.id.level_progress)).getProgress());
        // played beyond the last level's 2460 s: the max level
        assertEquals(3, game.getLevel(3000));
        // The feature image and icon load asynchronously from the backend, so the test waits for
        // both drawables.
        await(() -> ((ImageView) page.findViewById(R.id.game_feature_image)).getDrawable() != null
                && ((ImageView) page.findViewById(R.id.icon_view)).getDrawable() != null);

        GridView wallet = (GridView) page.findViewById(R.id.walletList);
        // The wallet grid starts collapsed; the expander shows it with two entries, matching the
        // two booked levels, the first reading +10.
        assertEquals(View.GONE, wallet.getVisibility());
        page.findViewById(R.id.wallet_expander).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, wallet.getVisibility());
        assertEquals(2, wallet.getAdapter().getCount());
        assertEquals("+10", text(wallet.getAdapter().getView(0, null, wallet), R.id.unitsAmount));

        // First visit: the tour dims the screen and shows its tips one after another.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Tour views are added on top of the window's decor view, so its last child is the current
        // tip and the one below it the dimming overlay, whose click moves the tour on.
        View tip = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(main.getString(R.string.tutorial_game_title_1), ((TextView) tip).getText().toString());
        decor.getChildAt(decor.getChildCount() - 2).performClick(); // the overlay below the tip
        tip = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(main.getString(R.string.tutorial_game_title_2), ((TextView) tip).getText().toString());
        // Once the tips have been shown, both tour flags read false, so the first-visit tour is
        // not shown again.
        assertFalse(SharedPreferencesHelper.getShowGameTutorialA(app, true));
        assertFalse(SharedPreferencesHelper.getShowGameTutorialB(app, true));

        // For an installed game the floating button starts the package's launch intent.
        page.findViewById(R.id.game_fab).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(SKYRACER).getComponent(), started.getComponent());

        // A game not installed: the button opens the install dialog, which opens the store.
        Bundle other = new Bundle();
        other.putInt(MainActivity_GameFragment.KEY_ID_OF_GAME, DatabaseHelper.getHelper(app).getGameDao().queryForEq(GameEntity.C_APP_ID, BLOCKPUZZLE).get(0).getId());
        main.displayView(FragmentChooser.GAME, other);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment otherPage = currentPage(main);
        assertEquals("Go", text(otherPage.getView(), R.id.game_fab)); // as for an installed game
        otherPage.getView().findViewById(R.id.game_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The install dialog lives in the page's child fragment manager under an empty tag.
        GameFragment_InstallDialogFragment dialog = (GameFragment_InstallDialogFragment) otherPage.getChildFragmentManager().findFragmentByTag("");
        assertTrue(text(dialog.getView(), R.id.description).contains("Block Puzzle"));
        // Confirming opens the store page through a market link and records PREWE as the game's
        // install source.
        dialog.getView().findViewById(R.id.positive_button).performClick();
        assertEquals("market://details?id=" + BLOCKPUZZLE, shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(GameEntity.InstallSource.PREWE, DatabaseHelper.getHelper(app).getGameDao().queryForEq(GameEntity.C_APP_ID, BLOCKPUZZLE).get(0).getInstallSource());
    }

    @Test
    public void videoStreamsFromTheBackendAndReturnsToTheGamePage() throws Exception {
        final MediaPlayer[] player = {null};
        // The create listener captures the player the activity builds; the info provider gives
        // every data source 3000 ms of length and no preparation delay.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Nothing in the app starts VideoActivity: it is started with the extras it reads.
        Intent intent = new Intent(app, VideoActivity.class).putExtra("VideoUrl", game.getVideoUrl()).putExtra("game_num", game.getId());
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity video = controller.get();

        // the token goes in the Authorization header only, not in the address
        String url = BACKEND.url() + "/api/mobile/media/video/trailer.mp4";
        assertEquals(DataSource.toDataSource(url), shadowOf(player[0]).getDataSource());
        HttpURLConnection stream = (HttpURLConnection) new URL(url).openConnection();
        stream.setRequestProperty("Authorization", "Bearer " + AndroidBackend.getInstance(app).getAndroidUser().getBearerToken());
        assertEquals(200, stream.getResponseCode());

        // Robolectric's surface is never created by itself.
        SurfaceView surface = (SurfaceView) video.findViewById(R.id.surfView);
        SurfaceHolder holder = surface.getHolder();
        // The callbacks are copied first, so the loop does not walk the live list while callbacks
        // run.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player[0].isPlaying());
        // Advances the clock 2000 ms past the 3000 ms video, by which time the activity must have
        // finished and asked for the game page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000 + 2000));

        Intent back = shadowOf(video).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(FragmentChooser.GAME.name(), back.getStringExtra(MainActivity.EXTRA_DISPLAY_FRAGMENT));
        assertTrue(video.isFinishing());
        // Destroying the activity must release the player, leaving it in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        // The returned intent, handed to a new MainActivity, must reopen the page of the same game
        // through EXTRA_DISPLAY_FRAGMENT.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertTrue(currentPage(main) instanceof MainActivity_GameFragment);
        assertEquals("Sky Racer", text(currentPage(main).getView(), R.id.title_text_view));
    }

    @Test
    public void fullscreenPicturesPageThroughTheGamesImages() throws Exception {
        // Nothing in the app starts FullscreenImageActivity: it is started with the extras it reads.
        Intent intent = new Intent(app, FullscreenImageActivity.class)
                .putIntegerArrayListExtra("imgIds", new ArrayList<>(Arrays.asList(game.getBigImage().getId(), game.getSmallImage().getId())))
                .putExtra("position", 1);
        FullscreenImageActivity images = Robolectric.buildActivity(FullscreenImageActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) images.findViewById(R.id.fullscreen_image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The pager keeps both pages and loads their images asynchronously; the small picture must
        // have been requested from the backend's media endpoint.
        await(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        assertTrue(BACKEND.requests().contains("GET /api/mobile/media/image/skyracer_small.png"));
    }

    /**
     * Reads the text of the TextView with this id under the given parent; the cast fails if the
     * view is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
