package de.miralor.gamr.activities.registration;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.activities.SplashScreenActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.dialogfragments.RegisterActivity_EmailAlreadyUsedDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_EnterPasswordDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_PasswordSentDialogFragment;
import de.miralor.gamr.dialogfragments.RegisterActivity_VerificationRequestedDialog;
import de.miralor.gamr.utils.FormatUtils;

/**
 * Email sign-up, log-in from a new device, the forgotten password and the email that another
 * account already uses: from the splash screen through the registration pages, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterEmailTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        phone();
    }

    @Test
    public void signUpWithEmail() throws Exception {
        RegisterEmailActivity register = splashToEmailActivity(true);
        type(register, R.id.emailEditText, "new@example.com");
        click(register, R.id.continueButton);

        type(register, R.id.passwordEdittext, "secret1");
        type(register, R.id.passwordRepeatEdittext, "secret2");
        // the first press moves on to the repeat field, the second checks both
        click(register, R.id.continueButton);
        click(register, R.id.continueButton);
        assertEquals(register.getString(R.string.activity_register_password_error_not_equal),
                String.valueOf(((EditText) register.findViewById(R.id.passwordRepeatEdittext)).getError()));
        type(register, R.id.passwordRepeatEdittext, "secret1");
        click(register, R.id.continueButton);

        click(register, R.id.femaleLayout);
        type(register, R.id.ageEditText, "30");
        // without network the sign-up fails: back on the gender page, register can be tapped again
        continueOffline(register, 2);
        click(register, R.id.continueButton);

        Dialog verification = awaitDialog(register, RegisterActivity_VerificationRequestedDialog.class);
        assertEquals(register.getString(R.string.dialog_verification_requested_description_success, "new@example.com"), text(verification, R.id.description));
        JSONObject account = BACKEND.account(AndroidBackend.getInstance(app).getAndroidUser().getUUID());
        assertEquals("new@example.com", account.getString("email"));
        assertEquals("female", account.getString("gender"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(FormatUtils.ageToDate(30)), account.getString("day_of_birth"));
        assertEquals("email", account.getString("register_type"));

        press(verification.findViewById(R.id.positive_button));
        followToMain(register);
    }

    @Test
    public void logInFromANewDevice() throws Exception {
        TestApp.registerByEmail(app, "old@example.com");
        String account = BACKEND.uuidForEmail("old@example.com");
        reinstall();
        // the stand-in knows this phone's account (user/create answers 201): no login method picker
        RegisterEmailActivity login = splashToEmailActivity(false);
        type(login, R.id.emailEditText, "old@example.com");
        click(login, R.id.continueButton);
        assertTrue(login.findViewById(R.id.resetPasswordButton).isShown());

        type(login, R.id.passwordEdittext, "wrong1");
        click(login, R.id.continueButton);
        await(() -> shown(login.getSupportFragmentManager().findFragmentByTag("restart_wrong_password")) != null);
        Dialog wrong = shown(login.getSupportFragmentManager().findFragmentByTag("restart_wrong_password"));
        assertEquals("Anmeldung fehlgeschlagen, das Passwort war falsch", text(wrong, R.id.description));
        press(wrong.findViewById(R.id.positive_button));

        type(login, R.id.passwordEdittext, "secret1");
        // without network the login fails: back on the login page, it can be tried again
        continueOffline(login, 1);
        click(login, R.id.continueButton);
        followToMain(login);
        assertEquals(account, BACKEND.account(AndroidBackend.getInstance(app).getAndroidUser().getUUID()).getString("account_uuid"));
    }

    @Test
    public void forgotPassword() throws Exception {
        TestApp.registerByEmail(app, "forgot@example.com");
        String uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        reinstall();
        RegisterEmailActivity login = splashToEmailActivity(false);
        type(login, R.id.emailEditText, "forgot@example.com");
        click(login, R.id.continueButton);

        // meanwhile the account moves to another address elsewhere: the stand-in knows no account for this one
        changeEmail(uuid, "moved@example.com");
        click(login, R.id.resetPasswordButton);
        Dialog failed = awaitDialog(login, RegisterActivity_PasswordSentDialogFragment.class);
        assertEquals(login.getString(R.string.dialog_password_sent_headline_fail), text(failed, R.id.headerText));
        press(failed.findViewById(R.id.positive_button));
        assertNull(BACKEND.lastResetPassword("forgot@example.com"));

        changeEmail(uuid, "forgot@example.com");
        click(login, R.id.resetPasswordButton);
        Dialog sent = awaitDialog(login, RegisterActivity_PasswordSentDialogFragment.class);
        assertEquals(login.getString(R.string.dialog_password_sent_description_success, "forgot@example.com"), text(sent, R.id.description));
        String newPassword = BACKEND.lastResetPassword("forgot@example.com");
        assertNotNull(newPassword);
        press(sent.findViewById(R.id.positive_button));

        // the next start asks for the new password
        TestApp.fresh();
        // the device's old password is refused only after the splash screen read the user
        SplashScreenActivity splash = TestApp.startSplash();
        Dialog enter = awaitDialog(splash, RegisterActivity_EnterPasswordDialog.class);
        settle();
        ((EditText) enter.findViewById(R.id.passwordEnter)).setText(newPassword);
        press(enter.findViewById(R.id.positive_button));
        Intent main = awaitStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // the start's games request was refused for the old password: the main screen's sync loads
        // the games, and the list shows them when the user comes back
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // the dialog logged out the device's one user, and stored no second one
        assertEquals(1, db.getAndroidUserDao().countOf());
        await(() -> TestApp.count(() -> db.getGameDao().countOf()) == 3);
        screen.pause().stop().restart().start().resume();
        assertEquals(3, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void emailAlreadyUsed() throws Exception {
        TestApp.registerByEmail(app, "taken@example.com");
        String other = BACKEND.uuidForEmail("taken@example.com");
        // the app on another phone: the stand-in makes a new account for it
        reinstall();
        phone();
        RegisterEmailActivity register = splashToEmailActivity(true);
        type(register, R.id.emailEditText, "taken@example.com");
        click(register, R.id.continueButton);
        type(register, R.id.passwordEdittext, "mine1");
        type(register, R.id.passwordRepeatEdittext, "mine1");
        click(register, R.id.continueButton);
        click(register, R.id.maleLayout);
        type(register, R.id.ageEditText, "25");
        click(register, R.id.continueButton);
        Dialog used = awaitDialog(register, RegisterActivity_EmailAlreadyUsedDialog.class);
        assertEquals(register.getString(R.string.dialog_emailalreadyused_new_password_headline), text(used, R.id.headerText));
        EditText password = (EditText) used.findViewById(R.id.passwordEnter);
        press(used.findViewById(R.id.positive_button));
        assertEquals(register.getString(R.string.dialog_enter_new_password_wrong_password), String.valueOf(password.getError()));

        password.setText("secret1");
        press(used.findViewById(R.id.positive_button));
        await(() -> !used.isShowing());
        String uuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        assertNotEquals(other, uuid);
        assertEquals(other, BACKEND.account(uuid).getString("account_uuid"));
        followToMain(register);
    }

    @Test
    public void newPasswordOnTheLoginPageEndsTheReset() throws Exception {
        TestApp.registerByEmail(app, "reset@example.com");
        reinstall();
        RegisterEmailActivity login = splashToEmailActivity(false);
        type(login, R.id.emailEditText, "reset@example.com");
        click(login, R.id.continueButton);
        click(login, R.id.resetPasswordButton);
        press(awaitDialog(login, RegisterActivity_PasswordSentDialogFragment.class).findViewById(R.id.positive_button));
        type(login, R.id.passwordEdittext, BACKEND.lastResetPassword("reset@example.com"));
        click(login, R.id.continueButton);
        // logged in with the new password: the next start asks for it no more
        followToMain(login);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Splash screen of a new install: accept the terms, pick "email" (if the app asks), and open
     * the activity the splash screen starts.
     */
    private RegisterEmailActivity splashToEmailActivity(boolean picksMethod) throws Exception {
        SplashScreenActivity splash = TestApp.startSplash();
        await(() -> splash.getSupportFragmentManager().findFragmentByTag("ON_BOARDING_FRAGMENT") != null);
        click(splash, R.id.acceptButton);
        if (picksMethod) {
            click(splash, R.id.registerButton);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegisterEmailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterEmailActivity.class, next).setup().get();
    }

    /** Follows the restart to the splash screen and on to the main screen. */
    private static void followToMain(Activity from) throws Exception {
        Intent restart = awaitStarted(from);
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
        Intent main = awaitStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    private static Intent awaitStarted(Activity activity) throws Exception {
        final Intent[] next = {null};
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The dialog of the first shown DialogFragment of that type. */
    private static Dialog awaitDialog(FragmentActivity activity, Class<? extends DialogFragment> type) throws Exception {
        final Dialog[] found = {null};
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && (found[0] = shown(f)) != null) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until no backend task is left running or to be delivered. */
    private static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    private static Dialog shown(Fragment f) {
        Dialog d = f == null ? null : ((DialogFragment) f).getDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) throws Exception {
        ((EditText) activity.findViewById(id)).setText(text);
        await(() -> true);
    }

    private static void click(Activity activity, int id) throws Exception {
        press(activity.findViewById(id));
    }

    /** A tap, and what the main looper runs after it (ButterKnife's clicks wait for it). */
    private static void press(View view) throws Exception {
        assertTrue(view.performClick());
        await(() -> true);
    }

    private static final ProxySelector PROXIES = ProxySelector.getDefault();

    /** The phone's network goes down, so that every connection fails, or comes back. */
    /**
     * Taps continue without network and waits until the activity is back on this page with its
     * continue button shown.
     */
    private static void continueOffline(Activity activity, int page) throws Exception {
        network(false);
        try {
            click(activity, R.id.continueButton);
            await(() -> pager(activity).getCurrentItem() == page && activity.findViewById(R.id.continueButton).isShown());
        } finally {
            network(true);
        }
    }

    private static void network(boolean up) {
        ProxySelector.setDefault(up ? PROXIES : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    /** A phone of its own: the stand-in tells devices apart by their ANDROID_ID. */
    private void phone() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
    }

    /** The app installed anew on the phone: a new process without the app's database and preferences. */
    private void reinstall() throws Exception {
        TestApp.fresh();
        app.deleteDatabase("gamr.db");
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** The account's owner changes its address elsewhere, through the stand-in's HTTP API. */
    private static void changeEmail(String uuid, String email) throws Exception {
        String token = post("/api/mobile-anon/auth/device", "uuid=" + uuid + "&password=secret1", null).getString("token");
        post("/api/mobile/user/register/email", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1", token);
    }

    private static JSONObject post(String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
