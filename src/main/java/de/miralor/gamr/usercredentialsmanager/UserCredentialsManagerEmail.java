/*
 * Drives email-based account flows on the shared AndroidBackend user: registration, login, email
 * verification, password change and password reset. Each method first writes the entered values
 * into the backend's AndroidUser, then starts an asynchronous backend call. That call's response
 * object turns the outcome into calls on the ActionListener passed to the constructor. A login
 * whose fetched user data reports a different login method falls back to registerUser with the
 * same password, so one login can end in registration callbacks. refresh reuses the verification
 * check, which only runs once registration is done.
 */
package de.miralor.gamr.usercredentialsmanager;

import android.app.Activity;
import android.content.Context;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.MyLog;

import org.json.JSONObject;

/**
 * Implements user credentials methods for EMAIL
 *
 */
public class UserCredentialsManagerEmail extends UserCredentialsManagerBase {


	/**
	 * Receives every outcome, and none of the callbacks check it for null, so the constructor must
	 * be given a non-null listener.
	 */
	private ActionListener actionListener;

	/**
	 * Simple constructor
	 *
	 * @param actionListener
	 */
	public UserCredentialsManagerEmail(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	@Override
	public void init(Context c) {
	}

	@Override
	public void refresh(Activity activity) {
		// The activity is passed as the Context. Nothing happens, and no callback fires, unless
		// registration is already done.
		showEmailVerification(activity);
	}

	@Override
	public void registerUser(final Context c, String email, String password) {
		// The entered credentials are stored in the shared user before registerClient runs, since
		// that call gets no token (null) for EMAIL. emailChanged is set to true on every
		// registration.
		AndroidBackend.getInstance(c).getAndroidUser().setPassword(password);
		AndroidBackend.getInstance(c).getAndroidUser().setEmail(email);
		AndroidBackend.getInstance(c).getAndroidUser().setEmailChanged(true);
		AndroidBackend.getInstance(c).registerClient(c, AndroidUser.LoginMethod.EMAIL, null, new AndroidBackendResponse() {

			@Override
			public void onSuccess() {
				MyLog.info("Successfully registered user (login method = " + AndroidUser.LoginMethod.EMAIL + ")");
				// User data is fetched without waiting for it, so the listener calls below run
				// before that fetch ends.
				AndroidBackend.getInstance(c).getUserDataFromBackend(c, new AndroidBackendResponse()); // get user data from backend asynchronously

				// A successful registration fires three callbacks in this order: registered, needs
				// verification, verification sent.
				actionListener.onEmailRegister();
				actionListener.onEmailNeedsEmailVerification();
				actionListener.onEmailVerificationSend();
			}

			@Override
			public void onEmailAlreadyTaken() {
				MyLog.info("Email already registered in backend, needs register with same password");
				actionListener.onEmailAlreadyTaken();
			}

			@Override
			public void onError(int statusCode, Exception e) {
				MyLog.error("Could not register user (login method = " + AndroidUser.LoginMethod.EMAIL + "): ", e);
				AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);

				actionListener.onEmailRegisterError();
			}

		});
	}

