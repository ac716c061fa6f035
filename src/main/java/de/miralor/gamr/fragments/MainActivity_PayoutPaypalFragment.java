/*
 * Shows the cash payout options in a grid and, when one is tapped, decides which dialog to open.
 * onCreateView binds the views, starts an email-verification check, and loads every payout type
 * from the local database with its options. It keeps only the cash options and hands them to an
 * adapter. A tap first compares the user's coins with the option's units. It then reads the static
 * isEmailVerified flag, which updateIfEmailIsVerified fills in asynchronously, to choose between
 * the payout dialog, the verification dialog and a restart through the splash screen.
 * onPayoutExecuted, the DialogRefreshListener callback, refreshes the coin figures and shows the
 * result dialog.
 */
package de.miralor.gamr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.CustomGridView;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.activities.SplashScreenActivity;
import de.miralor.gamr.adapters.MainActivity_PayoutAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.databaseutils.PayoutTypeEntity;
import de.miralor.gamr.dialogfragments.DialogRefreshListener;
import de.miralor.gamr.dialogfragments.PayoutFragment_LimitNotReachedDialogFragment;
import de.miralor.gamr.dialogfragments.PayoutFragment_PayoutDialogFragment;
import de.miralor.gamr.dialogfragments.PayoutFragment_RequestInfoDialogFragment;
import de.miralor.gamr.dialogfragments.PayoutFragment_VerificationDialogFragment;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.backend.DataLoader;
import de.miralor.gamr.utils.data.CoinManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity_PayoutPaypalFragment extends Fragment implements DialogRefreshListener {

    /**
     * Prefix for the user-event names logged from this screen, for example
     * payout_paypal_fragment_on_item_click_item_clicked_ followed by the option name.
     */
    private static final String PREFIX = "payout_paypal_fragment";

    @Bind(R.id.cash_grid)
    CustomGridView cashGrid;

    @Bind(R.id.noPayoutOptions)
    TextView noPayoutOptions;

    /**
     * Cash options in the order the queries returned them. The grid adapter is built on this same
     * list, so a click position indexes straight into it.
     */
    private List<PayoutOptionEntity> cashOptionsList;

    private MainActivity_PayoutAdapter cashPayoutAdapter;

    private static final int LIST_TYPE_CASH = 0;

    private static final int LIST_TYPE_VOUCHER = 1;

    /**
     * Coins still missing to reach the smallest payout, clamped at zero. With a smallest payout of
     * 500 and 320 coins it is 180; with 700 coins it is 0.
     */
    private long creditNeeded;

    /**
     * Created once per view and reused by onPayoutExecuted, which replaces its arguments before
     * each show.
     */
    private PayoutFragment_RequestInfoDialogFragment successInfoDialog;

    /**
     * Static, so the value carries over to new instances of this fragment. 0 means no answer yet.
     * Only 1 opens the payout dialog; both 0 and -1 lead to the verification path.
     */
    public static int isEmailVerified = 0;// -1=not verified, 1=verified

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payout_paypal, container, false);
        try {
            ButterKnife.bind(this, rootView);
            // Starts the backend check early so the flag may be set before the first tap. The
            // result is not awaited here.
            updateIfEmailIsVerified();

            creditNeeded =
                    CoinManager.getSmallestPayout(getActivity()) - CoinManager.getAllCoins
                            (getActivity
                                    ());
            // Having more coins than the smallest payout means nothing more is needed, so the
            // value is clamped rather than left negative.
            if (creditNeeded < 0) {
                creditNeeded = 0;
            }

            cashOptionsList = new ArrayList<PayoutOptionEntity>();

            try {
                // For each payout type, its options are queried by the type column. The type
                // object is attached to each option with setTempType, and only options whose
                // isCashOption is true are kept.
                Iterator<PayoutTypeEntity> payoutTypeIterator = DatabaseHelper.getHelper(getActivity())
                        .getPayoutTypeDao().queryForAll().iterator();
                while (payoutTypeIterator.hasNext()) {
                    PayoutTypeEntity payoutType = payoutTypeIterator.next();

                    Iterator<PayoutOptionEntity> payoutOptionIterator = DatabaseHelper.getHelper
                            (getActivity
                                    ()).getPayoutOptionDao().queryBuilder().where().eq("type",
                            payoutType
                                    .getIdType()).query()
                            .iterator();
                    while (payoutOptionIterator.hasNext()) {
                        PayoutOptionEntity option = payoutOptionIterator.next();
                        option.setTempType(payoutType);
                        if (option.isCashOption()) {
                            cashOptionsList.add(option);
                        }
                    }
                }
                // The adapter is only created when the queries succeed. On failure
                // cashPayoutAdapter stays null, and the wallet-reload callback in onPayoutExecuted
                // checks for that.
                cashPayoutAdapter = new MainActivity_PayoutAdapter(getActivity(), cashOptionsList);
                cashGrid.setAdapter(cashPayoutAdapter);
            } catch (SQLException e) {
                MyLog.error("Could not load data for payout grid view: ", e, getActivity());
            } catch (Exception e) {
                MyLog.error("Something goes wrong with the PayoutEntityAdapter: ", e,
                        getActivity());
            }

            // Set outside the inner try, so the listener is attached even when loading failed.
            cashGrid.setOnItemClickListener(new MyOnItemClickListener(LIST_TYPE_CASH));

            // The list is created before the queries run, so a failed query also leaves it empty
            // and shows this text.
            if (cashOptionsList.isEmpty()) {
                noPayoutOptions.setVisibility(View.VISIBLE);
            }

            successInfoDialog = new PayoutFragment_RequestInfoDialogFragment();
        } catch (Throwable t) {
            // The error is logged rather than rethrown, so the inflated view is still returned
            // even when setup stopped partway.
            MyLog.wtf("Fatal error: could not create view of MainActivity_PayoutPaypalFragment: ",
                    t, getActivity());
        }
        return rootView;
    }

    /**
     * Turns a tap on a grid cell into one of three outcomes, based on the coin total and the email
     * status.
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        int listType;

        MyOnItemClickListener(int listType) {
            this.listType = listType;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // pos can be used directly as an index into cashOptionsList because the adapter was
            // built from that same list.
            PayoutOptionEntity option = cashOptionsList.get(pos);

            MyLog.logUserEvent(PREFIX + "_on_item_click_item_clicked_" + option.getName(),
                    getContext());

            // do we have enough credit to request a payout?
            if (CoinManager.getAllCoins(getActivity()) >= option.getUnits()) {

                // The flag may still be 0 if the backend has not answered yet; in that case the
                // tap follows the default branch.
                switch (isEmailVerified) {
                    // email is verified
                    case 1:
                        // show the dialog
                        if (isAdded()) {
                            PayoutFragment_PayoutDialogFragment dialog = PayoutFragment_PayoutDialogFragment.newInstance(option);
                            // Makes this fragment, which implements DialogRefreshListener, the
                            // dialog's target fragment.
                            dialog.setTargetFragment(MainActivity_PayoutPaypalFragment.this, 0);
                            dialog.show(getChildFragmentManager(), "");

                        }
                        break;
                    // options not loaded yet from server or email is not verified
                    default:
                        if (isAdded()) {
                            // A user who has finished registration is only asked to verify the
                            // email. Otherwise the splash screen is started with the extra
                            // user_forced_to_register_payout set to true.
                            if (AndroidBackend.getInstance(getActivity()).getAndroidUser()
                                    .isRegistrationDone()) {
                                PayoutFragment_VerificationDialogFragment dialog =
                                        new PayoutFragment_VerificationDialogFragment();
                                dialog.show(getActivity().getSupportFragmentManager(), "");
                            } else {
                                Intent resetIntent = new Intent(getActivity(), SplashScreenActivity.class);
                                // CLEAR_TOP closes any activities above an existing
                                // SplashScreenActivity in the task; NEW_TASK starts it as the root
                                // of a task.
                                resetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                        .FLAG_ACTIVITY_CLEAR_TOP);
                                resetIntent.putExtra("user_forced_to_register_payout", true);
                                startActivity(resetIntent);
                            }
                        }
                        break;
                }

            } else {
                // no, we do not
                PayoutFragment_LimitNotReachedDialogFragment dialog = PayoutFragment_LimitNotReachedDialogFragment.newInstance(option, getActivity());
                // Reached when the coins fall short, for example 300 coins against an option worth
                // 500 units. The dialog's factory receives the option and the activity.
                dialog.show(getChildFragmentManager(), "");

            }
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Checks again on every resume, so a verification done outside the app is picked up
            // when the user comes back.
            updateIfEmailIsVerified();
        } catch (Throwable t) {
            MyLog.error("Error onResume MainActivity_PayoutPaypalFragment ",
                    t);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Sets the bound view fields to null. After this cashGrid is null, which the reload
            // callback in onPayoutExecuted checks for.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy MainActivity_PayoutPaypalFragment", t);
        }
    }

    /**
     * For email logins, the backend is asked only while the flag is 0 or -1, so once the flag is 1
     * no further requests are made. Facebook and Google logins set 1 directly without a request.
     * Any other login method leaves the flag unchanged.
     */
    private void updateIfEmailIsVerified() {
        if (AndroidBackend.getInstance(getActivity()).getAndroidUser().getLoginMethod() == AndroidUser.LoginMethod.EMAIL) {
            if (isEmailVerified == 0 || isEmailVerified == -1) {
                AndroidBackend.getInstance(getActivity()).isEmailVerified(getActivity(), new AndroidBackendResponse() {
                    @Override
                    public void onError(int responseCode, Exception errorMessage) {
                        // Every error, whatever its response code, is recorded as not verified.
                        isEmailVerified = -1;
                    }

                    @Override
                    public void onSuccess() {
                        isEmailVerified = 1;

                    }
                });
            }
        }
        //otherwise the user has already been verified by login via Facebook or Google
        else if (AndroidBackend.getInstance(getActivity()).getAndroidUser().getLoginMethod() ==
                AndroidUser.LoginMethod.FACEBOOK ||
                AndroidBackend.getInstance(getActivity()).getAndroidUser().getLoginMethod() ==
                        AndroidUser.LoginMethod.GOOGLE) {
            isEmailVerified = 1;

        }
    }

    @Override
    public void onPayoutExecuted(boolean success) {

        // On success it recomputes the missing credit, refreshes the toolbar's coin count, and
        // reloads the wallet from the server before updating the grid. In every case it then shows
        // the shared info dialog with the outcome and the verification state.
        try {
            if (success) {

                creditNeeded =
                        CoinManager.getSmallestPayout(getActivity()) - CoinManager.getAllCoins
                                (getActivity
                                        ());
                if (creditNeeded < 0) {
                    creditNeeded = 0;
                }
                // update coin display
                ((MainActivity) getActivity()).updateToolbarHeader();
                // reload wallet list
                DataLoader.getLoader().getWalletDataFromServer(getContext(), false, new DataLoader.Callback() {
                    @Override
                    public void finished() {
                        // Runs only after the wallet reload, so the units sum reflects the
                        // reloaded data. The grid is gone once the user left the screen, and
                        // there is no adapter when the options failed to load.
                        if (cashGrid != null && cashPayoutAdapter != null) {
                            cashPayoutAdapter.setUnitsSum(CoinManager.getAllCoins(getContext()));
                            cashPayoutAdapter.notifyDataSetChanged();
                            cashGrid.invalidateViews();
                        }
                    }
                });
            }

            // Both branches store the same two keys and show the same dialog. They differ only in
            // email_verified, so 0 and -1 are both reported as false.
            Bundle args = new Bundle();

            // email is verified(also if user logged in via Google or Facebook)
            switch (isEmailVerified) {
                case 1:
                    args.putBoolean("email_verified", true);
                    args.putBoolean("success", success);
                    successInfoDialog.setArguments(args);
                    successInfoDialog.show(getChildFragmentManager(), "");
                    break;
                // email is not yet verified
                default:
                    args.putBoolean("email_verified", false);
                    args.putBoolean("success", success);
                    successInfoDialog.setArguments(args);
                    successInfoDialog.show(getChildFragmentManager(), "");
                    break;
            }
        } catch (Throwable t) {
            MyLog.wtf(
                    "Fatal error: could not execute method onPayoutExecuted in " +
                            "MainActivity_PayoutPaypalFragment: ",
                    t, getActivity());
        }

    }

}
