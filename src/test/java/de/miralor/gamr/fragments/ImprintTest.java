/*
 * Drives the main screen to the drawer's imprint entry, taps the licences button and checks that
 * the dialog it opens renders HTML naming every expected library and licence. Setup registers an
 * account through TestApp, then calls fresh() again before any activity is built.
 */
package de.miralor.gamr.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;

/**
 * The imprint page and its licences dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ImprintTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "imprint@example.com");
        TestApp.fresh();
    }

    @Test
    public void theLicencesButtonShowsTheNotices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Every position whose item is the very IMPRINT constant (== compares identity) is
        // clicked. If none matches, nothing is clicked, the button lookup below returns null and
        // the test fails with an exception.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) == FragmentChooser.IMPRINT) {
                drawer.performItemClick(null, i, 0);
            }
        }
        // Runs the tasks queued on the main looper so the page switch started by the click has
        // taken effect before the button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(main.findViewById(R.id.licencesButton).performClick());
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The notices are read from the HTML last passed to loadDataWithBaseURL on the first
        // WebView found under the dialog's window.
        String html = shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        for (String notice : new String[]{"support-v4", "ormlite", "Butterknife", "Tour Guide", "LicensesDialog",
                "Facebook Platform License - https://github.com/facebook/facebook-android-sdk",
                "ISC License (ORMLite)", "BSD 3-Clause License (libwebp)", "BSD License (Bolts)"}) {
            // The notice is passed as the message, so a failure names the missing entry.
            assertTrue(notice, html.contains(notice));
        }
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null when there
     * is none. For a view that is not a ViewGroup, the loop condition is false at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
