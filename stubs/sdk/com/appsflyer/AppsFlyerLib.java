/* Stand-in for the AppsFlyer SDK's AppsFlyerLib (old static API), which can't be had here: setting the key and sending tracking do nothing. */
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }
}
