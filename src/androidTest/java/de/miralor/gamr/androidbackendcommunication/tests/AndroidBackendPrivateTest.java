/*
 * Runs instrumented tests that reach into AndroidBackend's private methods by reflection and call
 * each one on the instance from getInstance, passing the app context. Each test then checks the
 * AndroidBackendTaskResult that comes back and the fields left on the backend's AndroidUser. setUp
 * empties the stored AndroidUser table, caches a handle to loginClient and fetches the backend
 * before every test. Several tests talk to the live backend, so some of them accept more than one
 * outcome, such as a 401 answer. getLoggableJson builds the log entry that the JSON-send test
 * posts.
 */
package de.miralor.gamr.androidbackendcommunication.tests;

import android.content.Context;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendTaskResult;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.tests.testconfigs.TestConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AndroidTestCase so that getContext supplies the context passed to every reflected call.
 */
public class AndroidBackendPrivateTest extends AndroidTestCase{

	/**
	 * Handle to the private loginClient(Context), opened in setUp so test05 can log in before
	 * making its own call.
	 */
	private Method loginMethod;
	private Field androidUserField;
	private AndroidBackend androidBackend;
	private Context context;
	
	/**
	 * Reassigned by each test to the private method it exercises; its value from an earlier test
	 * is never used.
	 */
	private Method privateMethod;
	
	@Override
	public void setUp() throws Exception {
	    super.setUp();
	    // Context of the app under test.
	    context = getContext();

	    // Emptying the table first means each test starts with no stored user rows, which test14
	    // relies on when it reads row 0.
	    deleteAndroidUserFromDatabase(); // delete the AndroidUser from database
		// getDeclaredMethod only finds a private method when the name and the parameter types
		// match exactly, so a renamed or re-typed method throws NoSuchMethodException here and
		// every test errors in setUp.
		loginMethod = AndroidBackend.class.getDeclaredMethod("loginClient", Context.class);
		loginMethod.setAccessible(true);
		// The backend is fetched after the delete, so any stored user it loads reflects the
		// emptied table.
		androidBackend = AndroidBackend.getInstance(context);
		
		// The field name must match the private field's declared name exactly, including its
		// lowercase spelling.
		androidUserField = AndroidBackend.class.getDeclaredField("androiduser");
		androidUserField.setAccessible(true);
	}
	
    @Override
    public void tearDown() throws Exception {
    	super.tearDown();
    }
    
