/*
 * Shows the upgrade screen and, when the proceed button is tapped, restarts the app at the splash
 * screen as the root of a fresh task. onCreate must inflate the layout before binding so the
 * binder can find the description and button views. Any failure in that block is reported through
 * MyLog.wtf rather than thrown, so the activity stays open.
 */
package de.miralor.gamr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.ExceptionHandler;
import de.miralor.gamr.utils.MyLog;

public class UpgradeActivity extends Activity {

    @Bind(R.id.upgrade_description)
    TextView description;

    /**
     * Kills the current UpgradeActivity and starts the SplashScreenActivity
     *
     */
    @OnClick(R.id.proceed_button)
    public void proceed() {
        try {
            Intent splashScreenActivity = new Intent(this, SplashScreenActivity.class);
            // Close every other activity
            splashScreenActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splashScreenActivity);
            // Close this activity
            finish();
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load MyLog config
        MyLog.loadConfig(this);
        // The default handler is process-wide, so this replaces whatever handler an earlier
        // activity installed.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        try {
            MyLog.logUserEvent("upgrade_activity_on_create_user_sees_activity", getApplicationContext());

            setContentView(R.layout.activity_upgrade);

            // Binding after setContentView is required because the views are looked up in the
            // inflated layout.
            ButterKnife.bind(this);
        }
        catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create UpgradeActivity: ", t, this);
        }
    }
}
