/*
 * Builds the request data and authorization header the backend needs for one AndroidUser, and
 * saves that user to the local database. getLoginParams wraps the device fields that
 * setLoginParams collects into a nested "device" JSON object, next to the optional affiliate
 * fields. setLoginParams gathers identifiers, the advertising id, the GCM token, display size, a
 * rooted flag and a device type, and it changes the user as it goes. The user held here is shared
 * state: its advertiser id, last communication date and bearer token are changed in memory, and
 * storeValues later writes them out. The GCM failure counter also lives on this helper and
 * persists across calls.
 */
package de.miralor.gamr.androidbackendcommunication;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import de.miralor.gamr.R;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides helper methods for the backend communication
 */
final class AndroidBackendHelper {

    // Header constants
    static final String KEY_HEAD_ACCEPT = "Accept";
    static final String KEY_HEAD_AUTHORIZATION = "Authorization";
    static final String KEY_HEAD_ACCEPT_JSON = "application/json";
    /**
     * Ends with a space, so appending the token gives the "Bearer <token>" form that
     * setAuthHeaders writes.
     */
    static final String KEY_HEAD_AUTH_PREFIX = "Bearer ";

    static final String KEY_HEAD_MC_APP_VERSION = "MC-App-Version"; //no-i18n
    static final String KEY_HEAD_MC_PA_VERSION = "MC-PA-Version"; //no-i18n

    // Request params constants
    static final String KEY_REQ_TYPE = "type";
    /**
     * Request parameter names; setLoginParams fills the device-related ones, and its map becomes
     * the nested device object in getLoginParams.
     */
    static final String KEY_REQ_EMAIL = "email";
    static final String KEY_REQ_PASSWORD = "password";
    static final String KEY_REQ_UUID = "uuid";
    static final String KEY_REQ_DEVICE_ID = "deviceId";
    static final String KEY_REQ_ANDROID_ID = "androidId";
    static final String KEY_REQ_ADVERTISER_ID = "advertiserId";
    static final String KEY_REQ_GCM_REG_ID = "gcmRegistrationId";
    static final String KEY_REQ_MAC_ADDRESS = "macAddress";
    static final String KEY_REQ_OS_VERSION = "osVersion";
    static final String KEY_REQ_OS_API_LEVEL = "osApiLevel";
    static final String KEY_REQ_DEVICE_NAME = "deviceName";
    static final String KEY_REQ_MODEL_NAME = "modelName";
    static final String KEY_REQ_PRODUCT_NAME = "productName";
    static final String KEY_REQ_DISPLAY_WIDTH = "displayWidth";
    static final String KEY_REQ_DISPLAY_HEIGHT = "displayHeight";
    static final String KEY_REQ_ROOTED = "rooted";
    static final String KEY_REQ_OWNER = "owner";
    static final String KEY_REQ_BANK_CODE = "bankCode";
    static final String KEY_REQ_ACCOUNT_NUMBER = "accountNumber";
    static final String KEY_REQ_TOKEN = "token";
    static final String KEY_REQ_NICKNAME = "nickname";
    static final String KEY_REQ_DAY_OF_BIRTH = "dayOfBirth";
    static final String KEY_REQ_GENDER = "gender";
    static final String KEY_REQ_PASSWORD_OLD = "passwordOld";
    static final String KEY_REQ_PASSWORD_NEW = "passwordNew";


