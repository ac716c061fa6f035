/*
 * Receives the GCM broadcast and hands the same intent on to GCMService, starting that service
 * under a wake lock so the device stays awake until the service has launched. Logging and the
 * crash handler are set up first, so failures during this handoff are reported. An ordered
 * broadcast is answered with RESULT_OK; any other broadcast is logged as an error, after the
 * service has already been started.
 */
package de.miralor.gamr.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.miralor.gamr.utils.ExceptionHandler;
import de.miralor.gamr.utils.MyLog;

public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.loadConfig(context);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));

        // Explicitly specify that GCMService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));

        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        } else {
            String logMsg = "Fatal error: received non-ordered broadcast.";
            if(intent != null) {
                logMsg += " (Intent = " + intent;
                if(intent.getExtras() != null) {
                    logMsg += ", intent extras = " + intent.getExtras();
                }
                logMsg += ")";
            }

            MyLog.error(logMsg + " GCM could fail: ", context);
        }
    }
}
