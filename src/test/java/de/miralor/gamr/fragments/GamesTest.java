package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.currentPage;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.dialogfragments.GameFragment_InstallDialogFragment;

/**
 * The games list of a signed-up user: the partner games with their pictures, the install dialog
 * for a game not installed, My games for an installed one.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private static final String SKYRACER = "com.example.stubgames.skyracer";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "games@example.com");
        TestApp.fresh();
    }

    @Test
    public void gamesListOpensTheInstallDialogOrMyGames() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity_GamesFragment games = (MainActivity_GamesFragment) currentPage(main);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        View sky = card(list, "SKY RACER");
        assertEquals("Race through the clouds.", ((TextView) sky.findViewById(R.id.game_slogan)).getText().toString());
        await(() -> ((ImageView) sky.findViewById(R.id.game_feature_image)).getDrawable() != null);
        assertTrue(BACKEND.requests().contains("GET /api/mobile/media/image/skyracer_big.png"));

        // Not installed: the install dialog, whose button marks the game and follows the tracker link.
        sky.findViewById(R.id.card_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GameFragment_InstallDialogFragment dialog = (GameFragment_InstallDialogFragment) games.getChildFragmentManager().findFragmentByTag("");
        assertTrue(dialog.getDialog().isShowing());
        View content = dialog.getView();
        assertTrue(((TextView) content.findViewById(R.id.description)).getText().toString().contains("Sky Racer"));
        await(() -> ((ImageView) content.findViewById(R.id.iconView)).getDrawable() != null);
        content.findViewById(R.id.positive_button).performClick();
        GameEntity game = DatabaseHelper.getHelper(app).getGameDao().queryForEq("appId", SKYRACER).get(0);
        assertEquals(GameEntity.InstallSource.PREWE, game.getInstallSource());
        assertNotNull(game.getPreweDate());
        WebView web = (WebView) content.findViewById(R.id.webView);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(BACKEND.url() + "/track/install/skyracer", shadowWeb.getLastLoadedUrl());
        await(() -> BACKEND.requests().contains("GET /track/adjust/skyracer"));
        // Robolectric's WebView loads nothing: the tracker's redirect to the store is handed to the client as a WebView would.
        HttpURLConnection tracker = (HttpURLConnection) new URL(shadowWeb.getLastLoadedUrl()).openConnection();
        tracker.setInstanceFollowRedirects(false);
        String store = tracker.getHeaderField("Location");
        assertEquals("https://play.google.com/store/apps/details?id=" + SKYRACER, store);
        // the client opens the store itself, so the WebView must not load the link as well
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, store));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(store, started.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());

        // A tracker page that ends without a redirect is opened itself, to lead on to the store.
        TestApp.click(card(list, "DUNGEON QUEST").findViewById(R.id.card_view));
        GameFragment_InstallDialogFragment second = (GameFragment_InstallDialogFragment) games.getChildFragmentManager().findFragmentByTag("");
        TestApp.click(second.getView().findViewById(R.id.positive_button));
        WebView page = (WebView) second.getView().findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(shadowOf(page).getLastLoadedUrl(), shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(second.getDialog() != null && second.getDialog().isShowing());

        // Installed since the sync: My games.
        TestApp.install(app, "com.example.stubgames.blockpuzzle", "Block Puzzle");
        card(list, "BLOCK PUZZLE").findViewById(R.id.card_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentPage(main) instanceof MainActivity_MyGamesFragment);
    }

    @Test
    public void offlineTheListShowsAPictureStoredForAnotherSize() throws Exception {
        View sky = card((RecyclerView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler), "SKY RACER");
        await(() -> ((ImageView) sky.findViewById(R.id.game_feature_image)).getDrawable() != null);
        // the picture as stored for another screen size
        for (File stored : app.getFilesDir().listFiles((dir, name) -> name.startsWith("skyracer_big.png_"))) {
            assertTrue(stored.renameTo(new File(app.getFilesDir(), "skyracer_big.png_1x1")));
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        View offline = card((RecyclerView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler), "SKY RACER");
        ImageView picture = (ImageView) offline.findViewById(R.id.game_feature_image);
        // a failed load leaves a drawable without a bitmap
        await(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
    }

    /**
     * The list's card of the game with this name, scrolled into view.
     */
    private static View card(RecyclerView list, String name) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // a list changed by a load in the meantime has its card after the next layout
            final int position = i;
            await(() -> list.findViewHolderForAdapterPosition(position) != null);
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) card.findViewById(R.id.game_name_view)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + name);
    }
}
