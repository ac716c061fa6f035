package de.miralor.gamr.androidbackendcommunication;

import de.miralor.gamr.network.RequestHandle;

/**
 * What one backend task run gives back: the HTTP and backend status codes, the parsed data
 * (JSONArray, JSONObject or byte[]) and the exception that ended it, if any. The last exception
 * set wins.
 */
public class AndroidBackendTaskResult {
    private String result;
    private Exception exception;
    private int statusCode;
    private int backendstatusCode = 0;
    private Object data;
    private RequestHandle requestHandle;

    public void setResult(String result) {
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getBackendstatusCode() {
        return backendstatusCode;
    }

    public void setBackendstatusCode(int backendstatusCode) {
        this.backendstatusCode = backendstatusCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public RequestHandle getRequestHandle() {
        return requestHandle;
    }

    public void setRequestHandle(RequestHandle requestHandle) {
        this.requestHandle = requestHandle;
    }
}
