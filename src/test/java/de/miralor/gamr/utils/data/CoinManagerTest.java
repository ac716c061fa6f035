/*
 * Checks CoinManager's sums over wallet rows and payout options that the tests write straight into
 * the database, with no backend involved. The wallet helper gives each entry the next item id,
 * starting at 1 in each test, and it sets the entry's type, amount, game and creation date. The
 * tests then compare CoinManager's totals with numbers worked out by hand.
 */
package de.miralor.gamr.utils.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.TestApp;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.databaseutils.WalletEntity;

/**
 * The coin arithmetic over the stored wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinManagerTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private DatabaseHelper db;
    /**
     * Counts up from 0 in each test instance, so the entries get item ids 1, 2, 3 and so on.
     */
    private int itemId;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        db = DatabaseHelper.getHelper(app);
    }

    @Test
    public void payoutsAreTakenOffTheTotalWhateverTheirSign() throws Exception {
        wallet(WalletEntity.TYPE_START_BONUS, 100, null, new Date());
        wallet(WalletEntity.TYPE_REWARD, 40, null, new Date());
        wallet(WalletEntity.TYPE_PAYOUT, 30, null, new Date());
        wallet(WalletEntity.TYPE_PAYOUT, -20, null, new Date());
        // 100 + 40 = 140, then both payouts are taken off: 140 − 30 − 20 = 90, so a payout entered
        // as −20 still lowers the total.
        assertEquals(90, CoinManager.getAllCoins(app));
    }

    @Test
    public void smallestPayoutIsTheCheapestOption() throws Exception {
        // With no payout options stored, the smallest payout is 0.
        assertEquals(0, CoinManager.getSmallestPayout(app));
        // The options are inserted out of order, so the result cannot just be the first or last
        // row; each option's id is set to its units to keep the ids distinct.
        for (int units : new int[]{500, 100, 300}) {
            PayoutOptionEntity option = new PayoutOptionEntity();
            option.setIdOption(units);
            option.setUnits(units);
            db.getPayoutOptionDao().create(option);
        }
        assertEquals(100, CoinManager.getSmallestPayout(app));
    }

    @Test
    public void coinsForAGameCountOnlyItsEntries() throws Exception {
        GameEntity racer = game("com.example.racer");
        GameEntity puzzle = game("com.example.puzzle");
        wallet(WalletEntity.TYPE_REWARD, 10, racer, new Date());
        wallet(WalletEntity.TYPE_CASHBACK_PARTNER, 25, racer, new Date(System.currentTimeMillis() - 2 * DAY));
        wallet(WalletEntity.TYPE_REWARD, 7, puzzle, new Date());
        wallet(WalletEntity.TYPE_START_BONUS, 100, null, new Date());
        // Racer's 10 + 25 = 35; the puzzle's 7 and the start bonus with no game are left out.
        assertEquals(35, CoinManager.getCoinsForGame(app, racer, false));
        // With the flag true, only racer's entry from today counts (10); the one from two days ago
        // is left out.
        assertEquals(10, CoinManager.getCoinsForGame(app, racer, true));
    }

    private GameEntity game(String appId) throws Exception {
        GameEntity game = new GameEntity();
        game.setAppId(appId);
        db.getGameDao().create(game);
        return game;
    }

    private void wallet(int type, double units, GameEntity game, Date created) throws Exception {
        WalletEntity entry = new WalletEntity();
        entry.setItemId(++itemId);
        entry.setWalletType(type);
        entry.setItemAmount(units);
        entry.setGameEntity(game);
        entry.setCreated(created);
        db.getWalletDao().create(entry);
    }
}
