/*
 * Drives app-usage tracking end to end: a foreground event is planted in the shadow
 * UsageStatsManager, the repeating alarm scheduled by startAppQuery is fired by hand, and the test
 * then checks the local usage row, the level the backend records for the game and the wallet after
 * a reload from the server. setUp resets and syncs the app before each test, so the coin count
 * read first is the baseline that the last assertion adds to.
 */
package de.miralor.gamr.aqt;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import de.miralor.gamr.TestApp;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.databaseutils.UsageDatabaseHelper;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.backend.DataLoader;
import de.miralor.gamr.utils.data.CoinManager;

/**
 * App-usage tracking: the alarm's ticks find the partner game in the foreground, record the
 * session and report it; the backend books coins for the play time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUsageTrackingTest {
    private static final String GAME = "com.example.stubgames.skyracer";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.syncAll(app);
    }

    @Test
    public void playTimeOfAPartnerGameEarnsCoins() throws Exception {
        int coins = CoinManager.getAllCoins(app);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Backdated by 70 s; the stored usage row must carry exactly this start, not the time of
        // the tick.
        long start = System.currentTimeMillis() - 70000;
        shadowOf(usage).addEvent(GAME, start, UsageEvents.Event.MOVE_TO_FOREGROUND);

        AlarmManager_SetupReceiver.startAppQuery(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(ConfigConstants.APP_QUERY_INTERVAL, alarm.getIntervalMs());
        // Robolectric fires no alarms by itself: sending the alarm's PendingIntent runs one tick,
        // and idling the main looper lets its queued work finish.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor row = new UsageDatabaseHelper(app).getDatabase().query(UsageDatabaseHelper.TABLE,
                new String[]{"appstring", "start"}, null, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(GAME, row.getString(0));
        assertEquals(start, row.getLong(1));

        String uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        // The report reaches the backend asynchronously, so the test waits until the account
        // status lists the game before it reads the level.
        await(() -> BACKEND.account(uuid).optJSONObject("status").has(GAME));
        JSONObject status = BACKEND.account(uuid).getJSONObject("status").getJSONObject(GAME);
        assertEquals(1, status.getInt("level"));

        // A one-element array lets the callback set the flag, since a local captured by a lambda
        // must be effectively final.
        final boolean[] loaded = {false};
        DataLoader.getLoader().getWalletDataFromServer(app, false, () -> loaded[0] = true);
        await(() -> loaded[0]);
        // Coins are compared only after the wallet reload; 10 above the baseline is what the
        // backend books for this session.
        assertEquals(coins + 10, CoinManager.getAllCoins(app));
    }
}
