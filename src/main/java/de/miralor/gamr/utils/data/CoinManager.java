package de.miralor.gamr.utils.data;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;

import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.MyLog;

/**
 * Coin arithmetic over the wallet stored by DataLoader. Each wallet row holds the coins of one
 * backend entry; payouts are taken off the total whatever sign their amount has.
 */
public class CoinManager {

    private CoinManager() {
    }

    /**
     * The user's coin total: every reward and bonus, less every payout. 0 when the wallet can't be
     * read.
     */
    public static int getAllCoins(Context c) {
        double coins = 0;
        try {
            for (WalletEntity entry : DatabaseHelper.getHelper(c).getWalletDao().queryForAll()) {
                if (entry.getWalletType() == WalletEntity.TYPE_PAYOUT) {
                    coins -= Math.abs(entry.getItemAmount());
                } else {
                    coins += entry.getItemAmount();
                }
            }
        } catch (SQLException e) {
            MyLog.error("Could not sum up the wallet: ", e, c);
        }
        return (int) Math.round(coins);
    }

    /**
     * The units of the cheapest payout option, 0 when there is none.
     */
    public static int getSmallestPayout(Context c) {
        int smallest = 0;
        try {
            for (PayoutOptionEntity option : DatabaseHelper.getHelper(c).getPayoutOptionDao().queryForAll()) {
                if (smallest == 0 || option.getUnits() < smallest) {
                    smallest = option.getUnits();
                }
            }
        } catch (SQLException e) {
            MyLog.error("Could not read the payout options: ", e, c);
        }
        return smallest;
    }

    /**
     * The coins earned with one game: its usage bookings and cashbacks, since midnight when
     * onlyToday is set.
     */
    public static int getCoinsForGame(Context c, GameEntity game, boolean onlyToday) {
        double coins = 0;
        try {
            Where<WalletEntity, Integer> where = DatabaseHelper.getHelper(c).getWalletDao().queryBuilder().where()
                    .eq(WalletEntity.C_GAME_ENTITY, game.getId());
            if (onlyToday) {
                Calendar midnight = Calendar.getInstance();
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                where.and().ge("created", midnight.getTime());
            }
            for (WalletEntity entry : where.query()) {
                coins += entry.getItemAmount();
            }
        } catch (SQLException e) {
            MyLog.error("Could not sum up the coins of " + game.getAppId() + ": ", e, c);
        }
        return (int) Math.round(coins);
    }
}
