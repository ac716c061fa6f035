/*
 * Lets the user choose one of three sign-in methods on a registration page and hands the choice to
 * the hosting activity. Click handlers bound through ButterKnife log a user event, make all three
 * buttons unclickable, then pass the matching AndroidUser.LoginMethod to onMethodSelected on the
 * callback stored in onAttach. Nothing here makes the buttons clickable again; a layout inflated
 * anew by onCreateView starts with fresh buttons.
 */
package de.miralor.gamr.fragments.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.MyLog;

public class RegisterActivity_LoginMethodFragment extends Fragment {

    /**
     * Prefix of the logged event names; for the email button the name becomes
     * "register_activity_login_method_fragment_on_clicked_email_user_selected_methode".
     */
    private static final String PREFIX = "register_activity_login_method_fragment";

    @Bind(R.id.registerButton) Button registerButton;
    @Bind(R.id.facebook_login_button) Button facebookLoginButton;
    @Bind(R.id.google_login_button) Button googleLoginButton;

    /**
     * Assigned in onAttach; each click handler reports the chosen method through it.
     */
    OnLoginMethodSelectedListener mCallback;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_page_choose_login, container, false);
        // Binding also attaches the @OnClick handlers below, so a failure here leaves the buttons
        // without click handling.
        try {
            //Manually bind views
            ButterKnife.bind(this, v);
        } catch (Throwable e) {
            MyLog.error("An error occurred in onCreateView of the RegisterActivity_LoginMethodFragment", e, getContext());
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy RegisterActivity_LoginMethodFragment", t);
        }
    }

    @OnClick(R.id.registerButton)
    public void onClickedEmail() {
        // Buttons are disabled before the callback, so if the callback throws, the error is logged
        // and the buttons stay unclickable.
        try {
            MyLog.logUserEvent(PREFIX + "_on_clicked_" + "email" + "_user_selected_methode", getContext());
            disableButtons();
            mCallback.onMethodSelected(AndroidUser.LoginMethod.EMAIL);
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @OnClick(R.id.facebook_login_button)
    public void onClickedFacebook() {
        try {
            MyLog.logUserEvent(PREFIX + "_on_clicked_" + "facebook" + "_user_selected_methode", getContext());
            disableButtons();
            mCallback.onMethodSelected(AndroidUser.LoginMethod.FACEBOOK);
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @OnClick(R.id.google_login_button)
    public void onClickedGoogle() {
        try {
            MyLog.logUserEvent(PREFIX + "_on_clicked_" + "google" + "_user_selected_methode", getContext());
            disableButtons();
            mCallback.onMethodSelected(AndroidUser.LoginMethod.GOOGLE);
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * Disables all three buttons, not only the tapped one, so a single method is reported per
     * selection.
     */
    private void disableButtons() {
        registerButton.setClickable(false);
        facebookLoginButton.setClickable(false);
        googleLoginButton.setClickable(false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, an error is logged
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnLoginMethodSelectedListener) activity;
            } catch (ClassCastException e) {
                MyLog.error("The class " + activity.toString() + " must implement OnLoginMethodSelectedListener");
            }
        }
    }

    // Container Activity must implement this interface
    public interface OnLoginMethodSelectedListener {
        /**
         * Receives exactly one of EMAIL, FACEBOOK or GOOGLE per tap, from the handler of the
         * button pressed.
         */
        void onMethodSelected(AndroidUser.LoginMethod loginMethod);
    }
}
