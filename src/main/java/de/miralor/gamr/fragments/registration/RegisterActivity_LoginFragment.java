/*
 * Collects a single password on a registration page and reports each change to the hosting
 * activity. onAttach stores the activity as mCallback, and onCreateView binds the views and wires
 * keyboard, typing and focus listeners that route into checkPassword or the callback.
 * checkPassword sets the public passwordValid flag, sets or clears the field's error, and passes
 * the current text to onPasswordSelected. The reset button is shown only when the backend user
 * already has a login method. The public checkPassword reads the bound field, so it must be called
 * only after onCreateView has bound the views.
 */
package de.miralor.gamr.fragments.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.MyLog;

public class RegisterActivity_LoginFragment extends Fragment {

    private static final String PREFIX = "register_activity_login_fragment_";

    /**
     * Minimum number of characters checkPassword accepts before reporting a length error.
     */
    private static final int MIN_LENGTH = 1;

    // Container Activity must implement this interface
    public interface OnLoginEventListener {
        void onPasswordSelected(String password);

        void onPasswordResetSelected();

        void hasFocus();
    }

    /**
     * Assigned in onAttach from the host activity; the reset button, focus listener and
     * checkPassword all call through it.
     */
    private OnLoginEventListener mCallback;

    @Bind(R.id.passwordEdittext) EditText passwordEdittext;
    @Bind(R.id.resetPasswordButton) Button resetPasswordButton;

    /**
     * Read by the host; true only when the most recent checkPassword call found no error, and
     * false before any check.
     */
    public boolean passwordValid = false;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_register_page_login, container, false);
        // Any failure while binding or wiring listeners is logged and the inflated view is still
        // returned, possibly without some listeners.
        try {

            ButterKnife.bind(this, v);

            AndroidUser androidUser = AndroidBackend.getInstance(getActivity()).getAndroidUser();
            if (androidUser.getLoginMethod() != null) {
                // Offer a password reset only when a login method is already known
                resetPasswordButton.setVisibility(View.VISIBLE);
                // The fragment does not reset anything itself; the host activity decides what a
                // reset means.
                resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.onPasswordResetSelected();
                    }
                });
            }

            // Define what happens when the Done button on the keyboard is clicked
            passwordEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Returning false leaves the action unconsumed, so the system's default handling
                // of the Done key still runs after the check.
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        checkPassword(false);
                    }
                    return false;
                }
            });

            // Validate the password while the user is typing
            passwordEdittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke revalidates without showing an error, so the host always
                    // receives the latest text and validity.
                    checkPassword(false);
                }
            });

            // Notify the parent when the password field gains focus
            passwordEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mCallback.hasFocus();
                    }
                }
            });

        } catch (Throwable e) {
            MyLog.error("An error occurred in onCreateView of the RegisterActivity_LoginFragment", e, getContext());
        }

        return v;
    }

    /**
     * The null check covers calls before onCreateView binds the views or after onDestroyView
     * unbinds them. Focus is requested first so the input method targets this field; flag 0
     * requests no special behaviour.
     */
    public void showSoftKeyboard() {
        if (passwordEdittext != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            passwordEdittext.requestFocus();
            inputMethodManager.showSoftInput(passwordEdittext, 0);
        }
    }

    /**
     * Entry point for the host: the same check as while typing, but an error message is shown on
     * the field.
     */
    public void checkPassword() {
        checkPassword(true);
    }

    /**
     * Example: empty text sets the empty-password message, so passwordValid becomes false and,
     * with errorMessage true, the field shows that error; text "abc" leaves the message empty,
     * clears any error and sets passwordValid true.
     */
    private void checkPassword(boolean errorMessage) {

        // Check that the password is not empty and long enough
        String message = "";
        if (passwordEdittext.getText().toString().isEmpty()) {
            message = getString(R.string.activity_register_password_error_empty);
        } else if (passwordEdittext.getText().toString().length() < MIN_LENGTH) {
            message = getString(R.string.activity_register_password_error_short);
        }

        // errorMessage only decides whether an error becomes visible; with false any shown error
        // is cleared, so typing removes an earlier message.
        if (errorMessage) {
            if (message.length() != 0) {
                passwordEdittext.setError(message);
            } else {
                passwordEdittext.setError(null);
            }
        } else {
            passwordEdittext.setError(null);
        }
        if (message.length() == 0) {
            passwordValid = true;
            passwordEdittext.setError(null);
        } else {
            passwordValid = false;
        }
        // Called whether or not the password is valid, including with an empty string.
        mCallback.onPasswordSelected(passwordEdittext.getText().toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unbinding clears the bound view fields, which is why showSoftKeyboard checks for
            // null.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy RegisterActivity_LoginFragment", t);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, an error is logged
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnLoginEventListener) activity;
            } catch (ClassCastException e) {
                MyLog.error("The class " + activity.toString() + " must implement OnLoginEventListener");
            }
        }
    }

}
