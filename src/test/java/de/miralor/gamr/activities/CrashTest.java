/*
 * Checks that an exception escaping a background thread, once a main screen exists, ends the
 * process, tries to exit with status 10, starts the crash screen and sends a log that carries the
 * stack trace; then that the crash screen's restart button opens the splash screen and its close
 * button ends the process with exit status 1. The list of exit statuses is shared between the
 * security manager, which appends to it, and the assertions, which read it in order.
 */
package de.miralor.gamr.activities;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;

/**
 * An uncaught exception opens the crash screen, which restarts or closes the app.
 * ExceptionHandler and the close button end the process with Process.killProcess, which
 * Robolectric only records, and then System.exit, which would end the test JVM: a security
 * manager refuses the exit here and records its status.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Statuses in the order exits were attempted, read through toString: after the crash it is
     * "[10]", after the close button "[10, 1]".
     */
    private final List<Integer> exits = new ArrayList<>();
    /**
     * Restored in tearDown so that a default handler set during this test does not stay in place
     * for later tests.
     */
    private Thread.UncaughtExceptionHandler handlerBefore;

    @Before
    public void setUp() throws Exception {
        Application app = TestApp.fresh();
        TestApp.registerByEmail(app, "crash@example.com");
        TestApp.fresh();
        // Saved before anything in the test can replace the default handler.
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        // Both checkPermission overloads are empty, so every permission passes and only exits are
        // refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Recorded before throwing, so the status is kept even though the exit never
                // happens.
                exits.add(status);
                throw new SecurityException("exit " + status + " refused by the test");
            }
        });
    }

    @After
    public void tearDown() {
        // This call is itself checked by the installed manager and passes only because
        // checkPermission allows everything.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWhichRestartsOrClosesTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String cause = "crash test " + System.nanoTime();
        // The thread has no handler of its own, so its exception goes to the default uncaught
        // handler; the nanoTime in the message keeps a log left by an earlier test from matching.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(cause);
        });
        worker.start();
        // The uncaught handler runs on the worker before it ends, so after join the kill, the exit
        // and the activity start have already happened.
        worker.join();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("[10]", exits.toString());
        Intent crashIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crashIntent.getComponent().getClassName());
        // The log reaches the backend asynchronously, so this polls until some JSON log's context
        // stacktrace contains the unique cause.
        await(() -> BACKEND.logs().stream().anyMatch(l -> l instanceof JSONObject
                && ((JSONObject) l).optJSONObject("context").optString("stacktrace").contains(cause)));

        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, crashIntent).setup().get();
        assertTrue(crash.findViewById(R.id.restart_button).performClick());
        Intent restart = shadowOf(crash).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(crash.isFinishing());

        // Clears the kill from the crash so the next wasKilled check reflects only the close
        // button.
        ShadowProcess.clearKilledProcesses();
        // A second crash screen from the same intent, since the first one finished after the
        // restart click.
        crash = Robolectric.buildActivity(CrashActivity.class, crashIntent).setup().get();
        assertTrue(crash.findViewById(R.id.close_button).performClick());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("[10, 1]", exits.toString());
    }
}
