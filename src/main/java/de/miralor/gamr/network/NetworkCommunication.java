/*
 * Sends HTTP GET and POST requests, mostly to addresses built on BASE_URL, and reports each
 * outcome to an HttpResponseHandler. A public get/post method adds the default device headers and
 * hands off to networkRequest, which checks connectivity and then runs the request either inline
 * or in an AsyncTask. doRequest runs doRequestFuture on an executor thread and waits for it;
 * doRequestFuture makes up to four connection attempts and writes the status, headers, body and
 * any throwable into one shared NetworkCommunicationDataHolder. onPostHandleResult then parses
 * that holder's body and picks the handler callbacks by status code. The first connection installs
 * a process-wide CookieManager, so later requests resend its cookies.
 */
package de.miralor.gamr.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Performs HTTP requests against the backend and dispatches the results to a HttpResponseHandler.
 */
public class NetworkCommunication
{
    /**
     * The Unicode byte order mark character, removed from the start of decoded response text so it
     * cannot block JSON detection.
     */
    private static final String UTF8_BOM = "\uFEFF";
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Sent as the User-Agent header on every request built by setDefaultHeader.
     */
    public static final String USER_STRING = "gamr - Version: 37";
    /**
     * The literal comparison is always false, so BASE_URL is the https address unless the system
     * property gamr.backend.url points the app at another backend (the stand-in in stubs/backend).
     */
    public static final String BASE_URL = System.getProperty("gamr.backend.url", ("prod".equals("dev") ? "http://sandbox.example/app_dev.php" : "https://backend.example"));
    /**
     * Total number of attempts, not extra ones: doRequestFuture loops while retry < 4, so a
     * request is tried at most four times.
     */
    private static final int RETRIES = 4;

