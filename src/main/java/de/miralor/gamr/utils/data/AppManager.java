package de.miralor.gamr.utils.data;

import android.app.usage.UsageStats;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.miralor.gamr.InstalledApp;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * The apps installed on the device, and their uploads to the backend.
 */
public class AppManager {

    public interface Callback {
        void onCallback();
    }

    private AppManager() {
    }

    public static boolean isAppInstalled(String appId, Context c) {
        try {
            c.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app's launcher icon, or null when it is not installed.
     */
    public static Drawable getInstalledAppIcon(Context c, String appId) {
        try {
            return c.getPackageManager().getApplicationIcon(appId);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The installed apps, with name and install dates; with launchableOnly only those the
     * launcher can start, with withIcons also their icons.
     */
    public static List<InstalledApp> getInstalledApps(Context c, boolean launchableOnly, boolean withIcons) {
        PackageManager pm = c.getPackageManager();
        List<InstalledApp> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            if (app == null || (launchableOnly && pm.getLaunchIntentForPackage(info.packageName) == null)) {
                continue;
            }
            apps.add(new InstalledApp(info.packageName, String.valueOf(app.loadLabel(pm)),
                    withIcons ? app.loadIcon(pm) : null, new Date(info.firstInstallTime), new Date(info.lastUpdateTime)));
        }
        return apps;
    }

    /**
     * Posts the installed apps to the backend. The callback, if any, runs when the upload is done,
     * whether it succeeded or not.
     */
    public static void sendInstalledAppList(boolean launchableOnly, final Context c, final Callback callback) {
        try {
            JSONArray list = new JSONArray();
            for (InstalledApp app : getInstalledApps(c, launchableOnly, false)) {
                list.put(new JSONObject().put("appId", app.getAppString())
                        .put("installedAt", FormatUtils.formatToBackendDate(app.getInstalled())));
            }
            AndroidBackend.getInstance(c).sendDataJson(c, AndroidBackend.LINK_MOBILE_USER_APP,
                    new StringEntity(list.toString(), "UTF-8"), new AndroidBackendResponse() {
                        @Override
                        public void onSuccess() {
                            callBack(callback);
                        }

                        @Override
                        public void onError(Exception e) {
                            MyLog.error("Could not send the installed apps: ", e, c);
                            callBack(callback);
                        }
                    });
        } catch (Exception e) {
            MyLog.error("Could not list the installed apps: ", e, c);
            callBack(callback);
        }
    }

    private static void callBack(Callback callback) {
        if (callback != null) {
            callback.onCallback();
        }
    }

    /**
     * Posts the seconds each app was used in the last year, once per installation.
     */
    public static void sendAppUsageHistoryStatisticsToBackend(Map<String, UsageStats> history, final Context c) {
        if (SharedPreferencesHelper.getUsageHistorySent(c, false) || history == null) {
            return;
        }
        try {
            JSONArray list = new JSONArray();
            for (UsageStats stats : history.values()) {
                list.put(new JSONObject().put("appId", stats.getPackageName())
                        .put("seconds", stats.getTotalTimeInForeground() / 1000));
            }
            AndroidBackend.getInstance(c).sendDataJson(c, AndroidBackend.LINK_MOBILE_USER_APP_USAGE_HISTORY_ONE_YEAR_CUM,
                    new StringEntity(list.toString(), "UTF-8"), new AndroidBackendResponse() {
                        @Override
                        public void onSuccess() {
                            SharedPreferencesHelper.setUsageHistorySent(c, true);
                        }
                    });
        } catch (Exception e) {
            MyLog.error("Could not send the app usage history: ", e, c);
        }
    }
}
