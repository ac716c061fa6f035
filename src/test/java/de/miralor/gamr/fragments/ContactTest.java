/*
 * Exercises two paths through MainActivity on a freshly synced app: opening the FAQ from the
 * navigation drawer and toggling its payout section, and reaching the contact form by declining
 * the rating dialog, then sending a message the backend must record. Each test builds its own
 * activity, and sentDialog searches the activity's fragments for the confirmation dialog that
 * marks the end of a send.
 */
package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.click;
import static de.miralor.gamr.TestApp.currentPage;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * The FAQ page, and the contact form of a user whose account has no email (as after a Facebook or
 * Google sign-up).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private static final String EMAIL = "friend@example.com";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.syncAll(app);
    }

    @Test
    public void faqSectionsOpenAndClose() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The FAQ entry is matched by identity among the drawer items, not by a fixed position, so
        // the drawer's order does not matter.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) == FragmentChooser.FAQ) {
                drawer.performItemClick(null, i, 0);
            }
        }
        // The drawer click schedules the page switch on the main looper; idling runs it before the
        // page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentPage(main) instanceof MainActivity_FAQFragment);

        // Hidden at first; a click on the payout button expands it, ticks its check box and shows
        // the first payout question, and a second click collapses it and unticks the box.
        View section = main.findViewById(R.id.payoutLayout);
        assertFalse(section.isShown());
        click(main.findViewById(R.id.payoutButton));
        assertTrue(section.isShown());
        assertTrue(((CheckBox) main.findViewById(R.id.payoutCheck)).isChecked());
        String question = app.getResources().getStringArray(R.array.fragment_faq_payout_questions)[0];
        assertEquals(question, ((TextView) section.findViewById(R.id.questionView)).getText().toString());
        click(main.findViewById(R.id.payoutButton));
        assertFalse(section.isShown());
        assertFalse(((CheckBox) main.findViewById(R.id.payoutCheck)).isChecked());
    }

    @Test
    public void theRatingsNoLeadsToTheContactFormWhoseMessageReachesTheBackend() throws Exception {
        // Setting the flag before the activity is built makes the dialog tagged rating_dialog
        // present in the fragment manager right after setup.
        SharedPreferencesHelper.setShowRating(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment rating = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rating_dialog");
        // The left button is the rating's no: it must switch to the contact page and dismiss the
        // dialog, which leaves getDialog null.
        click(rating.getView().findViewById(R.id.buttonLeft));
        assertTrue(currentPage(main) instanceof MainActivity_ContactFragment);
        assertNull(rating.getDialog());

        // The email field carries the id nameBox.
        EditText email = (EditText) main.findViewById(R.id.nameBox);
        EditText repeat = (EditText) main.findViewById(R.id.emailRepeat);
        EditText message = (EditText) main.findViewById(R.id.sendMessageBox);
        // The message box comes prefilled with the rating redirect text.
        assertEquals(app.getString(R.string.dialog_rating_redirect_contact_display_text), message.getText().toString());
        // Without an account email the form asks for one, twice.
        assertTrue(main.findViewById(R.id.emailRepeatLayout).isShown());
        // An address without a top-level domain is refused with the email error on the first
        // field, even when both entries match.
        email.setText("friend@example");
        repeat.setText("friend@example");
        click(main.findViewById(R.id.sendMessageButton));
        assertEquals(app.getString(R.string.fragment_contact_email_error), email.getError());

        email.setText(EMAIL);
        repeat.setText(EMAIL);
        message.setText("The wallet could show more.");
        click(main.findViewById(R.id.sendMessageButton));
        // Sending completes asynchronously; the showing dialog with the email-sent headline marks
        // its end.
        await(() -> sentDialog(main) != null);
        // The backend returns all feedback it holds; the loop keeps the last entry with this
        // address.
        JSONObject sent = null;
        for (JSONObject f : BACKEND.feedback()) {
            if (EMAIL.equals(f.optString("email"))) {
                sent = f;
            }
        }
        assertEquals("The wallet could show more.", sent.getString("message"));
        // A successful send empties the message box.
        assertEquals("", message.getText().toString());
    }

    /**
     * Returns the GamrDialog fragment whose dialog is showing with the email-sent headline, or
     * null otherwise, so that await can poll it; other GamrDialog fragments and dismissed ones are
     * skipped.
     */
    private GamrDialog sentDialog(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GamrDialog && ((GamrDialog) f).getDialog() != null && ((GamrDialog) f).getDialog().isShowing()
                    && ((TextView) f.getView().findViewById(R.id.headerText)).getText().toString()
                    .equals(app.getString(R.string.fragment_contact_email_sent_headline))) {
                return (GamrDialog) f;
            }
        }
        return null;
    }
}
