/*
 * Base callback for HTTP requests in which every method of HttpResponseHandlerInterface does
 * nothing, so a subclass overrides only the callbacks it cares about and the rest are silently
 * ignored. No method here keeps state or calls another.
 */
package de.miralor.gamr.network;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpResponseHandler implements HttpResponseHandlerInterface {
    /**
     * The lifecycle hooks for start, finish, progress and cancel are no-ops, so a subclass that
     * wants to react to any of them must override it.
     */
    @Override
    public void sendStartMessage() {

    }

    @Override
    public void sendFinishMessage() {

    }

    @Override
    public void sendProgressMessage(int bytesWritten, int bytesTotal) {

    }

    @Override
    public void sendCancelMessage(Throwable t) {

    }

    @Override
    public void onCancelMessage() {

    }

    @Override
    public void sendSuccessMessage(int statusCode, byte[] responseBody) {

    }

    @Override
    public void sendFailureMessage(int statusCode, byte[] responseBody, Throwable error) {

    }

    @Override
    public void sendRetryMessage(int retryNo) {

    }

    /**
     * The failure overloads differ only in the form of the body (raw bytes, JSON object, JSON
     * array or text) and in whether a Throwable comes with it; overriding one does not route the
     * others to it.
     */
    @Override
    public void onFailure(int statusCode, Headers headers, byte[] responseBody) {

    }

    @Override
    public void onFailure(int statusCode, Headers headers, JSONObject errorResponse) {

    }

    @Override
    public void onFailure(int statusCode, Headers headers, JSONArray errorResponse) {

    }

    @Override
    public void onFailure(int statusCode, Headers headers, String responseString) {

    }

    @Override
    public void onFailure(int statusCode, Headers headers, byte[] responseBody, Throwable error) {

    }

    @Override
    public void onFailure(int statusCode, Headers headers, JSONObject errorResponse, Throwable t) {

    }

    @Override
    public void onFailure(int statusCode, Headers headers, JSONArray errorResponse, Throwable t) {

    }

    @Override
    public void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable) {

    }

    /**
     * Variants with and without Headers are separate methods, so a subclass must override the
     * exact variant its caller invokes.
     */
    @Override
    public void onSuccess(int statusCode) {

    }

    @Override
    public void onSuccess(int statusCode, JSONObject response) {

    }

    @Override
    public void onSuccess(int statusCode, JSONArray response) {

    }

    @Override
    public void onSuccess(int statusCode, String response) {

    }

    @Override
    public void onSuccess(int statusCode, byte[] responseBody) {

    }

    @Override
    public void onSuccess(int statusCode, Headers headers, JSONObject response) {

    }

    @Override
    public void onSuccess(int statusCode, Headers headers, JSONArray response) {

    }

    @Override
    public void onSuccess(int statusCode, Headers headers, String response) {

    }

    @Override
    public void onSuccess(int statusCode, Headers headers, byte[] responseBody) {

    }

    /**
     * Left empty so that a subclass that ignores missing connections and retries needs no
     * override.
     */
    @Override
    public void onMissingConnection() {
        // Do Nothing
    }

    @Override
    public void onRetry(int retryNo) {
        // Do Nothing
    }

}
