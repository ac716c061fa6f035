/*
 * Instrumentation test that swaps the contact fragment into MainActivity's content view on the UI
 * thread, pre-fills both email fields and the message box, then checks the static labels and
 * entered texts before clicking the send button. The test thread and UI thread hand off through
 * myRunnable's monitor: the test holds it while posting the runnable, and the runnable notifies on
 * that same object once the fragment is attached and filled. attachedFragment is written on the UI
 * thread and read by the test only after that wait returns.
 */
package de.miralor.gamr.fragments.tests;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.test.TouchUtils;
import android.test.suitebuilder.annotation.SmallTest;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.fragments.MainActivity_ContactFragment;
import de.miralor.gamr.tests.GamrTests;
import de.miralor.gamr.tests.TestHelper;

public class MainActivity_ContactFragmentTest extends GamrTests {
    private TestHelper th;

    private Context context;
    private MainActivity activity;
    private MainActivity_ContactFragment fragment;
    private MainActivity_ContactFragment attachedFragment;
    private FragmentManager manager;
    private Runnable myRunnable;

    private final String USERNAMEA = "testuser@test.com";
    private final String USERNAMEB = "testuser2@test.com";
    private final String MESSAGE = "This is my message";


    public MainActivity_ContactFragmentTest() {
        super(MainActivity.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        th = getTestHelper();

        context = getContext();
        activity = getActivity();
        fragment = new MainActivity_ContactFragment();
        manager = activity.getSupportFragmentManager();

        // Fragment transactions and EditText changes must run on the UI thread; inside run(), this
        // is the same object as myRunnable, so the final notify reaches the waiting test.
        myRunnable = new Runnable() {
            public void run() {
                //Start the fragment
                manager.beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
                // commit only schedules the replace; executing it now makes the fragment and its
                // view exist before findFragmentById and getView are called.
                manager.executePendingTransactions();
                attachedFragment = (MainActivity_ContactFragment) manager
                        .findFragmentById(android.R.id.content);
                manager.executePendingTransactions();
                ((EditText) attachedFragment.getView().
                        findViewById(R.id.nameBox)).setText(USERNAMEA);
                ((EditText) attachedFragment.getView().
                        findViewById(R.id.emailRepeat)).setText(USERNAMEB);
                ((EditText) attachedFragment.getView().
                        findViewById(R.id.sendMessageBox)).setText(MESSAGE);
                // This block cannot be entered until the test thread releases the monitor inside
                // wait, so the notify is never sent before the test is waiting.
                synchronized (this) {
                    this.notify();
                }
            }
        };
    }

    /**
     * Tests the texts of the contact fragment
     * and clicks the send message button
     */
    @SmallTest
    public void testMyFragment() throws Exception {
        int slpTime = 4000; //Time to wait to finish the UI tasks
        synchronized (myRunnable) {
            activity.runOnUiThread(myRunnable);

            // wait releases the monitor so the runnable can notify; the 20000 ms bound keeps the
            // test from hanging if the UI thread never gets there.
            myRunnable.wait(20000);

            TextView faqDescription =  (TextView) attachedFragment.
                    getView().findViewById(R.id.faqDescription);

            TextView contactEmail =  (TextView) attachedFragment.
                    getView().findViewById(R.id.contactEmail);

            th.testTextView(faqDescription, R.string.fragment_contact_faq_headline,
                    "F.A.Q. Description");

            th.testTextView(contactEmail,R.string.fragment_contact_email,
                    "Contact Email");

            // Nothing notifies a second time, so this is a pause of up to slpTime (4000 ms) that
            // keeps holding the lock.
            myRunnable.wait(slpTime);

            EditText firstMail = (EditText)
                    attachedFragment.getView().findViewById(R.id.nameBox);

            EditText secondMail = (EditText)
                    attachedFragment.getView().findViewById(R.id.emailRepeat);

            EditText sendMessageBox = (EditText)
                    attachedFragment.getView().findViewById(R.id.sendMessageBox);

            Button submitButton = (Button)
                    attachedFragment.getView().findViewById(R.id.sendMessageButton);

            th.testTextView(firstMail, USERNAMEA,
                    "First Email Address Field");
            th.testTextView(secondMail, USERNAMEB,
                    "Second Email Address Field");
            th.testTextView(sendMessageBox, MESSAGE,
                    "Message Box");

            //wait a bit then click send message button
            myRunnable.wait(slpTime);
            TouchUtils.clickView(this, submitButton);
            myRunnable.wait(slpTime);
        }
    }
}
