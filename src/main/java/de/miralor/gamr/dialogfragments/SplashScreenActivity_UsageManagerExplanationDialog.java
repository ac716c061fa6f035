/*
 * Explains why usage-stats access is needed and sends the user to the system settings to grant it.
 * On a tap of the button or the animated image, on Lollipop and later, it opens the usage access
 * settings if access is not yet granted. If that screen cannot be opened, it tries two other
 * settings screens in turn. Once a screen opens, a shared static Timer runs SettingsMonitorTask to
 * poll the permission. When access appears, the task stops the timer, clears a notification and
 * restarts SplashScreenActivity. onResume stops the polling when the dialog comes back into view,
 * and cancelling the dialog finishes the host activity.
 */
package de.miralor.gamr.dialogfragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.activities.SplashScreenActivity;
import de.miralor.gamr.utils.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity_UsageManagerExplanationDialog extends DialogFragment {

    @Bind(R.id.switch_animation) ImageView owlTop;

    private static final String PREFIX = "usage_manager_explanation_dialog";
    /**
     * Shared by onClick, which creates it, and by onResume and SettingsMonitorTask, which cancel
     * it; null while no polling runs.
     */
    private static Timer timer;

    @OnClick({R.id.positive_button, R.id.switch_animation})
    public void onClick() {
        try {
            MyLog.logUserEvent(PREFIX + "_on_click_dialog_ok", getContext());
            // Sending the user to the PACKAGE_USAGE_STATS preference
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Check if app has the "PACKAGE_USAGE_STATS" preference
                if (!isUsageAllowed(getActivity())) {
                    // Polling starts only if one of the settings screens actually opened; if all
                    // three attempts fail, nothing is scheduled.
                    if (startSettingsActivity()) {
                        // We will launch the SplashScreenActivity when the user returns.
                        timer = new Timer();
                        // First check 1000 ms after the tap, then every 750 ms on the Timer's own
                        // background thread. The activity is captured now so the task can still
                        // start the splash screen while the user is in the settings app.
                        timer.scheduleAtFixedRate(new SettingsMonitorTask(getActivity()), 1000, 750);
                    }
                }
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        MyLog.logUserEvent(PREFIX + "on_cancel_user_doesnt_want_usage_manager", getActivity());
        // Since outside touches are disabled in onCreateView, this runs on a back press, and
        // declining the explanation closes the whole host activity.
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (getDialog() != null) {
                MyLog.logUserEvent(PREFIX + "_on_start_user_sees_usage_manager_explanation_dialog", getContext());
                // Set in onStart, once the dialog window exists: full width, height wrapping the
                // content.
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            }
        } catch (Throwable t) {
            MyLog.error("Error on start Dialog", t);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy Dialog", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_activity_on_boarding_usage_manager_expl, container, false);
        ButterKnife.bind(this, view);
        // requestFeature has to be called before the window's content is set, which DialogFragment
        // does only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            ButterKnife.bind(this, view);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Touches outside the dialog do not dismiss it, so a tap on a button or a back press
            // is the only way out.
            getDialog().setCanceledOnTouchOutside(false);

            // Assumes the image's drawable is an AnimationDrawable; any other drawable throws
            // here, is logged, and the view is still returned without animation.
            final AnimationDrawable owlAnimation = (AnimationDrawable) owlTop.getDrawable();
            owlAnimation.start();
        } catch (Throwable t) {
            MyLog.error("Error create Dialog View", t); }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stop monitoring the settings once the dialog is resumed again
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * This method starts the Settings activity displaying the PACKAGE_USAGE app stats.
     * @return true if starting the settings activity was successful.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startSettingsActivity() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // First attempt: the dedicated usage access settings screen.
        try {
            startActivity(intent);
        } catch (Exception e) {
            MyLog.warn("Starting \"Apps with usage access\" settings page failed, trying to open \"SubSettings\" now: ", e);

            try {
                // Second attempt: the settings app's SubSettings component, addressed by explicit
                // class name.
                intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            } catch (Exception e1) {
                MyLog.warn("Starting \"SubSettings\" failed, trying to open \"SecuritySettings\" now: ", e1);

                try {
                    // Third attempt: the security settings screen, with both the action and an
                    // explicit component set.
                    intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                } catch (Exception e2) {
                    MyLog.error("Could not find a way to send the user to the security settings. The AppQueryHelper will possibly not be able to find the currently running app: ", e2, getActivity());
                    // False only when all three attempts threw.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks whether the app may read the usage stats.
     * @param context application Context
     * @return true if PACKAGE_USAGE_STATS is enabled
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isUsageAllowed(Context context) {
        // The user needs to grant PACKAGE_USAGE_STATS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Looks up this app's uid, which the app-ops check needs together with the package
                // name.
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                //noinspection deprecation
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                // Only MODE_ALLOWED counts as granted; every other mode returns false.
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package cannot be found, access is treated as not granted.
                return false;
            }
        }

        // Below Lollipop there is nothing to check, and access is treated as granted.
        return true;
    }


    /**
     * Non-static inner class, so run can call the dialog's isUsageAllowed and getContext.
     */
    private class SettingsMonitorTask extends TimerTask {

        private Activity activity;

        private static final String PREFIX2 = "setting_monitor_task";

        SettingsMonitorTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Called on each tick and does nothing until access is granted; the tick after that
            // restarts the app.
            if (isUsageAllowed(activity)) {
                MyLog.logUserEvent(PREFIX + "_setting_monitor_task_run_usagemanager_permission_activated", getContext());
                // The timer is cancelled before restarting, so later ticks cannot start the splash
                // screen a second time. onResume may have cancelled it already.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // Notification no longer needed since the user granted the permission
                NotificationManager mNotificationManager =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels this app's notification with id 1011.
                mNotificationManager.cancel(1011);

                // Restart the SplashScreenActivity even if the user didn't return to the app directly
                Intent mainIntent= new Intent(activity, SplashScreenActivity.class);
                // CLEAR_TOP removes activities above an existing SplashScreenActivity; NEW_TASK
                // allows starting from a background thread while the app is not in front.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(mainIntent);
                // Finishes the activity that hosted the dialog, so the restarted splash screen
                // replaces it.
                activity.finish();
            }
        }
    }

}
