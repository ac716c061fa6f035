/* Stand-in for the Facebook SDK's FacebookSdk, which can't be had here: initialising and setting the application id do nothing. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }
}
