/*
 * Checks where MyLog sends each entry: into the log file or not, by the stored "log.to.file"
 * setting, and to the user or the anonymous log endpoint, by whether the device has signed up. It
 * also checks that user events logged before the login are sent later, and that a missing cache
 * file or a log file that cannot be written does not make logging throw. Results are read from
 * BACKEND's received log entries and request list. The swap helper uses reflection to replace
 * MyLog's private static fields, and each test puts them back in a finally block.
 */
package de.miralor.gamr.utils;

import static de.miralor.gamr.TestApp.BACKEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;

/**
 * Where the app's log entries go, as the backend's configuration says.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
    }

    @Test
    public void aSignedUpUsersErrorGoesToTheFileAndTheUsersLog() throws Exception {
        // The sign-up's first sync stored the backend's configuration (log.to.file true); each
        // screen reads it when the app starts.
        TestApp.registerByEmail(app, "log@example.com");
        // The app that fresh() returns is not kept, so the steps below still use the app from
        // setUp.
        TestApp.fresh();
        MyLog.loadConfig(app);
        // Only requests after this index are checked at the end, so requests from the sign-up
        // above cannot satisfy that check.
        int before = BACKEND.requests().size();
        // The nanoTime suffix makes the message unique, so the file check and await match this
        // entry and not one left by another test.
        String error = "log test error " + System.nanoTime();
        MyLog.error(error, new IllegalStateException("the cause"), app);
        // The file is read at once, without waiting, so the write has to be done when error
        // returns.
        assertTrue(logFile().contains(error));
        // Waits until BACKEND has received the entry, then returns it so its fields can be
        // checked.
        JSONObject sent = await(error);
        assertEquals("ERROR", sent.getString("level_name"));
        assertTrue(sent.getJSONObject("context").getString("stacktrace").contains("the cause"));
        assertTrue(BACKEND.requests().subList(before, BACKEND.requests().size()).contains("POST /api/mobile/log"));
    }

    @Test
    public void withFileLoggingOffANewDevicesErrorSkipsTheFileAndGoesToTheAnonymousLog() throws Exception {
        // No sign-up happens here, so the device stays anonymous.
        SharedPreferencesHelper.setConfiguration(app, "log.to.file", "false");
        MyLog.loadConfig(app);
        int before = BACKEND.requests().size();
        String error = "anonymous log test error " + System.nanoTime();
        MyLog.error(error, app);
        // With the setting off, the entry must reach BACKEND but not the file.
        assertFalse(logFile().contains(error));
        await(error);
        assertTrue(BACKEND.requests().subList(before, BACKEND.requests().size()).contains("POST /api/mobile-anon/log"));
    }

    @Test
    public void userEventsBeforeTheLoginAreSentFromTheMainScreen() throws Exception {
        String event = "cached user event " + System.nanoTime();
        MyLog.logUserEvent(event, app);
        TestApp.registerByEmail(app, "cache@example.com");
        TestApp.fresh();
        // Robolectric's setup() runs the activity's lifecycle through onResume; the test passes
        // only if that sends the event cached before the sign-up.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(event);
    }

    @Test
    public void withoutACacheFileAnErrorIsStillLogged() throws Exception {
        // the cache file could not be made when the app started
        Object cache = swap("logCache", null);
        try {
            // There is no assertion: the test passes as long as error returns without throwing
            // while logCache is null.
            MyLog.error("error without a cache file");
        } finally {
            // Putting the old value back keeps the cache for later tests in the same run.
            swap("logCache", cache);
        }
    }

    @Test
    public void aFailingLogFileWriteEndsTheEntry() throws Exception {
        MyLog.loadConfig(app);
        // a log file that exists and may be written, but cannot be opened for writing
        File unwritable = new File(MyLog.getLogfile().getParentFile(), "log-test-" + System.nanoTime());
        // A directory under the log file's name cannot be opened as a file for writing; mkdir
        // fails if the name is already taken, which the nanoTime suffix prevents.
        assertTrue(unwritable.mkdir());
        Object logFile = swap("logFile", unwritable);
        try {
            // The test passes as long as info returns without throwing.
            MyLog.info("entry that cannot be written");
        } finally {
            swap("logFile", logFile);
            unwritable.delete();
        }
    }

    /**
     * Sets a private static field of MyLog and returns its old value so the caller can restore it;
     * the null target of get and set works only for static fields.
     */
    private static Object swap(String field, Object value) throws Exception {
        Field f = MyLog.class.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    private static String logFile() throws IOException {
        return new String(Files.readAllBytes(MyLog.getLogfile().toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject await(String message) throws InterruptedException {
        // The one-element array lets the lambda hand its result back, since it cannot assign a
        // local variable.
        final JSONObject[] found = {null};
        TestApp.await(() -> {
            // All received entries are scanned on each poll, with no break, so a later entry with
            // the same message replaces an earlier match.
            for (Object entry : BACKEND.logs()) {
                if (entry instanceof JSONObject && message.equals(((JSONObject) entry).optString("message"))) {
                    found[0] = (JSONObject) entry;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