    // Json keys
    static final String KEY_FIELD_VERIFIED = "verified";
    /**
     * getLoginParams uses the affiliate and device keys; the response handler uses details, type,
     * uuid, email_hash and the three login-method values, which it compares against a lowercased
     * type string.
     */
    static final String KEY_FIELD_AFFILIATED_WITH = "affiliatedWith";
    static final String KEY_FIELD_AFFILIATE_CHANNEL = "affiliateChannel";
    static final String KEY_FIELD_CAMPAIGN_SUPER = "campaign";
    static final String KEY_FIELD_CAMPAIGN_REFERRER = "referrer";
    static final String KEY_FIELD_USER_SUPER = "user";
    static final String KEY_FIELD_DEVICE = "device";
    static final String KEY_FIELD_PROFILE_PICTURE = "image";
    static final String KEY_FIELD_GENDER = "gender";
    static final String KEY_FIELD_VALUE_FEMALE = "female";
    static final String KEY_FIELD_VALUE_MALE = "male";
    static final String KEY_FIELD_DAY_OF_BIRTH = "day_of_birth";
    static final String KEY_FIELD_UNITS = "units";
    static final String KEY_FIELD_NICKNAME = "nickname";
    static final String KEY_FIELD_LEVEL = "level";
    static final String KEY_FIELD_REGISTER_TYPE = "register_type";
    static final String KEY_FIELD_VALUE_GOOGLE = "google";
    static final String KEY_FIELD_VALUE_EMAIL = "email";
    static final String KEY_FIELD_VALUE_FACEBOOK = "facebook";
    static final String KEY_FIELD_VALUE_TRUE = "true";
    static final String KEY_FIELD_VALUE_UNBOUND = "unbound";
    static final String KEY_FIELD_TYPE = "type";
    static final String KEY_FIELD_DETAILS = "details";
    static final String KEY_FIELD_UUID = "uuid";
    static final String KEY_FIELD_EMAIL = "email";
    static final String KEY_FIELD_EMAIL_HASH = "email_hash"; //no-i18n
    static final String KEY_FIELD_CODE = "code";
    static final String KEY_FIELD_AFFILIATE_HASH = "affiliate_hash"; //no-i18n


    // Variables
    private int gcmProblemsRetry = 0;
    /**
     * gcmProblemsRetry counts GCM failures in a row on this helper. Only a successful registration
     * resets it, so once it reaches 3 no more registration is attempted and NO_GCM_REGID is always
     * sent.
     */
    private int gcmProblemsMax = 3;

    // Members
    private AndroidUser androidUser;

    /**
     * The user whose fields the methods below read and change.
     */
    protected AndroidBackendHelper(AndroidUser androidUser) {
        this.androidUser = androidUser;
    }

    /**
     * Get the campaign params
     */
    protected JSONObject getCampaignParams(Context c) throws JSONException {
        // Returns only the referrer key, set to an empty string, whatever the context is.
        JSONObject campaignParams = new JSONObject();
        campaignParams.put(KEY_FIELD_CAMPAIGN_REFERRER, "");
        return campaignParams;
    }

    /**
     * Get params that were set to login the user
     */
    protected JSONObject getLoginParams(Context c) throws JSONException {
        JSONObject loginParams = new JSONObject();
        // Both affiliate values come from the user returned by AndroidBackend.getInstance(c), not
        // from the field this helper holds.
        String affiliateWith = AndroidBackend.getInstance(c).getAndroidUser().getAffiliateWith();
        String affiliateChannel = AndroidBackend.getInstance(c).getAndroidUser().getAffiliateChannel();
        // Null or empty affiliate values are left out entirely instead of being sent as empty
        // strings.
        if (affiliateWith != null && !affiliateWith.equals("")) {
            loginParams.put(KEY_FIELD_AFFILIATED_WITH, affiliateWith);
        }

        if (affiliateChannel != null && !affiliateChannel.equals("")) {
            loginParams.put(KEY_FIELD_AFFILIATE_CHANNEL, affiliateChannel);
        }
        // Device fields are first collected in a RequestParams and then converted through getList
        // into the nested device object, so one builder serves both shapes.
        RequestParams params = new RequestParams();
        // Blocks on the advertising id and GCM lookups, so this must not run on the main thread.
        setLoginParams(c, params);
        JSONObject device = new JSONObject(params.getList());
        loginParams.put(KEY_FIELD_DEVICE, device);
        return loginParams;
    }

