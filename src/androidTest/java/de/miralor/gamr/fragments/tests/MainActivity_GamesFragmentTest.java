/*
 * Instrumentation test that seeds the test database with a game, a payout type and a payout
 * option, then attaches a fresh games fragment to MainActivity's content view on the UI thread.
 * The test thread posts the runnable while holding its monitor and waits, and the runnable
 * notifies on itself after the fragment lookup. The seeding happens in setUp before getActivity,
 * so the data is stored before the fragment is created.
 */
package de.miralor.gamr.fragments.tests;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.test.suitebuilder.annotation.SmallTest;

import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.fragments.MainActivity_GamesFragment;
import de.miralor.gamr.tests.GamrTests;
import de.miralor.gamr.tests.TestHelper;

public class MainActivity_GamesFragmentTest extends GamrTests {
    private TestHelper th;

    private Context context;
    private MainActivity activity;
    private MainActivity_GamesFragment fragment;
    private MainActivity_GamesFragment attachedFragment;
    private FragmentManager manager;
    private GameEntity gameEntity;
    private Runnable myRunnable;


    public MainActivity_GamesFragmentTest() {
        super(MainActivity.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        th = getTestHelper();

        context = getContext();
        // The generated game's app_id is the key for the lookup below.
        gameEntity = th.generateGameEntity();
        th.generatePayoutTypeEntity();
        th.generatePayoutOptionEntity();

        // OrmLite query on the game table by app_id; queryForFirst gives the first matching row or
        // null if none matches.
        final GameEntity gameEntityPersisted = DatabaseHelper.getHelper(context).getGameDao().queryBuilder().where()
                .eq("app_id", gameEntity.getAppId())
                .queryForFirst();


        activity = getActivity();
        fragment = new MainActivity_GamesFragment();
        manager = activity.getSupportFragmentManager();

        myRunnable = new Runnable() {
            public void run() {
                //Start the fragment
                manager.beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
                // Runs the committed replace immediately so the fragment is in place for the
                // lookup below.
                manager.executePendingTransactions();
                //need to make sure transaction is executed before taking fragment
                try{
                    this.wait(20000);
                }catch (Exception e){
                    System.out.println("No Waiting");
                }
                attachedFragment = (MainActivity_GamesFragment) manager
                        .findFragmentById(android.R.id.content);
                manager.executePendingTransactions();
                // Notifies on the runnable itself, which is the object the test thread waits on.
                synchronized (this) {
                    this.notify();
                }
            }
        };
    }

    /**
     * Starts the games fragment and waits for it
     * @throws Exception
     */
    @SmallTest
    public void testMyFragment() throws Exception {

        synchronized (myRunnable) {
            activity.runOnUiThread(myRunnable);
            // Bounded at 8000 ms; no assertion follows, so the test passes unless setup or
            // attaching throws.
            myRunnable.wait(8000);
        }
    }
}
