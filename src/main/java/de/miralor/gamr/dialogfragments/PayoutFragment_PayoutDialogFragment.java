/*
 * Lets the user request a payout for one stored payout option and, for a cash option, collects the
 * email address it is paid to. newInstance stores only ids. onCreate takes the target fragment as
 * listener, onCreateView reloads the option and its type from the database and fills the views,
 * and confirm checks the email before posting the request to the backend. The
 * payoutProcessFinished flag is shared by confirm, cancel, onDismiss, showError and the response
 * handlers. A success or a non-400 error reaches the listener through onPayoutRequestFinished, and
 * a 400 replaces this dialog with the limit notice.
 */
package de.miralor.gamr.dialogfragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.sql.SQLException;

import org.json.JSONObject;

public class PayoutFragment_PayoutDialogFragment extends DialogFragment {

    @Bind(R.id.payoutEmail)
    EditText editEmail;
    @Bind(R.id.payoutEmailRepeat)
    EditText editRepeatEmail;
    @Bind(R.id.headerText)
    TextView headerText;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.payout_description)
    TextView payoutDescription;
    @Bind(R.id.positive_button)
    Button positiveButton;
    @Bind(R.id.negative_button)
    Button cancelButton;
    @Bind(R.id.logoView)
    ImageView logoView;


    /**
     * Reloaded in onCreateView from the option_id argument, with its type set from type_id; every
     * later method reads the option through this field.
     */
    private PayoutOptionEntity optionEntity;
    /**
     * The target fragment, cast in onCreate. It is null when no target was set, and results are
     * then not reported.
     */
    private DialogRefreshListener callback;
    /**
     * False only while a confirm is being handled or a request is pending. In that state cancel
     * does nothing and onDismiss does not pass the dismiss on. showError, a refusal with code 400
     * and onPayoutRequestFinished set it back to true.
     */
    private boolean payoutProcessFinished = true;
    /**
     * Prefix of every user event logged here, e.g.
     * payout_dialog_fragment_confirm_payout_button_clicked.
     */
    private static final String PREFIX = "payout_dialog_fragment";

    /**
     * Create new instance of PayoutDialogFragment
     */
    public static PayoutFragment_PayoutDialogFragment
    newInstance(PayoutOptionEntity option) {
        // Only the two ids go into the arguments, as plain ints that survive the fragment being
        // recreated; onCreateView queries both entities again.
        PayoutFragment_PayoutDialogFragment f = new PayoutFragment_PayoutDialogFragment();
        Bundle args = new Bundle();
        // The key comes from getTempType().getId() and is later passed to the type table's
        // queryForId, while the request path uses getIdType().
        args.putInt("type_id", option.getTempType().getId());
        args.putInt("option_id", option.getId());
        f.setArguments(args);
        return f;
    }

    @OnClick(R.id.positive_button)
    public void confirm() {
        try {
            if (!payoutProcessFinished) {
                getDialog().dismiss();
            }
            MyLog.logUserEvent(PREFIX
                    + "_" + "confirm_payout_button_clicked", getActivity());
            // The flag is cleared and the button disabled before validation, so each early return
            // below goes through showError, which restores both.
            payoutProcessFinished = false;
            positiveButton.setEnabled(false);
            RequestParams params = new RequestParams();
            // The request sends getIdOption(), not the getId() value stored as option_id.
            params.put("option", String.valueOf(optionEntity.getIdOption()));

            if (optionEntity.isCashOption()) {
                String email = editEmail.getText().toString();
                String emailRepeat = editRepeatEmail.getText().toString();

                if (editRepeatEmail.getVisibility() == View.VISIBLE) {

                    if (email == null || email.isEmpty()) {
                        showError(editEmail, true);
                        return;
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        showError(editEmail, true);
                        return;
                    }

                    if (emailRepeat == null || emailRepeat.isEmpty()) {
                        showError(editRepeatEmail, true);
                        return;
                    }

                    if (!Patterns.EMAIL_ADDRESS.matcher(emailRepeat).matches()) {
                        showError(editRepeatEmail, true);
                        return;
                    }

                    if (!email.equalsIgnoreCase(emailRepeat)) {
                        showError(editRepeatEmail, false);
                        return;
                    }
                } else {


                    // This branch only runs for cash options, so the user's cash payout email is
                    // the one compared.
                    String storedEmail = optionEntity.isCashOption() ?
                            AndroidBackend.getInstance(getActivity()).getAndroidUser().getCashPayoutEmail()
                            : AndroidBackend.getInstance(getActivity()).getAndroidUser().getEmail();
                    // An address that differs from the stored one, ignoring case, is rejected. The
                    // field is cleared and the repeat field shown, so the next confirm goes
                    // through the full check above.
                    if (email == null || !email.equalsIgnoreCase(storedEmail)) {
                        showError(editRepeatEmail, false);
                        editEmail.setText(null);
                        editRepeatEmail.setVisibility(View.VISIBLE);
                        editRepeatEmail.requestFocus();
                        return;
                    }

                }


                if (optionEntity.isCashOption()) {
                    //remember the email for the user
                    AndroidBackend.getInstance(getActivity()).getAndroidUser().setCashPayoutEmail(email);
                    // Only cash options send an email; other options send just the option id.
                    params.put("email", email);
                }
            }


            // The path ends with the type's getIdType(). The callbacks run later, after confirm
            // has returned with the button still disabled.
            AndroidBackend.getInstance(getActivity()).sendData(getActivity(),
                    "/api/mobile/payout/request/" + optionEntity.getTempType().getIdType(),
                    params, new AndroidBackendResponse() {
                        @Override
                        public void onError(int code, Exception e) {
                            MyLog.error("Failed to send payout request: ", e, getActivity());
                            // The flag is set before the dismiss so that onDismiss passes it on.
                            // The limit notice then takes this dialog's place, built from the same
                            // option.
                            if (code == 400) {
                                //the payout limit of this option is not reached yet, so we show
                                //a dialog explaining that
                                payoutProcessFinished = true;
                                getDialog().dismiss();
                                PayoutFragment_LimitNotReachedDialogFragment.newInstance(optionEntity, getActivity())
                                        .show(getFragmentManager(), "");
                            } else {
                                // Any other error code is reported to the listener as a failed
                                // payout.
                                onPayoutRequestFinished(false);
                            }

                        }

                        @Override
                        public void onSuccess(int code, JSONObject object) {
                            MyLog.info("Payout request successfully sent. code = " + code + ", JSONObject = " + object);
                            onPayoutRequestFinished(true);
                        }
                    });
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * Clicking the prefilled email clears it and shows the repeat field, which switches confirm to
     * the full check. Once the repeat field is visible, further clicks change nothing.
     */
    @OnClick(R.id.payoutEmail)
    public void edit() {
        try {
            if (editRepeatEmail.getVisibility() != View.VISIBLE) {
                editEmail.setText(null);
                editRepeatEmail.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }


    @OnClick(R.id.negative_button)
    public void cancel() {
        try {
            if (payoutProcessFinished) {
                MyLog.logUserEvent(PREFIX
                        + "_" + "cancel_payout_button_clicked", getActivity());
                getDialog().dismiss();
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * A target that does not implement DialogRefreshListener stops creation with an
     * IllegalStateException. A missing target casts to null without error.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            //set the reference to the fragment which shall be notified after the payout-request has been executed
            callback = (DialogRefreshListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new IllegalStateException("Calling fragment must implement"
                    + " DialogRefreshListener interface", e);
        }
    }

    /**
     * DialogFragment's own onDismiss removes the fragment, so skipping it leaves the fragment in
     * place.
     */
    @Override
    public void onDismiss(DialogInterface di) {
        //if the user is not allowed to dismiss the dialog here we abort and
        //leave it as it is
        if (payoutProcessFinished) {
            super.onDismiss(di);
        }
    }

    /**
     * The window exists only after super.onStart: full width, height fitting the content, fade
     * animation.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (getDialog() != null) {
                MyLog.logUserEvent(PREFIX
                        + "_" + "on_start_user_sees_payout_dialog", getContext());
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            }
        } catch (Throwable t) {
            MyLog.error("Error on start Dialog", t);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unbinding nulls every bound view field once the view is gone.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy Dialog", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_payout, container, false);
        try {
            ButterKnife.bind(this, rootView);
            try {
                // A query error ends setup early and leaves the texts and email fields as the
                // layout defines them.
                optionEntity = DatabaseHelper.getHelper(getActivity()).getPayoutOptionDao().queryForId(getArguments().getInt("option_id"));
            } catch (SQLException e) {
                MyLog.error("An error occurred while querying for PayoutOptionEntity "
                        + getArguments().getInt("option_id") + " in the database:", e, getActivity());
                return rootView;
            }

            // The type has to be attached first, because the image, name, description and later
            // the request path are all read through getTempType().
            try {
                //set PayoutType with right description etc to the optionEntity using the typeId
                optionEntity.setTempType(DatabaseHelper.getHelper(getActivity()).getPayoutTypeDao().queryForId(getArguments().getInt("type_id")));
            } catch (SQLException e) {
                MyLog.error("An error occurred while querying for a PayoutTypeEntity "
                        + getArguments().getInt("type_id") + " in the database:", e, getActivity());
                return rootView;
            }
            // This has to run before the dialog receives its content view, which DialogFragment
            // sets only after onCreateView returns; requesting a feature after that throws.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            //load image with image helper
            ImageHelper.getHelper().loadImageAsync(getActivity(), optionEntity.getTempType().getTypeImage(), logoView);
            headerText.setText(optionEntity.getTempType().getName());
            description.setText(optionEntity.getTempType().getDescription());

            payoutDescription.setText(getString(R.string.fragment_payout_dialog_payout_description,
                    FormatUtils.formatUnits(optionEntity.getUnits()), FormatUtils.formatEuroValue(optionEntity.getValue())));

            // A stored cash address is prefilled and the repeat field keeps its layout visibility.
            // With none stored, the repeat field is shown so the address must be typed twice.
            if (optionEntity.isCashOption()) {
                String payoutEmail = AndroidBackend.getInstance(getActivity()).getAndroidUser().getCashPayoutEmail();
                if (payoutEmail != null) {
                    editEmail.setText(payoutEmail);
                } else {
                    editRepeatEmail.setVisibility(View.VISIBLE);
                }
                // Replaces the listener attached during binding, so edit() is no longer reached
                // through this view. This listener does the same thing, without the try/catch or
                // debouncing.
                editEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editRepeatEmail.getVisibility() != View.VISIBLE) {
                            editEmail.setText(null);
                            editRepeatEmail.setVisibility(View.VISIBLE);
                        }
                    }
                });

            } else {
                // Non-cash options need no address, so both fields are hidden and confirm skips
                // all email steps.
                editEmail.setVisibility(View.GONE);
                editRepeatEmail.setVisibility(View.GONE);
            }

        } catch (Throwable t) {
            MyLog.error("Error create Dialog View", t);
        }
        return rootView;
    }

    /**
     * Reports the result only if the target fragment is still added, then restores the flag before
     * dismissing so that onDismiss passes the dismiss on.
     */
    private void onPayoutRequestFinished(boolean success) {
        //if the calling Fragment still exists
        if (callback != null && getTargetFragment().isAdded()) {
            callback.onPayoutExecuted(success);
        }
        payoutProcessFinished = true;
        positiveButton.setEnabled(true);
        getDialog().dismiss();
    }


    /**
     * emailInvalid selects the invalid message (empty or malformed) over the different message
     * (mismatch). Restoring the flag and the button undoes what confirm set, which lets the user
     * try again.
     */
    private void showError(EditText where, boolean emailInvalid) {
        if (where != null) {
            where.setError(emailInvalid ?
                    getString(R.string.fragment_payout_dialog_paypal_email_invalid) :
                    getString(R.string.fragment_payout_dialog_paypal_email_different));
            payoutProcessFinished = true;
            positiveButton.setEnabled(true);
        }

    }


}
