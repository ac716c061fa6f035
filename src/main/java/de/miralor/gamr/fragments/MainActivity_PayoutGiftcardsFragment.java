/*
 * Shows the voucher (non-cash) payout options in a grid and decides what happens when one is
 * tapped. On view creation it computes how many coins are still missing for the smallest payout.
 * It then loads every payout type with its options from the database, keeps the non-cash ones and
 * hands them to an adapter. A static flag, refreshed from the backend on creation and on resume,
 * chooses between the payout dialog, the verification dialog and the registration screen. Payout
 * dialogs report back through onPayoutExecuted, which reloads the wallet after a success and shows
 * a result dialog.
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
import java.util.List;

/**
 * Fragment displaying the available voucher payout options and handling clicks on them
 */
public class MainActivity_PayoutGiftcardsFragment extends Fragment implements DialogRefreshListener{
    private static final String PREFIX = "payout_giftcards_fragment";
    private static final int LIST_TYPE_CASH = 0;
    private static final int LIST_TYPE_VOUCHER = 1;

    private MainActivity_PayoutAdapter voucherPayoutAdapter;
    private List<PayoutOptionEntity> voucherOptionsList;

    private PayoutFragment_RequestInfoDialogFragment successInfoDialog;

    private long creditNeeded;
    /**
     * 1 means verified, which is also set directly for social logins; -1 means the last backend
     * check failed; 0 means not checked yet. Every value other than 1 counts as unverified. The
     * field is static, so all instances share it and it outlives the fragment.
     */
    public static int isEmailVerified = 0;

    @Bind(R.id.voucher_grid)
    CustomGridView voucherGrid;
    @Bind(R.id.noPayoutOptions)
    TextView noPayoutOptions;

