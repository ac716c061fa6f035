/*
 * Instrumentation test that puts a new F.A.Q. fragment into MainActivity's content view through a
 * runnable posted to the UI thread, with the test thread waiting on that runnable's monitor until
 * it notifies. The runnable forces the replace transaction to run, stores the attached fragment
 * and then notifies on itself, which is the same object the test waits on. A private helper checks
 * a layout of question/answer groups, expecting each group that holds a TextView to be gone and
 * each TextView's text to appear in the question or answer array.
 */
package de.miralor.gamr.fragments.tests;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.test.suitebuilder.annotation.SmallTest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.fragments.MainActivity_FAQFragment;
import de.miralor.gamr.tests.GamrTests;
import de.miralor.gamr.tests.TestHelper;

public class MainActivity_FAQFragmentTest extends GamrTests {
    private TestHelper th;

    private Context context;
    private MainActivity activity;
    private MainActivity_FAQFragment fragment;
    private MainActivity_FAQFragment attachedFragment;
    private FragmentManager manager;
    private Runnable myRunnable;


    public MainActivity_FAQFragmentTest() {
        super(MainActivity.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        th = getTestHelper();

        context = getContext();
        activity = getActivity();
        fragment = new MainActivity_FAQFragment();
        manager = activity.getSupportFragmentManager();

        myRunnable = new Runnable() {
            public void run() {
                //Start the fragment
                manager.beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
                manager.executePendingTransactions();
                attachedFragment = (MainActivity_FAQFragment) manager
                        .findFragmentById(android.R.id.content);
                manager.executePendingTransactions();
                // The test thread keeps the monitor until it reaches wait, so this block only runs
                // once the test is waiting and the notify is not lost.
                synchronized (this) {
                    this.notify();
                }
            }
        };
    }

    /**
     * Starts the F.A.Q. fragment and waits for it
     */
    @SmallTest
    public void testMyFragment() throws Exception {
        synchronized (myRunnable) {
            activity.runOnUiThread(myRunnable);
            // Waits at most 20000 ms; there are no assertions, so success only means the fragment
            // was attached without an exception.
            myRunnable.wait(20000);
        }
    }

    /**
     * Tests whether the children are gone and their texts are among the questions or answers.
     * @param gamrLayout  linear layout containing all qnas
     * @param gamrQuestions  array of questions
     * @param gamrAnswers  array of answers
     */
    private void mTestTextAndFonts(LinearLayout gamrLayout, String[] gamrQuestions, String[] gamrAnswers){

        for (int i = 0; i < gamrLayout.getChildCount(); i++) {
            View nextChild = gamrLayout.getChildAt(i);

            // Assumes every direct child is a ViewGroup; any other view type throws
            // ClassCastException at this cast.
            for (int j = 0; j < ((ViewGroup) nextChild).getChildCount(); j++) {
                View nextSubChild = ((ViewGroup) nextChild).getChildAt(j);

                // Every Header should be a TextView
                if (nextSubChild instanceof TextView) {
                    // Expects View.GONE here, the collapsed state, and checks the parent group
                    // rather than the TextView.
                    th.testVisibility(nextChild, "f.a.q. child", View.GONE);

                    String text = ((TextView) nextSubChild).getText().toString();

                    // Membership in either array is enough, so the check does not tell questions
                    // and answers apart.
                    assertTrue("At least one String is wrong",
                            contains(gamrQuestions, text) ||
                                    contains(gamrAnswers, text));

                }
            }
        }

    }


}
