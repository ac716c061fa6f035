package de.miralor.gamr.utils;

import static de.miralor.gamr.TestApp.BACKEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.IOException;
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
        TestApp.fresh();
        MyLog.loadConfig(app);
        int before = BACKEND.requests().size();
        String error = "log test error " + System.nanoTime();
        MyLog.error(error, new IllegalStateException("the cause"), app);
        assertTrue(logFile().contains(error));
        JSONObject sent = await(error);
        assertEquals("ERROR", sent.getString("level_name"));
        assertTrue(sent.getJSONObject("context").getString("stacktrace").contains("the cause"));
        assertTrue(BACKEND.requests().subList(before, BACKEND.requests().size()).contains("POST /api/mobile/log"));
    }

    @Test
    public void withFileLoggingOffANewDevicesErrorSkipsTheFileAndGoesToTheAnonymousLog() throws Exception {
        SharedPreferencesHelper.setConfiguration(app, "log.to.file", "false");
        MyLog.loadConfig(app);
        int before = BACKEND.requests().size();
        String error = "anonymous log test error " + System.nanoTime();
        MyLog.error(error, app);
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
        Robolectric.buildActivity(MainActivity.class).setup();
        await(event);
    }

    private static String logFile() throws IOException {
        return new String(Files.readAllBytes(MyLog.getLogfile().toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject await(String message) throws InterruptedException {
        final JSONObject[] found = {null};
        TestApp.await(() -> {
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