    /**
     * Put the device params needed to login the user
     */
    protected void setLoginParams(Context c, RequestParams params) {

        // Device ID
        TelephonyManager mTelephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // An id equal to AndroidBackend.EXCLUDED_DEVICE_ID is replaced by an empty string; a null
        // id passes through unchanged.
        String deviceId = mTelephonyManager.getDeviceId();
        if (deviceId != null && deviceId.equals(AndroidBackend.EXCLUDED_DEVICE_ID))
            deviceId = "";

        params.put(KEY_REQ_UUID, androidUser.getUUID());
        params.put(KEY_REQ_ANDROID_ID, ConfigConstants.readAndroidId(c));
        params.put(KEY_REQ_PASSWORD, androidUser.getPassword());
        params.put(KEY_REQ_DEVICE_ID, deviceId);

        // Advertiser Id (requires gplay services api)
        try {
            // getAdvertisingIdInfo is a blocking call and throws IllegalStateException on the main
            // thread. Each caught failure stores the marker "errorReading" on the user, so the
            // advertiser key is still sent.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(c.getApplicationContext());
            androidUser.setAndroidAdvertiserId(adInfo.getId());
        } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
            MyLog.error("fetching google advertising id", e);
            androidUser.setAndroidAdvertiserId("errorReading");
        }
        params.put(KEY_REQ_ADVERTISER_ID, androidUser.getAndroidAdvertiserId());

        // Google Cloud Messaging Id
        String gcmToken;
        // Example: three failed calls move the counter 0→1→2→3, and from the fourth call on
        // registration is skipped. A success before that sets the counter back to 0.
        if (gcmProblemsRetry < gcmProblemsMax)
            try {
                gcmToken = getGcmToken(c);
                gcmProblemsRetry = 0;
            } catch (Exception ex) {
                MyLog.error("error while getting gcm ID:", ex, c);
                gcmToken = AndroidUser.NO_GCM_REGID;
                gcmProblemsRetry++;
            }
        else
            gcmToken = AndroidUser.NO_GCM_REGID;
        params.put(KEY_REQ_GCM_REG_ID, gcmToken);

        // The MAC key is omitted, not sent empty, when the reported address equals the fixed
        // comparison value.
        WifiManager manager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (!info.getMacAddress().equals("02:00:00:00:00:00"))
            params.put(KEY_REQ_MAC_ADDRESS, info.getMacAddress());

        // From API 17 the real size including system decorations is read; on API 13 to 16 the
        // usable display size is read.
        Point size = new Point();
        // Get real display size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
            // Get display size
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
            // Return last read size
        else {
            // Below API 13 neither display call is used; the width and height come from values
            // ImageHelper already holds.
            size.x = ImageHelper.getScreenWidthPortrait();
            size.y = ImageHelper.getScreenWidthLandscape();
        }
        // On Android this property holds the kernel version string; the platform API level is sent
        // separately.
        params.put(KEY_REQ_OS_VERSION, System.getProperty("os.version"));
        params.put(KEY_REQ_OS_API_LEVEL, Build.VERSION.SDK_INT);
        params.put(KEY_REQ_DEVICE_NAME, Build.DEVICE);
        params.put(KEY_REQ_MODEL_NAME, Build.MODEL);
        params.put(KEY_REQ_PRODUCT_NAME, Build.PRODUCT);
        params.put(KEY_REQ_DISPLAY_WIDTH, size.x);
        params.put(KEY_REQ_DISPLAY_HEIGHT, size.y);

