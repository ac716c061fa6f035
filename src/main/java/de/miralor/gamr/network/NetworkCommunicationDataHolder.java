/*
 * Mutable carrier for one HTTP exchange, holding the request method, URL, headers, body and
 * handler next to the response headers, status, body, error and RequestHandle.
 */
package de.miralor.gamr.network;

public class NetworkCommunicationDataHolder {
    public String requestType;
    public String url;
    public Headers headers;
    public byte[] data;
    public HttpResponseHandler httpResponseHandler;

    public NetworkCommunicationDataHolder() {
        this.headers = new Headers();
    }

    public Headers responseHeaders;
    public int responseStatusCode;
    public byte[] response;
    public Throwable responseThrowable;
    public RequestHandle requestHandle;

    {
        responseHeaders = new Headers();
        requestHandle = new RequestHandle();
    }

}
