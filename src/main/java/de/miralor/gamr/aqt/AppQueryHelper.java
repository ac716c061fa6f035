package de.miralor.gamr.aqt;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import java.util.Map;

import de.miralor.gamr.utils.ConfigConstants;

/**
 * Asks the system which apps the user uses, through UsageStatsManager (API 22 and above).
 */
public class AppQueryHelper {
    private static final long ONE_YEAR = 365L * 24 * 3600 * 1000;
    /**
     * How far back the usage events are searched for the app in the foreground.
     */
    private static final long FOREGROUND_WINDOW = 24 * 3600 * 1000;

    private AppQueryHelper() {
    }

    /**
     * The usage of every app over the last year, by package name.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static Map<String, UsageStats> getInstalledAppsUsageHistory(Context c) {
        UsageStatsManager manager = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        return manager.queryAndAggregateUsageStats(now - ONE_YEAR, now);
    }

    /**
     * The package of the app in the foreground and the time it came there, or null when no app
     * is (e.g. the screen is off) or the system has no usage stats.
     */
    public static Pair<String, Long> getForegroundApp(Context c) {
        if (!ConfigConstants.HAS_USAGE_STATS_VERSION) {
            return null;
        }
        return getForegroundAppFromUsageEvents(c);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static Pair<String, Long> getForegroundAppFromUsageEvents(Context c) {
        UsageStatsManager manager = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = manager.queryEvents(now - FOREGROUND_WINDOW, now);
        UsageEvents.Event event = new UsageEvents.Event();
        Pair<String, Long> foreground = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = new Pair<>(event.getPackageName(), event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && foreground != null && event.getPackageName().equals(foreground.first)) {
                foreground = null;
            }
        }
        return foreground;
    }
}
