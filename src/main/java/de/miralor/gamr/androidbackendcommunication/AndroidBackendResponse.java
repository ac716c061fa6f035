package de.miralor.gamr.androidbackendcommunication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom response for answers for MC Backend
 */
public class AndroidBackendResponse implements AndroidBackendResponseInterface {

    /**
     * All was successful
     */
    @Override
    public void onSuccess() {
    }

    /**
     * All was successful, could also just be a simple success (200 or 201)
     *
     * @param statusCode - The HTTP Response statuscode of the backend
     */
    @Override
    public void onSuccess(int statusCode) {
    }

    /**
     * Success
     *
     */
    @Override
    public void onSuccess(int statusCode, JSONObject o) {
    }

    /**
     * Success
     *
     */
    @Override
    public void onSuccess(int statusCode, JSONArray a) {
    }

    /**
     * Success
     *
     */
    @Override
    public void onSuccess(int statusCode, byte[] a) {
    }

    /**
     * Handle error when only an error string is available
     *
     * @param error - The error returned
     */
    @Override
    public void onError(String error) {
    }

    /**
     * An exception occured
     *
     * @param ex - The exception that occured
     */
    @Override
    public void onError(Exception ex) {
    }

    /**
     * Handle error when only an statuscode is available
     *
     * @param statusCode - The HTTP Response Code
     * @param error      - The error returned
     */
    @Override
    public void onError(int statusCode, String error) {
    }

    /**
     * Handle error when statuscode and backendstatuscode is available
     *
     * @param statusCode        - The HTTP Response Code
     * @param backendstatusCode - The Backend internal error Code
     * @param error             - The error returned
     */
    @Override
    public void onError(int statusCode, int backendstatusCode, String error) {
    }

    /**
     * Handle error when statuscode and backendstatuscode is available
     *
     * @param statusCode        - The HTTP Response Code
     * @param backendstatusCode - The Backend internal error Code
     * @param e                 - The exception that occurred
     */
    @Override
    public void onError(int statusCode, int backendstatusCode, Exception e) {
    }


    /**
     * Handle error when statuscode is available
     * and an exception has occured (timeout, io).
     * An exception can have several reasons
     * Check the doc of the Exceptions, like java.io.FileNotFoundException
     *
     * @param statusCode - The http error code.
     * @param e          - the exception
     */
    @Override
    public void onError(int statusCode, Exception e) {
    }

    /**
     * You are not logged in in Backend, relogin needed.
     */
    @Override
    public void onNeedsLogin(String emailHash) {

    }

    /**
     * The email is wrong, could not be found
     */
    @Override
    public void onEmailWrong() {

    }

    /*
    * The email is already taken by another user
    */
    @Override
    public void onEmailAlreadyTaken() {

    }
}
