/*
 * Acts as the single app-wide entry point for talking to the backend over HTTP, and is built once
 * from the first Context it is given. The constructor loads the one stored user row (id 1) or
 * fills in a fresh user. That same user object is shared with the helper and handed to every task,
 * so the setters here change what later requests send. Most public methods fill a DataHolders with
 * a TaskMethod, the Context and any url, params, entity or file, then pass it with a new
 * AndroidBackendTask to the helper. getBinarySync runs the task on the calling thread instead, and
 * resetPassword posts directly through NetworkCommunication.
 */
package de.miralor.gamr.androidbackendcommunication;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.j256.ormlite.dao.Dao;

import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.HttpResponseHandler;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.network.RequestHandle;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidBackend {
	/*
	 * Dummy device id reported by some devices; it is not stored for the user
	 */
	protected static final String EXCLUDED_DEVICE_ID = "012345678912345";

	/**
	 * These are relative backend paths. loginClient picks among the three auth paths and
	 * resetPassword uses the password-reset path; the others can be passed as backendModul to
	 * sendData, sendDataJson, getData or getBinary. Paths ending in a slash, such as the payout
	 * request, media image, specific partner app, category and video paths, take an appended value
	 * as their last path segment.
	 */
	public static final String LINK_MOBILE_USER_WALLET = "/api/mobile/user/wallet";

	public static final String LINK_MOBILE_PAYOUT_TYPES = "/api/mobile/payout/types";

	public static final String LINK_MOBILE_PAYOUT_REQUEST = "/api/mobile/payout/request/";

	public static final String LINK_MOBILE_USER_DEVICE_GCM = "/api/mobile/user/device/gcm";

	public static final String LINK_MOBILE_CONFIG = "/api/mobile/config";

	public static final String LINK_MOBILE_USER_LEVEL = "/api/mobile/config/user-level";

	public static final String LINK_MOBILE_LOG = "/api/mobile/log";

	public static final String LINK_MOBILE_USER_APP_USAGE = "/api/mobile/user/app/usage";

	public static final String LINK_MOBILE_USER = "/api/mobile/user";

	public static final String LINK_MOBILE_AUTH_DEVICE = "/api/mobile-anon/auth/device";

	public static final String LINK_MOBILE_AUTH_FACEBOOK = "/api/mobile-anon/auth/facebook";

	public static final String LINK_MOBILE_AUTH_GOOGLE = "/api/mobile-anon/auth/google";

	public static final String LINK_MOBILE_LOG_ANONYMOUSLY = "/api/mobile-anon/log";

	public static final String LINK_MOBILE_USER_REGISTER = "/api/mobile/user/register/email";

	public static final String LINK_MOBILE_USER_CREATE = "/api/mobile-anon/user/create";

	public static final String LINK_MOBILE_USER_APP = "/api/mobile/user/app";

	public static final String LINK_MOBILE_USER_REGISTER_FACEBOOK = "/api/mobile/user/register/facebook";

	public static final String LINK_MOBILE_USER_REGISTER_GOOGLE = "/api/mobile/user/register/google";

	public static final String LINK_MOBILE_USER_PASSWORD = "/api/mobile/user/password";

	public static final String LINK_MOBILE_USER_BANKACCOUNT = "/api/mobile/user/bankaccount";

	public static final String LINK_MOBILE_USER_GOOGLEWALLET = "/api/mobile/user/google-wallet";

	public static final String LINK_MOBILE_USER_APP_USAGE_HISTORY_ONE_YEAR_CUM = "/api/mobile/user/app/usage-history-one-year-cum";

	public static final String LINK_MOBILE_USER_PASSWORD_RESET = "/api/mobile-anon/user/password-reset";

	public static final String LINK_MOBILE_MEDIA_IMAGE = "/api/mobile/media/image/";

	public static final String LINK_MOBILE_USER_FEEDBACK = "/api/mobile/user/feedback";

	public static final String LINK_MOBILE_PARTNER_APPS_AVAILABLE = "/api/mobile/partner/apps";

	public static final String LINK_MOBILE_PARTNER_APPS_SPECIFIC = "/api/mobile/partner/apps/";

	public static final String LINK_MOBILE_PARTNER_APPS_CATEGORIES = "/api/mobile/partner/app-categories";

	public static final String LINK_MOBILE_PARTNER_APPS_CATEGORY_ID = "/api/mobile/partner/apps/category/";

	public static final String LINK_MOBILE_PARTNER_APPS_VIDEO = "/api/mobile/media/video/";

	/**
	 * Created lazily by getInstance and reused afterwards; it stays null until the first call.
	 */
	private static AndroidBackend backendInstance = null;

	/**
	 * Runs every queued task and handles logout. It is built last in the constructor so that it
	 * receives the final androiduser reference.
	 */
	private AndroidBackendHelper helper;

	/**
	 * The single user this app keeps. In this class it is assigned only during construction and
	 * later only changed in place, which is how the helper and the tasks see the changes made by
	 * the setters.
	 */
	protected AndroidUser androiduser;

	/**
	 * Starting from a default user keeps the field non-null if the DAO lookup throws. In that case
	 * the default object, not a stored or initialized user, is what the helper receives. Config is
	 * loaded before anything is logged.
	 */
	private AndroidBackend(Context c) {
		MyLog.loadConfig(c);

		// default Android user object
		androiduser = new AndroidUser();

        try {
    		// Row id 1 holds the app's only user. queryForId returns null when that row does not
    		// exist yet, which sends a first launch into initDefaultUserValues.
    		Dao<AndroidUser, Integer> androidUserDao = DatabaseHelper
					.getHelper(c).getAndroidUserDao();
    		// Eine APP hat nur einen user
    		androiduser = androidUserDao.queryForId(1);
    		// Lege default Werte fuer den neuen android user fest
            if (androiduser == null) {
                // androiduser is null on this path, so initDefaultUserValues creates the new
                // object itself.
                initDefaultUserValues(c);
            } else {
                // A user read from the database is allowed to log in with its stored credentials
                // again; every other field stays as it was stored.
                androiduser.setLoginAllowedWithCredentials(true);
	    	}
            MyLog.info("UUID: " + androiduser.getUUID());
        } catch (SQLException e) {
            MyLog.error("Could not read the android user from the database: ", e);
        }
	    // The helper works on the user loaded or created above, not on the default object.
	    helper = new AndroidBackendHelper(androiduser);
	}

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from each building one. Only the Context of
	 * the first call is used; later Context arguments are ignored.
	 */
	public static AndroidBackend getInstance(Context c) {
		if (AndroidBackend.backendInstance == null) {
			synchronized (AndroidBackend.class) {
				if (AndroidBackend.backendInstance == null) {
					AndroidBackend.backendInstance = new AndroidBackend(c);
				}
			}
		}
		return AndroidBackend.backendInstance;
	}

	/**
	 * Create an initial Android User object for a new device
	 */
	private void initDefaultUserValues(Context c) {
		// Guard for direct calls; on the constructor's first-launch path the field is always null
		// here.
		if (androiduser == null) {
			androiduser = new AndroidUser();
		}

		// generate a password
		SecureRandom random = new SecureRandom();
		TelephonyManager manager = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);

		// getDeviceId may return null. Both null and the dummy id end up stored as an empty string
		// below.
		String deviceId = manager.getDeviceId();

		// 130 random bits written in base 32 give at most 26 characters (130 / 5). Leading zero
		// digits are not printed, so the password can be shorter.
		androiduser.setPassword(new BigInteger(130, random).toString(32));
		// some test devices always report the dummy device id - store an empty one instead
		androiduser.setDeviceId((deviceId != null && !deviceId
				.equals(AndroidBackend.EXCLUDED_DEVICE_ID)) ? deviceId : "");

		androiduser.setAndroidId(ConfigConstants.readAndroidId(c));

		androiduser.setLoginAllowedWithCredentials(true);
		// Marks the new values as not yet saved to the database; this method does not write them
		// itself.
		androiduser.setSqlUpdateNeeded(true);
	}

	public AndroidUser getAndroidUser() {
		return androiduser;
	}

	/**
	 * For email registration it sends the user's stored fields; for Facebook and Google it sends
	 * only the token. Unlike loginClient, it leaves data.url unset.
	 */
	public void registerClient(Context c,
							   AndroidUser.LoginMethod loginMethod, String loginToken,
							   AndroidBackendResponse androidresponsehandler) {

		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);

		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.REGISTER_CLIENT;
		data.c = c;
		data.loginMethod = loginMethod;

		RequestParams params = new RequestParams();
		switch (loginMethod) {
			case EMAIL:
				params.put("email", androiduser.getEmail());
				params.put("password", androiduser.getPassword());
				// Gender is sent as the lowercased enum constant name. A null gender throws
				// NullPointerException here, before any request is queued.
				params.put("gender", androiduser.getGender().name().toLowerCase());
				params.put("dayOfBirth", androiduser.getDayOfBirthToString());
				break;
			case FACEBOOK:
			case GOOGLE:
				params.put("token", loginToken);
				break;
		}
		data.params = params;

		helper.executeTask(task, data);
	}

	/**
	 * The login method comes from the stored user, not from a parameter, so it must be set before
	 * this is called; a null method makes the switch throw NullPointerException. uuid is sent for
	 * every method, and loginToken is used only for Facebook and Google.
	 */
	public void loginClient(Context c,
			AndroidBackendResponse response, String loginToken) {

		AndroidBackendTask task = new AndroidBackendTask(c, response,
				androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.LOGIN_CLIENT;
		data.c = c;

		RequestParams params = new RequestParams();
		params.put("uuid", androiduser.getUUID());
		switch (androiduser.getLoginMethod()) {
			case EMAIL:
				params.put("password", androiduser.getPassword());
				data.url = LINK_MOBILE_AUTH_DEVICE;
				data.loginMethod = AndroidUser.LoginMethod.EMAIL;
				break;
			case FACEBOOK:
				params.put("token", loginToken);
				data.url = LINK_MOBILE_AUTH_FACEBOOK;
				data.loginMethod = AndroidUser.LoginMethod.FACEBOOK;
				break;
			case GOOGLE:
				params.put("token", loginToken);
				data.url = LINK_MOBILE_AUTH_GOOGLE;
				data.loginMethod = AndroidUser.LoginMethod.GOOGLE;
				break;
		}

		data.params = params;

		helper.executeTask(task, data);
	}

    /**
     * Writes the bank data into the shared user first, so the SET_BANK_ACCOUNT task reads it from
     * there rather than from DataHolders.
     */
    public void setAndroidUserBankAccount(Context c,
				  						  String accountNumber,
				  						  String bankCode,
				  						  String userName,
				  						  AndroidBackendResponse androidresponsehandler) {
    	// Bankdaten zuweisen
    	androiduser.setAccountNumber(accountNumber);
    	androiduser.setBankCode(bankCode);
    	// The holder name goes into the same name field that setAndroidUserNickname and
    	// updateGamrUser write.
    	androiduser.setName(userName);
    	// start task for sending the stuff
    	AndroidBackendTask task = new AndroidBackendTask(c,
							 							 androidresponsehandler, androiduser);
    	DataHolders data = new DataHolders();
    	data.taskMethod = AndroidBackendTask.TaskMethod.SET_BANK_ACCOUNT;
    	data.c = c;

    	helper.executeTask(task, data);
    }

	/**
	 * The gender, day-of-birth, nickname and combined update methods all queue UPDATE_USER after
	 * changing the shared user, so the task sends whatever the user holds when it runs.
	 */
	public void setAndroidUserGender(Context c, AndroidUser.Gender gender, AndroidBackendResponse androidresponsehandler) {
		// set the gender
		androiduser.setGender(gender);
		// start task for sending the stuff
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.UPDATE_USER;
		data.c = c;

		helper.executeTask(task, data);
	}

	public void setAndroidUserDayOfBirth(Context c, Date date, AndroidBackendResponse androidresponsehandler) {
		// set the day of birth
		androiduser.setDayOfBirth(date);
		// start task for sending the stuff
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.UPDATE_USER;
		data.c = c;

		helper.executeTask(task, data);
	}

	public void setAndroidUserNickname(Context c, String nickname, AndroidBackendResponse androidresponsehandler) {
		// set the nickname
		androiduser.setName(nickname);
		// start task for sending the stuff
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.UPDATE_USER;
		data.c = c;

		helper.executeTask(task, data);
	}

	/**
	 * The image travels in data.file; no url is set here.
	 */
	public void sendGamrUserProfilePicture(Context c, File imageFile, AndroidBackendResponse androidBackendResponse) {
		final AndroidBackendTask task = new AndroidBackendTask(c,
				androidBackendResponse, androiduser);

		final DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.SEND_PROFILE_PICTURE;
		data.file = imageFile;
		data.c = c;

		helper.executeTask(task, data);
	}

	public void updateGamrUser(Context c, String nickname, Date dayOfBirth, AndroidUser.Gender gender, AndroidBackendResponse androidBackendResponse) {
		// set nickname, day of birth and gender
		androiduser.setName(nickname);
		androiduser.setDayOfBirth(dayOfBirth);
		androiduser.setGender(gender);

		// start task for sending the stuff
		AndroidBackendTask task = new AndroidBackendTask(c, androidBackendResponse, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.UPDATE_USER;
		data.c = c;

		helper.executeTask(task, data);
	}

	/**
	 * Delegated to the helper, which holds the same user object.
	 */
	public void logoutClient(Context c) {
		helper.logoutClient(c);
	}

	/**
	 * Form-style params go with SEND_DATA; the JSON variants below carry a StringEntity instead.
	 */
	public void sendData(Context c, String backendModul, RequestParams params,
			AndroidBackendResponse androidresponsehandler) {
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.SEND_DATA;
		data.url = backendModul;
		data.params = params;
		data.c = c;

		helper.executeTask(task, data);
	}

	/**
	 * Same as the overload below, but it also passes extra headers; in the other overload
	 * data.headers stays unset.
	 */
	public void sendDataJson(Context c, String backendModul, StringEntity entity,
			Headers headers,
			AndroidBackendResponse androidresponsehandler) {
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.SEND_DATA_JSON;
		data.entity = entity;
		data.url = backendModul;
		data.c = c;
		data.headers = headers;

		helper.executeTask(task, data);
	}

	public void sendDataJson(Context c, String backendModul, StringEntity entity,
							 AndroidBackendResponse androidresponsehandler) {
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.SEND_DATA_JSON;
		data.entity = entity;
		data.url = backendModul;
		data.c = c;

		helper.executeTask(task, data);
	}

	public void getData(Context c, String backendModul, AndroidBackendResponse androidresponsehandler) {
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.url = backendModul;
		data.taskMethod = AndroidBackendTask.TaskMethod.GET_DATA;
		data.c = c;

		helper.executeTask(task, data);
	}

	public void getBinary(Context c, String backendModul, AndroidBackendResponse androidresponsehandler){
		final AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		final DataHolders data = new DataHolders();
		data.url = backendModul;
		data.taskMethod = AndroidBackendTask.TaskMethod.GET_BINARY;
		data.c = c;

		helper.executeTask(task, data);
	}

	/**
	 * Runs the task on the calling thread instead of through the helper, so it blocks until
	 * doBackgroundWork returns. The task gets a null Context, and the Context is passed only to
	 * onBackgroundWorkDone.
	 */
	public RequestHandle getBinarySync(Context c, String backendModul, AndroidBackendResponse androidresponsehandler){
		final DataHolders data = new DataHolders();
		data.url = backendModul;
		data.taskMethod = AndroidBackendTask.TaskMethod.GET_BINARY;
		data.c = c;

		AndroidBackendTask task = new AndroidBackendTask(null,
											androidresponsehandler, androiduser);
		AndroidBackendTaskResult rdata = task.doBackgroundWork(data);

        // The finally block delivers the result to the response handler after the handle is read
        // but before the caller receives it. It also runs if reading the handle throws.
        try {
            return rdata.getRequestHandle();
        }
        finally {
            task.onBackgroundWorkDone(c, rdata, androidresponsehandler);
        }

	}

	public RequestHandle getBinarySync(Context c, RequestParams params, String backendModul, AndroidBackendResponse androidresponsehandler){
		final DataHolders data = new DataHolders();
		data.url = backendModul;
		data.taskMethod = AndroidBackendTask.TaskMethod.GET_BINARY;
		data.c = c;
		// A null params leaves data.params at the DataHolders default, which makes this overload
		// behave like the one above.
		if(params != null){
			data.params = params;
		}

		AndroidBackendTask task = new AndroidBackendTask(null,
				androidresponsehandler, androiduser);
		AndroidBackendTaskResult rdata = task.doBackgroundWork(data);

        try {
            return rdata.getRequestHandle();
        }
        finally {
            task.onBackgroundWorkDone(c, rdata, androidresponsehandler);
        }
	}

	public void getUserDataFromBackend(Context c,
			AndroidBackendResponse androidresponsehandler) {
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.DOWNLOAD_USER;
		data.c = c;

		helper.executeTask(task, data);
	}

	public void isEmailVerified(Context c, AndroidBackendResponse androidresponsehandler) {
		AndroidBackendTask task = new AndroidBackendTask(c,
				androidresponsehandler, androiduser);
		DataHolders data = new DataHolders();
		data.taskMethod = AndroidBackendTask.TaskMethod.CHECK_EMAIL_VERIFIED;
		data.c = c;

		helper.executeTask(task, data);
	}

	/**
	 * The new password must already be set on the shared user; only the old one is passed in. Both
	 * are sent as form params with CHANGE_PASSWORD.
	 */
	public void changeBackendPassword(Context c, String oldPassword, AndroidBackendResponse response){
		AndroidBackendTask task = new AndroidBackendTask(c, response, androiduser);
		DataHolders data = new DataHolders();

		RequestParams params = new RequestParams();
		params.put("passwordNew", androiduser.getPassword());
		params.put("passwordOld", oldPassword);

		data.taskMethod = AndroidBackendTask.TaskMethod.CHANGE_PASSWORD;
		data.c = c;
		data.params = params;

		helper.executeTask(task, data);
	}

	/**
	 * Posts through a new NetworkCommunication instead of a task, so the result arrives only
	 * through the anonymous handler below.
	 */
	public void resetPassword(final Context c, final AndroidBackendResponse response) {
        NetworkCommunication networkCommunication = new NetworkCommunication();
        RequestParams params = new RequestParams();
        params.put("email", androiduser.getEmail());
        networkCommunication.post(c, LINK_MOBILE_USER_PASSWORD_RESET, params, null, true, new HttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Headers headers, JSONObject errorResponse, Throwable throwable) {
                // The value stays 0 when the body is null, lacks code, or has JSON null there, and
                // 0 matches no Type code.
                int backendCode = 0;
                if (errorResponse != null) {
                    try {
                        if (errorResponse.has("code") && !errorResponse.get("code").equals(JSONObject.NULL)) {
                            backendCode = errorResponse.getInt("code");
                        }
                    } catch (JSONException e) {
                        // A parse failure reports an error but does not return. backendCode stays
                        // 0, so the else branch below reports the failure again.
                        MyLog.error("parsing Json", e, c);
                        response.onError("parsing Json Response Object");
                    }
                }

                // Example: status 400 with code 205 (USER_NOT_FOUND) calls onEmailWrong. Status
                // 400 with code 204, or any other status, goes to the onError calls.
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST && backendCode == AndroidBackendException.Type.USER_NOT_FOUND.getCode()) {
                    response.onEmailWrong();
                    MyLog.info("email for resetting password does not exit on backend");
                }
                else {
                    // Each onError overload is called in turn, so the failure reaches all three
                    // variants.
                    response.onError(statusCode, new AndroidBackendException("something goes wrong while trying to reset the password: " + errorResponse));
                    response.onError("something goes wrong while trying to reset the password: " + errorResponse);
                    response.onError(statusCode, "something goes wrong while trying to reset the password: " + errorResponse);
                    MyLog.error("something goes wrong while trying to reset the password, status code: " + statusCode + ", response: " + errorResponse, throwable, c);
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable) {
                response.onError("something goes wrong while trying to reset the password: " + responseString);
                response.onError(statusCode, "something goes wrong while trying to reset the password: " + responseString);
                MyLog.error("something goes wrong while trying to reset the password, status code: " + statusCode + ", response: " + responseString, throwable, c);
            }

            @Override
            public void onSuccess(int statusCode, JSONObject jsonResponse) {
				// Flags the user as needing a database update before notifying the handler, even
				// though no user field is changed here. Both onSuccess overloads are then called.
				androiduser.setSqlUpdateNeeded(true);
                MyLog.debug("Password reset request successfully sent");
                response.onSuccess(statusCode, jsonResponse);
                response.onSuccess();
            }

        });
	}
}
