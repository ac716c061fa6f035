package de.miralor.gamr.aqt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;

/**
 * Schedules the app query: an alarm that sends AlarmManager_EventReceiver a tick every
 * ConfigConstants.APP_QUERY_INTERVAL. Receiving a broadcast (the device booted) schedules it
 * again, since alarms don't outlive a reboot.
 */
public class AlarmManager_SetupReceiver extends BroadcastReceiver {
    /**
     * Notificator's delete intent to the event receiver uses request code 1.
     */
    private static final int REQUEST_CODE = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        startAppQuery(context, false);
    }

    /**
     * Replaces a scheduled query. The first tick comes at once when immediately is set, else
     * after one interval.
     */
    public static void startAppQuery(Context c, boolean immediately) {
        try {
            AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent tick = PendingIntent.getBroadcast(c, REQUEST_CODE,
                    new Intent(c, AlarmManager_EventReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            long first = SystemClock.elapsedRealtime() + (immediately ? 0 : ConfigConstants.APP_QUERY_INTERVAL);
            if (ConfigConstants.APP_QUERY_REPEATING) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, ConfigConstants.APP_QUERY_INTERVAL, tick);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, tick);
            }
        } catch (Exception e) {
            MyLog.error("Could not start the app query: ", e, c);
        }
    }
}
