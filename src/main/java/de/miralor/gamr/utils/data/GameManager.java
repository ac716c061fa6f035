package de.miralor.gamr.utils.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.utils.backend.BackendConfiguration;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers only; the private constructor below blocks instances.
 */
public class GameManager {

	/**
	 * Sets the level icon for a given level
	 * 
	 * @param level
	 *            the level for which the icon should be generated
	 * @param levelview
	 *            the view on which it should be set
	 */
	public static void setLevelIcon(int level, ImageView levelview) {
		// Levels 1 to 12 map to rank_1 to rank_12. Zero, negatives and anything above 12 fall
		// through to rank_12.
		switch (level) {
		case 1:
			levelview.setImageResource(R.drawable.rank_1);
			break;
		case 2:
			levelview.setImageResource(R.drawable.rank_2);
			break;
		case 3:
			levelview.setImageResource(R.drawable.rank_3);
			break;
		case 4:
			levelview.setImageResource(R.drawable.rank_4);
			break;
		case 5:
			levelview.setImageResource(R.drawable.rank_5);
			break;
		case 6:
			levelview.setImageResource(R.drawable.rank_6);
			break;
		case 7:
			levelview.setImageResource(R.drawable.rank_7);
			break;
		case 8:
			levelview.setImageResource(R.drawable.rank_8);
			break;
		case 9:
			levelview.setImageResource(R.drawable.rank_9);
			break;
		case 10:
			levelview.setImageResource(R.drawable.rank_10);
			break;
		case 11:
			levelview.setImageResource(R.drawable.rank_11);
			break;
		case 12:
			levelview.setImageResource(R.drawable.rank_12);
			break;
		default:
			levelview.setImageResource(R.drawable.rank_12);
			break;
		}
	}

	/**
	 * Returns a level icon for a given level
	 * 
	 * @param context
	 *            the context of the calling element
	 * @param level
	 *            the level for which the icon should be generated
	 * @return levelicon Bitmap of the icon for the given level
	 */
	public static Bitmap getLevelIcon(Context context, int level) {
		// Decodes a new Bitmap on every call. The out-of-range fallback to rank_12 must stay the
		// same as in setLevelIcon.
		switch (level) {
		case 1:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_1);
		case 2:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_2);
		case 3:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_3);
		case 4:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_4);
		case 5:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_5);
		case 6:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_6);
		case 7:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_7);
		case 8:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_8);
		case 9:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_9);
		case 10:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_10);
		case 11:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_11);
		case 12:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_12);
		default:
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.rank_12);
		}
	}

	private GameManager() {
	}

	/**
	 * Creates the forecast date and ensures that it is always at a future date
	 * 
	 * @return forecast date
	 */
	public static Date calculateForecastDate(Context context) {
		Calendar userDate = Calendar.getInstance();
		// Counting starts from the account creation date, not from the current day.
		userDate.setTime(AndroidBackend.getInstance(context).getAndroidUser().getCreateDate());
		
		// set the time of day to 0 so that only whole days count
		userDate.set(Calendar.MILLISECOND, 0);
		userDate.set(Calendar.SECOND, 0);
		userDate.set(Calendar.MINUTE, 0);
		userDate.set(Calendar.HOUR_OF_DAY, 0);

		Timestamp userCreateDate = new Timestamp(userDate.getTimeInMillis());
		Timestamp nowDate = new Timestamp(System.currentTimeMillis());

		// The interval is in days and defaults to 3. parseInt throws if the configured value is
		// not an integer. The loop below only ends when the interval is positive.
		int numberOfDays = Integer.parseInt(BackendConfiguration.getConfigurationValueForName(context, "user.apps.increase.interval", "3"));

		// as long as the date is not after the current date we generate a new
		// date for the user
		if (nowDate.after(userCreateDate) || userCreateDate.equals(nowDate)) {
			// Steps in whole intervals until it reaches now or later. For example, created on day
			// D, interval 3, now D+7 at noon: D+3, D+6, D+9, so it returns D+9 at midnight.
			while (userCreateDate.before(nowDate)) {
				Calendar newForecast = Calendar.getInstance();
				newForecast.setTimeInMillis(userCreateDate.getTime());
				// add() carries over month and year ends and keeps the midnight wall-clock time.
				newForecast.add(Calendar.DAY_OF_YEAR, numberOfDays);
				userCreateDate = new Timestamp(newForecast.getTimeInMillis());
			}
		}
		return new Date(userCreateDate.getTime());

	}

	/**
	 * Returns a nice value (formatted string) for the number of downloads
	 */
	public static String getDownloadsFormated(int downloads, Context ctx) {
		// Returns only the unit label. The thresholds must match getDownloadsString so the number
		// and unit agree.
		if (downloads >= 1000000) {
			return ctx.getString(R.string.fragment_game_million);
		} else if (downloads >= 1000) {
			return ctx.getString(R.string.fragment_game_thousend);
		} else {
			return ctx.getString(R.string.fragment_game_hundred);
		}
	}

	/**
	 * Returns a nice value (only number) for the number of downloads
	 */
	public static String getDownloadsString(int downloads) {
		// Integer division truncates: 2,500,000 gives "2", 1,999 gives "1". Negative counts reach
		// the last branch unchanged.
		if (downloads >= 1000000) {
			return Integer.valueOf(Math.abs(downloads / 1000000)).toString();
		} else if (downloads >= 1000) {
			return Integer.valueOf(Math.abs(downloads / 1000)).toString();
		} else {
			return String.valueOf(downloads);
		}
	}
}
