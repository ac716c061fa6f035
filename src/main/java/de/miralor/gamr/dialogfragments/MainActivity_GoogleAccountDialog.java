/*
 * A dialog asking the user to add an account, created through getDialog. getDialog checks that one
 * or two buttons are requested and that texts, when given, has exactly two more entries than
 * buttons. onCreateView fills the header, description and button labels from texts, and hides the
 * second button in one-button mode. In two-button mode the first button opens the system
 * add-account screen for a result and dismisses the dialog; otherwise the buttons report BUTTON to
 * the shared GamrDialog.Callback.
 */
package de.miralor.gamr.dialogfragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

public class MainActivity_GoogleAccountDialog extends DialogFragment {
    /**
     * The hosting activity receives this code in onActivityResult, because the add-account screen
     * is started from the activity rather than from this fragment.
     */
    public static final int REQUEST_CODE_CREATE_ACCOUNT = 2387;
    /**
     * The only value passed to the callback, so the callback cannot tell the two buttons apart.
     */
    public static final int BUTTON = 0;
    private static final String PREFIX = "google_account_dialog";
    @Bind(R.id.headerText)
    TextView header;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.positive_button)
    Button first;
    @Bind(R.id.negative_button)
    Button second;
    private GamrDialog.Callback callback;
    /**
     * Either 1 or 2, as enforced by getDialog; it decides whether the second button is shown and
     * what the first button does.
     */
    private int buttons;
    private String[] texts;

    /**
     * Returns a new dialog instance asking the user to add a Google account.
     *
     * @param buttons number of buttons displayed. Must be equal to the texts length -2
     * @param texts   <ul>
     *                <li>0: title, may be null</li>
     *                <li>1: Description, may be null</li>
     *                <li>2: positive button text, may be null</li>
     *                <li>3: negative button text, if buttons 2, may be null</li>
     *                </ul>
     * @return the dialog
     */
    public static MainActivity_GoogleAccountDialog getDialog(int buttons, String[] texts) {
        if (buttons < 1 || buttons > 2) {
            throw new IllegalArgumentException("Can only display one or two buttons.");
        }
        // A null texts array passes and keeps the layout's own texts. Otherwise buttons 2 needs
        // exactly 4 texts and buttons 1 exactly 3, which keeps the fixed indexes in onCreateView
        // in bounds.
        if (texts != null && texts.length != buttons + 2) {
            throw new IllegalArgumentException("There must be buttons + 2 texts.");
        }
        MainActivity_GoogleAccountDialog dialog = new MainActivity_GoogleAccountDialog();
        dialog.buttons = buttons;
        dialog.texts = texts;
        return dialog;
    }

    @OnClick(R.id.positive_button)
    public void createAccount() {
        // Errors are only logged; if launching the add-account screen throws, the dismiss call is
        // skipped and the dialog stays open.
        try {
            MyLog.logUserEvent(PREFIX + "_create_account_button_clicked",
                    getContext());
            if (!isAdded()) {
                return;
            }
            // In two-button mode the first button starts account creation itself and does not
            // notify the callback.
            if (buttons == 2) {
                Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                // The account-type filter extra exists only from API 18; older versions show the
                // unfiltered add-account screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES,
                            new String[]{"com.google"});
                }
                // The dialog is dismissed right after launching and does not wait for the result.
                getActivity().startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
                getDialog().dismiss();
            } else if (callback != null) {
                // With a single button, the click is handed to the callback
                callback.onClick(BUTTON);
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @OnClick(R.id.negative_button)
    public void delay() {
        // The second button exists only in two-button mode; it logs and reports BUTTON without
        // dismissing the dialog.
        MyLog.logUserEvent(PREFIX + "_delay_button_clicked", getContext());
        if (callback != null) {
            callback.onClick(BUTTON);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view event is logged only when a dialog window exists, unlike GamrDialog, which logs
        // on every start.
        if (getDialog() != null) {
            MyLog.logUserEvent(PREFIX + "_on_start_user_sees_google_account_dialog", getContext());
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy Dialog", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_google_account, container, false);
        ButterKnife.bind(this, rootView);

        // The title feature must be requested before the dialog's content view is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (texts != null && texts[0] != null) {
            header.setText(texts[0]);
        }
        if (texts != null && texts[1] != null) {
            description.setText(texts[1]);
        }
        // The first button label is always upper-cased, whether it comes from texts or from the
        // layout: for example, "add account" becomes "ADD ACCOUNT". The other labels keep their
        // case.
        first.setText(texts != null && texts[2] != null ? texts[2].toUpperCase() : first.getText().toString().toUpperCase());
        // If buttons is 1, hide the second button
        if (buttons == 1) {
            second.setVisibility(View.GONE);
        } else if (texts != null && texts[3] != null) {
            second.setText(texts[3]);
        }
        return rootView;
    }

    /**
     * Shared callback type; both buttons call it with BUTTON when it is set.
     */
    public void setCallback(GamrDialog.Callback callback) {
        this.callback = callback;
    }
}
