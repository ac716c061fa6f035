package de.miralor.gamr.androidbackendcommunication;

import android.content.Context;
import android.os.AsyncTask;

import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.utils.MyLog;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the backend steps in a fixed order: create the client, register it, log in, then the
 * requested TaskMethod. The result is delivered to AndroidBackendResponse on the UI thread.
 */
final class AndroidBackendTask extends AsyncTask<DataHolders, Void, AndroidBackendTaskResult> {

  /**
   * Held weakly so a pending task does not keep the context alive. get() may return null by the
   * time onPostExecute runs.
   */
  private WeakReference<Context> contextReference;
  private AndroidBackendResponse androidbackendresponse;
  private AndroidUser androidUser;
  private AndroidBackendExecutor executor;
  private AndroidBackendHelper helper;

  public AndroidBackendTask(Context context,
                            AndroidBackendResponse androidbackendresponse,
                            AndroidUser androidUser) {
    this.androidbackendresponse = androidbackendresponse;
    this.contextReference = new WeakReference<Context>(context);
    this.androidUser = androidUser;
    executor = AndroidBackendExecutor.getInstance(androidUser);
    helper = new AndroidBackendHelper(androidUser);
  }

  @Override
  protected AndroidBackendTaskResult doInBackground(DataHolders... params) {
    return doBackgroundWork(params);
  }

  @Override
  protected void onPostExecute(AndroidBackendTaskResult result) {
    // The context passed here may be null if it was collected while the task ran.
    onBackgroundWorkDone(contextReference.get(), result, androidbackendresponse);
  }

  /**
   * Only the first DataHolders is read; any further arguments are ignored.
   */
  protected AndroidBackendTaskResult doBackgroundWork(DataHolders... params) {

    // Starts without an exception, so when creation was done earlier the registration step still
    // runs.
    AndroidBackendTaskResult result = new AndroidBackendTaskResult();

    // Try block AndroidBackend
    try {
      // first, create the client on the server if that has not been done yet
      if (!androidUser.isCreationDone()) {
        // If creation fails, every later step is skipped and this result is returned.
        result = executor.createClient(params[0].c);
      }

      // check, if user has created and no error appeared
      if (!result.hasException()) {
        // try to register a client at the backend
        //if email has changed or registration was not done so far
        if (!androidUser.isRegistrationDone() || androidUser.emailChanged()) {
          //sometimes the user does not have set any email field.
          //there must be put something in the email field, else it won't work at the backend.
          //but if the params are not null and the login method is not email, we can continue - getEmail returns null then
          if ((androidUser.getEmail() != null && !androidUser.getEmail().isEmpty()) ||
                  (params[0].loginMethod != null && params[0].loginMethod != AndroidUser.LoginMethod.EMAIL)) {
            result = executor.registerClient(params[0].c, params[0].loginMethod, params[0].params);
            // A failed registration returns before any login is tried.
            if (result.hasException()) {
              return result;
            }
          }
        }

        // login client first
        if (androidUser.isLoginAllowedWithCredentials()) {

          // log in with the token for Google and Facebook logins
          if(params[0].loginMethod == AndroidUser.LoginMethod.GOOGLE
                  || params[0].loginMethod == AndroidUser.LoginMethod.FACEBOOK) {

            result = executor.loginWithToken(params[0].c, params[0].loginMethod, params[0].params);
          }
          // normal login, with the password a token login got; skipped when the token login failed
          if (!result.hasException()) {
            result = executor.loginClient(params[0].c);
          }

          //run the requested task only when this is not just a login
          if (params[0].taskMethod != TaskMethod.LOGIN_CLIENT) {
            //send the GCM token, if there is no GCM ID in the DB
            if(androidUser.getGcmToken() == null || androidUser.getGcmToken().equals(AndroidUser.NO_GCM_REGID)) {
              result = executor.sendGCMToken(params[0].c);
            }

            //store all values in the AndroidUser object after creating and login
            helper.storeValues(params[0].c);

            // no exception occurred, continue with real work after creation and login
            if (!result.hasException()) {

              // check task to execute
              switch (params[0].taskMethod) {
                case GET_DATA:
                  result = executor.getData(params[0].c, params[0].url);
                  break;
                case SEND_DATA:
                  result =
                          executor.sendData(params[0].c, params[0].url, params[0].params);
                  break;
                case SEND_DATA_JSON:
                  result =
                          executor.sendDataJson(params[0].c, params[0].url, params[0].entity,
                                  params[0].headers);
                  break;
                case CHECK_EMAIL_VERIFIED:
                  result = executor.isEmailVerified(params[0].c);
                  break;
                case SEND_PROFILE_PICTURE:
                  result = executor.updateUserDataOnBackend(params[0].c, params[0].file);
                  break;
                case UPDATE_USER:
                  result = executor.updateUserDataOnBackend(params[0].c);
                  break;
                case DOWNLOAD_USER:
                  result = executor.getUserDataFromBackend(params[0].c);
                  break;
                case GET_BINARY:
                  result = executor.getBinary(params[0].c, params[0].url, params[0].params);
                  break;
                case SET_BANK_ACCOUNT:
                  result = executor.setAndroidUserBankAccount(params[0].c);
                  break;
                case CHANGE_PASSWORD:
                  result = executor.changeBackendPassword(params[0].c, params[0].params);
                  break;
                case LOGIN_CLIENT:
                  // Unreachable while the LOGIN_CLIENT check above stays in place. Like every
                  // throw in this block, it is caught below and becomes the result's exception.
                  throw new UnsupportedOperationException(params[0].taskMethod + " should not be " +
                          "executed here");
                // Reported to the caller through onError, by way of the catch below.
                case GET_BINARY_SYNC: //should not be sent here
                  throw new RuntimeException("TaskMethod.GET_BINARY_SYNC is not intended to run in the AndroidBackendTask");
              }//end switch
              //drop the context reference held by the DataHolder object
              params[0].c = null;
            }
          }
        } else {
          // No request is sent and the result carries no exception. onBackgroundWorkDone then
          // calls onNeedsLogin, because credential login is off.
          MyLog.info("abort all requests, first reset new password");
        }
      }

    } catch (Exception e) {
      MyLog.wtf("Bad Error in AndroidBackend Class", e, params[0].c);
      // Any failure ends here and reaches onError, unless the 203 or needs-login checks in
      // onBackgroundWorkDone take precedence.
      result.setException(e);
    }

    return result;
  }

