/*
 * Instrumentation test that stores a payout type and a payout option, each with an image linked to
 * it, then attaches a giftcards payout fragment to MainActivity's content view on the UI thread.
 * Every entity is created through its DAO before getActivity, so the rows exist before the
 * fragment is built. The test thread posts the runnable while holding its monitor, waits until the
 * runnable notifies on itself, then keeps the fragment on screen for a fixed time.
 */
package de.miralor.gamr.fragments.tests;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.test.suitebuilder.annotation.SmallTest;

import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.databaseutils.PayoutTypeEntity;
import de.miralor.gamr.fragments.MainActivity_PayoutGiftcardsFragment;
import de.miralor.gamr.tests.GamrTests;
import de.miralor.gamr.tests.TestHelper;

public class MainActivity_PayoutFragmentTest extends GamrTests {
    private TestHelper th;

    private Context context;
    private MainActivity activity;
    private MainActivity_PayoutGiftcardsFragment fragment;
    private MainActivity_PayoutGiftcardsFragment attachedFragment;
    private FragmentManager manager;
    private Runnable myRunnable;


    public MainActivity_PayoutFragmentTest() {
        super(MainActivity.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        th = getTestHelper();

        context = getContext();

        PayoutTypeEntity pte = th.generatePayoutTypeEntity();
        // The type must be stored first so the image below can reference it.
        DatabaseHelper.getHelper(context).getPayoutTypeDao().create(pte);

        ImageEntity ie = th.generateImageEntity("3001");
        // The link is set before create so the stored image row points to the payout type.
        ie.setPayoutTypeImage(pte);
        DatabaseHelper.getHelper(context).getImageDao().create(ie);

        final PayoutOptionEntity payoutOptionEntity = th.generatePayoutOptionEntity();
        DatabaseHelper.getHelper(context).getPayoutOptionDao().create(payoutOptionEntity);

        ImageEntity payoutOptionImage = th.generateImageEntity("4001");
        // Same order as above: the option is stored before the image that references it.
        payoutOptionImage.setPayoutOptionImage(payoutOptionEntity);
        DatabaseHelper.getHelper(context).getImageDao().create(payoutOptionImage);

        activity = getActivity();
        Bundle bund = new Bundle();
        // Arguments must be set before the fragment is attached; drawer_clicked is passed as
        // false.
        bund.putBoolean("drawer_clicked", false);
        fragment = new MainActivity_PayoutGiftcardsFragment();
        fragment.setArguments(bund);

        manager = activity.getSupportFragmentManager();

        myRunnable = new Runnable() {
            public void run() {
                //Start the fragment
                manager.beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
                // Executes the committed replace at once so findFragmentById sees the new
                // fragment.
                manager.executePendingTransactions();
                //need to make sure transaction is executed before taking fragment
                attachedFragment = (MainActivity_PayoutGiftcardsFragment) manager
                        .findFragmentById(android.R.id.content);
                manager.executePendingTransactions();
                synchronized (this) {
                    this.notify();
                }
            }
        };
    }

    /**
     * Starts the payout fragment with generated payout data
     * @throws Exception
     */
    @SmallTest
    public void testMyFragment() throws Exception {

        synchronized (myRunnable) {
            activity.runOnUiThread(myRunnable);
            // Untimed wait; returns only after the runnable's notify.
            myRunnable.wait();

            // Holds the monitor while sleeping 20000 ms; no assertions follow, so the test passes
            // unless something throws.
            Thread.sleep(20000);
        }
    }
}
