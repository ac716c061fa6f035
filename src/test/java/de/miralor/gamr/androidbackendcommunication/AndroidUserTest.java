/*
 * Checks AndroidUser.isLogin against the clock: false for a new user, true with a token and a
 * login 23 hours ago, false at 25 hours, and false for an empty token even right after login.
 */
package de.miralor.gamr.androidbackendcommunication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every backend task logs in again unless the bearer token of the last login is still valid.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidUserTest {
    /**
     * One hour in milliseconds, so 23 * HOUR and 25 * HOUR fall on either side of the one-day
     * validity.
     */
    private static final long HOUR = 3600000;

    @Test
    public void tokenIsValidForOneDayAfterTheLastLogin() {
        AndroidUser user = new AndroidUser();
        assertFalse(user.isLogin());

        user.setBearerToken("token");
        user.setLastLoginDate(new Date(System.currentTimeMillis() - 23 * HOUR));
        assertTrue(user.isLogin());

        user.setLastLoginDate(new Date(System.currentTimeMillis() - 25 * HOUR));
        assertFalse(user.isLogin());

        user.setLastLoginDate(new Date());
        user.setBearerToken("");
        assertFalse(user.isLogin());
    }
}
