/*
 * Seeds the database with one payout type and one payout option, each tied to an image, then shows
 * a fresh MainActivity_WalletFragment inside MainActivity. setUp only builds the Runnable;
 * testMyFragment posts it to the UI thread and blocks on it until the Runnable signals that the
 * fragment transaction has run. There are no assertions, so the test passes as long as none of
 * these steps throws.
 */
package de.miralor.gamr.fragments.tests;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.test.suitebuilder.annotation.LargeTest;

import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.databaseutils.PayoutTypeEntity;
import de.miralor.gamr.fragments.MainActivity_WalletFragment;
import de.miralor.gamr.tests.GamrTests;
import de.miralor.gamr.tests.TestHelper;

public class MainActivity_WalletFragmentTest extends GamrTests {
    private MainActivity activity;
    private Context context;
    private TestHelper th;
    private MainActivity_WalletFragment fragment;
    private FragmentManager manager;
    private Runnable myRunnable;
    private MainActivity_WalletFragment attachedFragment;

    public MainActivity_WalletFragmentTest() {
        super(MainActivity.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        th = getTestHelper();
        context = getContext();

        PayoutTypeEntity payoutTypeEntity = th.generatePayoutTypeEntity();
        // The entity is stored first and then handed to its image, so the image row is written
        // with its link already set.
        DatabaseHelper.getHelper(context).getPayoutTypeDao().create(payoutTypeEntity);
        ImageEntity payoutTypeImage = th.generateImageEntity();
        payoutTypeImage.setPayoutTypeImage(payoutTypeEntity);
        DatabaseHelper.getHelper(context).getImageDao().create(payoutTypeImage);

        PayoutOptionEntity payoutOptionEntity = th.generatePayoutOptionEntity();
        DatabaseHelper.getHelper(context).getPayoutOptionDao().create(payoutOptionEntity);
        ImageEntity payoutOptionImage = th.generateImageEntity("4001");
        payoutOptionImage.setPayoutOptionImage(payoutOptionEntity);
        DatabaseHelper.getHelper(context).getImageDao().create(payoutOptionImage);

        activity = getActivity();
        fragment = new MainActivity_WalletFragment();
        manager = activity.getSupportFragmentManager();

        // Inside run, this is the Runnable itself, so the notify below wakes the test thread that
        // waits on myRunnable.
        myRunnable = new Runnable() {
            public void run() {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(android.R.id.content, fragment).commit();
                manager.executePendingTransactions();
                try{
                    wait(20000);
                } catch(Exception e){
                    System.out.println("No Waiting");
                }

                // Looked up after the pending transaction has run, so it holds the fragment now
                // shown in android.R.id.content.
                attachedFragment = (MainActivity_WalletFragment)manager.findFragmentById(android.R.id.content);
                manager.executePendingTransactions();
                synchronized (this){
                    this.notify();
                }
            }
        };


    }

    @LargeTest
    public void testMyFragment() throws Exception {
        // The lock is taken before posting: run can only enter its synchronized block once wait()
        // here releases the lock, so the notify cannot fire before this thread is waiting.
        synchronized (myRunnable){
            // Add the fragment to the Activity
            activity.runOnUiThread(myRunnable);
            myRunnable.wait();
            // Gives the UI thread time to finish the fragment's own work before the test ends.
            Thread.sleep(4000);
        }
    }
}
