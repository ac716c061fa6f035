package de.miralor.gamr.activities;

import static de.miralor.gamr.TestApp.click;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.registration.RegisterActivity;
import de.miralor.gamr.activities.registration.RegisterEmailActivity;
import de.miralor.gamr.activities.registration.RegisterFacebookActivity;
import de.miralor.gamr.activities.registration.RegisterGoogleActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.StatusEntity;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * A new user's start at the splash screen: the network check, the terms (AGB), the choice of the
 * login method, and a device whose account has to log in again.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private static final String AGB = "ON_BOARDING_FRAGMENT";
    private static final String METHODS = "LOGIN_METHOD_FRAGMENT";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
    }

    /**
     * A splash screen left loading shows its next view when the backend answers; that happens here,
     * not in the next test's start, before its application exists.
     */
    @After
    public void tearDown() throws Exception {
        TestApp.idle();
    }

    @Test
    public void withoutNetworkTheDialogOpensWifiSettingsOrClosesTheApp() throws Exception {
        switchNetworkOff();
        SplashScreenActivity splash = TestApp.startSplash();
        GamrDialog dialog = shownDialog(splash);
        assertEquals(app.getString(R.string.dialog_no_network_title), ((TextView) dialog.getDialog().findViewById(R.id.headerText)).getText().toString());

        click(dialog.getDialog().findViewById(R.id.positive_button));
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        // Back from the settings, still offline: the splash screen starts anew and asks again.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        Intent again = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), again.getComponent().getClassName());

        SplashScreenActivity second = Robolectric.buildActivity(SplashScreenActivity.class, again).setup().get();
        click(shownDialog(second).getDialog().findViewById(R.id.negative_button));
        assertTrue(second.isFinishing());
    }

    @Test
    public void deniedTermsCloseTheAppAndAcceptedTermsLeadToTheLoginMethods() throws Exception {
        SplashScreenActivity splash = startAndAwait(AGB);
        click(splash.findViewById(R.id.denyButton));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        TestApp.fresh();
        SplashScreenActivity next = startAndAwait(AGB);
        click(next.findViewById(R.id.acceptButton));
        await(() -> next.getSupportFragmentManager().findFragmentByTag(METHODS) != null);
        assertTrue(next.findViewById(R.id.registerButton).isShown());
        String uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        await(() -> BACKEND.account(uuid).optJSONObject("installed").has(app.getPackageName()));
    }

    @Test
    public void theTermsWaitForTheUserWhoLeftDuringTheUserCheck() throws Exception {
        ActivityController<SplashScreenActivity> start = Robolectric.buildActivity(SplashScreenActivity.class);
        // the user leaves the app before the backend answers
        synchronized (BACKEND) {
            start.setup().pause().saveInstanceState(new Bundle()).stop();
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> BACKEND.requests().contains("GET /api/mobile/user") && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        start.restart().start().resume();
        SplashScreenActivity splash = start.get();
        await(() -> splash.getSupportFragmentManager().findFragmentByTag(AGB) != null);
        click(splash.findViewById(R.id.acceptButton));
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag(METHODS));
    }

    @Test
    public void aRegisteredUserWhoLeftDuringTheLoadReachesTheMainScreenOnComingBack() throws Exception {
        TestApp.registerByEmail(app, "back" + System.nanoTime() + "@example.com");
        long wallets = BACKEND.requests().stream().filter("GET /api/mobile/user/wallet"::equals).count();
        ActivityController<SplashScreenActivity> start = Robolectric.buildActivity(SplashScreenActivity.class);
        // the user leaves the app before the backend answers
        synchronized (BACKEND) {
            start.setup().pause().saveInstanceState(new Bundle()).stop();
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // the splash screen's own wallet load, the last step before it moves on
        await(() -> BACKEND.requests().stream().filter("GET /api/mobile/user/wallet"::equals).count() > wallets
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        assertNull(shadowOf(start.get()).getNextStartedActivity());
        start.restart().start().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachLoginMethodOpensItsRegistration() throws Exception {
        SharedPreferencesHelper.setServiceAllowed(app, true);
        int[] buttons = {R.id.registerButton, R.id.facebook_login_button, R.id.google_login_button};
        Class<?>[] screens = {RegisterEmailActivity.class, RegisterFacebookActivity.class, RegisterGoogleActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The backend knows this device as unbound, which clears a chosen method at the next
            // start; cleared here at once so that the start does not race the user download.
            AndroidBackend.getInstance(app).getAndroidUser().setLoginMethod(null);
            SplashScreenActivity splash = startAndAwait(METHODS);
            click(splash.findViewById(buttons[i]));
            assertEquals(screens[i].getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aDeviceWhoseAccountNeedsALoginGoesStraightToItsLoginWithForceLogin() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        TestApp.registerByEmail(app, "again@example.com");
        // The app is installed anew: its data is gone. The backend knows the device and answers
        // that its email account has to log in; the new device password does not log in.
        TestApp.fresh();
        app.deleteDatabase("gamr.db");
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().clear().commit();

        SplashScreenActivity splash = startAndAwait(AGB);
        click(splash.findViewById(R.id.acceptButton));
        // The login method is known from the backend: no choice is offered.
        assertNull(splash.getSupportFragmentManager().findFragmentByTag(METHODS));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegisterEmailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(RegisterActivity.KEY_FORCE_LOGIN, false));
        assertEquals(BACKEND.uuidForEmail("again@example.com"), AndroidBackend.getInstance(app).getAndroidUser().getUUID());
    }

    @Test
    public void theForecastCountsItsDaysAcrossTheTurnOfTheYear() throws Exception {
        TestApp.registerByEmail(app, "forecast@example.com");
        TestApp.fresh();
        // As stored by an earlier start: more games to come, one every 400 days from the sign-up.
        SharedPreferencesHelper.setMaxAvailableGames(app, 10);
        SharedPreferencesHelper.setConfiguration(app, "user.apps.increase.interval", "400");
        TestApp.startSplash();
        StatusEntity forecast = DatabaseHelper.getHelper(app).getStatusDao().queryForEq("type", 3).get(0);
        assertEquals(app.getString(R.string.fragment_feed_status_game_forecast_in_days, 400L), forecast.getComment(app.getResources()));
    }

    private void switchNetworkOff() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    private static SplashScreenActivity startAndAwait(String fragmentTag) throws InterruptedException {
        SplashScreenActivity splash = TestApp.startSplash();
        await(() -> splash.getSupportFragmentManager().findFragmentByTag(fragmentTag) != null);
        return splash;
    }

    private static GamrDialog shownDialog(SplashScreenActivity splash) {
        for (Fragment f : splash.getSupportFragmentManager().getFragments()) {
            if (f instanceof GamrDialog && ((GamrDialog) f).getDialog().isShowing()) {
                return (GamrDialog) f;
            }
        }
        throw new AssertionError("no dialog shown");
    }
}
