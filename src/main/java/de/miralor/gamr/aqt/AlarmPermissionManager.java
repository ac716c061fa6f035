package de.miralor.gamr.aqt;

import android.content.Context;

import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * Whether app usage may be tracked. The flag is set when the user accepts the terms, so it also
 * means that they were accepted.
 */
public class AlarmPermissionManager {

    private AlarmPermissionManager() {
    }

    public static boolean isServiceAllowed(Context c) {
        return SharedPreferencesHelper.getServiceAllowed(c, false);
    }

    public static void setServiceAllowed(boolean allowed, Context c) {
        SharedPreferencesHelper.setServiceAllowed(c, allowed);
    }
}
