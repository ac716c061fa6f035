/*
 * Runs email sign-up and email login as a paged flow: a ViewPager of fragments that the continue
 * button and the back key step through. A new account gets email, password, gender and loading
 * pages; an existing one gets email, login and loading pages. The fragments report input through
 * the listener methods, which store it in the selected* fields and call updateUI. updateUI uses
 * those fields to decide whether the button is active and what it says, and on the loading page it
 * calls prepareRegister, which starts registration or login on the credentials manager. The
 * manager's results come back through the onEmail* callbacks, which show dialogs, step pages back
 * on errors or restart the application.
 */
package de.miralor.gamr.activities.registration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.View;

import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.adapters.MainActivity_RegisterPagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_EmailAlreadyUsedDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_EnterPasswordDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_PasswordSentDialogFragment;
import de.miralor.gamr.dialogfragments.RegisterActivity_VerificationRequestedDialog;
import de.miralor.gamr.fragments.registration.RegisterActivity_EmailFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_GenderFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_LoadingFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_LoginFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_PasswordFragment;
import de.miralor.gamr.usercredentialsmanager.UserCredentialsManagerEmail;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;
import de.miralor.gamr.utils.data.HashManager;

import java.util.Date;
import java.util.LinkedList;

public class RegisterEmailActivity extends RegisterActivity implements RegisterActivity_GenderFragment.OnDataSelectedListener, RegisterActivity_EmailFragment.OnEmailSelectedListener, RegisterActivity_PasswordFragment.OnPasswordEventListener, RegisterActivity_LoginFragment.OnLoginEventListener, UserCredentialsManagerEmail.ActionListener {

    /**
     * Page count used for the progress bar and to tell the flows apart: initAdapter sets 4 for
     * registration and 3 for login. Being static, it is shared by every instance of the activity.
     */
    private static int NUM_PAGES = 4;

    /**
     * Index of the visible page, static like NUM_PAGES, so it is shared by all instances and a new
     * instance does not reset it. nextPage, prevPage and initAdapter change it, and updateUI
     * branches on it.
     */
    private static int currentPage = 0;

    private Date selectedBirthday;

    private AndroidUser.Gender selectedGender;
    private AndroidUser.LoginMethod selectedLoginMethod;
    private String selectedEmail = "";
    private String selectedPassword = "";

    private UserCredentialsManagerEmail manager;

    /**
     * LOADING_PAGE is 3 in both flows, because in the login flow nextPage turns the step onto
     * index 2 into a jump to 3.
     */
    private static final int EMAIL_PAGE = 0;
    private static final int LOGIN_PAGE = 1;
    private static final int GENDER_PAGE = 2;
    private static final int LOADING_PAGE = 3;
    /**
     * PASSWORD_PAGE shares index 1 with LOGIN_PAGE, so both name the second page, which holds the
     * password fragment when registering and the login fragment otherwise.
     */
    private static final int PASSWORD_PAGE = 1;

    /**
     * Static, so a successful login stays recorded across instances. onEmailLogin sets it,
     * onEmailLoginError clears it, and login checks it before asking the manager again.
     */
    private static boolean loggedIn = false;

    /**
     * Email hash taken from the backend user or from onEmailNeedsLogin. While it is set, the email
     * page accepts only an address matching it, and initAdapter hands it to the email fragment.
     */
    private String hashedEmailAddress = null;

    private GamrDialog wrongPasswordDialog;
    private RegisterActivity_PasswordSentDialogFragment passwordSentDialog;
    private RegisterActivity_PasswordSentDialogFragment failDialog;

    private RegisterActivity_VerificationRequestedDialog verDialog;
    private RegisterActivity_VerificationRequestedDialog verFailedDialog;
    /**
     * Set once the verification dialog has been shown and never cleared in this class, so
     * onEmailVerificationSend shows verDialog at most once per instance.
     */
    private boolean isEmailVerifyDialogShowing = false;

    private RegisterActivity_EmailAlreadyUsedDialog emailAlreadyUsedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // The manager receives this activity, which implements
            // UserCredentialsManagerEmail.ActionListener and its onEmail* callbacks.
            manager = new UserCredentialsManagerEmail(this);
            manager.init(getApplicationContext());
            manager.setUserLogPrefix("register_email_activity");

