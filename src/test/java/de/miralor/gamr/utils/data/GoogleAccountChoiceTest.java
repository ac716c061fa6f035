/*
 * Checks which Google account UserCredentialsManagerGoogle takes for the login. With no account or
 * with several, it asks the user; with exactly one, it takes that one; a choice made through
 * AccountUtils is kept across a restart. Accounts are added through Robolectric's AccountManager
 * shadow. The listener is a dynamic proxy that records the name of each method called on it in
 * calls. A successful login is checked by the social token that BACKEND stored for the device's
 * account.
 */
package de.miralor.gamr.utils.data;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.TestApp;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.usercredentialsmanager.UserCredentialsManagerGoogle;

/**
 * Which Google account the Google login takes.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountChoiceTest {
    private Application app;
    /**
     * Method names the listener received, in the order they were called.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        // The splash screen's data sync has created and logged in the device before any login.
        TestApp.syncAll(app);
    }

    @Test
    public void withoutAnAccountTheUserIsAsked() {
        login();
        // The check runs without waiting, so the request to choose is made at once, and it is the
        // only call.
        assertEquals("[requiredChooseGoogleAccount]", calls.toString());
    }

    @Test
    public void theOnlyAccountIsTaken() throws Exception {
        addAccount("player@example.com");
        login();
        await(() -> calls.contains("onGoogleLogin"));
        // The token the backend stored is expected to be "google-" followed by the account name.
        assertEquals("google-player@example.com", socialToken());
    }

    @Test
    public void thePickedAccountIsKeptAcrossRestarts() throws Exception {
        addAccount("first@example.com");
        addAccount("second@example.com");
        login();
        // With two accounts the login again asks, instead of taking one.
        assertEquals("[requiredChooseGoogleAccount]", calls.toString());

        // The extras that the account picker returns: the chosen account's name and type.
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "second@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.GOOGLE_ACCOUNT_TYPE);
        AccountUtils.chooseGoogleAccount(app, picked);
        login();
        await(() -> calls.contains("onGoogleLogin"));
        assertEquals("google-second@example.com", socialToken());

        // After the restart the choice must still be stored.
        TestApp.fresh();
        assertTrue(AccountUtils.hasChosenGoogleAccount(app));
        assertEquals("second@example.com", AccountUtils.getChosenGoogleAccount(app).name);
        AccountManager.get(app).removeAccountExplicitly(AccountUtils.getChosenGoogleAccount(app));
        // Once the chosen account is removed from the device, the choice no longer counts.
        assertFalse(AccountUtils.hasChosenGoogleAccount(app));
    }

    private void addAccount(String name) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, AccountUtils.GOOGLE_ACCOUNT_TYPE));
    }

    private void login() {
        // Each call only records its method name; the handler returns null, which fits only
        // listener methods that do not return a primitive.
        UserCredentialsManagerGoogle manager = new UserCredentialsManagerGoogle(
                (UserCredentialsManagerGoogle.ActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{UserCredentialsManagerGoogle.ActionListener.class},
                        (proxy, method, args) -> calls.add(method.getName()) ? null : null));
        // init must run before doGoogleLogin, and both get the same app.
        manager.init(app);
        manager.doGoogleLogin(app);
    }

    private String socialToken() throws Exception {
        return BACKEND.account(AndroidBackend.getInstance(app).getAndroidUser().getUUID())
                .getJSONObject("social").getString("token");
    }
}
