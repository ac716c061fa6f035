package de.miralor.gamr.aqt;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.UsageDatabaseHelper;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.notification.Notificator;

/**
 * One tick of the app query. While the service is allowed, the app in the foreground is recorded
 * as a session (its start is when it came to the foreground, its stop is now) in the usage
 * database, and the session of a partner game is reported to the backend, which books the coins
 * for its play time. A session is reported whole each tick, so a lost report is made good by the
 * next one. With the extra Notificator.KEY_NOTIFICATION_USER_EVENT (a notification was deleted)
 * the event is only logged.
 */
public class AlarmManager_EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            if (intent.hasExtra(Notificator.KEY_NOTIFICATION_USER_EVENT)) {
                MyLog.logUserEvent(intent.getStringExtra(Notificator.KEY_NOTIFICATION_USER_EVENT), context);
                return;
            }
            if (!ConfigConstants.APP_QUERY_REPEATING) {
                AlarmManager_SetupReceiver.startAppQuery(context, false);
            }
            if (!AlarmPermissionManager.isServiceAllowed(context)) {
                return;
            }
            Pair<String, Long> foreground = AppQueryHelper.getForegroundApp(context);
            if (foreground == null) {
                return;
            }
            long now = System.currentTimeMillis();
            recordUsage(context, foreground.first, foreground.second, now);
            if (DatabaseHelper.getHelper(context).getGameDao().queryBuilder().where().eq("appId", foreground.first).countOf() > 0) {
                reportUsage(context, foreground.first, foreground.second, now);
            }
        } catch (Exception e) {
            MyLog.error("Could not query the app in the foreground: ", e, context);
        }
    }

    private void recordUsage(Context c, String app, long start, long stop) {
        UsageDatabaseHelper helper = new UsageDatabaseHelper(c);
        ContentValues values = new ContentValues();
        values.put("appstring", app);
        values.put("start", start);
        values.put("stop", stop);
        // start is unique: a later tick of the same session replaces its row.
        helper.getDatabase().insertWithOnConflict(UsageDatabaseHelper.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        helper.close();
    }

    private void reportUsage(final Context c, String app, long start, long stop) throws Exception {
        JSONArray usages = new JSONArray().put(new JSONObject()
                .put("appId", app)
                .put("start", FormatUtils.formatToBackendDate(new Date(start)))
                .put("stop", FormatUtils.formatToBackendDate(new Date(stop))));
        AndroidBackend.getInstance(c).sendDataJson(c, AndroidBackend.LINK_MOBILE_USER_APP_USAGE,
                new StringEntity(usages.toString(), "UTF-8"), new AndroidBackendResponse() {
                    @Override
                    public void onError(Exception e) {
                        MyLog.error("Could not report the app usage: ", e, c);
                    }
                });
    }
}