    /**
     * Applied to each fresh connection in doRequestFuture before the method and headers are set;
     * 15000 ms bounds only the connect phase.
     */
    private void setDefaultConfig(HttpURLConnection httpCon)
    {
        httpCon.setConnectTimeout(15000);
        httpCon.setUseCaches(false);
        // Set default cookie handler once, so the cookies it stores are kept for later requests
        if (CookieHandler.getDefault() == null)
        {
            // A null store makes CookieManager use its default in-memory store, and ACCEPT_ALL
            // keeps cookies from any server.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        // A system property, so setting it here affects the whole process, and it is set again on
        // each attempt.
        System.setProperty("http.strictPostRedirect", "true");
    }

    /**
     * Appends the hex form of random ints (1 to 8 digits each, no leading zeros) until at least
     * numchars digits exist, then cuts to length; for 10, two ints of 8 digits give 16 digits, cut
     * to the first 10. numchars 0 gives "".
     */
    private String getRandomHexString(int numchars){
	     Random r = new Random();
	    StringBuffer sb = new StringBuffer();
		while(sb.length() < numchars){
			sb.append(Integer.toHexString(r.nextInt()));
		}

		return sb.toString().substring(0, numchars);
    }

    /**
     * Adds to the given Headers object in place, so a caller's own Headers instance is changed
     * too. The four device ids are each added only when their ConfigConstants reader returns
     * non-null.
     */
    private void setDefaultHeader(Context c, Headers header)
    {
        header.add("User-Agent", USER_STRING);
        header.add("Accept", "application/json");
        header.add("mc-client-date", FormatUtils.formatToBackendDate(new Date()));
        // Value is "wlan", "2G", "3G", "4G" or "unknown" from getConnectionType.
        header.add("mc-network-type", getConnectionType(c));
        if (ConfigConstants.readAndroidId(c) != null)
        {
            header.add("mc-device-androidid", ConfigConstants.readAndroidId(c));
        }
        if (ConfigConstants.readDeviceId(c) != null)
        {
            header.add("mc-device-deviceid", ConfigConstants.readDeviceId(c));
        }
        if (ConfigConstants.readAdvertiser(c) != null)
        {
            header.add("mc-device-advertiserid", ConfigConstants.readAdvertiser(c));
        }
        if(ConfigConstants.readUuid(c) != null)
        {
        	header.add("mc-device-uuid", ConfigConstants.readUuid(c));
        }
        // A new 10-digit hex token is made for each call, so each request carries its own value.
        header.add("mc-request-token", getRandomHexString(10));
    }

    /**
     * Plain concatenation with no separator added: "/games" gives BASE_URL + "/games".
     */
    private String getAbsoluteUrl(String relativeUrl)
    {
        return BASE_URL + relativeUrl;
    }

    /**
     * Fills a holder that travels through doRequest and onPostHandleResult, and returns its
     * requestHandle. The handle receives its future only inside doRequest, so in async mode it is
     * returned before that has happened, and when offline it never receives one.
     */
    private RequestHandle networkRequest(Context c, String url, String requestType, byte[] data, Headers headers, boolean async, HttpResponseHandler responseHandler)
    {
        MyLog.loadConfig(c);
        final NetworkCommunicationDataHolder dataHolder = new NetworkCommunicationDataHolder();
        dataHolder.url = url;
        dataHolder.data = data;
        // With null headers the holder keeps its own headers field, which doRequestFuture later
        // iterates.
        if (headers != null)
        {
            dataHolder.headers = headers;
        }
        dataHolder.httpResponseHandler = responseHandler;
        dataHolder.requestType = requestType;
        // When neither Wi-Fi nor mobile data is connected, only onMissingConnection is called, on
        // the caller's thread even in async mode, and no request is made.
        if (hasNetworkConnection(c))
        {
        	if (async)
        	{
        		// doInBackground runs the blocking request on a worker thread; onPostExecute runs
        		// on the main thread, so in async mode all handler callbacks except progress and
        		// retry arrive there.
        		AsyncTask<NetworkCommunicationDataHolder, Integer, NetworkCommunicationDataHolder> loader = new AsyncTask<NetworkCommunicationDataHolder, Integer, NetworkCommunicationDataHolder>()
                {
                    @Override
                    protected NetworkCommunicationDataHolder doInBackground(NetworkCommunicationDataHolder... params)
                    {
                        doRequest(params[0]);
                        return params[0];
                    }
                    @Override
                    protected void onPostExecute(NetworkCommunicationDataHolder result)
                    {
                        onPostHandleResult(result);
                    }
                    @Override
                    protected void onProgressUpdate(Integer... values)
                    {
                    }
                };
                // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
                // executor is named to let several requests run in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataHolder);
                } else
                {
                    loader.execute(dataHolder);
                }
        	} else
        	{
        		// Blocks the calling thread through all attempts; handler callbacks then run on
        		// that same thread.
        		doRequest(dataHolder);
        		onPostHandleResult(dataHolder);
        	}      
        } else
        {
            dataHolder.httpResponseHandler.onMissingConnection();
        }
        return dataHolder.requestHandle;
    }

