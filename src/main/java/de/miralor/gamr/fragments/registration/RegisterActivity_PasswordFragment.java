/*
 * Collects a new password entered twice on a registration page, tracks whether it is usable, and
 * reports it to the hosting activity. Editor actions and text changes on either field call
 * checkPasswords, which reads both fields into passwordOne and passwordTwo, sets the public
 * validity flags, updates the repeat field's error, ticks checkBoxA and checkBoxB, and passes the
 * first password to onPasswordSelected. Focus entering either field notifies the host and
 * refreshes the check box of the other field. The check box helpers read the cached passwords, so
 * their result depends on the last call that refreshed them.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

public class RegisterActivity_PasswordFragment extends Fragment {

    /**
     * Minimum number of characters checkPasswordLength and checkPasswords accept.
     */
    private static final int MIN_LENGTH = 1;

    // Container Activity must implement this interface
    public interface OnPasswordEventListener {
        void onPasswordSelected(String password);

        void hasFocus();
    }

    private OnPasswordEventListener mCallback;

    @Bind(R.id.passwordEdittext) EditText passwordEdittext;
    @Bind(R.id.passwordRepeatEdittext) EditText passwordRepeatEdittext;
    /**
     * checkBoxA is ticked when the first password is long enough; checkBoxB when the repeated one
     * is long enough and equal to the first.
     */
    @Bind(R.id.checkBoxA) CheckBox checkBoxA;
    @Bind(R.id.checkBoxB) CheckBox checkBoxB;

    /**
     * Cached field texts, null until checkPasswords or checkPasswordsEqual first reads the views.
     */
    private String passwordOne;
    private String passwordTwo;
    /**
     * passwordValid is true only when the last checkPasswords found no error; firstPasswordValid
     * becomes true when the first password passes its length checks, and checkPasswords never sets
     * it back to false.
     */
    public boolean passwordValid = false;
    public boolean firstPasswordValid = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_register_page_password, container, false);
        try {
            ButterKnife.bind(this, v);

            // Button press in the keyboard for first password
            passwordEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The first field reacts to Next as well as Done, since Next moves on to the
                    // repeat field; the repeat field reacts only to Done.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        checkPasswords(false);
                    }
                    return false;
                }
            });

            // Button press in the keyboard for second password
            passwordRepeatEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        checkPasswords(false);
                    }
                    return false;
                }
            });

            // Typing in either field revalidates without showing errors, so the host always gets
            // the current first password.
            passwordEdittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    checkPasswords(false);
                }
            });

            passwordRepeatEdittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    checkPasswords(false);
                }
            });

            passwordEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Notify the parent about the focus change
                        mCallback.hasFocus();
                        // Entering the first field refreshes checkBoxB, reflecting the repeat
                        // field the user may just have left.
                        setSecondEdittextChecked();
                    }
                }
            });

            passwordRepeatEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Notify the parent about the focus change
                        mCallback.hasFocus();
                        // Check if first password is valid
                        setFirstEdittextChecked();
                    }
                }
            });

        } catch (Throwable e) {
            MyLog.error("An error occurred in onCreateView of the RegisterActivity_PasswordFragment", e, getContext());
        }
        return v;
    }

    public void showSoftKeyboard() {
        // Skipped while the repeat field has focus, so the keyboard call does not pull the user
        // back to the first field.
        if (passwordEdittext != null && passwordRepeatEdittext != null && !passwordRepeatEdittext.hasFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            passwordEdittext.requestFocus();
            inputMethodManager.showSoftInput(passwordEdittext, 0);
        }
    }

    public boolean hasFirstEdittextFocus() {
        if (passwordEdittext != null && passwordEdittext.hasFocus()) {
            return true;
        }
        return false;
    }

    /**
     * Uses the cached passwordOne, so it shows false before any check has read the views.
     */
    public void setFirstEdittextChecked() {
        checkBoxA.setChecked(checkPasswordLength(passwordOne));
    }

    public void setSecondEdittextChecked() {
        // The length test runs on the cached passwordTwo before checkPasswordsEqual re-reads both
        // fields; if that cached value is too short, the re-read is skipped.
        checkBoxB.setChecked(checkPasswordLength(passwordTwo) && checkPasswordsEqual());
    }

    /**
     * Moving to the repeat field also ticks or clears checkBoxA for the first password.
     */
    public void setFocusOnSecondEdittext() {
        passwordRepeatEdittext.requestFocus();
        setFirstEdittextChecked();
    }

    public void checkPasswords() {
        checkPasswords(true);
    }

    /**
     * With MIN_LENGTH 1: null gives false, "" gives false, "a" gives true.
     */
    public boolean checkPasswordLength(@Nullable String pw) {
        if (pw != null && pw.length() >= MIN_LENGTH) {
            return true;
        }
        return false;
    }

    /**
     * Besides comparing, refreshes both cached passwords from the fields.
     */
    public boolean checkPasswordsEqual() {
        passwordOne = passwordEdittext.getText().toString();
        passwordTwo = passwordRepeatEdittext.getText().toString();
        if (passwordOne.equals(passwordTwo)) {
            return true;
        }
        return false;
    }

    /**
     * Later checks overwrite earlier messages. Example: "abc" and "abd" pass the length checks, so
     * firstPasswordValid becomes true, but the mismatch message makes passwordValid false, ticks
     * checkBoxA and clears checkBoxB. "abc" twice leaves no message, so passwordValid is true and
     * both boxes are ticked.
     */
    private void checkPasswords(boolean errorMessage) {
        // Check that the password is not empty, long enough and repeated correctly
        String message = "";

        passwordOne = passwordEdittext.getText().toString();
        passwordTwo = passwordRepeatEdittext.getText().toString();

        if (passwordOne == null || passwordOne.isEmpty()) {
            message = getString(R.string.activity_register_password_error_empty);
        }
        if (passwordOne != null && passwordOne.length() < MIN_LENGTH) {
            message = getString(R.string.activity_register_password_error_short);
        }
        if (message.isEmpty()) {
            firstPasswordValid = true;
        }
        // An empty first password with "x" repeated ends with the not-equal message, because this
        // check replaces the empty-password message.
        if (passwordOne != null && passwordTwo != null && !passwordOne.equals(passwordTwo)) {
            message = getString(R.string.activity_register_password_error_not_equal);
            // Check for valid length again
            setFirstEdittextChecked();
            setSecondEdittextChecked();
        }
        // Errors are shown only on the repeat field; with errorMessage false, any shown error is
        // cleared.
        if (errorMessage) {
            if (!message.isEmpty()) {
                passwordRepeatEdittext.setError(message);
            } else {
                passwordRepeatEdittext.setError(null);
            }
        } else {
            passwordRepeatEdittext.setError(null);
        }
        if (message.isEmpty()) {
            passwordValid = true;
            passwordEdittext.setError(null);
            passwordRepeatEdittext.setError(null);
            setFirstEdittextChecked();
            setSecondEdittextChecked();
        } else {
            passwordValid = false;
        }
        // Always sends the first password, valid or not.
        mCallback.onPasswordSelected(passwordOne);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unbinding clears the bound views, which the null checks in showSoftKeyboard and
            // hasFirstEdittextFocus allow for.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy RegisterActivity_PasswordFragment", t);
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
                mCallback = (OnPasswordEventListener) activity;
            } catch (ClassCastException e) {
                MyLog.error("The class " + activity.toString() + " must implement OnPasswordEventListener");
            }
        }
    }
}
