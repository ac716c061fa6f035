/*
 * Robolectric tests that drive Facebook and Google sign-up through the app's own activities and
 * check the result against BACKEND. chooseLoginMethod accepts the terms on a new splash screen and
 * taps a login button, returning the intent it started; each test builds the register activity
 * from that intent. The test confirms the login dialog, which is found by its header text, and
 * fills in the gender page. reachMainScreen then follows the restart through a second splash
 * screen to MainActivity. Most results arrive asynchronously, so the helpers poll with
 * TestApp.await, and uuid() reads the current local user to look up its account in BACKEND.
 */
package de.miralor.gamr.activities.registration;

import static de.miralor.gamr.TestApp.click;
import static de.miralor.gamr.TestApp.tap;
import static de.miralor.gamr.TestApp.BACKEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.activities.SplashScreenActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.fragments.registration.RegisterActivity_GenderFragment;
import de.miralor.gamr.utils.data.AccountUtils;

/**
 * Sign-up with Facebook and with Google: from the splash screen through the login, the gender and
 * age page and the app's restart to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterSocialTest {
    /**
     * Fresh application for each test, and the context for AccountManager and AndroidBackend
     * lookups.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
    }

    @Test
    public void facebookSignUpReachesTheMainScreen() throws Exception {
        // Returns the intent the splash screen started after the Facebook button was tapped.
        Intent next = chooseLoginMethod(R.id.facebook_login_button);
        assertEquals(RegisterFacebookActivity.class.getName(), next.getComponent().getClassName());
        RegisterFacebookActivity register = Robolectric.buildActivity(RegisterFacebookActivity.class, next).setup().get();

        // Waits until a dialog with the Facebook login header is shown, which means the login has
        // been handled.
        GamrDialog loggedIn = dialog(register, R.string.dialog_facebook_login_header_text);
        JSONObject account = BACKEND.account(uuid());
        assertEquals("facebook", account.getString("register_type"));
        assertEquals("facebook", account.getJSONObject("social").getString("provider"));
        // Only the token's prefix is checked, not the whole token.
        assertTrue(account.getJSONObject("social").getString("token").startsWith("fb-"));
        // BACKEND records each request as method plus path; this proves the Facebook auth endpoint
        // was called.
        assertTrue(BACKEND.requests().contains("POST /api/mobile-anon/auth/facebook"));
        // The account's birthday is tomorrow, 30 years back: the user is 29 still. It is set once
        // the login's user data, which brings the birthday stored with the account, has arrived.
        TestApp.idle();
        // Adding one day and then going back 30 years puts the 30th birthday one day ahead, so the
        // age is still 29.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.DAY_OF_YEAR, 1);
        birthday.add(Calendar.YEAR, -30);
        // The date is written into the local user before the dialog is confirmed; the gender
        // page's age field is read after the confirm.
        AndroidBackend.getInstance(app).getAndroidUser().setDayOfBirth(birthday.getTime());
        // The dialog's positive button leads on to the gender page.
        click(loggedIn.getView().findViewById(R.id.positive_button));

        GenderPage page = genderPage(register);
        assertEquals("29", page.age.getText().toString());
        click(page.view.findViewById(R.id.femaleLayout));
        // Too young: the check refuses the age and tells why.
        page.age.setText("10");
        // The test checks only the error text and that no activity was started, so a refused age
        // keeps the user on this page.
        tap(register.findViewById(R.id.continueButton));
        assertEquals(register.getString(R.string.activity_register_gender_error_too_young), String.valueOf(page.age.getError()));
        // A null here means the refused age did not let the registration go on to the restart.
        assertNull(shadowOf(register).getNextStartedActivity());
        page.age.setText("25");
        click(register.findViewById(R.id.continueButton));

        reachMainScreen(register, "female", 25);
    }

    @Test
    public void googleSignUpTakesTheAccountPickedFromSeveral() throws Exception {
        // Two Google accounts on the device make the app ask which one to use, instead of taking
        // one on its own.
        for (String name : new String[]{"first@example.com", "second@example.com"}) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, AccountUtils.GOOGLE_ACCOUNT_TYPE));
        }
        Intent next = chooseLoginMethod(R.id.google_login_button);
        assertEquals(RegisterGoogleActivity.class.getName(), next.getComponent().getClassName());
        RegisterGoogleActivity register = Robolectric.buildActivity(RegisterGoogleActivity.class, next).setup().get();

        // With several accounts on the device the app asks which one to take.
        assertTrue(shadowOf(register).getNextStartedActivity().filterEquals(AccountUtils.getAccountPicker(
                register.getString(R.string.user_credentials_manager_account_picker_description))));
        // The picker must be started for a result; its request code is checked and then used to
        // route the chosen account back.
        ShadowActivity.IntentForResult picker = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(30001, picker.requestCode);
        // Delivers the pick as an OK result with the second account's name and type, as the
        // account picker would.
        shadowOf(register).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "second@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.GOOGLE_ACCOUNT_TYPE));

        GamrDialog loggedIn = dialog(register, R.string.dialog_google_login_header_text);
        JSONObject account = BACKEND.account(uuid());
        assertEquals("google", account.getString("register_type"));
        // The token holds the chosen account's name, so it shows that the second account, not the
        // first, was used.
        assertEquals("google-second@example.com", account.getJSONObject("social").getString("token"));
        assertTrue(BACKEND.requests().contains("POST /api/mobile-anon/auth/google"));
        click(loggedIn.getView().findViewById(R.id.positive_button));

        GenderPage page = genderPage(register);
        // No gender chosen: the check asks for one.
        page.age.setText("40");
        // With an age but no gender, the check should show the no-gender dialog instead of going
        // on.
        tap(register.findViewById(R.id.continueButton));
        GamrDialog noGender = dialog(register, R.string.activity_register_gender_error_no_gender_selected_title);
        click(noGender.getView().findViewById(R.id.positive_button));
        // Still no started activity, so confirming the no-gender dialog keeps the user on this
        // page.
        assertNull(shadowOf(register).getNextStartedActivity());
        click(page.view.findViewById(R.id.maleLayout));
        click(register.findViewById(R.id.continueButton));

        reachMainScreen(register, "male", 40);
    }

    @Test
    public void facebookSignUpOpenedAgainStartsAtItsFirstPage() throws Exception {
        openAgain(R.id.facebook_login_button, RegisterFacebookActivity.class, R.string.dialog_facebook_login_header_text);
    }

    @Test
    public void googleSignUpOpenedAgainStartsAtItsFirstPage() throws Exception {
        // With exactly one Google account there is no picker, so the login dialog follows
        // directly.
        shadowOf(AccountManager.get(app)).addAccount(new Account("only@example.com", AccountUtils.GOOGLE_ACCOUNT_TYPE));
        openAgain(R.id.google_login_button, RegisterGoogleActivity.class, R.string.dialog_google_login_header_text);
    }

    /**
     * The user leaves the sign-up on its gender page and opens it again: after the login its
     * gender page works, so a tap on continue without a gender asks for one.
     */
    private void openAgain(int button, Class<? extends RegisterActivity> type, int header) throws Exception {
        Intent next = chooseLoginMethod(button);
        // The activity is typed as RegisterActivity so that the Facebook and Google variants share
        // this flow.
        RegisterActivity first = Robolectric.buildActivity(type, next).setup().get();
        click(dialog(first, header).getView().findViewById(R.id.positive_button));
        genderPage(first);
        // Back on the gender page must finish the sign-up activity instead of paging back.
        first.onBackPressed();
        assertTrue(first.isFinishing());

        // The same intent is reused, so the second instance starts exactly as the first did.
        RegisterActivity again = Robolectric.buildActivity(type, next).setup().get();
        click(dialog(again, header).getView().findViewById(R.id.positive_button));
        // Only an age is given; if the gender page does not work after the restart, the expected
        // dialog below never appears and the await does not finish.
        genderPage(again).age.setText("30");
        tap(again.findViewById(R.id.continueButton));
        // The call only has to return: finding the no-gender dialog is the assertion.
        dialog(again, R.string.activity_register_gender_error_no_gender_selected_title);
    }

    /**
     * From a new device's splash screen: accept the terms and pick the login method; returns the
     * activity the splash screen starts.
     */
    private Intent chooseLoginMethod(int button) throws Exception {
        // Built without an intent, as on a new install's first start.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The terms page is added as a fragment once the splash screen has done its start-up work,
        // so it is polled for.
        TestApp.await(() -> splash.getSupportFragmentManager().findFragmentByTag("ON_BOARDING_FRAGMENT") != null);
        click(splash.findViewById(R.id.acceptButton));
        // Accepting the terms must show the login-method page before a method button can be
        // tapped.
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("LOGIN_METHOD_FRAGMENT"));
        click(splash.findViewById(button));
        return next(splash);
    }

    /**
     * The registration restarts the app, whose splash screen opens the main screen; the backend
     * has the gender and age given.
     */
    private void reachMainScreen(Activity register, String gender, int age) throws Exception {
        // The first intent the register activity starts must restart the splash screen.
        Intent restart = next(register);
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        // The expected year is the current year minus the age, e.g. an age of 25 means 25 years
        // back; only the year prefix of the stored date is compared.
        String birthYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age);
        // optString with an empty default keeps the poll from throwing while the account has no
        // birth date yet.
        TestApp.await(() -> BACKEND.account(uuid()).optString("day_of_birth", "").startsWith(birthYear));
        assertEquals(gender, BACKEND.account(uuid()).getString("gender"));

        // The restarted splash screen is built from the restart intent so that it sees what the
        // registration passed on.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
        Intent main = next(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // A main screen that finishes at once would mean it sent the user away again.
        assertFalse(screen.isFinishing());
    }

    /**
     * Holds the gender fragment's root view and its age field so a test can reach both.
     */
    private static final class GenderPage {
        View view;
        EditText age;
    }

    private static GenderPage genderPage(FragmentActivity register) {
        GenderPage page = new GenderPage();
        // If several gender fragments are attached, the last one in the manager's list wins.
        for (Fragment f : fragments(register)) {
            if (f instanceof RegisterActivity_GenderFragment) {
                page.view = f.getView();
            }
        }
        // Fails when no gender fragment is attached or its view has not been created.
        assertNotNull(page.view);
        page.age = (EditText) page.view.findViewById(R.id.ageEditText);
        return page;
    }

    /**
     * Polls until an attached GamrDialog with a created view shows the given header text, and
     * returns the last such dialog found.
     */
    private static GamrDialog dialog(FragmentActivity activity, int header) throws Exception {
        final GamrDialog[] shown = {null};
        TestApp.await(() -> {
            for (Fragment f : fragments(activity)) {
                // Fragments without a view are skipped before their header is read.
                if (f instanceof GamrDialog && f.getView() != null && activity.getString(header)
                        .equals(((TextView) f.getView().findViewById(R.id.headerText)).getText().toString())) {
                    shown[0] = (GamrDialog) f;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static List<Fragment> fragments(FragmentActivity activity) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        // A null list from the fragment manager becomes an empty list, so the callers' loops still
        // run.
        return all == null ? Collections.<Fragment>emptyList() : all;
    }

    /**
     * Polls the shadow until the activity has started another one; each intent found is taken off
     * the shadow's queue.
     */
    private static Intent next(Activity activity) throws Exception {
        final Intent[] next = {null};
        TestApp.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Read on each call, so it reflects whichever user AndroidBackend holds at that moment.
     */
    private String uuid() {
        return AndroidBackend.getInstance(app).getAndroidUser().getUUID();
    }
}