    /**
     * Three outcomes: an interruption becomes a cancel, any other recorded throwable becomes a
     * failure with empty headers and body, and otherwise the body is parsed and the status code
     * picks success or failure.
     */
    private void onPostHandleResult(NetworkCommunicationDataHolder result)
    {
        // SocketTimeoutException is a subclass of InterruptedIOException, so a connect timeout is
        // reported as a cancel rather than a failure.
        if ((result.responseThrowable instanceof InterruptedIOException) || result.responseThrowable instanceof InterruptedException)
        {
            result.httpResponseHandler.onCancelMessage();
            result.httpResponseHandler.sendCancelMessage(result.responseThrowable);
        } else
        {
            if (result.responseThrowable != null)
            {
                MyLog.warn("Fatal Network Error");
                // Both failure overloads are called with a fresh empty Headers, because the
                // headers field may be null after an ExecutionException in doRequest.
                result.httpResponseHandler.onFailure(result.responseStatusCode, new Headers(), "", result.responseThrowable);
                result.httpResponseHandler.onFailure(result.responseStatusCode, new Headers(), "");
            } else
            {
                try
                {
                    Object o = null;
                    // A Content-Disposition header marks a file download: its body stays raw bytes
                    // and is not parsed.
                    if (result.responseHeaders.get("Content-Disposition") == null) //json only response | No File
                    {
                        // Throws JSONException only when the text starts with "{" or "[" but is
                        // malformed, which jumps to the catch below whatever the status code was.
                        o = parseResponse(result.response);
                    }
                    switch (result.responseStatusCode)
                    {
                        // Only 200 and 204 count as success; a 201, for example, falls to default
                        // and is reported as a DEFAULT_ERROR failure.
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_NO_CONTENT:
                            if(result.responseHeaders.get("Content-Disposition") != null) //response is raw with Content-Dispostion header
                            {
                            	// Raw bytes go to both the plain and the header-carrying success
                            	// overloads.
                            	result.httpResponseHandler.onSuccess(result.responseStatusCode,result.response);
                                result.httpResponseHandler.onSuccess(result.responseStatusCode, result.responseHeaders, result.response);
                            }else
                            {
                            	 executeOnSuccessDependOnInstanceType(result, o);
                            }
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            // The parsed body o is passed along, so the handler can read an error
                            // document the server sent; the Throwable names the case and URL.
                            executeOnFailureDependOnInstanceType(result, o, new Throwable("HTTP_BAD_REQUEST on " + result.url));
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            executeOnFailureDependOnInstanceType(result, o, new Throwable("HTTP_UNAUTHORIZED on " + result.url));
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            executeOnFailureDependOnInstanceType(result, o, new Throwable("HTTP_INTERNAL_ERROR on " + result.url));
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            executeOnFailureDependOnInstanceType(result, o, new Throwable("HTTP_NOT_FOUND on " + result.url));
                            break;
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            executeOnFailureDependOnInstanceType(result, o, new Throwable("HTTP_GATEWAY_TIMEOUT on " + result.url));
                            break;
                        default:
                        	executeOnFailureDependOnInstanceType(result, o, new Throwable("DEFAULT_ERROR on " + result.url));
                            break;
                    }
                } catch (JSONException e) //json is malformed
                {
                    // With null data, executeOnFailureDependOnInstanceType takes its last branch:
                    // an empty body plus the JSONException.
                    executeOnFailureDependOnInstanceType(result, null, e);
                }
            }
        }
    }

    /**
     * The status-only callback always fires first, then the pair of overloads that matches the
     * parsed type, so a handler needs to override only the form it wants. A null object, from a
     * null body, is sent as "".
     */
    private void executeOnSuccessDependOnInstanceType(NetworkCommunicationDataHolder result, Object dataObject)
    {
        result.httpResponseHandler.onSuccess(result.responseStatusCode);
        if (dataObject instanceof JSONObject)
        {
            result.httpResponseHandler.onSuccess(result.responseStatusCode, (JSONObject) dataObject);
            result.httpResponseHandler.onSuccess(result.responseStatusCode, result.responseHeaders, (JSONObject) dataObject);
        } else if (dataObject instanceof JSONArray)
        {
            result.httpResponseHandler.onSuccess(result.responseStatusCode, (JSONArray) dataObject);
            result.httpResponseHandler.onSuccess(result.responseStatusCode, result.responseHeaders, (JSONArray) dataObject);
        } else if (dataObject instanceof String)
        {
            result.httpResponseHandler.onSuccess(result.responseStatusCode, (String) dataObject);
            result.httpResponseHandler.onSuccess(result.responseStatusCode, result.responseHeaders, (String) dataObject);
        } else
        {
            result.httpResponseHandler.onSuccess(result.responseStatusCode, "");
            result.httpResponseHandler.onSuccess(result.responseStatusCode, result.responseHeaders, "");
        }
    }