    @SmallTest
    public void test01CreateClient() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("createClient", Context.class);
		// invoke wraps anything the private method throws in InvocationTargetException, so a
		// failure inside the method errors the test instead of failing an assertion, and the cast
		// fails if the method returns another type.
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context);
	    // The method's effects are read from the backend's user, because the task result only
	    // carries status, data and any exception.
	    AndroidUser androidUser = androidBackend.getAndroidUser();

	    // Assert
		assertNotNull("Android User's Android Advertiser ID is not correct", androidUser.getAndroidAdvertiserId());
		assertNotNull("Android User's create date is NULL", androidUser.getCreateDate());
		// Every test that changes the user also expects isSqlUpdateNeeded to be true, marking the
		// in-memory user as differing from its stored row.
		assertTrue("Android User's SQL upto date is not correct", androidUser.isSqlUpdateNeeded());

		assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
    }

    @SmallTest
    public void test02LoginClient() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("loginClient", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context);
	    // A successful login must fill both the bearer token and the last-login date on the user.
	    AndroidUser androidUser = androidBackend.getAndroidUser();

	    // Assert
		assertNotNull("Android User's BearerToken is NULL", androidUser.getBearerToken());
		assertNotNull("Android User's last login date is NULL", androidUser.getLastLoginDate());
		assertTrue("Android User's SQL upto date is not correct", androidUser.isSqlUpdateNeeded());

		assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
    }

    @SmallTest
    public void test03InitDefaultUserValues() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("initDefaultUserValues", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		privateMethod.invoke(androidBackend, context);
	    AndroidUser androidUser = androidBackend.getAndroidUser();

	    // Assert
		assertNotNull("Android User's Password is not correct", androidUser.getPassword());
		assertNotNull("Android User's Android ID is NULL", androidUser.getAndroidId());
		assertTrue("Android User's SQL upto date is not correct", androidUser.isSqlUpdateNeeded());
    }
    
    @SmallTest
    public void test04RegisterClientTask() throws Exception {
    	// Arrange
	    androidBackend.getAndroidUser().setEmail(TestConfig.getAndroidUser().getEmail());
	    androidBackend.getAndroidUser().setPassword(TestConfig.getAndroidUser().getPassword());
		privateMethod = AndroidBackend.class.getDeclaredMethod("registerClientTask", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, this.context);
	    AndroidUser androidUser = androidBackend.getAndroidUser();

	    // Assert
		assertNotNull("Android User's Register date is NULL", androidUser.getRegisterDate());
		assertTrue("Android User's SQL upto date is not correct", androidUser.isSqlUpdateNeeded());
		assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
    }

    @SmallTest
    public void test05SetAndroidUserBankAccountTask() throws Exception {
    	// Arrange
	    androidBackend.getAndroidUser().setAccountNumber(TestConfig.getAndroidUser().getAccountNumber());
	    androidBackend.getAndroidUser().setBankCode(TestConfig.getAndroidUser().getBankCode());
	    androidBackend.getAndroidUser().setName(TestConfig.getAndroidUser().getName());
    	
    	// Logs in first through the handle cached in setUp; that call's result is discarded and
    	// only the bank-account call is checked.
    	loginMethod.invoke(androidBackend, context);
		privateMethod = AndroidBackend.class.getDeclaredMethod("setAndroidUserBankAccountTask", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context);

	    // Assert
		assertTrue("Android User SQL not upto date", androidBackend.getAndroidUser().isSqlUpdateNeeded());
		assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
    }

    @SmallTest
    public void test06MergeEmailToAccountTask() throws Exception {
    	// Arrange
	    androidBackend.getAndroidUser().setEmail(TestConfig.getAndroidUser().getEmail());
	    androidBackend.getAndroidUser().setPassword(TestConfig.getAndroidUser().getPassword());
		privateMethod = AndroidBackend.class.getDeclaredMethod("mergeEmailToAccountTask", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult result = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context);
    }

    @SmallTest
    public void test07UpdateDataOnBackendTask() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("updateUserDataonBackendTask", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context);

	    // Assert
		assertTrue("Android User SQL not upto date", androidBackend.getAndroidUser().isSqlUpdateNeeded());
		assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
    }

    @SmallTest
    public void test08isEmailVerifiedTask() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("isEmailVerifiedTask", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context);

	    // Assert
	    
		if (androidBackendResult.getResult() != null) {
			// The result string is only compared when the task produced one; the next branch
			// handles an exception, and the final branch fails outright when neither is set.
			assertEquals("Android Backend Result result is not correct", "User is verified", androidBackendResult.getResult());
		} else if (androidBackendResult.getException() != null) {
			assertEquals("Android Backend Result Exception is not correct", "", androidBackendResult.getException().getMessage());
		} else {
			assertTrue("No Result or Exception!!! WHAT TO DO???", false);
		}
    }

    @SmallTest
    public void test09GetDataTask() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("getDataTask", Context.class, String.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context, "/api/mobile/partner/apps");

	    // Assert
	    assertEquals("The Result Status Code is not right: ", 200, androidBackendResult.getStatusCode());
		// Besides HTTP 200, the call must return a non-null data payload.
		assertNotNull("The Result Data is NULL", androidBackendResult.getData());
		assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
    }
    
    @SmallTest
    public void test10GetBinaryTask() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("getBinaryTask", Context.class, String.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context, "/api/mobile/partner/apps");

	    // Assert
	    if (androidBackendResult.getStatusCode() == 401) {
	    	// 401: Bearer Token is invalid
			assertNull("Android User Last Login is NOT NULL", androidBackend.getAndroidUser().getLastLoginDate());
			// On 401 the backend is expected to drop the login: the last-login date becomes null
			// and the bearer token becomes the empty string rather than null.
			assertEquals("Android Bearer token is NOT EMPTY", "", androidBackend.getAndroidUser().getBearerToken());
			assertTrue("Android User SQL not upto date", androidBackend.getAndroidUser().isSqlUpdateNeeded());
	    } else {				// valid Bearer Token
		    // Any status other than 401 must be exactly 200, with data present and no exception.
		    assertEquals("The Result Status Code is not right: ", 200, androidBackendResult.getStatusCode());
			assertNotNull("The Result Data is NULL", androidBackendResult.getData());
			assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
	    }
    }

    @SmallTest
    public void test11SendDataTask() throws Exception {
    	// Arrange
		AndroidUser androidUser = androidBackend.getAndroidUser();
	    // The form fields are taken from whatever the backend's user currently holds, so null
	    // values are possible if nothing set them.
	    RequestParams params = new RequestParams();
		params.put("accountNumber", androidUser.getAccountNumber());
	    params.put("bankCode", androidUser.getBankCode());
	    params.put("owner", androidUser.getName());

	    // The lookup needs all three declared parameter types, including the project's own
	    // RequestParams.
	    privateMethod = AndroidBackend.class.getDeclaredMethod("sendDataTask", Context.class, String.class, RequestParams.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context, "/api/mobile/user/bankaccount", params);

	    // Assert
		assertNull("Android Backend Result Exception is not NULL", androidBackendResult.getException());
		// Checked in order: data present requires status 200, then the exception and result
		// branches are tried, and the last branch fails when none of them applies.
		if (androidBackendResult.getData() != null ) {
			assertEquals("Android Backend Status Code is not correct", 200, androidBackendResult.getStatusCode());
		} else if (androidBackendResult.getException() != null) {
			assertEquals("Android Backend Result Exception is not correct", "", androidBackendResult.getException().getMessage());
		} else if (androidBackendResult.getResult() != null) {
			assertEquals("Android Backend Result result is not correct", "", androidBackendResult.getResult());
		}
			else {assertTrue("No Data, Result or Exception!!! WHAT TO DO???", false);
		}
    }

    @SmallTest
    public void test12SendDataJsonTask() throws Exception {
    	// Arrange
    	JSONArray array = new JSONArray();
		// The log endpoint receives a JSON array, here holding a single entry.
		array.put(getLoggableJson());     
		StringEntity ent;
		// The array text is encoded as UTF-8 in the request body.
		ent = new StringEntity(array.toString(), "UTF-8");
		
		privateMethod = AndroidBackend.class.getDeclaredMethod("sendDataJsonTask", Context.class, String.class, StringEntity.class);
		privateMethod.setAccessible(true);
		
		// Act
		AndroidBackendTaskResult androidBackendResult = (AndroidBackendTaskResult) privateMethod.invoke(androidBackend, context, "/api/mobile/log", ent);
	    
		// Assert
		assertEquals("The Status Code is not right:", 200, androidBackendResult.getStatusCode());
		// The backend's own status code is separate from the HTTP status, and a successful log
		// post must report 0.
		assertEquals("The Backend Status Code is not right:", 0, androidBackendResult.getBackendstatusCode());
    }
    
    @SmallTest
    public void test13setLastCommunicationDate() throws Exception {
    	// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("setLastCommunicationDateIfNeeded");
		privateMethod.setAccessible(true);
		
		// Act
		privateMethod.invoke(androidBackend);
		AndroidUser androidUser = androidBackend.getAndroidUser();

		// Assert
		assertNotNull("Android User Last Communication date is NULL!!", androidUser.getLastCommunicationDate());
		assertTrue("Android User sql update is FALSE", androidUser.isSqlUpdateNeeded());
    }

    @SmallTest
    public void test14StoreValues() throws Exception {
    	// Sets a known id before storing so the stored row can be matched by id below.
    	androidBackend.getAndroidUser().setId(TestConfig.getAndroidUser().getId());

		// Arrange
		privateMethod = AndroidBackend.class.getDeclaredMethod("storeValues", Context.class);
		privateMethod.setAccessible(true);
		
		// Act
		privateMethod.invoke(androidBackend, context);
		AndroidUser androidUser = androidBackend.getAndroidUser();
		// The flag is cleared on the in-memory user only after storeValues runs, and the assertion
		// compares ids alone.
		androidUser.setSqlUpdateNeeded(false);
		// Reads the first stored row; because setUp emptied the table, any row here was written
		// after setUp, and an empty table throws IndexOutOfBoundsException.
		AndroidUser androidBackendUser = DatabaseHelper.getHelper(context).getAndroidUserDao().queryForAll().get(0);
		
		// Assert
		assertEquals("The users are not same", androidUser.getId(), androidBackendUser.getId());
    }

    private void deleteAndroidUserFromDatabase() throws Exception {
    	// Loads every stored user and deletes them in one call, so the table is empty whatever
    	// earlier tests stored.
    	List<AndroidUser> dataBaseUsers = DatabaseHelper.getHelper(context).getAndroidUserDao().queryForAll();
    	DatabaseHelper.getHelper(context).getAndroidUserDao().delete(dataBaseUsers);	
	}	

	/**
	 * Builds one log entry with a formatted timestamp, level 100 named DEBUG, a message, a channel
	 * and nested context and extra objects.
	 */
	private JSONObject getLoggableJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// This local JSON object shadows the Android Context field inside this method.
		JSONObject context = new JSONObject();
		JSONObject extra = new JSONObject();

		context.put("tag", "GB::MyLog");
		extra.put("app_version", 37);
		// SimpleDateFormat without an explicit locale or zone formats the current time in the
		// device's default time zone.
		obj.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		obj.put("level_name", "DEBUG");
		obj.put("level", 100);
		obj.put("message", "This is the test message");
		obj.put("channel", "system");
		obj.put("context", context);
		obj.put("extra", extra);
		return obj;
	}
}