        // The rooted key is only present when a su binary path exists; otherwise it is absent
        // rather than false.
        if (isDeviceRooted()) {
            params.put(KEY_REQ_ROOTED, String.valueOf(true));
        }
        params.put(KEY_REQ_TYPE, getDeviceType(c));
    }

    /**
     * Set bearer token to headers
     */
    protected void setAuthHeaders(Headers headers) throws AndroidBackendException {
        // Throws before touching the headers when isLogin() is false, so no Authorization header
        // is added.
        if (!androidUser.isLogin()) {
            throw new AndroidBackendException("no valid login");
        }
        headers.put(KEY_HEAD_AUTHORIZATION, KEY_HEAD_AUTH_PREFIX + androidUser.getBearerToken());
    }

    /**
     * Set lastCommunicationDate to now if it is unset or lies in a different second
     */
    protected void setLastCommunicationDateIfNeeded() {
        // Compares whole seconds since the epoch. Example: 1000900 ms and 1000100 ms both give
        // 1000, so nothing changes; 1001100 ms gives 1001, so the date is reset and a database
        // update is flagged. This limits updates to at most one per second.
        if (androidUser.getLastCommunicationDate() == null) {
            androidUser.setLastCommunicationDate(new Date());
            androidUser.setSqlUpdateNeeded(true);
        } else {
            long lastDate = androidUser.getLastCommunicationDate().getTime() / 1000;
            long now = new Date().getTime() / 1000;
            if (lastDate != now) {
                androidUser.setLastCommunicationDate(new Date());
                androidUser.setSqlUpdateNeeded(true);
            }
        }
    }

    /**
     * Set everything to logout and store local values
     */
    protected void logoutClient(Context c) {
        // storeValues writes only for a new user or when isSqlUpdateNeeded is true. Any storage
        // failure is logged and not rethrown, so logout itself never fails.
        androidUser.setBearerToken("");
        try {
            storeValues(c);
        } catch (Exception e) {
            MyLog.error("Could not store values for android user: ", e, c);
        }
    }

    /**
     * Get the device type, "tablet" or "phone"
     */
    private String getDeviceType(Context c) {
        // Masks out the size bits of screenLayout and compares them with the extra-large bucket.
        boolean xlarge = ((c.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);

        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Only extra-large screens at medium, high or extra-high density (or TV density on API
            // 13+) count as tablets. Example: an extra-large screen at any other density still
            // reports "phone".
            if ((metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                    || (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                    || (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && metrics.densityDpi == DisplayMetrics.DENSITY_TV)) {
                return "tablet";
            }
        }
        return "phone";
    }


    /**
     * Check if the device is rooted
     */
    protected boolean isDeviceRooted() {
        // Rooted means at least one of these fixed paths exists; the first match returns true.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * Get the google GCM registration id.
     * Throws an exception if google play services is not available.
     */
    protected String getGcmToken(Context c) throws Exception {
        // Check device for Play Services APK.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);
        // The exception carries the Play Services result code; setLoginParams catches it and
        // counts it as a GCM failure.
        if (resultCode != ConnectionResult.SUCCESS) {
            throw new Exception("GooglePlayServices is not supported on this device. ResultCode: " + resultCode + ". For constant values see class ConnectionResult.");
        }
        GoogleCloudMessaging gcmHandler = GoogleCloudMessaging.getInstance(c);
        MyLog.verbose("Registering for GCM");
        String regId;
        // Blocking network registration using the sender id from resources; the returned
        // registration id is logged and passed back as the token.
        regId = gcmHandler.register(c.getString(R.string.gcm_sender_id));
        MyLog.verbose("Registration done. regId=" + regId);
        return regId;
    }

    /**
     * Store the values
     */
    protected void storeValues(Context c) throws SQLException {

        // A user whose id is -1 is created; any other user is updated only when flagged, and the
        // flag is cleared after the update. Locking on the user keeps concurrent tasks from
        // running this check-and-write at the same time. SQLException propagates to the caller.
        Dao<AndroidUser, Integer> androidUserDao = DatabaseHelper.getHelper(c).getAndroidUserDao();
        synchronized (androidUser) {
            if (androidUser.getId() == -1) {
                androidUserDao.create(androidUser);
                MyLog.verbose("Database: User stored");
            } else if (androidUser.isSqlUpdateNeeded()) {
                // Update
                androidUserDao.update(androidUser);
                androidUser.setSqlUpdateNeeded(false);
                MyLog.verbose("Database: User updated");
            }
        }
    }

    /**
     * Execute the task on the thread pool where available
     */
    protected void executeTask(AndroidBackendTask task, DataHolders data) {
        // From API 11 plain execute runs tasks one after another, so the thread pool executor is
        // used to let tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } else {
            task.execute(data);
        }
    }
}
