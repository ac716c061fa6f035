package de.miralor.gamr.utils.data;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import java.util.Collections;
import java.util.List;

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
    private boolean called;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo launchable = new PackageInfo();
        launchable.packageName = "com.example.launchable";
        packages.installPackage(launchable);
        ComponentName main = new ComponentName("com.example.launchable", "com.example.launchable.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        packages.installPackage(service);
    }

    @Test
    public void launchableAppsAreUploadedBeforeTheCallerGoesOn() throws Exception {
        AppManager.sendInstalledAppList(true, app, () -> called = true);
        await(() -> called);
        JSONObject installed = BACKEND.account(AndroidBackend.getInstance(app).getAndroidUser().getUUID()).getJSONObject("installed");
        assertTrue(installed.has("com.example.launchable"));
        assertFalse(installed.has("com.example.service"));
    }

    @Test
    public void callerGoesOnWhenTheUploadFails() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        AppManager.sendInstalledAppList(false, app, () -> called = true);
        await(() -> called);
    }

    @Test
    public void usageHistoryIsSentOnce() throws Exception {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.launchable").setFirstTimeStamp(now - 7200000).setLastTimeStamp(now)
                .setTotalTimeInForeground(3600000).build());
        int before = posts();
        AppManager.sendAppUsageHistoryStatisticsToBackend(AppQueryHelper.getInstalledAppsUsageHistory(app), app);
        await(() -> posts() == before + 1);
        AppManager.sendAppUsageHistoryStatisticsToBackend(AppQueryHelper.getInstalledAppsUsageHistory(app), app);
        TestApp.await(() -> true);

        assertEquals(before + 1, posts());
        JSONObject sent = BACKEND.account(AndroidBackend.getInstance(app).getAndroidUser().getUUID())
                .getJSONArray("usage_history").getJSONObject(0);
        assertEquals("com.example.launchable", sent.getString("appId"));
        assertEquals(3600, sent.getLong("seconds"));
    }

    private static int posts() {
        List<String> requests = BACKEND.requests();
        return Collections.frequency(requests, "POST /api/mobile/user/app/usage-history-one-year-cum");
    }
}
