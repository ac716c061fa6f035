/*
 * Wraps the Facebook login SDK and the shared AndroidBackend user for Facebook-based accounts.
 * init must run first: it sets up the SDK and application id, builds the permission set, and
 * registers the callback that turns a successful SDK login into registerUser with the access
 * token. doFacebookLogin starts the SDK login, and its result only reaches that callback when the
 * hosting activity forwards onActivityResult through overriddenOnActivityResult. The remaining
 * methods update gender and birthday or log in with a stored token, each reporting through the
 * ActionListener given to the constructor.
 */
package de.miralor.gamr.usercredentialsmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements user credentials methods for FACEBOOK
 *
 */
public class UserCredentialsManagerFacebook extends UserCredentialsManagerBase {

	/**
	 * callbackManager, facebookPermissions and loginManager stay null until init runs.
	 */
	private CallbackManager callbackManager;
	private Set<String> facebookPermissions;
	private LoginManager loginManager;
	/**
	 * Every outcome is reported here without a null check, so a listener is required.
	 */
	private ActionListener actionListener;

	/**
	 * Simple constructor
	 *
	 * @param actionListener
	 */
	public UserCredentialsManagerFacebook(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	@Override
	public void init(final Context c) {
        FacebookSdk.sdkInitialize(c);

		// DEVELOP_MODE picks which application id string resource is used.
		FacebookSdk.setApplicationId(ConfigConstants.DEVELOP_MODE ?
				c.getResources().getString(R.string.facebook_app_id_dev) :
				c.getResources().getString(R.string.facebook_app_id));

		callbackManager = CallbackManager.Factory.create();

		// These are the permissions requested at login, and onSuccess below demands that all of
		// them were granted in this login.
		facebookPermissions = new HashSet<>();
		facebookPermissions.add("email");
		facebookPermissions.add("user_birthday");

		loginManager = LoginManager.getInstance();
		loginManager.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {
						MyLog.debug("logged in to fb");
						// getRecentlyGrantedPermissions must contain both email and user_birthday.
						// If either was declined the user is not registered, and
						// onFacebookRetainedPermissions fires instead.
						if (loginResult.getRecentlyGrantedPermissions().containsAll(facebookPermissions)) {
							String accessToken = loginResult.getAccessToken().getToken();
							// registerUser ignores its username argument, so an empty string is
							// passed, and the token goes in as the password parameter.
							registerUser(c, "", accessToken);
						} else {
							// not all requested permissions were granted
							actionListener.onFacebookRetainedPermissions();
						}
					}

					@Override
					public void onCancel() {
						MyLog.warn("Facebook login cancelled.");
						// Cancelling is reported the same way as an SDK error.
						actionListener.onFacebookLoginError();
					}

					@Override
					public void onError(FacebookException e) {
						MyLog.error("Could not login with facebook: ", e, c);
						actionListener.onFacebookLoginError();
					}

				});
	}

	/**
	 * set user gender
	 *
	 * @param c
	 * @param userGender
	 */
	public void setGender(final Context c, final AndroidUser.Gender userGender) {
		// Only a non-null gender that differs from the stored one reaches the backend; otherwise
		// neither callback fires.
		if (userGender != null && userGender != AndroidBackend.getInstance(c).getAndroidUser().getGender()) {
			AndroidBackend.getInstance(c).setAndroidUserGender(c, userGender, new AndroidBackendResponse() {

				@Override
				public void onSuccess() {
					actionListener.onFacebookSetGender();
				}

				@Override
				public void onError(int statusCode, Exception e) {
					MyLog.error("Could not set gender: ", e);
					actionListener.onFacebookSetGenderError();
				}
			});
		}
	}

	/**
	 * set user birthday
	 *
	 * @param c
	 * @param birthday
	 */
	public void setBirthday(final Context c, final Date birthday) {
		// The dates are compared with Date.equals, so to the millisecond. A null birthday or an
		// equal one ends here with no callback.
		if (birthday != null && !birthday.equals(AndroidBackend.getInstance(c).getAndroidUser().getDayOfBirth())) {
			AndroidBackend.getInstance(c).setAndroidUserDayOfBirth(c, birthday, new AndroidBackendResponse() {

				@Override
				public void onSuccess() {
					actionListener.onFacebookBirthdaySet();
				}

				@Override
				public void onError(int statusCode, Exception e) {
					MyLog.error("Could not set birthday: ", e);
					actionListener.onFacebookBirthdaySetError();
				}
			});
		}
	}

	@Override
	protected void refresh(Activity activity) {
		// facebook login has no "show account verification dialog" option
	}

	@Override
	public void registerUser(final Context c, String username, final String facebookAccessToken) {
		AndroidBackend.getInstance(c).getAndroidUser().setLoginAllowedWithCredentials(true);
		AndroidBackend.getInstance(c).registerClient(c, AndroidUser.LoginMethod.FACEBOOK, facebookAccessToken, new AndroidBackendResponse() {

			@Override
			public void onSuccess() {
				MyLog.info("Successfully registered user (login method = " + AndroidUser.LoginMethod.FACEBOOK + ")");
				// The fetch runs in the background, so onFacebookLogin fires before the user data
				// has arrived.
				AndroidBackend.getInstance(c).getUserDataFromBackend(c, new AndroidBackendResponse()); // get user data from backend asynchronously

				actionListener.onFacebookLogin();
			}

			@Override
			public void onEmailAlreadyTaken() {
				MyLog.info("Email already registered in backend, needs register with same password");
				// Goes to the base listener method shared with email login.
				actionListener.onEmailAlreadyTaken();
			}

			@Override
			public void onError(int statusCode, Exception e) {
				MyLog.error("Could not register user (login method = " + AndroidUser.LoginMethod.FACEBOOK + "): ", e);
				AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);
				actionListener.onFacebookLoginError();
			}

		});
	}

	@Override
	protected void loginUser(final Context c, String facebookAccessToken) {
		// The access token is stored as the user's password and is also passed to loginClient.
		AndroidBackend.getInstance(c).getAndroidUser().setPassword(facebookAccessToken);
		AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(AndroidUser.LoginMethod.FACEBOOK);
		AndroidBackend.getInstance(c).getAndroidUser().setLoginAllowedWithCredentials(true);
		AndroidBackend.getInstance(c).loginClient(c, new AndroidBackendResponse() {

			@Override
			public void onSuccess() {
				AndroidBackend.getInstance(c).getUserDataFromBackend(c, new AndroidBackendResponse() {

					@Override
					public void onSuccess() {
						AndroidUser.LoginMethod loginMethod = AndroidBackend.getInstance(c).getAndroidUser().getLoginMethod();
						// Unlike the email flow, a login method mismatch does not register again.
						// The register date is cleared and the attempt is reported as a login
						// error.
						if (loginMethod == AndroidUser.LoginMethod.FACEBOOK) {
							actionListener.onFacebookLogin();
						} else {
							MyLog.debug("Login method differs from backend, so we have to register again.");
							AndroidBackend.getInstance(c).getAndroidUser().setRegisterDate(null);
							actionListener.onFacebookLoginError();
						}
					}

					@Override
					public void onError(Exception e) {
						MyLog.error("Could not get user data from backend after login: ", e, c);
						AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);
						actionListener.onFacebookLoginError();
					}

				});
			}

			// A rejected token has no separate callback and ends as onFacebookLoginError.
			@Override
			public void onNeedsLogin(String emailHash) {

				MyLog.error("password is wrong while do login", c);
				actionListener.onFacebookLoginError();
			}

			@Override
			public void onError(Exception e) {
				MyLog.error("An error occurred while logging in: ", e, c);
				AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);
				actionListener.onFacebookLoginError();
			}

		}, facebookAccessToken);
	}

	/**
	 * to be called in activity's onActivityResult method
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void overriddenOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding is skipped when init has not run, since callbackManager is still null.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void doFacebookLogin(Fragment fragment) {
		// This throws if init has not run, as loginManager is still null. The outcome arrives
		// later through overriddenOnActivityResult.
		loginManager.logInWithReadPermissions(fragment, facebookPermissions);
	}

	public void doFacebookLogin(Activity activity) {
		loginManager.logInWithReadPermissions(activity, facebookPermissions);
	}

	public Set<String> getFacebookPermissions() {
		// Returns the field itself, not a copy, so changes to it alter what later logins request
		// and what onSuccess checks.
		return facebookPermissions;
	}

	/**
	 * Facebook callbacks added to the two shared ones. Within this class this nested type hides
	 * the base ActionListener.
	 */
	public interface ActionListener extends UserCredentialsManagerBase.ActionListener {

		void onFacebookSetGenderError();

		void onFacebookSetGender();

		void onFacebookBirthdaySetError();

		void onFacebookBirthdaySet();

		void onFacebookLogoutError();

		void onFacebookLogout();

		void onFacebookLoginError();

		void onFacebookLogin();

		void onFacebookRetainedPermissions();


	}

}
