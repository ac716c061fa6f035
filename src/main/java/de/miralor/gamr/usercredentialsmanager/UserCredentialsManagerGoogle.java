/*
 * Drives sign-in through a Google account. It picks an account, fetches an OAuth token off the
 * main thread, then hands that token to the backend as the password for either registration or
 * login, reporting each outcome to an ActionListener. doGoogleLogin starts the chain.
 * getGoogleAuthToken stores the token and account name, and isRegister() decides whether
 * registerUser or loginUser runs next. loginUser can fall back to registerUser when the backend
 * user holds another login method. The gender and birthday setters push profile changes through
 * the same backend singleton, while the connection callbacks only log or start a resolution.
 */
package de.miralor.gamr.usercredentialsmanager;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;
import de.miralor.gamr.utils.data.AccountUtils;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCredentialsManagerGoogle extends UserCredentialsManagerBase implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final int RESULT_ACCOUNT_PICKER = 30001;
    public static final int RESULT_GOOGLE_PERMISSION_GRANTED = 30002;

    /**
     * Filled by init. doGoogleLogin reads its length when no account was chosen before, so init
     * must run first or that branch throws a NullPointerException.
     */
    private Account[] googleAccounts;

    /**
     * Adds Google-specific outcomes to the base listener. requiredChooseGoogleAccount and
     * requiredPermissionRequest ask the host UI to act before the flow can go on.
     */
    public interface ActionListener extends UserCredentialsManagerBase.ActionListener {
        void onGoogleLogin();

        void onGoogleLoginError();

        void onGoogleNeedsLogin(String emailHash);

        void onGoogleSetGender();

        void onGoogleSetGenderError();

        void onGoogleBirthdaySet();

        void onGoogleBirthdaySetError();

        void requiredChooseGoogleAccount();

        void requiredPermissionRequest(Intent i);
    }

    /**
     * Receives every result. Only the permission-request branch checks it for null, so all other
     * paths expect a listener to have been passed to the constructor.
     */
    private ActionListener actionListener;

    public UserCredentialsManagerGoogle(ActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void init(Context c) {
        googleAccounts = AccountUtils.getGoogleAccounts(c);
    }

    /**
     * Left empty: this manager keeps nothing per activity that would need reloading.
     */
    @Override
    protected void refresh(Activity activity) {
    }

    /**
     * Registers with the backend using password as the credential, which is the Google token in
     * this flow; username is not used. On success it loads the user data before reporting
     * onGoogleLogin, so listeners see a filled user.
     */
    @Override
    public void registerUser(final Context c, String username, String password) {
        // Set on the shared user before the request, the same way loginUser does.
        AndroidBackend.getInstance(c).getAndroidUser().setLoginAllowedWithCredentials(true);
        AndroidBackend.getInstance(c).registerClient(c, AndroidUser.LoginMethod.GOOGLE, password,
                new AndroidBackendResponse() {
                    @Override
                    public void onSuccess() {
                        MyLog.info("Successfully registered user (login method = " + AndroidUser
                                .LoginMethod.GOOGLE + ")");

                        AndroidBackend.getInstance(c).getUserDataFromBackend(c,
                                new AndroidBackendResponse() {
                                    @Override
                                    public void onSuccess() {
                                        actionListener.onGoogleLogin();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        actionListener.onGoogleLoginError();
                                    }
                                });
                    }

                    // An email that is already registered goes to the base listener callback, not
                    // to a Google-specific one.
                    @Override
                    public void onEmailAlreadyTaken() {
                        MyLog.info("Email already registered in backend, needs register with same " +
                                "password");
                        actionListener.onEmailAlreadyTaken();
                    }

                    @Override
                    public void onError(int statusCode, Exception e) {
                        MyLog.error("Could not register user (login method = " + AndroidUser
                                .LoginMethod.GOOGLE + "): ", e);
                        // Cleared so a failed registration does not leave GOOGLE stored as the
                        // login method.
                        AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);
                        actionListener.onGoogleLoginError();
                    }
                });
    }

    /**
     * Marks the user as a GOOGLE login and logs in with loginData, the token. A wrong credential
     * yields onGoogleNeedsLogin with the email hash. On success the user data is fetched, and the
     * code then checks which method the backend user holds.
     */
    @Override
    public void loginUser(final Context c, final String loginData) {
        AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(AndroidUser.LoginMethod
                .GOOGLE);
        AndroidBackend.getInstance(c).getAndroidUser().setLoginAllowedWithCredentials(true);
        AndroidBackend.getInstance(c).loginClient(c, new AndroidBackendResponse() {
            @Override
            public void onNeedsLogin(String emailHash) {
                MyLog.error("password is wrong while do login", c);
                actionListener.onGoogleNeedsLogin(emailHash);
            }

            @Override
            public void onError(Exception e) {
                MyLog.error("An error occurred while logging in: ", e, c);
                actionListener.onGoogleLoginError();
            }

            @Override
            public void onSuccess() {
                AndroidBackend.getInstance(c).getUserDataFromBackend(c, new AndroidBackendResponse() {
                    @Override
                    public void onSuccess() {
                        // After the fetch the login method reflects the backend record. If it is
                        // not GOOGLE, the register date is cleared and the same token goes through
                        // registerUser, so the flow ends in that method's callbacks instead.
                        if (AndroidBackend.getInstance(c).getAndroidUser().getLoginMethod() ==
                                AndroidUser.LoginMethod.GOOGLE) {
                            actionListener.onGoogleLogin();
                        } else {
                            MyLog.debug("Login method differs from backend, so we have to register again.");
                            // If login method differs than in backend user, we have to register again!
                            AndroidBackend.getInstance(c).getAndroidUser().setRegisterDate(null);
                            registerUser(c, "", loginData);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        MyLog.error("Could not get user data from backend after login: ", e, c);
                        // Reset so a failed data fetch does not leave the user marked as a Google
                        // login.
                        AndroidBackend.getInstance(c).getAndroidUser().setLoginMethod(null);
                        actionListener.onGoogleLoginError();
                    }
                });
            }
        }, loginData);
    }

    /**
     * Picks the account in this order: a previously chosen account wins, then a single device
     * account is used directly. With zero or two or more accounts, the listener must let the user
     * choose. For example, no chosen account and 2 device accounts calls
     * requiredChooseGoogleAccount.
     */
    public void doGoogleLogin(Context c) {
        MyLog.info("Do Google LOGIN");

        if (AccountUtils.hasChosenGoogleAccount(c)) {
            getGoogleAuthToken(c, AccountUtils.getChosenGoogleAccount(c));
        } else if (googleAccounts.length == 1) {
            getGoogleAuthToken(c, googleAccounts[0]);
        } else {
            actionListener.requiredChooseGoogleAccount();
        }
    }

    /**
     * Does nothing for null or for the gender already stored, so repeated calls send no request.
     * Otherwise it records a user event named set_gender_ plus the enum value, then updates the
     * backend.
     */
    public void setGender(final Context c, AndroidUser.Gender userGender) {
        if (userGender != null && userGender != AndroidBackend.getInstance(c).getAndroidUser()
                .getGender()) {
            userEvent(c, "set_gender_" + userGender);

            AndroidBackend.getInstance(c).setAndroidUserGender(c, userGender, new AndroidBackendResponse() {
                @Override
                public void onError(int statusCode, Exception e) {
                    MyLog.error("Could not set gender: ", e);
                    actionListener.onGoogleSetGenderError();
                }

                @Override
                public void onSuccess() {
                    actionListener.onGoogleSetGender();
                }
            });
        }
    }

    /**
     * Same rule as setGender: a null date or one equal to the stored day of birth sends nothing.
     * No user event is recorded here.
     */
    public void setBirthday(final Context c, Date birthday) {
        if (birthday != null && !birthday.equals(
                AndroidBackend.getInstance(c).getAndroidUser().getDayOfBirth())) {
            AndroidBackend.getInstance(c).setAndroidUserDayOfBirth(c, birthday,
                    new AndroidBackendResponse() {
                        @Override
                        public void onError(int statusCode, Exception e) {
                            MyLog.error("Could not set birthday: ", e);
                            actionListener.onGoogleBirthdaySetError();
                        }

                        @Override
                        public void onSuccess() {
                            actionListener.onGoogleBirthdaySet();
                        }
                    });
        }
    }

    /**
     * Fetches a token for account a with the profile and email scopes in the background. It packs
     * the token and account name into a JSONObject, which is never null but stays empty on any
     * failure. onPostExecute then runs on the main thread.
     */
    public void getGoogleAuthToken(Context c, Account a) {
        final AsyncTask<Account, Void, JSONObject> loaderTask = new AsyncTask<Account, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Account... args) {
                Account account = args[0];
                JSONObject transport = new JSONObject();
                try {
                    String token = GoogleAuthUtil.getToken(c, account, "oauth2:https://www.googleapis.com/auth/userinfo" +
                            ".profile https://www.googleapis.com/auth/userinfo.email");
                    transport.put("token", token).put("name", account.name);
                } catch (UserRecoverableAuthException e) {
                    // The user must grant access first. The recovery intent goes to the listener,
                    // and the empty result only causes a warning in onPostExecute.
                    MyLog.warn("Could not get google auth token because permission is missing, " +
                            "needs to be granted...", e);
                    if (actionListener != null) {
                        actionListener.requiredPermissionRequest(e.getIntent());
                    }
                } catch (IOException | GoogleAuthException e) {
                    MyLog.error("An error occurred while getting the auth token for google login: ",
                            e, c);
                } catch (JSONException e) {
                    MyLog.error("Could not create transport JSONObject: ", e, c);
                }
                return transport;
            }

            @Override
            protected void onPostExecute(JSONObject token) {
                // An empty transport means the fetch failed; in that case the code only logs and
                // makes no listener callback.
                if (token != null && token.length() != 0) {
                    MyLog.debug("Got google auth token");
                    String tokenString = null;
                    String nameString = null;
                    try {
                        if (token.has("token") && !token.get("token").equals(JSONObject.NULL)) {
                            tokenString = token.getString("token");
                        }
                        if (token.has("name") && !token.get("name").equals(JSONObject.NULL)) {
                            nameString = token.getString("name");
                        }
                    } catch (JSONException e) {
                        MyLog.error("Could not read a value from transport JSONObject: ", e, c);
                    }

                    // A missing or empty token is reported as a login error. The account is
                    // remembered only when a non-empty name came back as well.
                    if (tokenString == null || tokenString.isEmpty()) {
                        actionListener.onGoogleLoginError();
                    } else {
                        if (nameString != null && !nameString.isEmpty()) {
                            AccountUtils.chooseGoogleAccount(c, a);
                            AndroidBackend.getInstance(c).getAndroidUser().setGoogleAccountName
                                    (nameString);
                            AndroidBackend.getInstance(c).getAndroidUser().setSqlUpdateNeeded(true);
                        }
                        // Saved before the backend call, in both the register and the login
                        // branch.
                        SharedPreferencesHelper.setGoogleToken(c, tokenString);

                        // isRegister comes from the base class and decides whether the same token
                        // is used to register or to log in.
                        if (isRegister()) {
                            registerUser(c, "", tokenString);
                        } else {
                            loginUser(c, tokenString);
                        }
                    }
                } else {
                    MyLog.warn("Could not get google authtoken");
                }
            }
        };
        // On newer API levels plain execute() runs tasks one after another, so the thread pool
        // lets this fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, a);
        } else {
            loaderTask.execute(a);
        }
    }

    @Deprecated
    private void clearGoogleAuthToken(Context c) {
        AsyncTask<Context, Void, Void> clearTask = new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... args) {
                Context context = args[0];
                String token = SharedPreferencesHelper.getGoogleToken(context, "");

                // clear token from Google SDK, so we need to request a new one, instead of the
                // old one
                if (token != null && !token.isEmpty()) {
                    try {
                        GoogleAuthUtil.clearToken(context, token);
                    } catch (GoogleAuthException | IOException e) {
                        MyLog.error("Could not invalidate google auth token. Maybe it is already expired?", e, context);
                    }
                }
                return null;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            clearTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
        } else {
            clearTask.execute(c);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        MyLog.info("Google client successfully connected: " + bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        MyLog.warn("Google plus client connection suspended: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        MyLog.error("Could not connect google plus client: " + connectionResult.getErrorCode());
        // When Play services offers a resolution, its PendingIntent is sent so the user can fix
        // the problem; a cancelled intent is only logged.
        if (connectionResult.getResolution() != null) {
            try {
                connectionResult.getResolution().send();
            } catch (PendingIntent.CanceledException e) {
                MyLog.error("Google plus client connection failure resolution was cancelled: ", e);
            }
        }
    }
}
