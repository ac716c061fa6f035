/*
 * Instrumentation test for the empty case of the my-games fragment: it attaches the fragment to
 * MainActivity's content view on the UI thread and checks that the nothing-installed text is
 * shown. Control passes between threads through myRunnable's monitor, which the test holds while
 * posting and releases in wait, and on which the runnable notifies once attachedFragment is set.
 * The test then reads the fragment's view from the test thread.
 */
package de.miralor.gamr.fragments.tests;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.test.suitebuilder.annotation.SmallTest;
import android.widget.TextView;

import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.fragments.MainActivity_MyGamesFragment;
import de.miralor.gamr.tests.GamrTests;
import de.miralor.gamr.tests.TestHelper;

public class MainActivity_MyGamesFragmentTest extends GamrTests {
    private TestHelper th;

    private Context context;
    private MainActivity activity;
    private MainActivity_MyGamesFragment fragment;
    private MainActivity_MyGamesFragment attachedFragment;
    private FragmentManager manager;
    private GameEntity gameEntity;
    private Runnable myRunnable;


    public MainActivity_MyGamesFragmentTest() {
        super(MainActivity.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        th = getTestHelper();

        context = getContext();
        activity = getActivity();
        fragment = new MainActivity_MyGamesFragment();
        manager = activity.getSupportFragmentManager();
        // A game entity is generated, yet the check below still expects the no-partner-apps text.
        gameEntity = th.generateGameEntity();

        myRunnable = new Runnable() {
            public void run() {
                //Start the fragment
                manager.beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
                // commit only queues the replace; executing it here creates the fragment before
                // findFragmentById.
                manager.executePendingTransactions();
                //need to make sure transaction is executed before taking fragment
                try{
                    this.wait(20000);
                }catch (Exception e){
                    System.out.println("No Waiting");
                }
                attachedFragment = (MainActivity_MyGamesFragment) manager
                        .findFragmentById(android.R.id.content);
                manager.executePendingTransactions();
                // The test thread holds this monitor until its untimed wait, so the notify always
                // finds it waiting.
                synchronized (this) {
                    this.notify();
                }
            }
        };
    }

    /**
     * Test empty colleciton case
     * @throws Exception
     */
    @SmallTest
    public void testMyFragment() throws Exception {

        synchronized (myRunnable) {
            activity.runOnUiThread(myRunnable);
            // Untimed: the test blocks until the runnable notifies, and hangs if run() never
            // reaches that point.
            myRunnable.wait();
            // Nothing notifies again, so this is a pause of up to 4000 ms before the view is read.
            myRunnable.wait(4000);

            // Throws NullPointerException if the fragment or its view is missing after the waits.
            TextView nothingInstalled =  (TextView) attachedFragment.getView().findViewById(R.id.nothing_installed);
            th.testTextView(nothingInstalled, R.string.fragment_my_games_text_no_partner_apps,
                    "Nothing installed notification");

        }
    }
}
