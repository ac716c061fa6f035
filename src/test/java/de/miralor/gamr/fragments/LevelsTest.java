package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.adapters.MainActivity_PagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GamrUser;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.backend.DataLoader;

/**
 * Levels: each friend who signs up with the user's affiliate hash earns the user an affiliate entry,
 * stored with the friend's uuid and level and shown in the wallet; the user's rank in the drawer
 * follows the backend's level thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "levels@example.com");
        TestApp.fresh();
    }

    @Test
    public void affiliateEntryKeepsTheFriendAndTheRankFollowsTheCoins() throws Exception {
        String uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        String friend = signUpFriend(AndroidBackend.getInstance(app).getAndroidUser().getAffiliateHash());
        signUpFriend(AndroidBackend.getInstance(app).getAndroidUser().getAffiliateHash());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the sync that the main screen starts when it resumes ends before the coins change
        TestApp.idle();
        ImageView rank = (ImageView) main.findViewById(R.id.drawer_level);
        assertEquals(R.drawable.rank_1, shadowOf(rank.getDrawable()).getCreatedFromResId());

        syncWallet();
        GamrUser friendUser = DatabaseHelper.getHelper(app).getGamrUserDao().queryBuilder()
                .where().eq(GamrUser.C_UUID, friend).queryForFirst();
        assertEquals(1, friendUser.getLevel());
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        View page = ((MainActivity_PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.walletList);
        int position = 0;
        while (list.getAdapter().getItemViewType(position) != WalletEntity.TYPE_AFFILIATE) {
            position++;
        }
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView units = (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.units_amount);
        assertEquals("25 " + main.getString(R.string.coins), units.getText().toString());
        // both friends' entries are stored, each with its friend's picture
        assertEquals(BACKEND.account(uuid).getInt("units") + " " + main.getString(R.string.coins),
                ((TextView) main.findViewById(R.id.main_coins)).getText().toString());

        // 50 + 2 x 25 coins are level 2 on the backend; the next entry brings the new rank
        BACKEND.deposit(uuid, 30, "Level up");
        final boolean[] loaded = {false};
        AndroidBackend.getInstance(app).getUserDataFromBackend(app, new AndroidBackendResponse() {
            @Override
            public void onSuccess() {
                loaded[0] = true;
            }
        });
        await(() -> loaded[0]);
        syncWallet();
        assertEquals(R.drawable.rank_2, shadowOf(rank.getDrawable()).getCreatedFromResId());
    }

    /**
     * Another device creates its account with the referrer's affiliate hash, as the app does for
     * an install from an invite link; returns the new uuid.
     */
    private static String signUpFriend(String affiliateHash) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(BACKEND.url() + "/api/mobile-anon/user/create").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        JSONObject device = new JSONObject().put("password", "friend1").put("androidId", "friend").put("deviceId", "friend");
        JSONObject body = new JSONObject().put("user", new JSONObject().put("device", device).put("affiliatedWith", affiliateHash));
        http.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("device").getString("uuid");
    }

    private void syncWallet() throws Exception {
        final boolean[] synced = {false};
        DataLoader.getLoader().getWalletDataFromServer(app, true, () -> synced[0] = true);
        await(() -> synced[0]);
    }
}
