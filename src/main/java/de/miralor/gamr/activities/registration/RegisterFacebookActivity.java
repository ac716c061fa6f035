/*
 * Runs registration through a Facebook login on a two-page pager: a loading page, then a gender
 * and age page. onCreate initializes the Facebook SDK with the develop or release app id, builds
 * the credentials manager, the dialogs and the pager, and starts the login last. The manager
 * reports back through the ActionListener callbacks, and each outcome opens one of three dialogs.
 * The success dialog requests permissions, sets loggedIn and calls nextPage, which either moves to
 * the gender page or restarts the app. Gender and age picks from the fragment land in
 * selectedGender and selectedBirthday, which updateUI turns into the continue button's state.
 */
package de.miralor.gamr.activities.registration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.OnClick;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import de.miralor.gamr.R;
import de.miralor.gamr.adapters.MainActivity_RegisterPagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.fragments.registration.RegisterActivity_GenderFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_LoadingFragment;
import de.miralor.gamr.usercredentialsmanager.UserCredentialsManagerFacebook;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;

import java.util.Date;
import java.util.LinkedList;

/**
 * RegistrationActivity with Facebook logic
 */
public class RegisterFacebookActivity extends RegisterActivity
        implements UserCredentialsManagerFacebook.ActionListener,
        RegisterActivity_GenderFragment.OnDataSelectedListener {

    /**
     * These page indexes match the order initAdapter adds the fragments (loading first, gender
     * second), so setCurrentItem(currentPage) shows the matching fragment.
     */
    private static final int LOADING_PAGE = 0;
    private static final int GENDER_PAGE = 1;
    /**
     * Each instance starts on the loading page; only nextPage advances it.
     */
    private int currentPage = LOADING_PAGE;
    /**
     * All three dialogs are built in setupDialogs and shown from the login callbacks, so
     * setupDialogs has to run before any login starts.
     */
    private GamrDialog fbDialog, fbPermissionsDialog, fbFailDialog;
    private UserCredentialsManagerFacebook manager;
    /**
     * Stays null until onAgeSelected receives a nonzero age, and while it is null updateUI keeps
     * the button inactive.
     */
    private Date selectedBirthday;
    /**
     * May be null, since onGenderSelected accepts null. Any value other than FEMALE or MALE keeps
     * the button inactive.
     */
    private AndroidUser.Gender selectedGender;
    /**
     * Set by the login callback and by the success dialog, and read by nextPage for
     * isGenderAgeFragmentNeeded. When true, login() does not start a second Facebook login.
     */
    private boolean loggedIn = false;
    /**
     * Becomes true only when the failure dialog is shown, and makes the back button restart the
     * app. A later successful login clears it.
     */
    private boolean errorOccurred = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The SDK is initialized and given its app id before the manager is created, because
            // the manager's login goes through Facebook. DEVELOP_MODE picks the develop id.
            FacebookSdk.sdkInitialize(this);
            FacebookSdk.setApplicationId(ConfigConstants.DEVELOP_MODE ? getResources()
                    .getString(R.string.facebook_app_id_dev) : getResources().getString(R.string.facebook_app_id));
            // The activity passes itself as the ActionListener, so the login outcome arrives in
            // the onFacebook* methods below.
            manager = new UserCredentialsManagerFacebook(this);
            manager.init(getApplicationContext());
            manager.setUserLogPrefix("register_facebook_activity");
            setupDialogs();
            initAdapter();
            // The login starts only after the dialogs and the pager exist, because its callbacks
            // show those dialogs and call nextPage.
            manager.doFacebookLogin(this);
        } catch (Throwable e) {
            MyLog.error("An error occurred in onCreate of the RegisterFacebookActivity", e, getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Event logging is turned off in develop mode. Inside this branch DEVELOP_MODE is
            // false, so the release app id is the one passed.
            if (!ConfigConstants.DEVELOP_MODE) {
                AppEventsLogger.deactivateApp(this, ConfigConstants.DEVELOP_MODE ?
                        getResources().getString(R.string.facebook_app_id_dev) :
                        getResources().getString(R.string.facebook_app_id));
            }
        } catch (Throwable t) {
            MyLog.error("Could not deactivate facebook-logger in onPause in SplashScreenActivity",
                    t, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Mirrors onPause, so the Facebook event logger is active only while this activity is
            // in the foreground.
            if (!ConfigConstants.DEVELOP_MODE) {
                AppEventsLogger.activateApp(this,
                        ConfigConstants.DEVELOP_MODE ?
                                getResources().getString(R.string.facebook_app_id_dev) :
                                getResources().getString(R.string.facebook_app_id));
            }
        } catch (Throwable t) {
            MyLog.error("Could not activate facebook-logger in onResume in SplashScreenActivity",
                    t, this);
        }
    }

    /**
     * Derives the continue button's state from the current page and the chosen data. Example: a
     * birthday giving age 30 with MALE makes it active; age 13, age 91 or a null gender leaves it
     * inactive.
     */
    @Override
    public void updateUI() {
        try {
            switch (currentPage) {
                case LOADING_PAGE:
                    // On the loading page the button stays inactive; the flow moves on only
                    // through the login dialog.
                    setInactive(continueButton, true);
                    break;
                case GENDER_PAGE:
                    continueButton.setText(registerText);
                    // Inactive, it still takes taps: they show what the input lacks.
                    continueButton.setEnabled(true);
                    if (selectedBirthday != null) {
                        // The birthday came from FormatUtils.ageToDate, so this converts it back
                        // to a whole age for the 14 to 90 range check.
                        int age = FormatUtils.dateToAge(selectedBirthday);
                        //Make sure that the user has age from 14 to 90
                        if (age > 90 || age < 14 || (
                                selectedGender != AndroidUser.Gender.FEMALE && selectedGender !=
                                        AndroidUser.Gender.MALE)) {
                            setInactive(continueButton, false);
                        } else {
                            setActive(continueButton, true);
                        }
                    } else {
                        // With no birthday picked yet, the button stays inactive whatever the
                        // gender is.
                        setInactive(continueButton, false);
                    }
                    break;
            }
        } catch (Throwable e) {
            MyLog.error("An error occurred in updateUI", e, getApplicationContext());
        }
    }

    /**
     * Does nothing when viewPager is null. Otherwise it advances one page or restarts the app,
     * then syncs the pager, the fragment and the button.
     */
    @Override
    public void nextPage() {
        try {
            manager.userEvent(getApplicationContext(), "next_page_is_called");
            if (viewPager != null) {
                // The keyboard is hidden only when leaving the loading page.
                if (currentPage == LOADING_PAGE) {
                    hideSoftKeyboard();
                }

                /* Collect gender and age only if they are still needed,
                 * otherwise restart the app */
                if (isGenderAgeFragmentNeeded(loggedIn)) {
                    // 50 marks reaching the gender page; onGenderSelected raises the bar to 75,
                    // and the restart branch fills it to 100.
                    animateProgress(50);
                    currentPage++;
                    hasFocus();
                } else {
                    animateProgress(100);
                    restartApplication();
                }

                // In the restart branch currentPage is unchanged, so the pager stays on the page
                // it already shows.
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

    /**
     * An active button advances the flow. An inactive button on the gender page makes the fragment
     * check and report the missing gender or age. On the loading page an inactive tap does
     * nothing.
     */
    @OnClick(R.id.continueButton)
    public void onClick() {
        if (isActive(continueButton)) {
            nextPage();
        } else if (currentPage == GENDER_PAGE) {
            genderFragment.checkAgeAndGender(true);
        }
    }

    /**
     * Creates fresh loading and gender fragments and puts them in the adapter in page-index order.
     * The adapter is attached only when viewPager exists.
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

            mAdapter = new MainActivity_RegisterPagerAdapter(getSupportFragmentManager(),
                    fragments);

            if (viewPager != null) {
                viewPager.setAdapter(mAdapter);
                viewPager.setVisibility(View.VISIBLE);
                if (viewPagerLayout != null) {
                    // Redraws the surrounding layout now that the pager has become visible.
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
            //Show the dialog if the user has to grant the Facebook-permissions
            fbPermissionsDialog = GamrDialog
                    .getDialog(R.layout.dialog_default,
                            this.getString(R.string
                                    .dialog_facebook_permissions_header_text),
                            this.getString(R.string
                                    .dialog_facebook_permissions_description),
                            this.getString(R.string
                                    .dialog_facebook_permissions_button),
                            this.getString(R.string.cancel));
            fbPermissionsDialog.setImage(R.drawable.facebook_icon);
            fbPermissionsDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int which) {
                    // The user wants to continue
                    if (which == GamrDialog.POSITIVE_BUTTON) {
                        // Retries the login with the first fragment registered in the support
                        // fragment manager. The dialog is dismissed whichever button was pressed.
                        manager.doFacebookLogin(
                                RegisterFacebookActivity.this.getSupportFragmentManager()
                                        .getFragments().get(0));
                    }
                    fbPermissionsDialog.dismiss();
                }
            });

            fbDialog = GamrDialog.getDialog(R.layout.dialog_default,
                    this.getString(R.string.dialog_facebook_login_header_text),
                    this.getString(R.string.dialog_facebook_login_description),
                    this.getString(R.string.ok));
            fbDialog.setImage(R.drawable.facebook_icon);
            // The user cannot dismiss this dialog by touching outside it, so the flow moves on
            // only through its OK button.
            fbDialog.setCancelOnTouchOutside(false);
            fbDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int which) {
                    fbDialog.getDialog().dismiss();
                    // OK requests the permissions, marks the user as logged in and advances.
                    // loggedIn is set before nextPage because nextPage passes it to
                    // isGenderAgeFragmentNeeded.
                    manager.requestPermissions(getSupportFragmentManager(),
                            getApplicationContext());
                    loggedIn = true;
                    RegisterFacebookActivity.this.nextPage();
                }
            });

            fbFailDialog = GamrDialog.getDialog(R.layout.dialog_default,
                    this.getString(R.string.dialog_facebook_login_header_text),
                    this.getString(R.string.dialog_facebook_login_description_fail),
                    this.getString(R.string.ok));
            fbFailDialog.setImage(R.drawable.facebook_icon);
            fbFailDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int which) {
                    fbFailDialog.getDialog().dismiss();
                    // A failed Facebook login has no in-activity recovery: OK restarts the app.
                    restartApplication();
                }
            });
        } catch (Throwable e) {
            MyLog.error("An error occurred in setupDialogs", e, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        // After a login error, back restarts the app instead of returning to the previous screen.
        if (errorOccurred) {
            restartApplication();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Hands every activity result to the manager, which lets the Facebook login started
            // from this activity finish.
            manager.overriddenOnActivityResult(requestCode, resultCode, data);
        } catch (Throwable t) {
            MyLog.error("Error onActivityResult RegisterFacebookActivity ", t);
        }
    }

    /**
     * A first registration goes to register(), which only records an event; otherwise login()
     * starts a Facebook login if none has succeeded yet.
     */
    @Override
    public void prepareRegister() {
        if (isFirstRegistration()) {
            register();
        } else {
            login();
        }
    }

    @Override
    public void login() {
        manager.userEvent(getApplicationContext(), "login_logging_in_the_user");
        if (!loggedIn) {
            manager.doFacebookLogin(RegisterFacebookActivity.this);
        }
    }

    @Override
    public void register() {
        manager.userEvent(getApplicationContext(), "register_registering_the_user");
    }

    @Override
    public void onGenderSelected(@Nullable final AndroidUser.Gender gender) {
        // Records the gender in the manager and locally but does not refresh the button. updateUI
        // next runs on an age pick or a page change.
        animateProgress(75);
        manager.setGender(getApplicationContext(), gender);
        selectedGender = gender;
    }

    @Override
    public void onAgeSelected(
            @IntRange(from = 0, to = 122) final int age) {
        manager.userEvent(getApplicationContext(), "on_age_selected_user_selected_" + age);
        // The birthday reaches the manager even for age 0. Only a nonzero age replaces
        // selectedBirthday and refreshes the button; for example, age 0 leaves an earlier pick in
        // place.
        manager.setBirthday(getApplicationContext(), FormatUtils.ageToDate(age));
        if (age != 0) {
            selectedBirthday = FormatUtils.ageToDate(age);
            updateUI();
        }
    }

    @Override
    public void onFacebookLogin() {
        MyLog.verbose("Logged in with facebook.");
        manager.userEvent(getApplicationContext(), "login_facebook_register_success");
        // loggedIn is set before the dialog opens. updateUI here still sees the loading page, so
        // the button stays inactive until the dialog's OK advances the flow.
        loggedIn = true;
        updateUI();
        errorOccurred = false;
        fbDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Is called if the user request in facebook fails.
     */
    @Override
    public void onFacebookLoginError() {
        MyLog.error("Error while logging in with facebook.");
        loggedIn = false;
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check only
        // isFinishing. An activity that is gone cannot show the dialog, so the app is restarted
        // instead.
        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && isDestroyed()) ||
                isFinishing()) {
            MyLog.error(
                    "The FacebookFailDialog cannot be shown, because the activity doesn't exist " +
                            "anymore");
            restartApplication();
        } else {
            // Setting errorOccurred makes a back press during the failure dialog restart the app,
            // just as its OK button does.
            errorOccurred = true;
            fbFailDialog.show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onFacebookRetainedPermissions() {
        manager.userEvent(getApplicationContext(), "on_facebook_retained_permissions");
        MyLog.verbose("Login with facebook: user retained permission(s). Showing dialog.");
        // The dialog's positive button starts the Facebook login again; cancel only closes it.
        fbPermissionsDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Unused callbacks
     **/

    @Override
    public void onFacebookLogout() {
    }

    @Override
    public void onFacebookLogoutError() {
    }

    @Override
    public void onFacebookBirthdaySet() {
    }

    @Override
    public void onFacebookBirthdaySetError() {
    }

    @Override
    public void onFacebookSetGenderError() {
    }

    @Override
    public void onFacebookSetGender() {
    }

    @Override
    public void onUserPasswordChange() {
    }

    @Override
    public void onEmailAlreadyTaken() {
    }
}
