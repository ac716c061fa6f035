/*
 * Instrumentation tests that drive NetworkCommunication's connectivity check, post, header post,
 * JSON post, get and raw get calls with the details of the stored device user. setUp runs before
 * each test and builds a fresh backend user lookup, a result holder and two anonymous response
 * handlers, a JSON one and a plain-text one. Each handler's success and failure callbacks assert a
 * status of 200. The tests themselves assert nothing after the call, so a request is judged only
 * inside those callbacks. Every call passes the isAsync field, which stays false.
 */
package de.miralor.gamr.network.tests;

import android.content.Context;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendJsonHttpResponseHandler;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendTaskResult;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.HttpResponseHandler;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.utils.backend.DataLoader;

import java.util.Date;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkCommunicationTest extends AndroidTestCase {

    private Context context;
    private NetworkCommunication networkCommunication;
    private AndroidUser androidUser;
    private AndroidBackend androidBackend;
    private AndroidBackendJsonHttpResponseHandler androidBackendJsonHttpResponseHandler;
    private HttpResponseHandler httpResponseHandler;
    /**
     * Result holder handed to the JSON handler in setUp; no test reads it back.
     */
    private AndroidBackendTaskResult returnData;
    /**
     * Passed to every network call; setUp sets it to false and no test changes it.
     */
    private boolean isAsync;


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        context = this.getContext();
        // The backend singleton supplies the device user whose id, password, device details and
        // bearer token fill the requests below.
        androidBackend = AndroidBackend.getInstance(context);
        androidUser = androidBackend.getAndroidUser();
        networkCommunication = new NetworkCommunication();
        isAsync = false;

        // A new result object for each test, created before the handler so the handler is built
        // around this instance.
        this.returnData = new AndroidBackendTaskResult();


        // Both callbacks assert status 200. The failure message appends the response body, so a
        // rejected request reports what the server returned.
        androidBackendJsonHttpResponseHandler = new AndroidBackendJsonHttpResponseHandler(this.returnData, androidUser) {

            @Override
            public void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable) {
                Assert.assertEquals("Testing the status code on Failure: " + responseString , 200, statusCode);

            }

            @Override
            public void onSuccess(int statusCode, Headers headers, JSONObject response) {
                Assert.assertEquals("Testing the status code on Success", 200, statusCode);
            }


        };

        // Plain-text handler used only by test8GetRaw. It makes the same 200 check but gets the
        // body as a String instead of a JSONObject.
        httpResponseHandler = new HttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable) {
                Assert.assertEquals("Testing the status code on Failure: " + responseString , 200, statusCode);
            }

            @Override
            public void onSuccess(int statusCode, String data) {
                Assert.assertEquals("Testing the status code on Success", 200, statusCode);
            }
        };

    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @SmallTest
    public void test1NetworkConnection() throws Exception {

        // The test fails when the device reports no network connection.
        boolean isConnected = networkCommunication.hasNetworkConnection(context);
        assertTrue("Testing the network connection", isConnected);
    }

    @SmallTest
    public void test2Post() throws Exception {
        // A relative backend path, unlike the full URL in test8GetRaw.
        String myUrl = "/api/mobile-anon/user/create";

        RequestParams params = new RequestParams();
        params.put("androidId", androidUser.getAndroidId());
        params.put("password", androidUser.getPassword());
        params.put("deviceId", androidUser.getDeviceId());
        params.put("advertiserId", androidUser.getAndroidAdvertiserId());
        params.put("gcmRegistrationId", "NO_GCM_REGID_FOUND");
        // This sends the JVM os.version property. The SDK integer goes separately in osApiLevel.
        params.put("osVersion", System.getProperty("os.version"));
        params.put("osApiLevel", android.os.Build.VERSION.SDK_INT);
        params.put("deviceName", android.os.Build.DEVICE);
        params.put("modelName", android.os.Build.MODEL);
        params.put("productName", android.os.Build.PRODUCT);
        // Display size is fixed at 320 by 480 rather than read from the device.
        params.put("displayWidth", 320);
        params.put("displayHeight", 480);


        // Post without extra headers; the result is checked only in the handler callbacks.
        networkCommunication.post(context, myUrl, params, isAsync, androidBackendJsonHttpResponseHandler);


    }

    @SmallTest
    public void test3PostWithHeader() throws Exception {
        String myUrl = "/api/mobile-anon/auth/device";

        RequestParams params = new RequestParams();
        params.put("androidId", androidUser.getAndroidId());
        params.put("password", androidUser.getPassword());

        params.put("androidId", androidUser.getAndroidId());
        params.put("password", androidUser.getPassword());
        params.put("deviceId", androidUser.getDeviceId());
        params.put("advertiserId", androidUser.getAndroidAdvertiserId());
        params.put("gcmRegistrationId", "NO_GCM_REGID_FOUND");
        params.put("osVersion", System.getProperty("os.version"));
        params.put("osApiLevel", android.os.Build.VERSION.SDK_INT);
        params.put("deviceName", android.os.Build.DEVICE);
        params.put("modelName", android.os.Build.MODEL);
        params.put("productName", android.os.Build.PRODUCT);
        params.put("displayWidth", 320);
        params.put("displayHeight", 480);

		    /* additional headers */
        Headers myHeaders = new Headers();
        myHeaders.add("MC-App-Version", String.valueOf(37));


        // The same request shape as test2Post, sent through the overload that also takes headers.
        networkCommunication.post(context, myUrl, params, myHeaders, isAsync, androidBackendJsonHttpResponseHandler);


    }

    @SmallTest
    public void test4PostRaw() throws Exception {
        Headers myHeaders = new Headers();
        myHeaders.add("User-Agent", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");


    }

    @SmallTest
    public void test5PostJson() throws Exception {
        String myUrl = "/api/mobile/user/app";

        JSONArray array = new JSONArray();
        // Builds five entries with appId "0" to "4". Each entry is stamped with the current time
        // in the default Date text form, not ISO 8601.
        for (int i = 0; i < 5; i++) {
            JSONObject obj  = new JSONObject();
            obj.put("appId",""+i);
            obj.put("installedAt", new Date().toString());
            array.put(obj);
        }

        // The array is sent as raw JSON text with a UTF-8 charset rather than as key/value params.
        StringEntity entity = new StringEntity(array.toString(),"UTF-8");


        Headers myHeaders = new Headers();
        // The path is under /api/mobile rather than /api/mobile-anon, and the stored user's bearer
        // token goes in the Authorization header.
        myHeaders.put("Authorization", "Bearer " + androidUser.getBearerToken());

        
        networkCommunication.postJson(context, myUrl, entity, myHeaders, isAsync,androidBackendJsonHttpResponseHandler);
    }

    @SmallTest
    public void test6Get() throws Exception {
        networkCommunication.get(context, "/api/mobile/partner/apps", isAsync, androidBackendJsonHttpResponseHandler);


    }

    @SmallTest
    public void test6GetWithParams() throws Exception {
        // Passing null params exercises the params overload without sending any.
        networkCommunication.get(context, "/api/mobile/partner/apps", null, isAsync, androidBackendJsonHttpResponseHandler);


    }

    @SmallTest
    public void test7GetWithHeaders() throws Exception {
        Headers myHeaders = new Headers();
        myHeaders.put("Authorization", "Bearer " + androidUser.getBearerToken());
        // MC-PA-Version carries the data version the loader currently holds for this context.
        myHeaders.put("MC-PA-Version", DataLoader.getLoader().getCurrentDataVersion(context));

        networkCommunication.get(context, "/api/mobile/partner/apps", null, myHeaders, isAsync, androidBackendJsonHttpResponseHandler);


    }

    @SmallTest
    public void test8GetRaw() throws Exception {
        // A full external URL rather than a backend path. It goes to the plain-text handler
        // because the response is not expected to be JSON.
        String myUrl = "http://google.de";

        Headers headers = new Headers();
        headers.add("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        networkCommunication.getRaw(context, myUrl, null, headers, isAsync, httpResponseHandler);
    }

    @SmallTest
    public void test8GetUserDataFromBackend() throws Exception {

        Headers myHeaders = new Headers();
        myHeaders.put("Authorization", "Bearer " + androidUser.getBearerToken());
        myHeaders.put("MC-PA-Version", DataLoader.getLoader().getCurrentDataVersion(context));

        // Sends the same request as test7GetWithHeaders.
        networkCommunication.get(context, "/api/mobile/partner/apps", null, myHeaders, isAsync, androidBackendJsonHttpResponseHandler);
    }
}
