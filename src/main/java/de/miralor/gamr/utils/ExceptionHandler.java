/*
 * Handles any uncaught exception for the context it was built with. It logs the exception, opens
 * the crash screen when that context is an Activity, then ends the process.
 */
package de.miralor.gamr.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import de.miralor.gamr.activities.CrashActivity;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context c;

    public ExceptionHandler(Context context) {
        c = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        MyLog.error("unhandled Exception, force restart", ex, c);
        if (c instanceof Activity) {
            MyLog.debug("Activity Crash caught...");
            Intent intent = new Intent(c, CrashActivity.class);
            c.startActivity(intent);
        } else if (c instanceof Service) {
            MyLog.debug("Service Crash caught...");
        }
        // Both calls stop the app right after the crash screen is requested; a Service context
        // gets no screen.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
