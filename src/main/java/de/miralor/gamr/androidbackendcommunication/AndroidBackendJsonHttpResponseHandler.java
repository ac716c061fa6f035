/*
 * Turns failed backend HTTP responses into state on an AndroidBackendTaskResult and on the shared
 * AndroidUser. Every onFailure overload goes to processStatusCode. It records the HTTP status and
 * sets an exception chosen by status: 401 logs the user out locally, 404 gets its own message, and
 * anything else gets a generic failure. When the body is a JSONObject with a non-null "code",
 * processBackendStatusCode records that code, changes the user for codes 205, 201, 203 and 401,
 * and then replaces the exception with one built from the code's type, so the last setException
 * wins. User changes are only flagged with setSqlUpdateNeeded; no database write happens here.
 */
package de.miralor.gamr.androidbackendcommunication;

import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.HttpResponseHandler;
import de.miralor.gamr.utils.MyLog;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static de.miralor.gamr.androidbackendcommunication.AndroidBackendHelper.KEY_FIELD_DETAILS;
import static de.miralor.gamr.androidbackendcommunication.AndroidBackendHelper.KEY_FIELD_EMAIL_HASH;
import static de.miralor.gamr.androidbackendcommunication.AndroidBackendHelper.KEY_FIELD_TYPE;
import static de.miralor.gamr.androidbackendcommunication.AndroidBackendHelper.KEY_FIELD_UUID;
import static de.miralor.gamr.androidbackendcommunication.AndroidBackendHelper.KEY_FIELD_VALUE_EMAIL;
import static de.miralor.gamr.androidbackendcommunication.AndroidBackendHelper.KEY_FIELD_VALUE_FACEBOOK;
import static de.miralor.gamr.androidbackendcommunication.AndroidBackendHelper.KEY_FIELD_VALUE_GOOGLE;

/**
 * Custom {@link de.miralor.gamr.network.HttpResponseHandler} for the backend communication
 */
public class AndroidBackendJsonHttpResponseHandler extends HttpResponseHandler {

    /**
     * The result object that receives the status codes and final exception.
     */
    private final AndroidBackendTaskResult androidBackendTaskResult;
    private final AndroidUser androidUser;

    /**
     * Default Constructor
     *
     * @param androidBackendTaskResult used to receive param where to put information
     */
    public AndroidBackendJsonHttpResponseHandler(AndroidBackendTaskResult androidBackendTaskResult, AndroidUser androidUser) {
        this.androidBackendTaskResult = androidBackendTaskResult;
        this.androidUser = androidUser;
    }

    /**
     * All four failure overloads pass their body through unchanged; only a JSONObject body can
     * lead to backend-code handling.
     */
    @Override
    public void onFailure(int statusCode, Headers headers, byte[] responseBody, Throwable error) {
        processStatusCode(statusCode, responseBody, error);
    }

    @Override
    public void onFailure(int statusCode, Headers headers, JSONObject errorResponse, Throwable error) {
        processStatusCode(statusCode, errorResponse, error);
    }

    @Override
    public void onFailure(int statusCode, Headers headers, JSONArray errorResponse, Throwable error) {
        processStatusCode(statusCode, errorResponse, error);
    }

    @Override
    public void onFailure(int statusCode, Headers headers, String responseString, Throwable error) {
        processStatusCode(statusCode, responseString, error);
    }

    @Override
    public void onRetry(int retryNo) {
        // Only logs the retry number; retry state is not kept here.
        MyLog.info("Retrying: did nummber: " + retryNo);
    }

