/*
 * Builds a wallet in the test backend and checks how the wallet page shows it. setUp registers a
 * user and books 19 deposits of 10, then one game level through the usage-tracking alarm and then
 * a payout request. It then syncs the wallet into the app. With the start bonus of 50, that makes
 * 22 entries totalling 150. The test dismisses the start-bonus dialog and opens the wallet from
 * the drawer. It checks paging, looks up rows by view type, adds a late deposit to check the
 * refresh, and follows the buttons to the payout and games pages.
 */
package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.currentPage;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.aqt.AlarmManager_SetupReceiver;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.utils.backend.DataLoader;

/**
 * The wallet page of a user with the start bonus, 19 deposits, coins for a game and a payout:
 * the start-bonus dialog, the total, the history in pages of 20, each entry type, the refresh on
 * new entries and the buttons to the payout and games pages.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * This is the package of the stub game whose foreground time the usage tracking reports.
     */
    private static final String GAME = "com.example.stubgames.skyracer";
    private Application app;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "wallet@example.com");
        uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        // 19 deposits, plus the start bonus, the game entry and the payout, make 22 entries, two
        // more than the first page of 20.
        for (int i = 0; i < 19; i++) {
            BACKEND.deposit(uuid, 10, "Deposit " + i);
        }
        play();
        // The payout request goes through the app's own backend path, and the await polls the
        // account until its JSON text contains a "payout" key.
        RequestParams params = new RequestParams();
        params.put("option", 1);
        params.put("email", "wallet@example.com");
        AndroidBackend.getInstance(app).sendData(app, "/api/mobile/payout/request/1", params, new AndroidBackendResponse());
        await(() -> BACKEND.account(uuid).toString().contains("\"payout\""));
        TestApp.fresh();
        // The wallet is loaded into the app only after all four kinds of entry exist in the
        // backend.
        syncWallet();
    }

    @Test
    public void walletShowsItsHistoryAndLeadsToPayoutAndGames() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GamrDialog bonus = (GamrDialog) main.getSupportFragmentManager().findFragmentByTag("start_bonus_dialog");
        // The bonus dialog must state a start bonus of 50, the amount that is part of the total.
        assertEquals(main.getString(R.string.dialog_start_bonus_description, 50), text(bonus.getDialog().findViewById(R.id.description)));
        bonus.getDialog().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("start_bonus_dialog"));

        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Drawer item 2 is the wallet page in this test.
        drawer.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View page = currentPage(main).getView();
        String coins = " " + main.getString(R.string.coins);
        // 150 = 50 bonus + 19 × 10 deposits + 10 for the game − 100 payout.
        assertEquals("150" + coins, text(page.findViewById(R.id.units_sum)));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.walletList);
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling far past the end triggers loading the second page, which holds the last 2 of
        // the 22 entries.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22, list.getAdapter().getItemCount());

        String gamr = main.getString(R.string.app_name);
        // View types in this list, as the row contents confirm: 7 for the start bonus, 2 for a
        // deposit, 1 for game usage and 3 for a payout.
        View start = row(list, 7);
        assertRow(start, gamr, "50" + coins);
        assertEquals(R.drawable.icon, shadowOf(((ImageView) start.findViewById(R.id.icon_view)).getDrawable()).getCreatedFromResId());
        View deposit = row(list, 2);
        assertRow(deposit, gamr, "10" + coins);
        assertEquals(R.drawable.icon, shadowOf(((ImageView) deposit.findViewById(R.id.icon_view)).getDrawable()).getCreatedFromResId());
        View usage = row(list, 1);
        assertRow(usage, "Sky Racer", "10" + coins);
        // The game and payout icons load asynchronously, so their drawables are awaited rather
        // than asserted at once.
        await(() -> ((ImageView) usage.findViewById(R.id.icon_view)).getDrawable() != null);
        View payout = row(list, 3);
        assertRow(payout, "PayPal", "-100" + coins);
        TextView status = (TextView) payout.findViewById(R.id.payout_status);
        assertEquals(main.getString(R.string.payout_status_pending), text(status));
        assertEquals(ContextCompat.getColor(main, R.color.orange), status.getCurrentTextColor());
        await(() -> ((ImageView) payout.findViewById(R.id.icon_view)).getDrawable() != null);

        // a new entry reaches the open page through the app's "updateWalletList" broadcast; the
        // page orders by time, which entries carry to the second, so it comes in the next second
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        BACKEND.deposit(uuid, 35, "Late deposit");
        syncWallet();
        list.scrollToPosition(0);
        // After the list is scrolled back to the top, a short idle lets the refreshed adapter bind
        // position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("35" + coins, text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.units_amount)));
        // The coin counter in the main header must also show the new total, 150 + 35 = 185.
        assertEquals("185" + coins, text(main.findViewById(R.id.main_coins)));

        page.findViewById(R.id.awards_button).performClick();
        assertTrue(currentPage(main) instanceof MainActivity_PayoutPaypalFragment);
        drawer.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        currentPage(main).getView().findViewById(R.id.find_games).performClick();
        assertTrue(currentPage(main) instanceof MainActivity_GamesFragment);
    }

    /**
     * The app's usage tracking sees the game in the foreground for 70 s; the backend books its
     * first level.
     */
    private void play() throws Exception {
        // play() adds a foreground event from 70 s ago and starts the app query. It fires the
        // alarm that query scheduled at once by sending its PendingIntent, then waits until the
        // account's status lists the game.
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(GAME, System.currentTimeMillis() - 70000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        AlarmManager_SetupReceiver.startAppQuery(app, true);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        await(() -> BACKEND.account(uuid).optJSONObject("status").has(GAME));
    }

    private void syncWallet() throws Exception {
        // A one-element array lets the callback lambda set a flag that the await can read.
        final boolean[] synced = {false};
        DataLoader.getLoader().getWalletDataFromServer(app, true, () -> synced[0] = true);
        await(() -> synced[0]);
    }

    /**
     * The row of the first entry of this wallet type, scrolled into view.
     */
    private static View row(RecyclerView list, int type) throws InterruptedException {
        // The scan starts at position 0 and stops at the first position whose view type matches.
        int position = 0;
        while (list.getAdapter().getItemViewType(position) != type) {
            position++;
        }
        final int shown = position;
        // Each poll scrolls and idles again until the RecyclerView has bound a holder at that
        // position.
        await(() -> {
            list.scrollToPosition(shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.findViewHolderForAdapterPosition(shown) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(View row, String name, String units) {
        // Each row is checked by its name text and its coin amount text.
        assertEquals(name, text(row.findViewById(R.id.game_name_view)));
        assertEquals(units, text(row.findViewById(R.id.units_amount)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
