package de.miralor.gamr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import backend.BackendStub;
import butterknife.internal.DebouncingOnClickListener;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.activities.SplashScreenActivity;
import de.miralor.gamr.activities.registration.RegisterEmailActivity;
import de.miralor.gamr.adapters.MainActivity_PagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.aqt.AlarmManager_EventReceiver;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;
import de.miralor.gamr.utils.backend.DataLoader;
import de.miralor.gamr.utils.layout.ImageHelper;

/**
 * The app as a test meets it: the backend stand-in, started once and set as the app's backend
 * before the app's classes read it, and a fresh app for each test.
 */
public final class TestApp {
    public static final BackendStub BACKEND = startBackend();

    private TestApp() {
    }

    private static BackendStub startBackend() {
        // The app logs into a fixed folder of this machine; a test run starts as a new install.
        if (MyLog.getLogCacheFile() != null) {
            MyLog.getLogCacheFile().delete();
        }
        BackendStub backend = BackendStub.start();
        System.setProperty("gamr.backend.url", backend.url());
        return backend;
    }

    /**
     * Forgets what an earlier test left in the app's singletons and grants the permissions the
     * manifest asks for, as Android does at install for a targetSdk 22 app.
     */
    public static Application fresh() throws Exception {
        // Backend calls and image loads still running would bring back the singletons reset here.
        finish((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        finish((ThreadPoolExecutor) get(ImageHelper.class, "ASYNC_TASK_EXECUTOR"));
        DatabaseHelper db = (DatabaseHelper) get(DatabaseHelper.class, "instance");
        if (db != null) {
            db.close();
        }
        set(DatabaseHelper.class, "instance", null);
        set(AndroidBackend.class, "backendInstance", null);
        set(Class.forName(AndroidBackend.class.getPackage().getName() + ".AndroidBackendExecutor"), "instance", null);
        set(DataLoader.class, "loader", null);
        set(MyLog.class, "configLoaded", false);
        // Each test starts with an empty log file: from 1 MiB on, every line logged sends the file.
        if (MyLog.getLogfile() != null) {
            new FileOutputStream(MyLog.getLogfile()).close();
        }
        for (String id : new String[]{"androidId", "deviceId", "advertiserId", "uuId"}) {
            set(ConfigConstants.class, id, null);
        }
        set(RegisterEmailActivity.class, "loggedIn", false);
        // The email registration keeps its page in a static field; it starts at page 0.
        set(RegisterEmailActivity.class, "currentPage", 0);
        // ButterKnife blocks clicks after one until a posted runnable runs; a test's last click
        // leaves that runnable in the main looper, which Robolectric clears between tests.
        set(DebouncingOnClickListener.class, "enabled", true);
        // Each screen installs the app's crash handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler(null);

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return app;
    }

    private static void finish(ThreadPoolExecutor pool) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the condition holds; the backend calls run on background threads.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the splash screen starts for a device whose user accepted the terms: configuration,
     * categories, payout types, user and levels, then the installed apps, the games and the wallet.
     */
    public static void syncAll(Application app) throws Exception {
        SharedPreferencesHelper.setServiceAllowed(app, true);
        DataLoader.getLoader().loadAllData(app, false, null);
        final boolean[] done = {false};
        DataLoader.getLoader().loadAllData(app, true, () -> done[0] = true);
        await(() -> done[0]);
        final DatabaseHelper db = DatabaseHelper.getHelper(app);
        await(() -> count(() -> db.getWalletDao().countOf()) > 0);
    }

    /**
     * A device whose user signed up by email, after the splash screen's first sync.
     */
    public static void registerByEmail(Application app, String email) throws Exception {
        syncAll(app);
        AndroidUser user = AndroidBackend.getInstance(app).getAndroidUser();
        user.setEmail(email);
        user.setPassword("secret1");
        user.setGender(AndroidUser.Gender.FEMALE);
        user.setDayOfBirth(FormatUtils.ageToDate(30));
        user.setLoginMethod(AndroidUser.LoginMethod.EMAIL);
        final boolean[] done = {false};
        AndroidBackend.getInstance(app).registerClient(app, AndroidUser.LoginMethod.EMAIL, null, new AndroidBackendResponse() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
    }

    /**
     * A tap, then what the main looper runs after it: ButterKnife's click listeners ignore every
     * click until a message they post has run.
     */
    public static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger's tap on an item of a list, and the time after it in which a second tap would make
     * a double tap.
     */
    public static void tap(RecyclerView list, View item) {
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A finger's tap on a view, which a disabled view ignores, and what the main looper runs after it.
     */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page the main screen's pager shows.
     */
    public static Fragment currentPage(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        return ((MainActivity_PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /**
     * The newest showing dialog of this type, waited for while a backend call runs.
     */
    public static <T extends DialogFragment> T shownDialog(FragmentManager manager, Class<T> type) throws InterruptedException {
        final Object[] found = {null};
        await(() -> {
            for (Fragment f : manager.getFragments() == null ? new ArrayList<Fragment>() : manager.getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /**
     * Whether an error report that the app sent to the backend's log names this text, once the
     * backend calls still running, and the reports their answers lead to, are done.
     */
    public static boolean reported(String text) throws InterruptedException {
        idle();
        return BACKEND.logs().toString().contains(text);
    }

    /** Waits until the backend calls running and those their answers start are done. */
    public static void idle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 2; i++) {
            await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        }
    }

    public interface Count {
        long get() throws Exception;
    }

    public static long count(Count count) {
        try {
            return count.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Starts the splash screen as on a phone, whose onCreate reads the user before the network
     * answers; the stand-in answers at once, so its lock holds the answers until then.
     */
    public static SplashScreenActivity startSplash() {
        ActivityController<SplashScreenActivity> start = Robolectric.buildActivity(SplashScreenActivity.class);
        synchronized (BACKEND) {
            start.create();
        }
        return start.start().postCreate(null).resume().visible().get();
    }

    /**
     * Puts the package on the device with a launcher activity, as the store installs an app.
     */
    public static void install(Application app, String appId, String label) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = appId;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = appId;
        info.applicationInfo.nonLocalizedLabel = label;
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        packages.installPackage(info);
        ComponentName main = new ComponentName(appId, appId + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /**
     * The user installed the partner game and played it for the seconds given, and the app's usage
     * tracking reported that to the backend.
     */
    public static void play(Application app, String appId, int seconds) throws Exception {
        install(app, appId, appId);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(appId, System.currentTimeMillis() - seconds * 1000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        new AlarmManager_EventReceiver().onReceive(app, new Intent());
        String uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        await(() -> BACKEND.account(uuid).optJSONObject("status").has(appId));
    }

    /**
     * As play, then the app restarted and synced (installed apps, games, wallet):
     * the game is one installed through the app, with its usage bookings in the wallet.
     */
    public static void installAndPlay(Application app, String appId, int seconds) throws Exception {
        play(app, appId, seconds);
        fresh();
        final boolean[] done = {false};
        DataLoader.getLoader().loadAllData(app, true, () -> done[0] = true);
        await(() -> done[0]);
        final DatabaseHelper db = DatabaseHelper.getHelper(app);
        final GameEntity game = db.getGameDao().queryForEq(GameEntity.C_APP_ID, appId).get(0);
        await(() -> count(() -> db.getWalletDao().queryBuilder().where().eq(WalletEntity.C_GAME_ENTITY, game.getId()).countOf()) > 0);
    }
}
