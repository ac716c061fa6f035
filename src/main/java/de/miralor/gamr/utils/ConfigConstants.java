/*
 * Holds build and API-level flags, evaluated once when the class loads, plus lazily cached device
 * identifiers. Each read method fills its static field on the first call and returns the cached
 * value afterwards, so later changes at the source are not seen. The advertiser and UUID values
 * come from the backend user object.
 */
package de.miralor.gamr.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.miralor.gamr.BuildConfig;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;

public class ConfigConstants {
    public static final int APP_VERSION = 37;

    /**
     * True from API 20 upward, since the check is strictly above KITKAT.
     */
    public static final boolean SUPPORTS_WEBP = android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    /**
     * Multi-process mode is requested only from API 11 on; older levels get MODE_PRIVATE.
     */
    public static final int SHARED_PREFS_MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;

    public static final boolean USE_SERVICE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

    public static final boolean HAS_USAGE_STATS_VERSION = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final int USAGE_STATS_VERSION_MIN = Build.VERSION_CODES.LOLLIPOP_MR1;

    public static final String DATABASE_NAME = "gamr.db";
    public static final String DATABASE_USAGE_NAME = "gamr_usage.db";

    /**
     * Debug builds turn on develop mode, which disables SDK event reporting and lowers the minimum
     * log level to VERBOSE.
     */
    public static final boolean DEVELOP_MODE = BuildConfig.BUILD_TYPE.equals("debug");

    public static final boolean FACEBOOK_SDK_EVENTS = !DEVELOP_MODE;

    public static final int LOG_DEFAULT_MIN_LOG_LEVEL = DEVELOP_MODE ? Log.VERBOSE : Log.INFO;
    public static final int LOG_DEFAULT_LOG_LEVEL = Log.DEBUG;
    public static final boolean LOG_DEFAULT_LOG_TO_FILE = true;
    public static final boolean LOG_DEFAULT_LOG_TO_BACKEND = false;

    public static final boolean CALC_SCREEN_WIDTH_FOR_IMAGES = true;

    public static final long APP_QUERY_INTERVAL = 10000;
    public static final boolean APP_QUERY_REPEATING = true;

    private ConfigConstants() {
    }

    private static String androidId;
    private static String deviceId;
    private static String advertiserId;
    private static String uuId;

    /**
     * A null result is not cached, so the lookup repeats on the next call.
     */
    public static String readAndroidId(Context c) {
        if (androidId == null) {
            androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static String readDeviceId(Context c) {
        if (deviceId == null) {
            TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * If the user object holds no advertiser ID, the marker errorReading is stored both here and
     * on the user, so every later call returns it without another lookup.
     */
    public static String readAdvertiser(Context c) {
        if (advertiserId == null) {
            advertiserId = AndroidBackend.getInstance(c).getAndroidUser().getAndroidAdvertiserId();
        }

        if (advertiserId == null) {
            MyLog.error("fetching google advertising id");
            advertiserId = "errorReading";
            AndroidBackend.getInstance(c).getAndroidUser().setAndroidAdvertiserId(advertiserId);
        }

        return advertiserId;
    }

    /**
     * As with readAndroidId, a null UUID is not cached and is fetched again next time.
     */
    public static String readUuid(Context c) {
        if (uuId == null) {
            uuId = AndroidBackend.getInstance(c).getAndroidUser().getUUID();
        }
        return uuId;
    }
}
