/*
 * Contact form that posts a name, an email address and a message to the backend's feedback
 * endpoint. setDefaultValues chooses the mode. If the backend's user has a stored email, nameBox
 * holds the name. Otherwise nameBox takes the email, and a second email box is shown for
 * confirmation. The send button's listener checks the message and the email pair, then
 * sendFeedback posts them. The reply shows one of two dialogs prepared in onCreateView, and a
 * success resets the form.
 */
package de.miralor.gamr.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.utils.MyLog;

import org.json.JSONObject;

public class MainActivity_ContactFragment extends Fragment {


    @Bind(R.id.nameBox) EditText nameBox;
    @Bind(R.id.sendMessageBox) EditText sendMessageBox;
    @Bind(R.id.emailRepeat) EditText emailRepeatBox;
    @Bind(R.id.emailRepeatLayout) RelativeLayout emailRepeatLayout;
    @Bind(R.id.sendMessageButton) Button sendMessageButton;

    /**
     * Filled from the boxes in the click listener, or from the stored user in setDefaultValues.
     */
    private String email;
    private String name;
    private String message;
    /**
     * True when a stored email exists; it decides whether nameBox holds a name or an email
     * address.
     */
    private boolean hasEmail;

    /**
     * Built once per view creation; the callbacks set on both dialogs only dismiss them.
     */
    private GamrDialog messageSentDialog;
    private static final String PREFIX = "contact_fragment";
    private GamrDialog messageFailedDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        try {
            ButterKnife.bind(this, view);

            // Set Dialogs
            messageSentDialog = GamrDialog.getDialog(R.layout.dialog_default,
                    getString(R.string.fragment_contact_email_sent_headline),
                    getString(R.string.fragment_contact_email_sent_description),
                    getString(R.string.ok));
            messageSentDialog.setImage(R.drawable.email_icon);

            messageFailedDialog = GamrDialog.getDialog(R.layout.dialog_default,
                    getString(R.string.fragment_contact_email_failed_headline),
                    getString(R.string.fragment_contact_email_failed_description),
                    getString(R.string.ok));
            messageFailedDialog.setImage(R.drawable.email_icon);

            messageSentDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    messageSentDialog.getDialog().dismiss();
                }
            });

            messageFailedDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    messageFailedDialog.getDialog().dismiss();
                }
            });

            // Check for and prefill the textView
            Bundle bundle = getArguments();
            // An optional "display_text" argument prefills the message box.
            if (bundle != null) {
                if(bundle.containsKey("display_text")) {
                    String text = bundle.getString("display_text");
                    sendMessageBox.setText(text);
                }
            }

            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MyLog.logUserEvent(PREFIX + "_on_create_view_send_message_button_clicked", getActivity());

                    // While the name box has the focus, move on to the message box first
                    if (nameBox.hasFocus()) {
                        sendMessageBox.requestFocus();
                    } else {
                        // With a stored email, the email is compared against itself, so only its
                        // format is checked. Without one, name is left as it was, null unless set
                        // earlier.
                        String emailRepeat = email;
                        if (hasEmail) {
                            name = nameBox.getText().toString();
                        } else {
                            emailRepeat =  emailRepeatBox.getText().toString();
                            email = nameBox.getText().toString();
                        }

                        message = sendMessageBox.getText().toString();

                        // getText().toString() yields an empty string for an empty box, and that
                        // is the case rejected here.
                        if (message == null || message.isEmpty()) {
                            sendMessageBox.setError(getString(R.string.fragment_contact_email_message_error));
                        } else {
                            if (checkEmail(email, emailRepeat)) {
                                nameBox.setError(null);
                                sendMessageBox.setError(null);

                                // send feedback to the backend
                                sendFeedback(name, email, message);
                            } else {
                                // The error goes on nameBox because that box holds the email when
                                // no stored email exists.
                                nameBox.setError(getString(R.string.fragment_contact_email_error));
                            }
                        }
                    }
                }
            });

            // Runs after the listener is set, so the mode and field visibility are fixed on each
            // view creation.
            setDefaultValues();
            setHasOptionsMenu(true);
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of MainActivity_ContactFragment: ", t, getActivity()); }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy MainActivity_ContactFragment", t); }
    }

    private void sendFeedback(String name, String email, String message) {
        // Blocks a second send while the request is pending; both callbacks enable the button
        // again.
        sendMessageButton.setEnabled(false);

        RequestParams requestParams = new RequestParams();
        requestParams.put("name", name);
        requestParams.put("email", email);
        requestParams.put("message", message);

        AndroidBackend.getInstance(getActivity()).sendData(getActivity(), "/api/mobile/user/feedback", requestParams, new AndroidBackendResponse() {
            @Override
            public void onError(Exception exception) {
                // The views are gone once the user left the screen.
                if (sendMessageButton != null) {
                    sendMessageButton.setEnabled(true);
                    // Shows the failure dialog and keeps the typed text so the user can retry.
                    showMessageSent(false);
                }
                MyLog.error("An error occurred while sending Feedback: ", exception, getActivity());
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (sendMessageButton != null) {
                    sendMessageButton.setEnabled(true);
                    showMessageSent(true);
                }
                MyLog.info("Feedback sent!");
            }
        });
    }

    private void showMessageSent(boolean success) {
        if (success) {
            if (messageSentDialog != null) {
                messageSentDialog.show(getFragmentManager(), "");
            }
            // Clears the form and then reapplies the mode; without a stored email this also
            // empties the repeat box.
            sendMessageBox.setText("");
            nameBox.setText("");
            setDefaultValues();
        } else {
            if (messageFailedDialog != null) {
                messageFailedDialog.show(getFragmentManager(), "");
            }
        }
    }

    private void setDefaultValues() {
        // A null or empty stored email both count as no email.
        if (AndroidBackend.getInstance(getActivity()).getAndroidUser().getEmail() != null
                && !AndroidBackend.getInstance(getActivity()).getAndroidUser().getEmail().isEmpty()) {
            email = AndroidBackend.getInstance(getActivity()).getAndroidUser().getEmail();
            hasEmail = true;
        } else {
            hasEmail = false;
            // Remove default set values
            nameBox.setText(null);
            emailRepeatBox.setText(null);

            // Shows the second email box that the listener reads as emailRepeat.
            emailRepeatLayout.setVisibility(View.VISIBLE);
            // The hint makes clear that nameBox now expects the email address.
            nameBox.setHint(getString(R.string.main_activity_contact_fragment_hint_email));
        }
    }

    private boolean checkEmail(String email, String emailRepeat) {
        // Both conditions are needed: a valid-looking address, and the repeat matching it
        // regardless of case.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() && email.equalsIgnoreCase(emailRepeat);
    }

}
