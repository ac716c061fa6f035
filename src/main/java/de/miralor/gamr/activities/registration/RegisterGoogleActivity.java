/*
 * Runs registration through a Google login on the same two-page pager of loading page and
 * gender/age page. onCreate builds the credentials manager, the dialogs and the pager, refreshes
 * the button and then starts the login. While logging in, the manager may ask for an account
 * choice or a permission grant. Both start activities whose results come back to onActivityResult,
 * which retries the login or gives up. A successful login shows a dialog whose OK requests
 * permissions, sets loggedIn and calls nextPage. hashedEmail is shared by onGoogleNeedsLogin and
 * requiredChooseGoogleAccount so a device account can be picked without the account picker.
 */
package de.miralor.gamr.activities.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.adapters.MainActivity_RegisterPagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.fragments.registration.RegisterActivity_GenderFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_LoadingFragment;
import de.miralor.gamr.usercredentialsmanager.UserCredentialsManagerGoogle;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.AccountUtils;
import de.miralor.gamr.utils.data.HashManager;

import java.util.Date;
import java.util.LinkedList;

/**
 * RegistrationActivity with Google Logic
 */
public class RegisterGoogleActivity extends RegisterActivity
        implements UserCredentialsManagerGoogle.ActionListener,
        RegisterActivity_GenderFragment.OnDataSelectedListener {

    /**
     * These page indexes match the order initAdapter adds the fragments, so
     * setCurrentItem(currentPage) shows the matching fragment.
     */
    private static final int LOADING_PAGE = 0;
    private static final int GENDER_PAGE = 1;
    /**
     * Each instance starts on the loading page, not logged in.
     */
    private int currentPage = LOADING_PAGE;
    /**
     * Set by onGoogleLogin and the success dialog, cleared by onGoogleLoginError, and passed to
     * isGenderAgeFragmentNeeded in nextPage.
     */
    private boolean loggedIn = false;
    private GamrDialog googleDialog, googleFailDialog;
    private UserCredentialsManagerGoogle manager;
    private Date selectedBirthday;
    /**
     * Null until onGoogleNeedsLogin supplies it or requiredChooseGoogleAccount fetches it from the
     * backend user. Once set, it is reused by later account choices.
     */
    private String hashedEmail = null;
    private AndroidUser.Gender selectedGender;
    /**
     * True after a login error; back then restarts the app. onGoogleLogin clears it.
     */
    private boolean errorOccurred = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            manager = new UserCredentialsManagerGoogle(this);
            manager.init(getApplicationContext());
            manager.setUserLogPrefix("register_google_activity");
            setupDialogs();
            initAdapter();
            animateMinimize();
            // Runs while currentPage is still the loading page, so the button starts out inactive.
            updateUI();
            // The login starts last, because its callbacks show the dialogs built just above.
            manager.doGoogleLogin(getApplicationContext());
        } catch (Throwable e) {
            MyLog.error("An error occurred in onCreate of the RegisterFacebookActivity", e, getApplicationContext());
        }
    }

    /**
     * Does nothing when viewPager is null. Otherwise it moves to the gender page or restarts the
     * app, depending on isGenderAgeFragmentNeeded(loggedIn), then syncs the pager, the fragment
     * and the button.
     */
    @Override
    public void nextPage() {
        try {
            manager.userEvent(getApplicationContext(), "next_page_is_called");
            if (viewPager != null) {
                if (currentPage == LOADING_PAGE) {
                    hideSoftKeyboard();
                }

                /* Collect gender and age only if they are still needed,
                 * otherwise restart the app */
                if (isGenderAgeFragmentNeeded(loggedIn)) {
                    // 50 marks reaching the gender page; a gender pick raises the bar to 75, and
                    // the restart branch fills it to 100.
                    animateProgress(50);
                    currentPage++;
                    hasFocus();
                } else {
                    animateProgress(100);
                    restartApplication();
                }

                viewPager.setCurrentItem(currentPage, true);

                if (currentPage == GENDER_PAGE) {
                    // Lets the gender fragment fill in or prompt for gender and age as soon as its
                    // page is shown.
                    genderFragment.setGenderOrAge();
                }
                updateUI();
            }
        } catch (Throwable e) {
            MyLog.error("An error occurred in nextPage", e, getApplicationContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            manager.userEvent(getApplicationContext(), "on_activity_result_handling_result_google_account");
            super.onActivityResult(requestCode, resultCode, data);

            // Handles only the two request codes this activity starts. Any other result reaches
            // only super.onActivityResult.
            if (requestCode == UserCredentialsManagerGoogle.RESULT_ACCOUNT_PICKER) {
                if (resultCode == Activity.RESULT_OK) {
                    // The account the user picked is stored before the login is retried, so the
                    // retry uses it.
                    AccountUtils.chooseGoogleAccount(getApplicationContext(), data);
                    manager.doGoogleLogin(getApplicationContext());
                } else {
                    // If the user doesn't want to select an account restart the app
                    RegisterGoogleActivity.this.restartApplication();
                }
            } else if (requestCode == UserCredentialsManagerGoogle.RESULT_GOOGLE_PERMISSION_GRANTED) {
                if (resultCode == Activity.RESULT_OK) {
                    manager.doGoogleLogin(getApplicationContext());
                } else {
                    //If the user doesn't grant the permissions, show the fail dialog or restart the app
                    if (googleFailDialog != null && !googleFailDialog.isAdded()) {
                        googleFailDialog.show(this.getSupportFragmentManager(), "");
                    } else {
                        restartApplication();
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.error("An error occurred in onActivityResult", e, getApplicationContext());
        }
    }

    @OnClick(R.id.continueButton)
    public void onClick() {
        try {
            // An active button advances the flow. An inactive button on the gender page makes the
            // fragment check and report the missing gender or age; on the loading page the tap
            // does nothing.
            if (isActive(continueButton)) {
                nextPage();
            } else if (!isActive(continueButton) && currentPage == GENDER_PAGE) {
                genderFragment.checkAgeAndGender(true);
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * Same gate as before: the loading page keeps the button inactive, and the gender page
     * activates it only for an age of 14 to 90 with gender FEMALE or MALE. Example: age 20 with a
     * null gender stays inactive.
     */
    @Override
    public void updateUI() {
        try {
            switch (currentPage) {
                case LOADING_PAGE:
                    setInactive(continueButton, true);
                    break;
                case GENDER_PAGE:
                    continueButton.setText(registerText);
                    // Inactive, it still takes taps: they show what the input lacks.
                    continueButton.setEnabled(true);
                    if (selectedBirthday != null) {
                        int age = FormatUtils.dateToAge(selectedBirthday);
                        //Make sure that the user has age from 14 to 90
                        if (age > 90 || age < 14 || (selectedGender != AndroidUser.Gender.FEMALE && selectedGender != AndroidUser.Gender.MALE)) {
                            setInactive(continueButton, false);
                        } else {
                            setActive(continueButton, true);
                        }
                    } else {
                        setInactive(continueButton, false);
                    }
                    break;
            }
        } catch (Throwable e) {
            MyLog.error("An error occurred in updateUI", e, this.getApplicationContext());
        }
    }

    /**
     * Creates fresh loading and gender fragments in page-index order. The adapter is attached only
     * when viewPager exists.
     */
    @Override
    public void initAdapter() {
        try {
            final LinkedList<Fragment> fragments = new LinkedList<Fragment>() {
            };
            loadingFragment = new RegisterActivity_LoadingFragment();
            genderFragment = new RegisterActivity_GenderFragment();
            fragments.add(loadingFragment);
            fragments.add(genderFragment);

            mAdapter = new MainActivity_RegisterPagerAdapter(getSupportFragmentManager(), fragments);

            if (viewPager != null) {
                viewPager.setAdapter(mAdapter);
                viewPager.setVisibility(View.VISIBLE);
                if (viewPagerLayout != null) {
                    viewPagerLayout.invalidate();
                }
            }
        } catch (Throwable e) {
            MyLog.error("An error occurred in initAdapter", e, getApplicationContext());
        }
    }

    @Override
    public void setupDialogs() {
        try {
            googleDialog = GamrDialog.getDialog(R.layout.dialog_default,
                    this.getString(R.string.dialog_google_login_header_text),
                    this.getString(R.string.dialog_google_login_description),
                    this.getString(R.string.ok));
            googleDialog.setImage(R.drawable.google_icon);
            // The user cannot dismiss this dialog by touching outside it. Its OK requests
            // permissions and sets loggedIn before nextPage reads it.
            googleDialog.setCancelOnTouchOutside(false);
            googleDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int which) {
                    googleDialog.getDialog().dismiss();
                    manager.requestPermissions(getSupportFragmentManager(), getApplicationContext());
                    loggedIn = true;
                    nextPage();
                }
            });

            googleFailDialog = GamrDialog.getDialog(R.layout.dialog_default,
                    this.getString(R.string.dialog_google_login_header_text),
                    this.getString(R.string.dialog_google_login_description_fail),
                    this.getString(R.string.ok));
            googleFailDialog.setImage(R.drawable.google_icon);
            googleFailDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int which) {
                    googleFailDialog.getDialog().dismiss();
                    // OK on the failure dialog restarts the app; there is no retry from here.
                    restartApplication();
                }
            });
        } catch (Throwable e) {
            MyLog.error("An error occurred in setupDialogs", e, this.getApplicationContext());
        }
    }

    @Override
    public void onGenderSelected(@Nullable final AndroidUser.Gender gender) {
        animateProgress(75); // Check if user fills in his data, so our progress bar can show an incremental progress
        manager.setGender(getApplicationContext(), gender);
        selectedGender = gender;
    }

    @Override
    public void onAgeSelected(@IntRange(from = 0, to = 122) final int age) {
        manager.userEvent(getApplicationContext(), "on_age_selected_user_selects_" + age);
        // The birthday reaches the manager even for age 0. Only a nonzero age replaces
        // selectedBirthday and refreshes the button.
        manager.setBirthday(getApplicationContext(), FormatUtils.ageToDate(age));
        if (age != 0) {
            selectedBirthday = FormatUtils.ageToDate(age);
            updateUI();
        }
    }

    @Override
    public void onBackPressed() {
        // After a login error, back restarts the app instead of leaving normally.
        if (errorOccurred) {
            restartApplication();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void prepareRegister() {
        // A first registration only records an event through register(). Otherwise login() starts
        // the Google login again.
        if (isFirstRegistration()) {
            register();
        } else {
            login();
        }
    }

    @Override
    public void login() {
        manager.userEvent(getApplicationContext(), "login_logging_in_the_user");
        // Unlike the Facebook flow, this starts the login even when loggedIn is already true.
        manager.doGoogleLogin(getApplicationContext());
    }

    @Override
    public void register() {
        manager.userEvent(getApplicationContext(), "register_registering_the_user");
    }


    @Override
    public void onUserPasswordChange() {
    }

    @Override
    public void onGoogleLogin() {
        manager.userEvent(getApplicationContext(), "login_google_register_success");
        MyLog.verbose("Logged in with google.");
        // loggedIn is set before the dialog opens. updateUI still sees the loading page here, so
        // the button stays inactive until the dialog's OK advances the flow.
        loggedIn = true;
        updateUI();
        errorOccurred = false;
        googleDialog.show(this.getSupportFragmentManager(), "googleDialog");
    }

    @Override
    public void onGoogleLoginError() {
        MyLog.error("Error while logging in with google.");
        errorOccurred = true;
        // The fail dialog is shown without checking whether the activity is finishing. Its OK, or
        // back while errorOccurred is set, restarts the app.
        googleFailDialog.show(this.getSupportFragmentManager(), "googleFailDialog");
        loggedIn = false;
        updateUI();
    }

    @Override
    public void requiredChooseGoogleAccount() {
        try {
            manager.userEvent(getApplicationContext(), "required_choose_google_account_user_chooses_google_account");
            MyLog.verbose("User has to choose google account; showing dialog.");
            //Retrieve the hashed email address from the Backend
            if (hashedEmail == null) {
                hashedEmail = AndroidBackend.getInstance(getApplicationContext())
                        .getAndroidUser().getEmailHash();
            }
            // A device account matching the hash is selected directly and the login retried. With
            // no hash or no match, the account picker opens and its result returns to
            // onActivityResult as RESULT_ACCOUNT_PICKER.
            if (hashedEmail != null && HashManager
                    .getGoogleAccountBasedOnHash(hashedEmail, getApplicationContext()) != null) {
                AccountUtils.chooseGoogleAccount(getApplicationContext(),
                        HashManager.getGoogleAccountBasedOnHash(hashedEmail, getApplicationContext
                                ()));
                manager.doGoogleLogin(getApplicationContext());
            } else {
                // Get your google account
                startActivityForResult(
                        AccountUtils.getAccountPicker(getString(R.string
                                .user_credentials_manager_account_picker_description)),
                        UserCredentialsManagerGoogle.RESULT_ACCOUNT_PICKER);
            }
        } catch (Throwable e) {
            MyLog.error("An error occurred in requiredChooseGoogleAccount", e, getApplicationContext());
        }
    }

    @Override
    public void requiredPermissionRequest(Intent intent) {
        MyLog.verbose("Google login: user has to grant permission(s); starting intent.");
        // The event name includes the intent's string form, so the log shows which permission
        // screen was started.
        manager.userEvent(getApplicationContext(), "required_permission_request_starting_" + intent.toString());
        // Request code RESULT_GOOGLE_PERMISSION_GRANTED routes the outcome to the permission branch of onActivityResult.
        startActivityForResult(intent, UserCredentialsManagerGoogle.RESULT_GOOGLE_PERMISSION_GRANTED);
    }

    @Override
    public void onGoogleSetGender() {

    }

    @Override
    public void onGoogleSetGenderError() {

    }

    @Override
    public void onGoogleBirthdaySet() {

    }

    @Override
    public void onGoogleBirthdaySetError() {

    }

    @Override
    public void onGoogleNeedsLogin(String hashedEmailAddress) {
        // Only stores the hash for the next requiredChooseGoogleAccount, which can then skip the
        // backend lookup. No login is started from here.
        hashedEmail = hashedEmailAddress;

    }

    @Override
    public void onEmailAlreadyTaken() {

    }
}