    public MainActivity_PayoutGiftcardsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_payout_giftcards, container, false);

        try {
            /*
                First initialize grids and adapters
            */
            ButterKnife.bind(this, rootView);
            // Starts the check early so the flag may already be set by the time the user taps an
            // option.
            updateIfEmailIsVerified();
            // Missing coins, clamped at zero: a smallest payout of 500 with 320 coins gives 180,
            // and 600 coins gives -100, which becomes 0.
            creditNeeded = CoinManager.getSmallestPayout(getActivity()) - CoinManager.getAllCoins(getActivity());
            if(creditNeeded<0)
                creditNeeded=0;

            voucherOptionsList = new ArrayList<>();

            try {
                List<PayoutTypeEntity> payoutTypesList = DatabaseHelper.getHelper(getActivity()).getPayoutTypeDao().queryForAll();
                for (PayoutTypeEntity type : payoutTypesList) {
                    // Options are queried per type id, and each option gets its type attached
                    // before the cash test below.
                    List<PayoutOptionEntity> list = DatabaseHelper.getHelper(getActivity()).getPayoutOptionDao().queryBuilder().where().eq("type", type.getIdType()).query();
                    for (PayoutOptionEntity option : list) {
                        option.setTempType(type);
                        if (!option.isCashOption()) {
                            voucherOptionsList.add(option);
                        }
                    }
                }

                // The adapter is created only if all the queries succeed; on failure the grid has
                // no adapter and the list keeps whatever was added before the error.
                voucherPayoutAdapter = new MainActivity_PayoutAdapter(getActivity(), voucherOptionsList);
                voucherGrid.setAdapter(voucherPayoutAdapter);
            } catch (SQLException e) {
                MyLog.error("Could not load data for payout grid view: ", e, getActivity());
            } catch (Exception e) {
                MyLog.error("Something goes wrong with the PayoutEntityAdapter: ", e, getActivity());
            }

            // The listener is set even when loading failed; it reads voucherOptionsList, not the
            // adapter.
            voucherGrid.setOnItemClickListener(new MyOnItemClickListener(LIST_TYPE_VOUCHER));

            // The empty-state text is only ever made visible here and is never hidden again.
            if(voucherOptionsList.isEmpty()){
                noPayoutOptions.setVisibility(View.VISIBLE);
            }

            // A single result dialog instance is reused for every payout outcome shown by
            // onPayoutExecuted.
            successInfoDialog = new PayoutFragment_RequestInfoDialogFragment();
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of MainActivity_PayoutGiftcardsFragment: ", t, getActivity());
        }

        return rootView;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            updateIfEmailIsVerified();
        } catch (Throwable t) {
            MyLog.error("Error onResume MainActivity_PayoutGiftcardsFragment ", t);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy MainActivity_PayoutPaypalFragment", t);
        }
    }

    private void updateIfEmailIsVerified() {
        // EMAIL logins ask the backend unless the flag is already 1; FACEBOOK and GOOGLE set it to
        // 1 without asking; any other login method leaves it unchanged.
        if (AndroidBackend.getInstance(getActivity()).getAndroidUser().getLoginMethod() == AndroidUser.LoginMethod.EMAIL) {
            if (isEmailVerified == 0 || isEmailVerified == -1) {
                // The flag changes only when the backend calls back; until then it keeps its old
                // value, so a tap in the meantime is handled as unverified.
                AndroidBackend.getInstance(getActivity()).isEmailVerified(getActivity(), new AndroidBackendResponse() {
                    @Override
                    public void onError(int errorCode, Exception e) {
                        isEmailVerified = -1;

                    }

                    @Override
                    public void onSuccess() {

                        isEmailVerified = 1;
                    }
                });
            }
        } else if (AndroidBackend.getInstance(getActivity()).getAndroidUser().getLoginMethod() == AndroidUser.LoginMethod.FACEBOOK
                || AndroidBackend.getInstance(getActivity()).getAndroidUser().getLoginMethod() == AndroidUser.LoginMethod.GOOGLE) {
            isEmailVerified = 1;
        }
    }

    @Override
    public void onPayoutExecuted(boolean success) {
        try {
            if (success) {
                //Reload the wallet; MainActivity's coin header follows its new entries
                DataLoader.getLoader().getWalletDataFromServer(getContext());

                //Update Possible Options
                creditNeeded = CoinManager.getSmallestPayout(getActivity()) - CoinManager.getAllCoins(getActivity());
                if (creditNeeded < 0) {
                    creditNeeded = 0;
                }
                // Asks the grid to redraw its cells after the balance has changed.
                voucherPayoutAdapter.notifyDataSetChanged();
            }

            //Inform User with DialogFragment
            Bundle args = new Bundle();
            // Both branches pass the success flag; only "email_verified" differs, and it is true
            // only when the flag is exactly 1.
            switch (isEmailVerified) {
                case 1:
                    args.putBoolean("email_verified", true);
                    args.putBoolean("success", success);
                    successInfoDialog.setArguments(args);
                    successInfoDialog.show(getChildFragmentManager(), "");
                    break;
                default:
                    args.putBoolean("email_verified", false);
                    args.putBoolean("success", success);
                    successInfoDialog.setArguments(args);
                    successInfoDialog.show(getChildFragmentManager(), "");
                    break;
            }
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not execute method onPayoutExecuted in PayoutFragment: ", t, getActivity());
        }
    }

    /**
     * Handles taps on grid cells; the list type passed in is stored but the handler always reads
     * voucherOptionsList.
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        int listType;

        MyOnItemClickListener(int listType){
            super();
            this.listType = listType;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes voucherOptionsList directly, which lines up with the grid
            // because the adapter was built from this same list.
            PayoutOptionEntity option = voucherOptionsList.get(position);
            MyLog.logUserEvent(PREFIX + "_on_item_click_user_clicked_" + option.getName(), getContext());
            // The comparison is >=, so an exact balance is enough: with 500 coins a 500-unit
            // option proceeds, while with 300 coins the limit-not-reached dialog appears.
            if (CoinManager.getAllCoins(getActivity()) >= option.getUnits()) {
                switch (isEmailVerified) {
                    case 1:
                        // isAdded keeps the code from using the child fragment manager after the
                        // fragment has been detached.
                        if (isAdded()) {
                            PayoutFragment_PayoutDialogFragment dialog = PayoutFragment_PayoutDialogFragment.newInstance(option);
                            // Setting this fragment as the dialog's target lets the dialog reach
                            // it once the payout finishes.
                            dialog.setTargetFragment(MainActivity_PayoutGiftcardsFragment.this, 0);
                            dialog.show(getChildFragmentManager(), "");
                        }
                        break;
                    default:
                        if (isAdded()) {
                            // Registered users get the verification dialog on the activity's
                            // fragment manager; unregistered users are sent to
                            // SplashScreenActivity with an extra that marks the registration as
                            // forced by a payout.
                            if (AndroidBackend.getInstance(getActivity()).getAndroidUser().isRegistrationDone()) {
                                PayoutFragment_VerificationDialogFragment dialog = new PayoutFragment_VerificationDialogFragment();
                                dialog.show(getActivity().getSupportFragmentManager(), "");
                            } else{
                                Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
                                // CLEAR_TOP closes any activities above an existing
                                // SplashScreenActivity in the task, and NEW_TASK starts it in its
                                // own task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("user_forced_to_register_payout", true);
                                startActivity(intent);
                            }
                        }
                        break;
                }

            } else {
                PayoutFragment_LimitNotReachedDialogFragment dialogFragment = PayoutFragment_LimitNotReachedDialogFragment.newInstance(option, getActivity());
                dialogFragment.show(getChildFragmentManager(), "");
            }
        }
    }
}
