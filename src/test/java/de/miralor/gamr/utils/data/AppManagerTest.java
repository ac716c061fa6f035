/*
 * Checks AppManager's two uploads: the list of installed apps and the app usage history. setUp
 * installs one app through TestApp.install and one bare PackageInfo through Robolectric's package
 * manager shadow, which gives the second package no launcher entry. The tests read what BACKEND
 * stored for the device's account, and they wait with TestApp.await, either for the callback to
 * set called or for the stored usage rows. Usage data is put into the UsageStatsManager shadow by
 * usedFor before AppQueryHelper reads it.
 */
package de.miralor.gamr.utils.data;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import de.miralor.gamr.TestApp;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.aqt.AppQueryHelper;

/**
 * The uploads of the installed apps and of the usage history.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private Application app;
    /**
     * Set by the callback passed to AppManager; JUnit creates a new test instance for each test,
     * so it starts false every time.
     */
    private boolean called;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.install(app, "com.example.launchable", "Launchable");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        // A package with nothing but its name has no activities, so it cannot be launched.
        packages.installPackage(service);
    }

    @Test
    public void launchableAppsAreUploadedBeforeTheCallerGoesOn() throws Exception {
        // The callback runs only after the upload, so the account's "installed" map can be read
        // once called is true.
        AppManager.sendInstalledAppList(true, app, () -> called = true);
        await(() -> called);
        JSONObject installed = BACKEND.account(AndroidBackend.getInstance(app).getAndroidUser().getUUID()).getJSONObject("installed");
        assertTrue(installed.has("com.example.launchable"));
        // Only the launchable package may appear in the upload.
        assertFalse(installed.has("com.example.service"));
    }

    @Test
    public void callerGoesOnWhenTheUploadFails() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no network info for wifi or mobile, the upload cannot reach the backend.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The test passes only if the callback still runs after the failed upload.
        AppManager.sendInstalledAppList(false, app, () -> called = true);
        await(() -> called);
    }

    @Test
    public void usageHistoryIsSentOnce() throws Exception {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // 3,600,000 ms in the foreground, sent to the backend as 3600 seconds, as the assertions
        // below check.
        usedFor(usage, "com.example.launchable", 3600000);
        AppManager.sendAppUsageHistoryStatisticsToBackend(AppQueryHelper.getInstalledAppsUsageHistory(app), app);
        // Polls until the backend holds exactly one usage row.
        await(() -> TestApp.count(() -> sent().length()) == 1);
        JSONObject first = sent().getJSONObject(0);
        assertEquals("com.example.launchable", first.getString("appId"));
        assertEquals(3600, first.getLong("seconds"));
        // the backend keeps the upload before its answer reaches the app
        TestApp.idle();

        usedFor(usage, "com.example.service", 60000);
        // A second call with new usage for the other package; afterwards the backend must still
        // hold one row.
        AppManager.sendAppUsageHistoryStatisticsToBackend(AppQueryHelper.getInstalledAppsUsageHistory(app), app);
        TestApp.await(() -> true);
        assertEquals(1, sent().length());
    }

    /**
     * Adds one usage record that spans the last two hours (7,200,000 ms) with the given foreground
     * time.
     */
    private static void usedFor(UsageStatsManager usage, String app, long millis) {
        long now = System.currentTimeMillis();
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(app).setFirstTimeStamp(now - 7200000).setLastTimeStamp(now)
                .setTotalTimeInForeground(millis).build());
    }

    private JSONArray sent() throws JSONException {
        JSONObject account = BACKEND.account(AndroidBackend.getInstance(app).getAndroidUser().getUUID());
        // Before the device has an account the lookup gives null; an empty array keeps the polling
        // in the count loop from failing.
        return account == null ? new JSONArray() : account.getJSONArray("usage_history");
    }
}
