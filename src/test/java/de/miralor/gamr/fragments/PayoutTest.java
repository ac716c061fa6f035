/*
 * Walks one account through the payout pages against the test backend. It covers a refusal for too
 * few coins, a verification prompt until the email is verified, and a PayPal payout with a
 * repeated-email check. It then covers a gift card voucher, a payout the server refuses because
 * its wallet is smaller than the phone believes, a standalone result dialog, and leaving the page
 * while the wallet reloads. Payouts are read back from the account's wallet entries of type
 * payout, and balances from the main screen's coin label. Both payout fragments keep static
 * verification flags that outlive a test, so setUp resets them to 0.
 */
package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.shownDialog;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.adapters.MainActivity_PagerAdapter;
import de.miralor.gamr.dialogfragments.PayoutFragment_LimitNotReachedDialogFragment;
import de.miralor.gamr.dialogfragments.PayoutFragment_PayoutDialogFragment;
import de.miralor.gamr.dialogfragments.PayoutFragment_RequestInfoDialogFragment;
import de.miralor.gamr.dialogfragments.PayoutFragment_VerificationDialogFragment;
import de.miralor.gamr.utils.backend.DataLoader;

/**
 * A user signed up by email pays out by PayPal and by gift card from the payout pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PayoutTest {
    private static final String EMAIL = "payout@example.com";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.registerByEmail(app, EMAIL);
        TestApp.fresh();
        // a new process: the payout pages' cached verification state starts unknown
        MainActivity_PayoutPaypalFragment.isEmailVerified = 0;
        MainActivity_PayoutGiftcardsFragment.isEmailVerified = 0;
    }

    @Test
    public void payoutByPaypalAndGiftCard() throws Exception {
        String uuid = BACKEND.uuidForEmail(EMAIL);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.displayView(FragmentChooser.PAYOUT_PAYPAL, null);
        idle();
        // After displayView, pager page 0 holds the PayPal fragment and page 1 holds the gift card
        // fragment.
        MainActivity_PayoutPaypalFragment paypal = (MainActivity_PayoutPaypalFragment) page(main, 0);
        // Waiting until the flag moves from 0 to -1 keeps the first tap from running while the
        // verification state is still unknown.
        await(() -> MainActivity_PayoutPaypalFragment.isEmailVerified == -1);

        // 50 coins of the welcome bonus are not enough for 1 EUR (100 coins)
        tapOption(paypal, R.id.cash_grid, 0);
        // ok taps the positive button and asserts the dialog is gone.
        ok(shownDialog(paypal.getChildFragmentManager(), PayoutFragment_LimitNotReachedDialogFragment.class));

        BACKEND.deposit(uuid, 1000, "Bonus");
        reloadWallet();
        // 50 + 1000 = 1050, shown with a grouping comma as "1,050".
        assertEquals("1,050 " + main.getString(R.string.coins), coins(main));

        // enough coins, but the email is not verified yet
        tapOption(paypal, R.id.cash_grid, 0);
        // This dialog sits in the activity's fragment manager, not the page's child manager used
        // for the others; a lookup in the wrong manager fails.
        ok(shownDialog(main.getSupportFragmentManager(), PayoutFragment_VerificationDialogFragment.class));

        // the user verifies the email in the mail app and comes back
        BACKEND.verifyEmail(EMAIL);
        // Pause and resume make the page look up the verification state again; the flag then
        // reaches 1.
        controller.pause().resume();
        await(() -> MainActivity_PayoutPaypalFragment.isEmailVerified == 1);

        tapOption(paypal, R.id.cash_grid, 0);
        PayoutFragment_PayoutDialogFragment payout = shownDialog(paypal.getChildFragmentManager(), PayoutFragment_PayoutDialogFragment.class);
        EditText email = (EditText) payout.getView().findViewById(R.id.payoutEmail);
        EditText repeat = (EditText) payout.getView().findViewById(R.id.payoutEmailRepeat);
        assertEquals(View.VISIBLE, repeat.getVisibility());
        email.setText("paypal@example.com");
        // Differs in the domain, so the form must reject it with the error checked below.
        repeat.setText("paypal@example.org");
        confirm(payout);
        // getError returns a CharSequence or null; String.valueOf turns null into "null", so a
        // missing error fails the comparison instead of throwing.
        assertEquals(main.getString(R.string.fragment_payout_dialog_paypal_email_different), String.valueOf(repeat.getError()));
        // Differs only in letter case and is accepted; the booked address is the first field's
        // text, as asserted below.
        repeat.setText("PayPal@example.com");
        confirm(payout);

        PayoutFragment_RequestInfoDialogFragment info = shownDialog(paypal.getChildFragmentManager(), PayoutFragment_RequestInfoDialogFragment.class);
        assertEquals(main.getString(R.string.fragment_payout_request_success_info_headline),
                ((TextView) info.getView().findViewById(R.id.headerText)).getText().toString());
        JSONObject booked = payouts(uuid).get(0);
        // The 1 EUR option costs 100 coins, so the label should drop from 1050 to 950.
        assertEquals(-100, booked.getInt("units"));
        assertEquals("paypal@example.com", booked.getJSONObject("payout").getString("email"));
        await(() -> coins(main).equals("950 " + main.getString(R.string.coins)));
        // 950 coins afford the 1 EUR card, which 50 coins had greyed
        GridView cash = (GridView) paypal.getView().findViewById(R.id.cash_grid);
        // A null colour filter means the option is no longer greyed. The grid refreshes after the
        // payout, hence the polling.
        await(() -> ((ImageView) cash.getChildAt(0).findViewById(R.id.logoView)).getColorFilter() == null);
        ok(info);

        // the gift card page: a voucher of 500 coins, no email asked
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        idle();
        // The gift card page reads the same verified email, so its flag must reach 1 before its
        // first tap.
        MainActivity_PayoutGiftcardsFragment giftcards = (MainActivity_PayoutGiftcardsFragment) page(main, 1);
        await(() -> MainActivity_PayoutGiftcardsFragment.isEmailVerified == 1);
        tapOption(giftcards, R.id.voucher_grid, 0);
        PayoutFragment_PayoutDialogFragment voucher = shownDialog(giftcards.getChildFragmentManager(), PayoutFragment_PayoutDialogFragment.class);
        assertEquals(View.GONE, voucher.getView().findViewById(R.id.payoutEmail).getVisibility());
        confirm(voucher);
        ok(shownDialog(giftcards.getChildFragmentManager(), PayoutFragment_RequestInfoDialogFragment.class));
        assertEquals(2, payouts(uuid).get(1).getJSONObject("payout").getJSONObject("type").getInt("id"));
        // The voucher costs 500 coins: 950 − 500 = 450.
        await(() -> coins(main).equals("450 " + main.getString(R.string.coins)));

        // the server's wallet holds less than the phone knows: the backend refuses with HTTP 400
        BACKEND.deposit(uuid, -400, "Correction");
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(0);
        idle();
        // The phone still shows 450 coins, enough for 100. The server holds 450 − 400 = 50, so it
        // refuses.
        tapOption(paypal, R.id.cash_grid, 0);
        PayoutFragment_PayoutDialogFragment refused = shownDialog(paypal.getChildFragmentManager(), PayoutFragment_PayoutDialogFragment.class);
        // The email field is filled in with the address used for the earlier PayPal payout.
        assertEquals("paypal@example.com", ((EditText) refused.getView().findViewById(R.id.payoutEmail)).getText().toString());
        confirm(refused);
        shownDialog(paypal.getChildFragmentManager(), PayoutFragment_LimitNotReachedDialogFragment.class);
        // the refused payout dialog is closed and removed, not only hidden
        assertNull(refused.getDialog());
        assertFalse(refused.isAdded());
        // Still two payouts: the refused one was never booked.
        assertEquals(2, payouts(uuid).size());

        // the result shown in place, without a dialog and without arguments: a failure, and OK closes it
        PayoutFragment_RequestInfoDialogFragment inPlace = new PayoutFragment_RequestInfoDialogFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, inPlace).commit();
        idle();
        assertEquals(main.getString(R.string.fragment_payout_request_success_info_headline_fail),
                ((TextView) inPlace.getView().findViewById(R.id.headerText)).getText().toString());
        TestApp.click(inPlace.getView().findViewById(R.id.positive_button));
        assertFalse(inPlace.isAdded());

        // a payout, and the user leaves the page while the wallet reloads after it
        BACKEND.deposit(uuid, 400, "Bonus");
        // 50 + 400 = 450 on the server; the reload brings the phone's balance back in line before
        // the next payout.
        reloadWallet();
        tapOption(paypal, R.id.cash_grid, 0);
        confirm(shownDialog(paypal.getChildFragmentManager(), PayoutFragment_PayoutDialogFragment.class));
        // Polls the backend until the third payout is booked, so the steps below run after the
        // server has answered.
        while (payouts(uuid).size() < 3) {
            Thread.sleep(10);
        }
        // While the test holds BACKEND's monitor, any backend code that synchronizes on the same
        // object waits. The result dialog check and the page switch therefore happen before that
        // code can continue.
        synchronized (BACKEND) {
            shownDialog(paypal.getChildFragmentManager(), PayoutFragment_RequestInfoDialogFragment.class);
            main.displayView(FragmentChooser.GAMES, null);
        }
        // The argument ends in $, so the name it gives covers the PayPal fragment's nested and
        // anonymous classes.
        assertFalse(TestApp.reported("MainActivity_PayoutPaypalFragment$"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Relies on the adapter's getItem returning the fragment instance the pager shows, since its
     * view and child manager are read.
     */
    private static Fragment page(MainActivity main, int position) {
        return ((MainActivity_PagerAdapter) ((ViewPager) main.findViewById(R.id.main_pager)).getAdapter()).getItem(position);
    }

    /**
     * Clicks the grid item with the position as its id, then idles so the resulting dialog is
     * shown before it is looked up.
     */
    private static void tapOption(Fragment page, int gridId, int position) {
        GridView grid = (GridView) page.getView().findViewById(gridId);
        grid.performItemClick(null, position, position);
        idle();
    }

    /**
     * A null getDialog after the click shows the dialog was dismissed, not merely hidden.
     */
    private static void ok(DialogFragment dialog) {
        dialog.getView().findViewById(R.id.positive_button).performClick();
        idle();
        assertNull(dialog.getDialog());
    }

    /**
     * Unlike ok, asserts nothing afterwards, since the dialog may stay open with a field error.
     */
    private static void confirm(PayoutFragment_PayoutDialogFragment dialog) {
        dialog.getView().findViewById(R.id.positive_button).performClick();
        idle();
    }

    private static String coins(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_coins)).getText().toString();
    }

    /**
     * Blocks until the wallet sync's callback runs, so later assertions see the server's balance.
     */
    private void reloadWallet() throws InterruptedException {
        final boolean[] done = {false};
        DataLoader.getLoader().getWalletDataFromServer(app, true, () -> done[0] = true);
        await(() -> done[0]);
    }

    /**
     * Keeps wallet order, so index 0 is the first payout booked.
     */
    private static List<JSONObject> payouts(String uuid) throws Exception {
        List<JSONObject> payouts = new ArrayList<>();
        JSONArray wallet = BACKEND.account(uuid).getJSONArray("wallet");
        for (int i = 0; i < wallet.length(); i++) {
            if ("payout".equals(wallet.getJSONObject(i).getString("type"))) {
                payouts.add(wallet.getJSONObject(i));
            }
        }
        return payouts;
    }
}
