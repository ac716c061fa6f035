package de.miralor.gamr.tests.testconfigs;

import de.miralor.gamr.androidbackendcommunication.AndroidUser;

/**
 * This class contains values for tests
 *
 */
public class TestConfig {

	/**
	 * Constant values shared by tests; tests that compare against them depend on these exact
	 * strings.
	 */
	public static final String GOOGLE_URL = "http://google.de";
	public static final String AVAILABLE_APPS_URL = "/api/mobile/partner/apps";
	public static final String USER_APP_URL = "/api/mobile/user/app";
	public static final String MOBILE_LOG_URL = "/api/mobile/log";
	public static final String MOBILE_MEDIA_URL = "/api/mobile/media/image/";
	public static final long WAIT_TIME = 40000;
	public static final String THIRD_PARTY_APP = "com.google.android.apps.maps";
	public static final String LAST_USED_APP = "com.guj.mcoins.myapp";
	public static final String BINARY_FILE_NAME = "77";


	/* Empty constructor */
	private TestConfig() {
	}
	
	/**
	 * Creates a test user for testing backend communication. User is not marked as sqlUpdateNeeded
	 * @return AndroidUser
	 */
	public static AndroidUser getAndroidUser() {
		
		// Each call builds a new instance, so one test's changes to the user never reach another
		// test.
		AndroidUser user = new AndroidUser();

		user.setId(-1);
		user.setEmail("abc@xyz.com");
		user.setPassword("abcxyz");
		user.setAccountNumber("1234567890");
		user.setBankCode("ABCDEFGHI");
		user.setName("Useless User");
		// Kept false so the user starts without a pending update flag.
		user.setSqlUpdateNeeded(false);
		return user;
	}

}
