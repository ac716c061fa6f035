/*
 * Turns money amounts, durations, counts and dates into display strings, and converts between
 * backend date strings, ages and Date values. The three SimpleDateFormat fields are shared and
 * SimpleDateFormat is not thread-safe, so every method using them is synchronized on the class.
 */
package de.miralor.gamr.utils;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;

import de.miralor.gamr.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FormatUtils {
    private final static SimpleDateFormat BACKEND_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
    private final static SimpleDateFormat FEED_DATE_FORMAT = new SimpleDateFormat("'am 'dd.MM.yyyy' um 'HH:mm:ss", Locale.GERMANY);
    private final static SimpleDateFormat FEED_DATE_FORMAT_YESTERDAY = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);

    private FormatUtils() {
    }

    public static String formatEuroValue(double euroValue) {
        return formatEuroValue(euroValue, true);
    }

    /**
     * Positive amounts up to 0.01 are raised to 0.01, so a tiny non-zero value never prints as
     * zero: 0.004 shows as €0.01. Grouping and decimal marks follow the default locale. Zero and
     * negative amounts are printed unchanged.
     */
    public static String formatEuroValue(double euroValue, boolean leadingEuroSign) {
        if (euroValue > 0.0 && euroValue <= 0.01) {
            euroValue = 0.01f;
        }
        String pattern = leadingEuroSign ? "\u20ac%,.2f" : "%,.2f\u20ac";
        return String.format(Locale.getDefault(), pattern, euroValue);
    }

    /**
     * Applies the same raise-to-0.01 rule as formatEuroValue, without a currency sign.
     */
    public static String formatEuroValueWithoutEuroSign(double euroValue) {
        if (euroValue > 0.0 && euroValue <= 0.01) {
            euroValue = 0.01f;
        }
        return String.format(Locale.getDefault(), "%,.2f", euroValue);
    }

    /**
     * Under a minute the result is 00:ss (42 gives 00:42). Under an hour it is m:ss (125 gives
     * 2:05), because seconds % 3600 equals seconds only below 3600. Otherwise it is h:mm:ss with
     * the hours padded by a space to two places (3725 gives 1:02:05 with a leading space).
     */
    public static String formatSeconds(long seconds) {
        String timeString;
        if (seconds < 60) {
            timeString = String.format("00:%02d", seconds);
        } else if ((seconds % 3600) == seconds) {
            timeString = String.format("%1d:%02d", (seconds % 3600) / 60, seconds % 60);
        } else {
            timeString = String.format("%2d:%02d:%02d", (seconds / 3600), (seconds % 3600) / 60, seconds % 60);
        }
        return timeString;
    }

    public static synchronized String formatToBackendDate(Date date) {
        return BACKEND_DATE_FORMAT.format(date);
    }

    /**
     * Chooses a phrase by the minutes since date. A negative count means the future, and 0 to 5
     * means just now. Up to 24 hours gives minutes or a rounded hour count (90 minutes gives 2
     * hours). Up to 48 hours with a day-of-month difference of at most one gives the yesterday
     * form with a time. Anything older gets the full date pattern.
     */
    public static synchronized String formatToFeedDate(Context c, Date date) {
        Date now = new Date();
        long minsDiff = TimeUnit.MINUTES.convert(now.getTime() - date.getTime(),
                TimeUnit.MILLISECONDS);
        if (minsDiff < 0) {
            return c.getString(R.string.format_time_future);
        } else if (minsDiff <= 5) {
            return c.getString(R.string.format_time_just);
        } else if (minsDiff <= 60 * 24) {
            if (minsDiff >= 60) {
                int minuteHours = Math.round(minsDiff / 60.0f);
                return c.getString(R.string.format_time_today_hours, minuteHours);
            } else {
                return c.getString(R.string.format_time_today_minutes, minsDiff);
            }
        } else if (minsDiff <= 60 * 48 && Math.abs(date.getDate() - now.getDate()) <= 1) {
            return c.getString(R.string.format_time_yesterday, FEED_DATE_FORMAT_YESTERDAY.format
                    (date));
        } else {
            return FEED_DATE_FORMAT.format(date);
        }
    }

    /**
     * Returns null when the string does not match the pattern, which includes a numeric zone
     * offset; the error is only logged.
     */
    public static synchronized Date formatFromBackendDate(String date) {
        Date parsedDate = null;
        try {
            parsedDate = BACKEND_DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            MyLog.error("Could not parse formatted date " + date + " to backend date format.", e);
        }
        return parsedDate;
    }

    /**
     * Uses the default locale's grouping, so 1234567 prints as 1,234,567 in an English locale.
     */
    public static String formatUnits(int steps) {
        return NumberFormat.getInstance().format(steps);
    }

    public static String formatUnits(double steps) {
        return NumberFormat.getInstance().format(steps);
    }

    /**
     * Convert a Date to an age.
     *
     * @param date the date of birth of the user
     * @return the age of the user based on the current device time
     */
    public static int dateToAge(@Nullable Date date) {
        int age = 0;


        if (date != null) {
            // Full years: a birth in year Y gives 20 in year Y+20 from the birthday on, and 19
            // before it. A null date gives 0.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Calendar today = Calendar.getInstance();
            // Get age based on year
            age = today.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
            // Moving the birth date into the current year shows whether this year's birthday is
            // still ahead.
            calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
            if (calendar.after(today)) {
                age--;
            }
        } else {
            MyLog.error("date_is_null");
        }

        return age;
    }

    /**
     * Convert a age to a Date.
     *
     * @param age the number of years
     * @return a calculated date based on the current phones date
     */
    public static Date ageToDate(@IntRange(from = 1, to = 122) int age) {
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);

        // Keeps today's day, month and time of day and moves only the year back, so ageToDate(30)
        // gives the moment exactly 30 calendar years before now.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - age);
        return calendar.getTime();
    }

}
