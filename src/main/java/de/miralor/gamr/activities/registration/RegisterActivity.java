package de.miralor.gamr.activities.registration;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import de.miralor.gamr.R;
import de.miralor.gamr.activities.SplashScreenActivity;
import de.miralor.gamr.adapters.MainActivity_RegisterPagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.fragments.registration.RegisterActivity_EmailFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_GenderFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_LoadingFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_LoginFragment;
import de.miralor.gamr.fragments.registration.RegisterActivity_PasswordFragment;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.ExceptionHandler;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

/**
 * This class handles the task of letting the user register
 */
public abstract class RegisterActivity extends FragmentActivity {

    /**
     * Fields
     */
    private static final String PREFIX = "register_activity";
    public static final String KEY_FORCE_REGISTER = "force_register";
    public static final String KEY_FORCE_LOGIN = "force_login";

    /**
     * Header stages: animateMinimize moves CLOSED to HALF, hasFocus moves CLOSED or HALF to OPEN.
     */
    protected static int LAYOUT_STATE_CLOSED = 0;
    protected static int LAYOUT_STATE_HALF = 1;
    protected static int LAYOUT_STATE_OPEN = 2;

    protected RegisterActivity_EmailFragment emailFragment;
    protected RegisterActivity_PasswordFragment passwordFragment;
    protected RegisterActivity_GenderFragment genderFragment;
    protected RegisterActivity_LoginFragment loginFragment;
    protected RegisterActivity_LoadingFragment loadingFragment;
    protected MainActivity_RegisterPagerAdapter mAdapter;

    protected boolean forceRegister;

    @Bind(R.id.continueButton)
    Button continueButton;
    protected int currentLayoutState = LAYOUT_STATE_CLOSED;

    /**
     * These views may be absent from the inflated layout, as they are bound as optional, so each
     * use checks for null.
     */
    @Bind(R.id.viewPagerLayout)
    @Nullable
    RelativeLayout viewPagerLayout;

    @Bind(R.id.headerLayout)
    @Nullable
    RelativeLayout headerLayout;

    @Bind(R.id.viewPager)
    @Nullable
    RegisterViewPager viewPager;

    @Bind(R.id.header)
    @Nullable
    FrameLayout header;

    @Bind(R.id.logoView)
    @Nullable
    ImageView logoView;

    /**
     * Required together with continueButton; binding throws if either is missing.
     */
    @Bind(R.id.registerProgressBar)
    ProgressBar progressBar;

    String continueText;
    String registerText;
    String loginText;

    /**
     * Sets up the page
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before the try so exceptions escaping this thread later reach
        // ExceptionHandler; errors inside the try are only logged.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        try {

            // Facebook setup
            FacebookSdk.sdkInitialize(this);
            // DEVELOP_MODE picks the dev or the release app id.
            FacebookSdk.setApplicationId(ConfigConstants.DEVELOP_MODE ? getResources().getString(R.string.facebook_app_id_dev) : getResources().getString(R.string.facebook_app_id));

            // Load MyLog config
            MyLog.loadConfig(this);
            // Set up the user interface
            setContentView(R.layout.activity_register);
            // If inflation or binding fails, the catch only logs and the activity keeps unbound
            // null fields.
            ButterKnife.bind(this);

            // Load resources
            continueText = getResources().getString(R.string.activity_register_view_pager_button_text_continue);
            registerText = getResources().getString(R.string.activity_register_view_pager_button_text_register);
            loginText = getResources().getString(R.string.activity_register_view_pager_button_text_login);

            // Check whether there is a user-event and log it
            if (getIntent().hasExtra("user_event")) {
                MyLog.logUserEvent(getIntent().getStringExtra("user_event"), this);
            }

            // This decides whether the startpage is the login- or registerpage
            forceRegister = getIntent().getBooleanExtra(KEY_FORCE_REGISTER, false);
            // The extra defaults to false when absent; here it is only logged, and the field is
            // kept for subclasses.
            if (forceRegister) {
                MyLog.logUserEvent(PREFIX + "_on_create_force_to_register", this);
            }
        }
        catch (Throwable e) {
            MyLog.error("An error occurred in onCreate of the " + PREFIX, e, getApplicationContext());
        }
    }

    /**
     * The page flow, adapter and register or login calls are supplied by subclasses.
     */
    public abstract void setupDialogs();
    public abstract void initAdapter();
    public abstract void nextPage();
    public abstract void prepareRegister();
    public abstract void updateUI();
    public abstract void register();
    public abstract void login();