    /**
     * JSON results also go to the String overloads as their toString() text, so a handler that
     * overrides only the String forms still gets the body. JSON types trigger four calls, and
     * String or null trigger two.
     */
    private void executeOnFailureDependOnInstanceType(NetworkCommunicationDataHolder result, Object dataObject, Throwable thr)
    {
        if (dataObject instanceof JSONObject)
        {
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, (JSONObject) dataObject, thr);
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, (JSONObject) dataObject);
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, dataObject.toString());
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, dataObject.toString() , thr);
        } else if (dataObject instanceof JSONArray)
        {
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, (JSONArray) dataObject, thr);
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, (JSONArray) dataObject);
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, dataObject.toString());
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, dataObject.toString() , thr);
        } else if (dataObject instanceof String)
        {
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, (String) dataObject, thr);
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, (String) dataObject);
        } else
        {
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, "", thr);
            result.httpResponseHandler.onFailure(result.responseStatusCode, result.responseHeaders, "");
        }
    }

    /**
     * Runs doRequestFuture on a new cached thread pool and waits for it through the handle, so the
     * caller blocks in either mode. Results come back in the holder itself, not through the return
     * value.
     */
    private void doRequest(final NetworkCommunicationDataHolder params)
    {
        final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        params.requestHandle.setFuture(executor.submit(new Callable<NetworkCommunicationDataHolder>()
        {
            @Override
            public NetworkCommunicationDataHolder call()
            {
                doRequestFuture(params);
                return params;
            }
        }));
        try
        {
            // The holder is filled in place, so the returned value is ignored.
            params.requestHandle.get();

        } catch (InterruptedException e)
        {
            // An interrupt while waiting is recorded so that onPostHandleResult reports a cancel;
            // the empty Headers keeps later reads from meeting null.
            params.response = null;
            params.responseThrowable = e;
            params.responseHeaders = new Headers();
        } catch (ExecutionException e)
        {
            // The cause is recorded and headers set to null; onPostHandleResult takes its
            // throwable branch for this case and never reads those headers.
            MyLog.error("Error: Execution of Future Task, for Network Request failed", e);
            params.responseThrowable = e;
            params.response = null;
            params.responseHeaders = null;
        }
    }

    /**
     * Each attempt opens a new connection, sends headers and any POST body, then reads status,
     * headers and body into params and returns. An IOException in that inner block triggers
     * onRetry and another attempt; after the fourth it is rethrown to the typed catches below.
     * Errors outside the inner block, such as a MalformedURLException from new URL, skip the
     * retries and are handled at once.
     */
    private void doRequestFuture(NetworkCommunicationDataHolder params)
    {
        // Counts failed attempts, and is also the value passed to onRetry.
        int retry = 0;
        HttpURLConnection con = null;
        try
        {
            while (retry < RETRIES)
            {
                try
                {
                    URL url = new URL(params.url);
                    con = (HttpURLConnection) url.openConnection();
                    setDefaultConfig(con);
                    // An invalid method makes a ProtocolException here, outside the retried block,
                    // so it ends the request without a retry.
                    con.setRequestMethod(params.requestType);
                    // Only POST enables output, so a GET never sends params.data; GET parameters
                    // reach the server only through the URL.
                    if (params.requestType.equals("POST"))
                    {
                        con.setDoOutput(true);
                        con.setDoInput(true);
                    }
                    // setRequestProperty replaces any earlier value for the same key on this
                    // connection.
                    for (Map.Entry<String, String> entry : params.headers.getList().entrySet()) //Set Headers
                    {
                        con.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    ByteArrayOutputStream buffer = null;
                    BufferedInputStream in = null;
                    try
                    {
                        IOException tmpE = null;
                        try
                        {
                            buffer = new ByteArrayOutputStream();
                            if (params.requestType.equals("POST"))
                            {
                                OutputStream out = con.getOutputStream();
                                out.write(params.data);
                                out.flush();
                                out.close();
                            }
                            try
                            {
                                 // Sends the request if it is not sent yet, then blocks until the
                                 // status line arrives.
                                 params.responseStatusCode = con.getResponseCode();
                            } catch (IOException ioE) //getResponseCode throws IOException on an authentication challenge
                            {
                                if(ioE.getMessage() != null && ioE.getMessage().contains("authentication challenge"))
                                {
                                    // Mapped to 401 so that onPostHandleResult takes its
                                    // HTTP_UNAUTHORIZED branch instead of the request being
                                    // retried.
                                    params.responseStatusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                                }else
                                {
                                    throw ioE;
                                }
                            }
                            if(con.getHeaderFields() != null)
                            {
                                for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet())
                                {
                                    // HttpURLConnection lists the status line under a null key; it
                                    // is skipped so that only real header names are stored.
                                    if(entry.getKey() != null && !entry.getKey().isEmpty())
                                    {
                                        // Several values for one name are joined with commas, such
                                        // as two Set-Cookie values into "a=1,b=2".
                                        params.responseHeaders.add(entry.getKey(), headerListToString(entry.getValue())); //add header to response headers
                                    }
                                }
                            }
                            int count = -1;
                            // getInputStream throws for error statuses, so any status outside 2xx
                            // is read from the error stream.
                            if ((params.responseStatusCode >= 200) && (params.responseStatusCode < 300))
                            {
                                in = new BufferedInputStream(con.getInputStream());
                            } else
                            {
                                // An error answer without a body has no error stream
                                in = new BufferedInputStream(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0]));
                            }
                            // getContentLength returns -1 when the length is unknown; progress
                            // then uses 1 as the total, so a handler may see (2048, 1).
                            int length = con.getContentLength();
                            int total = 0;
                            byte[] data = new byte[1024];
                            while ((count = in.read(data, 0, data.length)) != -1)
                            {
                                total += count;
                                buffer.write(data, 0, count);
                                // Sent after each chunk of up to 1024 bytes: a 3000-byte body with
                                // a known length reports 1024, 2048 and 3000 out of 3000.
                                params.httpResponseHandler.sendProgressMessage(total, length > 0 ? length : 1);
                            }
                            buffer.flush();
                            params.response = buffer.toByteArray();
                            // Leaves the loop on success; the finally blocks close the streams and
                            // disconnect.
                            return;
                        } catch (IOException e)
                        {
                            tmpE = e;
                        }
                        // Called with 0, 1, 2 and 3 in turn, so the call after the fourth failed
                        // attempt is made just before the rethrow.
                        params.httpResponseHandler.onRetry(retry);
                        if (con != null)
                        {
                            con.disconnect();
                        }
                        retry++;
                        // After the fourth failure the last IOException goes on to the typed
                        // catches below, which record it and stop.
                        if(retry == RETRIES)
                        {
                            throw tmpE;
                        }
                    } finally
                    {
                        if (buffer != null)
                        {
                            buffer.close();
                        }
                        if (in != null)
                        {
                            in.close();
                        }
                    }
                } catch (UnknownHostException e)
                {
                    // UnknownHostException is an IOException, so it arrives here only once the
                    // inner block has used up all four attempts.
                    params.responseThrowable = e;
                    MyLog.error("Error: Unknown Host Exception: " + params.url, e);
                    return;
                } catch (MalformedURLException e)
                {
                    params.responseThrowable = e;
                    MyLog.error("Error: Malformed URL Exception: " + params.url, e);
                    return;
                } catch (FileNotFoundException e)
                {
                    params.responseThrowable = e;
                    MyLog.error("Error: File not found Exception: " + params.url, e);
                    return;
                } catch (InterruptedIOException ioE)
                {
                	// Recorded as InterruptedIOException, which onPostHandleResult reports as a
                	// cancel, not a failure.
                	params.response = new byte[0];
                	params.responseHeaders = new Headers();
                    params.responseThrowable = ioE;
                    return;
                } catch (IOException e)
                {
                    // Catches the remaining IOExceptions, including a ProtocolException from
                    // setRequestMethod and the rethrow after four failed attempts.
                    params.responseThrowable = e;
                    params.response = new byte[0];
                    MyLog.error("Error: IO Exception", e);
                    return;
                } catch (Throwable throwable)
                {
                    // Any non-IO throwable, such as a RuntimeException, lands here the first time
                    // it occurs, with no retry.
                    params.response = new byte[0];
                    params.responseHeaders = new Headers();
                    params.responseThrowable = throwable;
                    MyLog.error("Error: Fatal: Exception ", throwable);
                    return;
                }
            }
        } finally
        {
            // Disconnects the last connection whichever way the loop ended.
            if (con != null)
            {
                con.disconnect();
            }
        }

    }

    /**
     * Returns null for a null body, a JSONObject or JSONArray when the trimmed text starts with
     * "{" or "[", and otherwise the trimmed text itself: "  ok " gives "ok", "[1,2]" gives a
     * JSONArray.
     */
    private Object parseResponse(byte[] responseBody) throws JSONException
    {

        Object result = null;
        if (responseBody == null) return result;

        String jsonString = getResponseString(responseBody, DEFAULT_CHARSET);
        if (jsonString != null)
        {
            jsonString = jsonString.trim();
            if (jsonString.startsWith(UTF8_BOM))
            {
                jsonString = jsonString.substring(1);
            }
            if (jsonString.startsWith("{") || jsonString.startsWith("["))
            {
                result = new JSONTokener(jsonString).nextValue();
            }
        }
        // Non-JSON text, including "", is returned as a String; the result is null only when the
        // body was null or decoding failed.
        if (result == null)
        {
            result = jsonString;
        }
        return result;

    }

    /**
     * Returns null for null bytes or an unknown charset; Java requires UTF-8 support, so with
     * DEFAULT_CHARSET only null bytes give null.
     */
    private String getResponseString(byte[] stringBytes, String charset)
    {
        try
        {
            String toReturn = (stringBytes == null) ? null : new String(stringBytes, charset);
            if (toReturn != null && toReturn.startsWith(UTF8_BOM))
            {
                toReturn = toReturn.substring(1);
            }
            return toReturn;
        } catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Joins with commas and no spaces: ["a","b"] gives "a,b", and an empty list gives "".
     */
    private String headerListToString(List<String> headerValues)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < headerValues.size(); i++)
        {
            sb.append(headerValues.get(i));
            if(i < headerValues.size() - 1)
            {
                sb.append(",");
            }
        }
        return sb.toString();
    }


    public void get(Context c, String url, boolean async, HttpResponseHandler responseHandler)
    {
        Headers headers = new Headers();
        setDefaultHeader(c, headers);
        networkRequest(c, getAbsoluteUrl(url), "GET", null, headers, async, responseHandler);
    }

    /**
     * A null params is replaced by an empty one; its data is passed on, but doRequestFuture writes
     * a body only for POST.
     */
    public void get(Context c, String url, RequestParams params, boolean async, HttpResponseHandler responseHandler)
    {
        if (params == null) params = new RequestParams();
        Headers headers = new Headers();
        setDefaultHeader(c, headers);
        networkRequest(c, getAbsoluteUrl(url), "GET", params.getData(), headers, async, responseHandler);
    }

    /**
     * Puts each params entry into the query string through Uri.Builder before adding BASE_URL:
     * "/games" with page=2 becomes BASE_URL + "/games?page=2". Only this overload returns the
     * RequestHandle.
     */
    public RequestHandle get(Context c, String url, RequestParams params, Headers headers, boolean async, HttpResponseHandler responseHandler)
    {
        if (params == null) params = new RequestParams();
        if (headers == null) headers = new Headers();
        setDefaultHeader(c, headers);
        Uri.Builder builtUri = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.getList().entrySet()) {
            builtUri.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return networkRequest(c, getAbsoluteUrl(builtUri.build().toString()), "GET", params.getData(), headers, async, responseHandler);
    }

    /**
     * Uses url as given, without BASE_URL, and adds no default headers, so no User-Agent, device
     * ids or request token are sent.
     */
    public void getRaw(Context c, String url, RequestParams params, Headers headers, boolean async, HttpResponseHandler responseHandler)
    {
        if (params == null) params = new RequestParams();
        if (headers == null) headers = new Headers();
        networkRequest(c, url, "GET", params.getData(), headers, async, responseHandler);
    }

    public void post(Context c, String url, RequestParams params, boolean async, HttpResponseHandler responseHandler)
    {
        if (params == null) params = new RequestParams();
        Headers headers = new Headers();
        setDefaultHeader(c, headers);
        networkRequest(c, getAbsoluteUrl(url), "POST", params.getData(), headers, async, responseHandler);
    }

    /**
     * Default headers are added into the caller's Headers object, not into a copy.
     */
    public void post(Context c, String url, RequestParams params, Headers headers, boolean async, HttpResponseHandler responseHandler)
    {
        if (params == null) params = new RequestParams();
        if (headers == null) headers = new Headers();
        setDefaultHeader(c, headers);
        networkRequest(c, getAbsoluteUrl(url), "POST", params.getData(), headers, async, responseHandler);
    }

    /**
     * Like getRaw: url as given, only the caller's headers, with params.getData() sent as the
     * body.
     */
    public void postRaw(Context c, String url, RequestParams params, Headers headers, boolean async, HttpResponseHandler responseHandler)
    {
        if (params == null) params = new RequestParams();
        if (headers == null) headers = new Headers();
        networkRequest(c, url, "POST", params.getData(), headers, async, responseHandler);
    }

    /**
     * The body comes from entity.getEncodedByteData(), and Content-type is added after the
     * defaults.
     */
    public void postJson(Context c, String url, StringEntity entity, Headers headers, boolean async, HttpResponseHandler responseHandler)
    {
        if (headers == null) headers = new Headers();
        setDefaultHeader(c, headers);
        headers.add("Content-type", "application/json");
        networkRequest(c, getAbsoluteUrl(url), "POST", entity.getEncodedByteData(), headers, async, responseHandler);
    }

    /**
     * Unlike postJson, url is used as given, without BASE_URL, and a separate "charset" header is
     * also sent.
     */
    public void postCustomJson(Context c, String url, StringEntity entity, Headers headers, boolean async, HttpResponseHandler responseHandler)
    {
        if (headers == null) headers = new Headers();
        setDefaultHeader(c, headers);
        headers.add("Content-type", "application/json");
        headers.add("charset", "utf-8");
        networkRequest(c, url, "POST", entity.getEncodedByteData(), headers, async, responseHandler);
    }

    /**
     * True only when the Wi-Fi or mobile network is connected, so other network types count as
     * offline. Any exception, such as one from a missing connectivity service, is logged and gives
     * false.
     */
    public boolean hasNetworkConnection(Context c)
    {
        boolean result = false;
        try
        {
            if (isWifiConnected(c))
            {
                result = true;
            } else
            {
                if (isMobileConnected(c))
                {
                    result = true;
                }
            }
        } catch (Exception e)
        {
        	MyLog.error("An error occurred while performing NetworkCommunication.hasNetworkConnection(c): ", e, c);
        }
        return result;
    }

    private boolean isWifiConnected(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private boolean isMobileConnected(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    /**
     * Checks connectivity again, once per header build; Wi-Fi wins over mobile, and mobile types
     * map to generations, such as HSPA to "3G" and LTE to "4G".
     */
    private String getConnectionType(Context c)
    {
        if (hasNetworkConnection(c))
        {
            if (isWifiConnected(c))
            {
                return "wlan";
            } else
            {
                TelephonyManager telMan = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                switch (telMan.getNetworkType())
                {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    // Any type not listed above, including types newer than those named, gives
                    // "unknown".
                    default:
                        return "unknown";
                }
            }
        } else
        {
            return "unknown";
        }
    }
}
