package de.miralor.gamr.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * In this class we have a {@link android.support.v4.app.DialogFragment}, that prompts the user to watch a surprise
 * offer in case this is possible. In this case a coinAmount needs to be displayed
 */
public class MainActivity_SurpriseDialog extends DialogFragment {

    /**
     * Views bound here are valid only between onCreateView and onDestroyView; ButterKnife.unbind
     * sets them back to null.
     */
    @Bind(R.id.content_container)
    RelativeLayout contentContainer;
    @Bind(R.id.headerText)
    TextView headerText;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.positive_button)
    Button continueButton;
    @Bind(R.id.negative_button)
    Button cancelButton;


    /**
     * Read only once, in onCreateView, so setUnitsAmount must be called before the dialog is
     * shown. A later call does not change the text on screen. It stays 0 if never set.
     */
    private int unitsAmount;
    /**
     * Defaults to true, so confirming opens the wallet unless setToWallet(false) was called.
     */
    private boolean toWallet = true;

    private static final String PREFIX = "surprise_dialog";


    /**
     * closes the Dialog
     */
    @OnClick(R.id.negative_button)
    public void exit() {
        MyLog.logUserEvent(PREFIX
                + "_" + "exit_button_clicked", getContext());
        dismiss();
    }

    /**
     * closes the dialog and, if enabled, shows the wallet so the user
     * can see the newly gained coins
     */
    @OnClick(R.id.positive_button)
    public void confirm() {
        try {
            MyLog.logUserEvent(PREFIX
                    + "_" + "confirm_button_clicked", getContext());
            // The dialog is dismissed before the wallet is opened. The cast needs MainActivity as
            // host; any other host throws, and the error is only logged.
            dismiss();
            if (toWallet) {
                ((MainActivity) getActivity()).displayView(FragmentChooser.WALLET, null);
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // getDialog() is null when this fragment is embedded rather than shown as a dialog, so
            // the window calls are skipped then.
            if (getDialog() != null) {
                MyLog.logUserEvent(PREFIX
                        + "_" + "on_start_user_sees_surprise_dialog", getContext());
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            }
        } catch (Throwable t) {
            MyLog.error("Error on start Dialog", t);
        }
    }

    /**
     * release views when View is destroyed
     */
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.dialog_fragment_feed_surprise, container, false);
        try {
            ButterKnife.bind(this, rootView);
            // requestFeature has to run before the dialog window gets its content. onCreateView
            // runs before that point, so the call works here.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            //the surprise is being shown now, so the stored next surprise is removed
            SharedPreferencesHelper.removeNextSurprise(getActivity());

            //display proper description
            String descriptionText = getString(
                    R.string.fragment_feed_surprise_dialog_description, unitsAmount);
            description.setText(descriptionText);


        } catch (Throwable t) {
            MyLog.error("Error create Dialog View", t);
        }
        // The view is returned even if binding or formatting failed, so the dialog still appears.
        return rootView;
    }

    /**
     * sets the amount of coins displayed and awarded to the user after watching the surprise offer
     * @param unitsAmount amount of Coins won
     */
    public void setUnitsAmount(int unitsAmount) {
        this.unitsAmount = unitsAmount;
    }

    /**
     * sets whether confirming the dialog switches to the wallet
     * @param goWallet whether the user can immediately see his gained units
     */
    public void setToWallet(boolean
                                    goWallet) {
        this.toWallet = goWallet;
    }
}