    /**
     * Sets a button to "active"-styling
     * @param button the button
     * @param handle whether the button should be set enabled
     */
    public void setActive(@NonNull Button button, boolean handle) {
        button.setVisibility(View.VISIBLE);
        button.setSelected(true);
        if (handle) {
            button.setEnabled(true);
        }
    }

    /**
     * Sets a button to "inactive"-styling
     * @param button the button
     * @param handle whether the button should be set disabled
     */
    public void setInactive(@NonNull Button button, boolean handle) {
        button.setVisibility(View.VISIBLE);
        button.setSelected(false);
        if (handle) {
            button.setEnabled(false);
        }
    }

    /**
     * Checks whether the button is active
     * @param button the button
     * @return
     *      <code>true</code>, if the button is active<br>
     *      <code>false</code>, if the button is inactive
     */
    public boolean isActive(@NonNull Button button) {
        // Active means selected, not enabled.
        return button.isSelected();
    }


    /**
     * Minimizes the space for the header with a nice animation
     */
    public void animateMinimize() {
        // Acts only from CLOSED: the header starts at the full landscape screen width and shrinks
        // to half of it.
        try {
            // Only if closed
            if (currentLayoutState == LAYOUT_STATE_CLOSED) {
                // Clear the header
                if (header != null) {
                    header.removeAllViews();
                }

                if (headerLayout != null && viewPagerLayout != null) {

                    // Define source and destination height values
                    final int y1 = ImageHelper.getScreenWidthLandscape();
                    final int y2 = ImageHelper.getScreenWidthLandscape() / 2;

                    // Set initial size
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, y1);
                    // The height is reset to y1 first, so the animation always starts from a known
                    // size.
                    headerLayout.setLayoutParams(layoutParams);

                    // Scale from y1 to y2
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ValueAnimator heightAnimator = ValueAnimator.ofInt(y1, y2);
                        heightAnimator.setDuration(500);
                        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Mutates the current params in place; requestLayout makes the new
                                // height take effect.
                                headerLayout.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                                headerLayout.requestLayout();
                            }
                        });
                        heightAnimator.start();
                    } else {
                        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, y2);
                        headerLayout.setLayoutParams(newParams);
                    }

                    // Enable the viewPager
                    viewPagerLayout.setVisibility(View.VISIBLE);
                    // Move the viewPagerLayout to the right place
                    RelativeLayout.LayoutParams viewpagerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The top margin is the final header height y2, applied at once rather than
                    // animated.
                    viewpagerParams.setMargins(0, y2, 0, 0);
                    viewPagerLayout.setLayoutParams(viewpagerParams);
                    // The state moves to HALF only when both layouts exist; otherwise a later call
                    // tries again.
                    currentLayoutState = LAYOUT_STATE_HALF;
                } else {
                    MyLog.error("The header layout or viewpager layout is null");
                }


            }
        }
        catch (Throwable e) {
            MyLog.error("An error occurred in animateMinimize of the " + PREFIX, e, getApplicationContext());
        }
    }

    /**
     * Checks whether the user has already registered on this device
     * @return
     *      <code>true</code>, if the user is first registering on this device<br>
     *      <code>false</code>, if the user is not first registering on this device
     */
    public boolean isFirstRegistration () {
        // True until the stored user marks registration as done.
        return !AndroidBackend.getInstance(getApplicationContext()).getAndroidUser().isRegistrationDone();
    }

    /**
     * Animates progressbar
     * @param progress the progress
     */
    public void animateProgress(@IntRange(from = 0, to = 100) int progress) {
        // A missing bar is ignored; otherwise progress animates from its current value over 500
        // ms.
        if (progressBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // "progress" names the property whose setter setProgress the animator calls on
                // each frame.
                ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
                animation.setDuration(500);
                animation.setStartDelay(0);
                animation.start();
            } else {
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Checks whether the genderFragment is needed
     * @return
     *      <code>true</code>, if the genderFragment is needed<br>
     *      <code>false</code>, if the genderFragment is not needed
     * @param showIfNull
     */
    public boolean isGenderAgeFragmentNeeded(boolean showIfNull) {

        AndroidUser user = AndroidBackend.getInstance(getApplicationContext()).getAndroidUser();

        // Return true if needed
        return showIfNull && (user.getGender() == null || user.getDayOfBirth() == null);

    }

    //Hide the soft keyboard
    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(@NonNull View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so showSoftInput acts on the focused view.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Restarts the application
     */
    public void restartApplication() {

        // Log
        MyLog.logUserEvent(PREFIX + "_restart_application_user_restarted_the_application", 1, getApplicationContext());

        // Restart application
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // Clears the task down to an existing SplashScreenActivity; this activity is then
        // finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Finish previous activity
        finish();

    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity directly and does not step back through the pager pages.
        MyLog.logUserEvent(PREFIX + "_on_back_pressed_user_ finished_the_application", getApplicationContext());
        finish();
    }

    /**
     * Second header stage, from CLOSED or HALF: shrinks from half the landscape width to the
     * collapsed height and moves the pager up. Both layouts must exist, otherwise it only logs.
     */
    public void hasFocus() {
        try {

            // Some times header is NULL so function is useless
            if (headerLayout != null && viewPagerLayout != null) {

                // Only if activity OPEN = has focus
                if (currentLayoutState != LAYOUT_STATE_OPEN) {

                    // Define source and destination height values
                    final int y1 = ImageHelper.getScreenWidthLandscape() / 2;
                    // Example: a width of 1920 and a collapsed height of 150 animate 960 to 150,
                    // and the pager margin becomes 150.
                    final int y2 = (int) getResources().getDimension(R.dimen.activity_register_header_height_collapsed);

                    // Set initial size
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, y1);
                    headerLayout.setLayoutParams(layoutParams);

                    // Scale from y1 to y2
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ValueAnimator heightAnimator = ValueAnimator.ofInt(y1, y2);
                        heightAnimator.setDuration(500);
                        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onAnimationUpdate(ValueAnimator animation) {
                                headerLayout.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                                headerLayout.requestLayout();
                            }
                        });
                        heightAnimator.start();
                    } else {
                        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, y2);
                        headerLayout.setLayoutParams(newParams);
                    }

                    // Enable the viewPager
                    viewPagerLayout.setVisibility(View.VISIBLE);

                    // Move the viewPagerLayout to the right place
                    RelativeLayout.LayoutParams viewpagerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    viewpagerParams.setMargins(0, y2, 0, 0);
                    viewPagerLayout.setLayoutParams(viewpagerParams);

                    // Adjust padding of logo
                    int padding = (int) getResources().getDimension(R.dimen.activity_register_logo_padding_collapsed);
                    if (logoView != null) {
                        logoView.setPadding(padding, padding, padding, padding);
                    }
                    // Once OPEN, later calls do nothing.
                    currentLayoutState = LAYOUT_STATE_OPEN;
                }
            }else {
                MyLog.error("The header layout or viewpager layout if null");
            }
        }
        catch (Throwable t) {
            MyLog.error("An error occurred in hasFocus() of the " + PREFIX, getApplicationContext());
        }
    }

    /*
 * Set up Facebook to log when an activity is put into the background
 * @see android.app.Activity#onPause()
 */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Facebook app event logging runs only outside DEVELOP_MODE, so the release app id is
            // the one passed here.
            if(!ConfigConstants.DEVELOP_MODE){
                AppEventsLogger.deactivateApp(this, ConfigConstants.DEVELOP_MODE ? getResources().getString(R.string.facebook_app_id_dev) : getResources().getString(R.string.facebook_app_id));
            }
        }catch(Throwable t) {
            MyLog.error("Could not deactivate facebook-logger in onPause in SplashScreenActivity", t, this);
        }
    }

    /*
     * Set up Facebook to log when an activity is opened again
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Paired with deactivateApp in onPause under the same condition.
            if(!ConfigConstants.DEVELOP_MODE){
                AppEventsLogger.activateApp(this, ConfigConstants.DEVELOP_MODE ? getResources().getString(R.string.facebook_app_id_dev) : getResources().getString(R.string.facebook_app_id));
            }
        }catch(Throwable t){
            MyLog.error("Could not activate facebook-logger in onResume in SplashScreenActivity", t, this);
        }
    }
}