    /**
     * Process the statuscode
     */
    private void processStatusCode(int statusCode, Object response, Throwable error) {
        // Default: set status code and error
        androidBackendTaskResult.setStatusCode(statusCode);
        // An HTTP 401 clears the token and last login date and flags the user for saving, which
        // logs the client out locally.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Log out the client
            MyLog.warn("Token not valid, do logout");
            androidUser.setLastLoginDate(null);
            androidUser.setBearerToken("");
            androidUser.setSqlUpdateNeeded(true);
            androidBackendTaskResult.setException(new AndroidBackendException("Token not valid: " + response, error));
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            MyLog.debug("Requested Url not found");
            androidBackendTaskResult.setException(new AndroidBackendException("Requested Url not found: " + response, error));
        } else {
            MyLog.warn("Got failure (UUID: " + androidUser.getUUID() + ", code " + statusCode + "): ", error);
            androidBackendTaskResult.setException(new AndroidBackendException("Got failure (code " + statusCode + "): " + response, error));
        }
        // Also check what the backendcode was
        if (response instanceof JSONObject) {
            JSONObject res = (JSONObject) response;
            try {
                // A missing or JSON-null code skips backend handling. A code that is not an
                // integer throws JSONException, which replaces the exception with a parse-failure
                // one.
                if (res.has("code") && !res.get("code").equals(JSONObject.NULL)) {
                    int code = res.getInt("code");
                    processBackendStatusCode(statusCode, code, res, error);
                }
            } catch (JSONException e) {
                androidBackendTaskResult.setException(new AndroidBackendException("Could not get backend code from JSONObject response: " + response, e));
                MyLog.error("Could not get backend code from JSONObject response: " + response, e);
            }
        }
    }

    /**
     * Handle the response to the statuscodes
     *
     * @param statusCode        - HTTP Response Code
     * @param backendstatusCode - MC Internal backend statuscode
     * @param error             - Optional an exception that occurred
     */
    private void processBackendStatusCode(int statusCode, int backendstatusCode, JSONObject response, Throwable error) {
        // Defaults
        androidBackendTaskResult.setBackendstatusCode(backendstatusCode);
        // The literal "null" is used in the message when no response object is given.
        String jsonresponse = "null";
        if (response != null) {
            jsonresponse = response.toString();
        }
        // Codes without a known type are labelled "unknown type" and later get an exception
        // without a type code.
        AndroidBackendException.Type type = AndroidBackendException.Type.getType(backendstatusCode);
        String typeString;
        if (type == null) {
            typeString = "unknown type";
        } else {
            typeString = type.getName();
        }
        String errorResponse = "Backend responded with " + typeString + " [" + backendstatusCode + "], HTTP code " + statusCode + ", response " + jsonresponse;
        // Codes not listed here change nothing on the user; they only set the backend code and the
        // final exception.
        switch (backendstatusCode) {
            case 205:
                androidUser.setSqlUpdateNeeded(true);
                break;
            case 201:
                // Backend code 201 with HTTP 400 marks the account as already created, sets both
                // create and register dates to now, and reads details to adopt the server's login
                // method, UUID and email hash.
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    MyLog.debug("Create Account on backend not needed anymore, set to created locally");
                    androidUser.setCreateDate(new Date());
                    androidUser.setRegisterDate(new Date());
                    androidUser.setSqlUpdateNeeded(true);
                    if (response != null) {
                        try {
                            if (response.has(KEY_FIELD_DETAILS) && !response.get(KEY_FIELD_DETAILS).equals(JSONObject.NULL)) {
                                JSONObject details = response.getJSONObject(KEY_FIELD_DETAILS);
                                if (details.has(KEY_FIELD_TYPE) && !details.get(KEY_FIELD_TYPE).equals(JSONObject.NULL)) {
                                    // Lowercasing lets "Facebook" or "GOOGLE" match; any other
                                    // type leaves the login method unchanged.
                                    switch (details.getString(KEY_FIELD_TYPE).toLowerCase()) {
                                        case KEY_FIELD_VALUE_FACEBOOK:
                                            androidUser.setLoginMethod(AndroidUser.LoginMethod.FACEBOOK);
                                            break;
                                        case KEY_FIELD_VALUE_GOOGLE:
                                            androidUser.setLoginMethod(AndroidUser.LoginMethod.GOOGLE);
                                            break;
                                        case KEY_FIELD_VALUE_EMAIL:
                                            androidUser.setLoginMethod(AndroidUser.LoginMethod.EMAIL);
                                            break;
                                    }
                                }
                                // The local UUID is kept when details carry none or a JSON null.
                                if (details.has(KEY_FIELD_UUID) && !details.get(KEY_FIELD_UUID).equals(JSONObject.NULL)) {
                                    androidUser.setUUID(details.getString(KEY_FIELD_UUID));
                                }
                                // The email hash is copied only when present and not JSON null.
                                if (details.has(KEY_FIELD_EMAIL_HASH) && !details.get(KEY_FIELD_EMAIL_HASH).equals(JSONObject.NULL)) {
                                    androidUser.setEmailHash(details.getString(KEY_FIELD_EMAIL_HASH));
                                }
                            }
                        } catch (JSONException e) {
                            MyLog.error("Could not get login type from error details: ", e);
                        }
                    }
                    // The type-based exception set after the switch replaces this one, so that is
                    // what callers receive.
                    androidBackendTaskResult.setException(new AndroidBackendException("User exists on Backend, cannot be overwritten, please login with password", error));
                } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    MyLog.debug("User exists on Backend, cannot be overwritten, please login with password");
                    androidUser.setLoginAllowedWithCredentials(false);
                }
                break;
            // Email already taken: credential login is turned off and the user is flagged for
            // saving.
            case 203:
                androidUser.setSqlUpdateNeeded(true);
                androidUser.setLoginAllowedWithCredentials(false);
                androidBackendTaskResult.setException(new AndroidBackendException("Email already taken", error));
                MyLog.debug("email already taken");
                break;
            // Backend code 401 logs the user out the same way as an HTTP 401 and also turns off
            // credential login.
            case 401:
                MyLog.debug("User exists on Backend, cannot be overwritten, please login with password");
                androidUser.setLastLoginDate(null);
                androidUser.setBearerToken("");
                androidUser.setSqlUpdateNeeded(true);
                androidUser.setLoginAllowedWithCredentials(false);
                break;
        }
        // Known types attach their numeric code to the exception; unknown ones carry only the
        // message.
        if (type == null) {
            androidBackendTaskResult.setException(new AndroidBackendException(errorResponse, error));
        } else {
            androidBackendTaskResult.setException(new AndroidBackendException(errorResponse, type.getCode(), error));
        }
        // Every response that carries a backend code is logged at error level, whatever the
        // branch.
        MyLog.error(errorResponse, error);
    }
}