  /**
   * Checks run in this order: backend 203, then needs-login, then error, then success. Only one
   * branch fires.
   */
  protected void onBackgroundWorkDone(Context context, AndroidBackendTaskResult result,
                                      AndroidBackendResponse androidbackendresponse) {

    try {
      // Runs before any callback. If it throws SQLException, no callback is made.
      helper.storeValues(context);

      //in case, no AndroidResponse was sent along, create an empty object
      if (androidbackendresponse == null) {
        // A default response lets the callbacks below run without null checks.
        androidbackendresponse = new AndroidBackendResponse();
      }

      // Backend status 203 takes precedence over any exception in the result.
      if (result.getBackendstatusCode() == 203) {
        androidbackendresponse.onEmailAlreadyTaken();
      } else {

        // check status of result
        if (!androidUser.isLoginAllowedWithCredentials()
                || result.getBackendstatusCode() == 201
                || (result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED && result.getBackendstatusCode() == 401)) {

          // Fires when credential login is off, when the backend status is 201, or when both the
          // HTTP and backend codes are 401.
          androidbackendresponse.onNeedsLogin(androidUser.getEmailHash());

        } else {
          // Every onError overload is called, so a handler may override whichever form it needs.
          // The message passed may be null.
          if (result.hasException()) {

            // error method
            androidbackendresponse.onError(result.getException().getMessage());
            androidbackendresponse.onError(result.getException());

            androidbackendresponse.onError(result.getStatusCode(),
                    result.getException().getMessage());
            androidbackendresponse.onError(result.getStatusCode(),
                    result.getException());

            androidbackendresponse.onError(result.getStatusCode(),
                    result.getBackendstatusCode(), result.getException().getMessage());
            androidbackendresponse.onError(result.getStatusCode(),
                    result.getBackendstatusCode(), result.getException());

          } else {

            // success method
            androidUser.setLoginAllowedWithCredentials(true);

            //differentiate between JSONArray, JSONObject and binary data (e.g. a requested picture)
            if (result.getData() instanceof JSONArray) {
              // Data of any other type, including null, gets only the two generic onSuccess calls
              // below.
              androidbackendresponse.onSuccess(result.getStatusCode(),
                      (JSONArray) result.getData());
            } else if (result.getData() instanceof JSONObject) {
              androidbackendresponse.onSuccess(result.getStatusCode(),
                      (JSONObject) result.getData());
            } else if (result.getData() instanceof byte[]) {
              androidbackendresponse.onSuccess(result.getStatusCode(),
                      (byte[]) result.getData());
            }

            // Always called after the typed onSuccess, if any.
            androidbackendresponse.onSuccess();
            androidbackendresponse.onSuccess(result.getStatusCode());
          }
        }
      }
    } catch (SQLException e) {
      MyLog.error("Caught SQLException (error code " + e.getErrorCode() + ") while executing a " +
              "network action. Reloading database instance in case tha database is locked: ", e,
              context);
      // Callbacks not yet made before the exception are skipped.
      DatabaseHelper.reloadHelper(context);
    } catch (Exception e) {
      // Other exceptions are logged and swallowed, so the caller may have received only some
      // callbacks.
      MyLog.error("An exception occurred while executing a network action: ", e, context);
    }
  }

  /**
   * LOGIN_CLIENT runs only the create, register and login steps. GET_BINARY_SYNC is rejected by
   * this task.
   */
  protected enum TaskMethod {
    LOGIN_CLIENT, REGISTER_CLIENT, GET_DATA, SEND_DATA, SEND_DATA_JSON, CHECK_EMAIL_VERIFIED,
    SEND_PROFILE_PICTURE, UPDATE_USER, DOWNLOAD_USER, GET_BINARY, GET_BINARY_SYNC,
    SET_BANK_ACCOUNT, CHANGE_PASSWORD;
  }
}
