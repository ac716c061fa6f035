/*
 * Package-private contract for the outcome of an HTTP request. The send* methods report progress
 * events, onFailure and onSuccess deliver the status code with the body in one of several forms,
 * and onMissingConnection and onRetry cover requests that could not be sent or are being repeated.
 */
package de.miralor.gamr.network;

import org.json.JSONArray;
import org.json.JSONObject;

interface HttpResponseHandlerInterface {
    void sendStartMessage();
    void sendFinishMessage();
    void sendProgressMessage(int bytesWritten, int bytesTotal);
    void sendCancelMessage(Throwable t);
    void onCancelMessage();
    void sendSuccessMessage(int statusCode, byte[] responseBody);
    void sendFailureMessage(int statusCode, byte[] responseBody, Throwable error);
    void sendRetryMessage(int retryNo);

    /**
     * Failure variants without a Throwable, one for each body form.
     */
    void onFailure(int statusCode, Headers headers, byte[] responseBody);
    void onFailure(int statusCode, Headers headers, JSONObject errorResponse);
    void onFailure(int statusCode, Headers headers, JSONArray errorResponse);
    void onFailure(int statusCode, Headers headers, String responseString);

    /**
     * The same body forms, each paired with the error that caused the failure.
     */
    void onFailure(int statusCode, Headers headers, byte[] responseBody, Throwable error);
    void onFailure(int statusCode, Headers headers, JSONObject errorResponse, Throwable t);
    void onFailure(int statusCode, Headers headers, JSONArray errorResponse, Throwable t);
    void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable);

    /**
     * Success variants without headers; the bare int form carries no body.
     */
    void onSuccess(int statusCode);
    void onSuccess(int statusCode, JSONObject response);
    void onSuccess(int statusCode, JSONArray response);
    void onSuccess(int statusCode, String response);
    void onSuccess(int statusCode, byte[] responseBody);

    /**
     * Success variants that also pass the response headers.
     */
    void onSuccess(int statusCode, Headers headers, JSONObject response);
    void onSuccess(int statusCode, Headers headers, JSONArray response);
    void onSuccess(int statusCode, Headers headers, String response);
    void onSuccess(int statusCode, Headers headers, byte[] responseBody);

    void onMissingConnection();
    void onRetry(int retryNo);
}
