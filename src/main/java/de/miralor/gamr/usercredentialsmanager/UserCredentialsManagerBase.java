package de.miralor.gamr.usercredentialsmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.aqt.AlarmPermissionManager;
import de.miralor.gamr.dialogfragments.SplashScreenActivity_UsageManagerExplanationDialog;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.AppManager;

/**
 * Abstract base class for user credential managers.
 *
 */
public abstract class UserCredentialsManagerBase {

	/**
	 * mode starts at MODE_REGISTER (0), the int default. Only setLogin changes it, and nothing
	 * here switches back to register.
	 */
	private static final int MODE_REGISTER = 0;
	private static final int MODE_LOGIN = 1;

	/**
	 * registration should be done
	 */
	public static final String DO_REGISTER = "do_register";
	/**
	 * login should be done. user may be registered
	 */
	public static final String DO_LOGIN = "do_login";
	/**
	 * start login workflow; no register or login needed; use existing
	 * information to start login method (most times auto-login)
	 */
	public static final String START_LOGIN = "start_login";

	/**
	 * Stays null until setUserLogPrefix is called, and userEvent prepends it as is.
	 */
	private String userLogPrefix;

	public static final String USER_LOG_PREFIX = "user_credentials_manager_base_";

	private int mode;

	private SplashScreenActivity_UsageManagerExplanationDialog dialog;

	/**
	 * @param c
	 */
	abstract public void init(Context c);

	/**
	 * refresh user credentials manager
	 *
	 * @param activity
	 */
	abstract protected void refresh(Activity activity);

	/**
	 * login user
	 *
	 * @param c
	 * @param loginData
	 *            may be email or something else
	 */
	abstract protected void loginUser(Context c, String loginData);

	/**
	 * register user
	 *
	 * @param c
	 * @param username
	 * @param password
	 */
	abstract protected void registerUser(Context c, String username, String password);

	/**
	 * logout user
	 */
	@Deprecated
	public void logoutUser() {
		MyLog.warn("Method \"UserCredentialsManagerBase.logoutUser\" not implemented yet");
	}

	/**
	 * true if email entered by user is different to email in backend
	 *
	 * @param c
	 * @param email
	 * @return
	 */
	public boolean hasEmailChanged(Context c, String email) {
		return !email.equalsIgnoreCase(AndroidBackend.getInstance(c).getAndroidUser().getEmail());
	}

	/**
	 * true if password entered by user is different to password in backend
	 *
	 * @param c
	 * @param password
	 * @return
	 */
	public boolean hasPasswordChanged(Context c, String password) {
		// Unlike the email check, this comparison is case-sensitive.
		return !password.equals(AndroidBackend.getInstance(c).getAndroidUser().getPassword());
	}

	/**
	 * true if registration process was done before
	 *
	 * @param c
	 * @return
	 */
	public boolean isRegistrationDone(Context c) {
		return AndroidBackend.getInstance(c).getAndroidUser().isRegistrationDone();
	}

	/**
	 * @return true if mode is register
	 */
	public boolean isRegister() {
		return mode == MODE_REGISTER;
	}

	/**
	 * @return true if mode is login
	 */
	public boolean isLogin() {
		return mode == MODE_LOGIN;
	}

	/**
	 * set mode to login
	 */
	public void setLogin() {
		mode = MODE_LOGIN;
	}

	/**
	 * userLogPrexif will be used for all user logging entries
	 *
	 * @param userLogPrexif
	 */
	public void setUserLogPrefix(String userLogPrexif) {
		// A null prefix falls back to a fixed default.
		if (userLogPrexif == null) {
			this.userLogPrefix = "user_credentials_";
		} else {
			// Trailing underscores are stripped and exactly one is added back, so "app__" becomes
			// "app_" and "" becomes "_".
			while (userLogPrexif.endsWith("_")) {
				userLogPrexif = userLogPrexif.substring(0, userLogPrexif.length() - 1);
			}
			this.userLogPrefix = userLogPrexif + "_";
		}
	}

	/**
	 * Logs user event with given action. The userLogPrefix (see
	 * {@link #setUserLogPrefix(String)} will be inserted before action
	 *
	 * @param c
	 * @param action
	 */
	public void userEvent(Context c, String action) {
		// Null or empty actions are dropped without logging.
		if (action != null && !action.isEmpty()) {
			MyLog.logUserEvent(userLogPrefix + action, c);
		}
	}

	/**
	 * Request necessary permissions.
	 * Show dialog afterwards to explain user why access to usage stats is needed.
	 *
	 * @param activity
	 */
	public void requestPermissions(FragmentActivity activity) {

		// Proceeds unless a dialog is already on screen, so it is not shown a second time.
		if (dialog == null || !dialog.isAdded()) {
			dialog = new SplashScreenActivity_UsageManagerExplanationDialog();

			// These two steps run whether or not the explanation dialog is shown later.
			AlarmPermissionManager.setServiceAllowed(true, activity);

			AppManager.sendInstalledAppList(false, activity, null); // update list of apps

			boolean useUsageStatsManager = false;
			// One specific device model at API 21 is forced onto the usage stats path even when
			// the config flag is off.
			if (Build.MODEL.equals("LG-H440n") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				useUsageStatsManager = true;
			}

			if (useUsageStatsManager || ConfigConstants.HAS_USAGE_STATS_VERSION) {
				// The dialog is shown only while usage access is still missing.
				if (!dialog.isUsageAllowed(activity)) {
					dialog.show(activity.getSupportFragmentManager(), "");
				}
			}
		}

	}

	/**
	 * Request necessary permissions.
	 * Show dialog afterwards to explain user why access to usage stats is needed.
	 *
	 * @param fragmentManager
	 */
	public void requestPermissions(FragmentManager fragmentManager, Context c) {

		// Same steps as the activity overload, but the caller supplies the fragment manager and
		// context.
		if (dialog == null || !dialog.isAdded()) {
			dialog = new SplashScreenActivity_UsageManagerExplanationDialog();

			AlarmPermissionManager.setServiceAllowed(true, c);

			AppManager.sendInstalledAppList(false, c, null); // update list of apps

			boolean useUsageStatsManager = false;
			if (Build.MODEL.equals("LG-H440n") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				useUsageStatsManager = true;
			}

			if (useUsageStatsManager || ConfigConstants.HAS_USAGE_STATS_VERSION) {
				if (!dialog.isUsageAllowed(c)) {
					dialog.show(fragmentManager, "");
				}
			}
		}
	}

	/**
	 * Basic ActionListener interface that must be implemented by all other
	 * subclasses

	 */
	public interface ActionListener {

		/**
		 * Email already taken
		 */
		void onEmailAlreadyTaken();

		/**
		 * User password changed
		 */
		void onUserPasswordChange();
	}

}