            // The selections start from the values stored on the backend user. They are read
            // before setupDialogs and initAdapter because initAdapter uses hashedEmailAddress and
            // its closing updateUI reads the selected fields.
            final AndroidUser user = AndroidBackend.getInstance(getApplicationContext()).getAndroidUser();
            selectedBirthday = user.getDayOfBirth();
            selectedGender = user.getGender();
            selectedLoginMethod = user.getLoginMethod();

            selectedEmail = user.getEmail();
            if (hashedEmailAddress == null) {
                hashedEmailAddress = user.getEmailHash();
            }

            setupDialogs();

            initAdapter();

            animateMinimize();
            updateUI();
        } catch (Throwable e) {
            // A failure anywhere in setup is only logged, so the activity stays open even if a
            // later step did not run.
            MyLog.error("An error occurred in onCreate of the RegisterEmailActivity", e, getApplicationContext());
        }

    }

    /**
     * With the button active a click advances one page. Otherwise the click asks the current
     * page's fragment to check its input, so an inactive button still does work.
     */
    @OnClick(R.id.continueButton)
    public void onClick() {
        try {

            manager.userEvent(getApplicationContext(), "on_click_continue_button_clicked");
            if (isActive(continueButton)) { // button is active, go to next page
                nextPage();
            } else if ((!isActive(continueButton)) && (currentPage == EMAIL_PAGE)) {
                // check if email is ok
                emailFragment.checkEmailAddress();
            } else if ((!isActive(continueButton)) && (currentPage == LOGIN_PAGE || currentPage == PASSWORD_PAGE)) {
                if (passwordFragment != null) {
                    if (isFirstRegistration()) {
                        // On the registration password page the first press moves focus from the
                        // first field to the second. Only a press made with focus elsewhere checks
                        // both passwords.
                        if (passwordFragment.hasFirstEdittextFocus()) {
                            passwordFragment.setFocusOnSecondEdittext();
                        } else {
                            passwordFragment.checkPasswords();
                        }
                    } else {
                        if (loginFragment != null) {
                            loginFragment.checkPassword();
                        }
                    }
                } else {
                    if (loginFragment != null) {
                        loginFragment.checkPassword();
                    }
                }
            } else if ((!isActive(continueButton)) && currentPage == GENDER_PAGE) {
                genderFragment.checkAgeAndGender(true);
            } else if ((!isActive(continueButton)) && (currentPage == LOGIN_PAGE) && (!isFirstRegistration())) {
                loginFragment.checkPassword();
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);

        }
    }

    /**
     * Recomputes the continue button and the progress bar from currentPage and the selected*
     * fields; the input callbacks and nextPage call it after changing state.
     */
    @Override
    public void updateUI() {
        try {
            switch (currentPage) {
                case EMAIL_PAGE:
                    // By operator precedence this reads (valid address and no stored hash) or
                    // (stored hash matching the address). Without a hash any well-formed address
                    // activates the button; with one, only the address whose hash equals it does.
                    if (selectedEmail != null && Patterns.EMAIL_ADDRESS.matcher(selectedEmail).matches() && hashedEmailAddress == null
                            || (hashedEmailAddress != null && HashManager.areHashedEqual(hashedEmailAddress, selectedEmail))) {
                        continueButton.setText(continueText);
                        setActive(continueButton, true);
                    } else {
                        setInactive(continueButton, false);
                    }
                    break;
                case LOGIN_PAGE:
                    boolean valid = false;
                    // The password check comes from the password fragment when registering and
                    // from the login fragment when logging in; if that fragment was not created,
                    // valid stays false.
                    if (isFirstRegistration()) {
                        if (passwordFragment != null) {
                            valid = passwordFragment.passwordValid;
                        }
                    } else {
                        if (loginFragment != null) {
                            valid = loginFragment.passwordValid;

                        }
                    }
                    if (passwordFragment != null) {
                        passwordFragment.showSoftKeyboard();
                    }
                    if (loginFragment != null) {
                        loginFragment.showSoftKeyboard();
                    }
                    // The button needs both a non-empty password from onPasswordSelected and the
                    // fragment's own validity flag. It shows the login text in the login flow and
                    // the continue text when registering.
                    if (selectedPassword != null && !selectedPassword.isEmpty() && valid) {
                        if (!isFirstRegistration()) {
                            continueButton.setText(loginText);
                        } else {
                            continueButton.setText(continueText);
                        }
                        setActive(continueButton, true);
                    } else {
                        setInactive(continueButton, false);
                    }
                    break;
                case GENDER_PAGE:
                    continueButton.setText(registerText);
                    if (selectedBirthday != null) {
                        int age = FormatUtils.dateToAge(selectedBirthday);
                        // The age derived from the birthday must lie between 14 and 90 inclusive,
                        // and the gender must be female or male. A birthday giving age 13, or a
                        // null gender, leaves the button inactive.
                        if (age > 90 || age < 14 || (selectedGender != AndroidUser.Gender.FEMALE && selectedGender != AndroidUser.Gender.MALE)) {
                            setInactive(continueButton, false);
                        } else {
                            setActive(continueButton, true);
                        }
                    } else {
                        setInactive(continueButton, false);
                    }

                    if (NUM_PAGES == 3) {
                        continueButton.setEnabled(false);
                        continueButton.setVisibility(View.GONE);
                    }

                    break;
                case LOADING_PAGE:
                    if (continueButton != null) {
                        continueButton.setEnabled(false);
                        continueButton.setVisibility(View.GONE);
                    }
                    // Entering the loading page is what starts the server work. prepareRegister
                    // runs on each updateUI call while currentPage is LOADING_PAGE, so the error
                    // handlers move the page back before calling updateUI again.
                    prepareRegister();
                    break;
                default:
            }

            // A chosen gender on any page but the last adds half a page to the progress.
            int genderBonus = 0;
            if (genderFragment != null) {
                if (genderFragment.genderSelected) {
                    if (currentPage != NUM_PAGES - 1) {
                        genderBonus = 1;
                    }
                }
            }

            // A zero page count is reset to 4 before it is used as a divisor below.
            if (NUM_PAGES == 0) {
                NUM_PAGES = 4;
            }
            // Progress counts two units per page reached plus the gender bonus, out of two units
            // per page. With four pages, the email page gives (1*2+0)*100/8 = 25, the gender page
            // with a gender chosen gives (3*2+1)*100/8 = 87 in integer division, and the loading
            // page gives 100.
            int progress = ((currentPage + 1) * 2 + genderBonus) * 100 / (NUM_PAGES * 2);

            animateProgress(progress);
        } catch (Throwable e) {
            MyLog.error("An error occurred in updateUI", e, getApplicationContext());
        }
    }

    /**
     * Advances one page, then logs it, moves the pager with animation and calls updateUI, which on
     * the loading page starts registration or login. Without a pager nothing changes.
     */
    @Override
    public void nextPage() {
        if ((viewPager != null)) {

            try {


                currentPage = currentPage + 1;

                if (currentPage == LOADING_PAGE || currentPage == GENDER_PAGE) {
                    //hide keyboard
                    hideSoftKeyboard();
                }

                if (currentPage == GENDER_PAGE) {
                    hasFocus();
                }

                // logging in: skip the gender page
                if ((!isFirstRegistration())) {
                    // In the login flow index 2 is the loading fragment, and currentPage becomes
                    // LOADING_PAGE (3) so that updateUI takes the loading branch and starts the
                    // login.
                    if (currentPage == GENDER_PAGE) {
                        currentPage = LOADING_PAGE;
                    }
                }

                if (currentPage > viewPager.getChildCount()) {
                    restartApplication();
                }
                // The page number is appended to the event name, e.g. next_page_user_sees_page_3.
                manager.userEvent(getApplicationContext(), "next_page_user_sees_page_" + currentPage);
                viewPager.setCurrentItem(currentPage, true);
                updateUI();
            } catch (Throwable e) {
                MyLog.error("An error occurred in nextPage()", e, getApplicationContext());
            }

        }
    }


    /**
     * Steps one page back unless the current page is held. force lets the loading page be left;
     * the error handlers and the wrong-password dialog pass true, the back key passes false.
     */
    public void prevPage(boolean force) {
        try {

            if ((viewPager) == null) {
                finish();
            }

            // The loading page is held unless forced, and the gender page is held for Facebook or
            // Google logins.
            if ((currentPage == LOADING_PAGE && !force) || (currentPage == GENDER_PAGE && (selectedLoginMethod == AndroidUser.LoginMethod.FACEBOOK || selectedLoginMethod == AndroidUser.LoginMethod.GOOGLE))) {
                // stay on the current page
            } else if (currentPage == EMAIL_PAGE) {
                restartApplication();
            } else if ((currentPage == LOGIN_PAGE) && hashedEmailAddress != null || currentPage == LOGIN_PAGE && AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().getEmail() != null) { // from login close the app
                manager.userEvent(getApplicationContext(), "prev_page_user_closed_app");
                super.onBackPressed();
            } else { // on every other intermediate screen, go one to the left

                // Every other page moves one to the left. prevPage does not call updateUI itself,
                // so callers that need the button refreshed call it afterwards.
                currentPage = currentPage - 1;

                manager.userEvent(getApplicationContext(), "prev_page_user_sees_page_" + currentPage);
                viewPager.setCurrentItem(currentPage, true);
            }
        } catch (Throwable e) {
            MyLog.error("An error occurred in prevPage()", e, getApplicationContext());
        }

    }

    @Override
    public void onBackPressed() {
        manager.userEvent(getApplicationContext(), "on_back_pressed_user_clicked_back");
        prevPage(false);
    }

    /**
     * Builds the page list and picks the starting page. A user whose registration is not done gets
     * email, password, gender and loading (NUM_PAGES 4); otherwise email, login and loading
     * (NUM_PAGES 3).
     */
    @Override
    public void initAdapter() {
        try {
            LinkedList<Fragment> fragments = new LinkedList<Fragment>() {};

            emailFragment = new RegisterActivity_EmailFragment();

            loadingFragment = new RegisterActivity_LoadingFragment();

            fragments.add(emailFragment);

            if (!AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().isRegistrationDone()) {
                passwordFragment = new RegisterActivity_PasswordFragment();
                fragments.add(passwordFragment);
                genderFragment = new RegisterActivity_GenderFragment();
                fragments.add(genderFragment);
                NUM_PAGES = 4;
            } else {

                loginFragment = new RegisterActivity_LoginFragment();
                fragments.add(loginFragment);
                NUM_PAGES = 3;
            }

            fragments.add(loadingFragment);

            final Bundle args = new Bundle();
            // The email fragment receives the stored hash under the key hashed_email_address.
            args.putString("hashed_email_address", hashedEmailAddress);
            emailFragment.setArguments(args);

            mAdapter = new MainActivity_RegisterPagerAdapter(getSupportFragmentManager(), fragments);

            if (viewPager != null) {
                viewPager.setAdapter(mAdapter);
                viewPager.setVisibility(View.VISIBLE);
                if (viewPagerLayout != null) {
                    viewPagerLayout.invalidate();
                }
            }
            // If HashManager yields an email for the hash, the flow opens on the second page with
            // that email already selected. If only a hash or a stored email exists, it opens on
            // the email page; otherwise currentPage keeps its static value.
            String determinedEmail = HashManager.getDeterminedEmail(hashedEmailAddress, getApplicationContext());
            if (determinedEmail != null) {
                currentPage = LOGIN_PAGE;
                onEmailSelected(determinedEmail);
                viewPager.setCurrentItem(currentPage, false);
            } else if ((hashedEmailAddress != null) || AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().getEmail() != null) {
                currentPage = EMAIL_PAGE;
                viewPager.setCurrentItem(currentPage, false);
            }

            updateUI();
        } catch (Throwable e) {
            MyLog.error("An error occurred in initAdapter", e, getApplicationContext());
        }
    }

    /**
     * Creates the dialogs up front and wires their buttons, so the onEmail* callbacks only need to
     * show them.
     */
    @Override
    public void setupDialogs() {
        try {
            wrongPasswordDialog = GamrDialog.getDialog(R.layout.dialog_default, "Email-Login", "Anmeldung fehlgeschlagen, das Passwort war falsch",
                    getString(R.string.ok));

            wrongPasswordDialog.setImage(R.drawable.email_icon);

            wrongPasswordDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    wrongPasswordDialog.getDialog().dismiss();
                    // From the loading page (3), these two forced steps pass through 2 and land on
                    // the second page (1), where the password can be entered again.
                    prevPage(true);
                    prevPage(true);
                    continueButton.setEnabled(true);
                }
            });

            passwordSentDialog = new RegisterActivity_PasswordSentDialogFragment();
            // The success text names the email stored on the backend user at setup time, not
            // selectedEmail.
            passwordSentDialog.setTexts(null, getString(R.string.dialog_password_sent_description_success, AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().getEmail()), null);

            passwordSentDialog.setCancelOnTouchOutside(false);

            passwordSentDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    passwordSentDialog.getDialog().dismiss();
                }
            });

            failDialog = new RegisterActivity_PasswordSentDialogFragment();

            failDialog.setFailed(getApplicationContext());

            verDialog = new RegisterActivity_VerificationRequestedDialog();
            verDialog.setTexts(null, getString(R.string.dialog_verification_requested_description_success, AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().getEmail()), null);

            verDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    verDialog.dismiss();
                    restartApplication();
                }
            });

            verFailedDialog = new RegisterActivity_VerificationRequestedDialog();

            verFailedDialog.setFailed(getApplicationContext());

            verFailedDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    verFailedDialog.dismiss();
                    restartApplication();
                }
            });

            emailAlreadyUsedDialog = new RegisterActivity_EmailAlreadyUsedDialog();
            emailAlreadyUsedDialog.setCallback(new RegisterActivity_EmailAlreadyUsedDialog.DialogCallback() {
                @Override
                public void onButtonClick(boolean success) {
                    // Either choice restarts the application; accepting first runs
                    // onEmailRegister, which requests permissions.
                    if (success) {
                        onEmailRegister();
                        restartApplication();
                    } else {
                        restartApplication();
                    }
                }
            });
        } catch (Throwable e) {
            MyLog.error("An error occurred in setupDialogs", e, getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the reset-password flag is set, each resume shows the enter-password dialog.
        // onEmailPasswordReset sets the flag and onEmailLogin clears it.
        if (SharedPreferencesHelper.getResetPassword(getApplicationContext(), false)) {
            RegisterActivity_EnterPasswordDialog enterPasswordDialog = new RegisterActivity_EnterPasswordDialog();
            enterPasswordDialog.show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onGenderSelected(@Nullable AndroidUser.Gender gender) {
        selectedGender = gender;
        updateUI();
    }

    @Override
    public void onAgeSelected(int age) {
        manager.userEvent(getApplicationContext(), "on_age_selected_user_selects_" + age);

        // an age of 0 means no input was made
        if (age != 0) {
            // The age becomes a birthday, from which updateUI derives the age again for its 14 to
            // 90 check.
            selectedBirthday = FormatUtils.ageToDate(age);
            updateUI();
        }
    }

    @Override
    public void onEmailSelected(String email) {
        selectedEmail = email;
        updateUI();
    }

    @Override
    public void onPasswordSelected(String password) {
        selectedPassword = password;
        updateUI();
    }

    @Override
    public void onPasswordResetSelected() {
        manager.userEvent(getApplicationContext(), "on_password_reset_selected_button_to_reset_password_clicked");
        String email;
        // The reset uses the typed email and falls back to the backend user's email when none has
        // been typed.
        if (selectedEmail != null && !selectedEmail.isEmpty()) {
            email = selectedEmail;
        } else {
            email = AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().getEmail();
        }
        manager.resetPassword(getApplicationContext(), email);
    }

    /**
     * Copies only the non-null selections to the backend user, so a missing choice keeps the
     * stored value. It then registers when isFirstRegistration() is true and logs in otherwise.
     */
    @Override
    public void prepareRegister() {
        if (selectedGender != null) {
            AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().setGender(selectedGender);
        }
        if (selectedLoginMethod != null) {
            AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().setLoginMethod(selectedLoginMethod);
        }
        if (selectedBirthday != null) {
            AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().setDayOfBirth(selectedBirthday);
        }
        if (isFirstRegistration()) {
            register();
        } else {
            login();
        }
    }

    @Override
    public void login() {
        manager.userEvent(getApplicationContext(), "login_user_tries_to_login");

        // Skipped once loggedIn is set. After a success, onEmailLogin's updateUI on the loading
        // page calls login again, and that second call reaches only the event log.
        if (!loggedIn) {
            manager.loginUser(getApplicationContext(), selectedPassword);
        }
    }

    @Override
    public void register() {
        manager.registerUser(getApplicationContext(), selectedEmail, selectedPassword);
    }

    @Override
    public void onEmailLogin() {
        MyLog.info("logging in:success");
        loggedIn = true;
        // The password works, so a reset no longer asks for it.
        SharedPreferencesHelper.setResetPassword(getApplicationContext(), false);
        // loggedIn is already true here, so the login this updateUI triggers on the loading page
        // does not reach the manager.
        updateUI();
        manager.requestPermissions(this);

        // In the three-page login flow a successful login restarts the application.
        if (NUM_PAGES == 3) {
            restartApplication();
        }
    }

    @Override
    public void onEmailLoginError() {
        MyLog.error("logging in", getApplicationContext());
        // Clearing the flag lets the next login attempt reach the manager.
        loggedIn = false;

        // Back on the login page, so that updateUI does not start the login again; the user can
        // retry from there.
        prevPage(true);
        prevPage(true);
        updateUI();
    }

    @Override
    public void onEmailRegister() {
        MyLog.info("register:success");
        manager.userEvent(getApplicationContext(), "login_email_register_success");
        manager.requestPermissions(getSupportFragmentManager(), getApplicationContext());
    }

    @Override
    public void onEmailRegisterError() {
        MyLog.error("register", getApplicationContext());
        // Back on the gender page, whose button registers again.
        prevPage(true);
        // On the gender page, updateUI re-checks age and gender and restores the register text.
        updateUI();
    }

    @Override
    public void onEmailPasswordReset() {
        // The flag makes onResume show the enter-password dialog until a login succeeds.
        SharedPreferencesHelper.setResetPassword(getApplicationContext(), true);
        passwordSentDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onEmailPasswordResetError() {
        MyLog.error("on_email_password_reset_error", getApplicationContext());
        failDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onEmailPasswordChangeError() {
        MyLog.error("on_email_password_change_error", getApplicationContext());
    }

    @Override
    public void onEmailPasswordChangeAddressWrong() {
        MyLog.error("on_email_password_change_address_error", getApplicationContext());
        failDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onEmailNeedsLogin(String hash) {
        MyLog.warn("on Email needs login");
        // The returned hash is kept, so the email page then accepts only the matching address; the
        // dialog's button steps back two pages.
        hashedEmailAddress = hash;
        wrongPasswordDialog.show(getSupportFragmentManager(), "restart_wrong_password");
    }

    @Override
    public void onEmailNeedsEmailVerification() {
    }

    @Override
    public void onEmailVerifified() {
        continueButton.setEnabled(true);

    }

    @Override
    public void onEmailVerificationSend() {
        if (!isEmailVerifyDialogShowing) {
            isEmailVerifyDialogShowing = true;
            verDialog.show(getSupportFragmentManager(), "");
        }

        // The button is re-enabled whether or not the dialog was shown this time.
        continueButton.setEnabled(true);
    }

    @Override
    public void onEmailVerificationSendError() {
        MyLog.error("on_email_verification_send_error", getApplicationContext());
        verFailedDialog.show(getSupportFragmentManager(), "");

        // After a failed send the button is re-enabled so the user can try again.
        continueButton.setEnabled(true);
    }

    @Override
    public void onUserPasswordChange() {
    }

    @Override
    public void onEmailAlreadyTaken() {
        emailAlreadyUsedDialog.show(getSupportFragmentManager(), "");

    }
}