	@Override
	public void loginUser(final Context c, final String password) {
		// Password, the EMAIL method and the credentials flag are set on the shared user first.
		// The password is also passed to loginClient as its last argument.
		AndroidBackend.getInstance(c).getAndroidUser().setPassword(password);
		AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(AndroidUser.LoginMethod.EMAIL);
		AndroidBackend.getInstance(c).getAndroidUser().setLoginAllowedWithCredentials(true);
		AndroidBackend.getInstance(c).loginClient(c, new AndroidBackendResponse() {

			@Override
			public void onSuccess() {
				MyLog.logUserEvent(USER_LOG_PREFIX + "login_user_on_success_user_entered_correct_password", c);
				AndroidBackend.getInstance(c).getUserDataFromBackend(c, new AndroidBackendResponse() {

					@Override
					public void onSuccess() {
						// The fetched user data may carry a different login method, and only EMAIL
						// counts as a finished login.
						if (AndroidBackend.getInstance(c).getAndroidUser().getLoginMethod() == AndroidUser.LoginMethod.EMAIL) {
							actionListener.onEmailLogin();
						} else {
							MyLog.debug("Login method differs from backend, so we have to register again.");
							// On a mismatch the register date is cleared and registerUser runs
							// with the stored email and the same password, so the listener then
							// gets the registration callbacks instead of onEmailLogin.
							AndroidBackend.getInstance(c).getAndroidUser().setRegisterDate(null);
							UserCredentialsManagerEmail.this.registerUser(c, AndroidBackend.getInstance(c).getAndroidUser().getEmail(), password);
						}
					}

					@Override
					public void onError(Exception e) {

						MyLog.error("Could not get user data from backend after login: ", e, c);
						AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);
						actionListener.onEmailLoginError();
					}

				});
			}

			// Treated as a wrong password: it is logged as a user event and reported with the
			// backend's emailHash.
			@Override
			public void onNeedsLogin(String emailHash) {

				MyLog.error("password is wrong while do login", c);
				MyLog.logUserEvent(USER_LOG_PREFIX + "login_user_on_needs_login_user_entered_wrong_password", c);
				actionListener.onEmailNeedsLogin(emailHash);
			}

			@Override
			public void onError(Exception e) {
				MyLog.error("An error occurred while logging in: ", e, c);
				// As with the data-fetch failure above, a login error clears the login method
				// before the listener is told.
				AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);
				actionListener.onEmailLoginError();
			}

		}, password);
	}

	/**
	 * starts email verification workflow
	 *
	 * @param c
	 */
	public void showEmailVerification(final Context c) {
		final String METHOD_NAME = "show_email_verification";

		// Without a finished registration the check is skipped and the listener hears nothing.
		if (AndroidBackend.getInstance(c).getAndroidUser().isRegistrationDone()) {

			// check if the user has already verified its email address
			AndroidBackend.getInstance(c).isEmailVerified(c, new AndroidBackendResponse() {
				@Override
				public void onSuccess() {
					MyLog.info(METHOD_NAME + "_on_success");
					actionListener.onEmailVerifified();
				}

				@Override
				public void onError(Exception e) {
					MyLog.info(METHOD_NAME + "_on_error");
					actionListener.onEmailNeedsEmailVerification();
				}
			});

		}
	}

	/**
	 * Starts "resend email verification" workflow
	 *
	 * @param c
	 */
	public void sendEmailVerification(final Context c) {
		final String METHOD_NAME = "send_email_verification";

		// send email
		AndroidBackend.getInstance(c).getAndroidUser().setEmailChanged(true);
		// Resending reuses registerClient with EMAIL and no token, after marking the email as
		// changed, and reports success as onEmailVerificationSend.
		AndroidBackend.getInstance(c).registerClient(c, AndroidUser.LoginMethod.EMAIL, null, new AndroidBackendResponse() {

			@Override
			public void onSuccess() {
				MyLog.info(METHOD_NAME + "_on_success");
				actionListener.onEmailVerificationSend();
			}

			@Override
			public void onError(Exception e) {

				MyLog.error(METHOD_NAME + "_on_error", e, c);
				actionListener.onEmailVerificationSendError();
			}

		});
	}

	public void changePassword(final Context c, final String newPassword, final String oldPassword) {
		// The new password is stored locally before the request, and onError restores oldPassword,
		// so a failed change leaves the stored password as it was.
		AndroidBackend.getInstance(c).getAndroidUser().setPassword(newPassword);
		AndroidBackend.getInstance(c).changeBackendPassword(c, oldPassword, new AndroidBackendResponse() {
			@Override
			public void onSuccess(int statusCode, JSONObject responseJson) {
				MyLog.info("Successfully changed password in backend: code = " + statusCode + ", JSONObject = " + responseJson);
				actionListener.onUserPasswordChange();
			}

			@Override
			public void onError(Exception e) {
				MyLog.error("Could not change password in backend; resetting it now to avoid errors: ", e, c);
				AndroidBackend.getInstance(c).getAndroidUser().setPassword(oldPassword);
				actionListener.onEmailPasswordChangeError();
			}
		});
	}

	public void resetPassword(final Context c, String email) {
		// The email is stored on the shared user before resetPassword, which takes no address
		// argument.
		AndroidBackend.getInstance(c).getAndroidUser().setEmail(email);
		AndroidBackend.getInstance(c).resetPassword(c, new AndroidBackendResponse() {
			// There are three outcomes: an address the backend rejects, a sent reset, or any other
			// error.
			@Override
			public void onEmailWrong() {
				actionListener.onEmailPasswordChangeAddressWrong();
			}

			@Override
			public void onSuccess() {
				actionListener.onEmailPasswordReset();
			}

			@Override
			public void onError(Exception e) {
				actionListener.onEmailPasswordResetError();
			}
		});
	}

	/**
	 * Email-specific callbacks on top of the two shared ones. Inside this class this nested type
	 * hides the base ActionListener, so the constructor takes this one.
	 */
	public interface ActionListener extends UserCredentialsManagerBase.ActionListener {

		void onEmailVerifified();

		void onEmailVerificationSendError();

		void onEmailVerificationSend();

		void onEmailNeedsEmailVerification();

		void onEmailRegisterError();

		void onEmailRegister();

		void onEmailLoginError();

		void onEmailLogin();

		void onEmailNeedsLogin(String emailHash);

		void onEmailPasswordReset();

		void onEmailPasswordResetError();

		void onEmailPasswordChangeError();

		void onEmailPasswordChangeAddressWrong();
	}

}
