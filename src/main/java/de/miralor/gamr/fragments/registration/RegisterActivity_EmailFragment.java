/*
 * Shows the registration page where the user enters an email address, and sends every edit to the
 * hosting activity. onAttach takes the activity as the OnEmailSelectedListener. onCreateView binds
 * the field, adds focus, done and text listeners, and then fills in the address from a stored
 * determined email or a Google account. The field is locked when the address matches the hashed
 * address passed in the arguments. Edits and the done action call checkEmailAddress without error
 * text, while the public no-argument overload, which the host can call, also shows an error on the
 * field.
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
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.AccountUtils;
import de.miralor.gamr.utils.data.HashManager;

public class RegisterActivity_EmailFragment extends Fragment {

    /**
     * Arguments key for the hashed email address. If the fragment has no arguments bundle, the
     * read in onCreateView throws, and its catch logs the error and skips the rest of the setup.
     */
    public static final String HASHED_EMAIL_ADDRESS = "hashed_email_address";
    private static final String PREFIX = "register_activity_email_fragment_";
    @Bind (R.id.emailEditText)
    EditText emailEditText;
    /**
     * Set from the host activity in onAttach, and left null if the host does not implement the
     * interface.
     */
    private OnEmailSelectedListener mCallback;
    private String hashedEmailAddress;

    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.fragment_register_page_email, container, false);
        try {
            ButterKnife.bind (this, v);

            // Null when the key is absent; that case leads to the editable pre-fill branch below.
            hashedEmailAddress = getArguments ().getString (HASHED_EMAIL_ADDRESS);

            emailEditText.setOnFocusChangeListener (new View.OnFocusChangeListener () {
                @Override
                public void onFocusChange (View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Only gaining focus is reported to the host; losing focus is not.
                        mCallback.hasFocus ();
                    }
                }
            });

            emailEditText.setOnEditorActionListener (new TextView.OnEditorActionListener () {
                @Override
                public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String address = v.getText ().toString ();
                        checkEmailAddress (address, false);
                    }
                    // Returning false means the event is not consumed, so the editor's default
                    // done handling still runs.
                    return false;
                }
            });


            emailEditText.addTextChangedListener (new TextWatcher () {
                @Override
                public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {
                    // Runs on every keystroke without error text, so the field is not marked while
                    // the user is still typing.
                    checkEmailAddress (charSequence.toString (), false);
                }

                @Override
                public void afterTextChanged (Editable editable) {

                }
            });


            String determinedEmail = HashManager.getDeterminedEmail (hashedEmailAddress, getContext ());
            if (determinedEmail != null) {
                // The text watcher is attached above, so this setText goes through it and the
                // pre-filled address also reaches the host.
                emailEditText.setText (determinedEmail);
                emailEditText.setEnabled (false);
                MyLog.logUserEvent (PREFIX + "has_determined_email_address", getActivity ().getApplicationContext ());
            } else {
                //No determined email found so far
                String email;
                // If the returned account array is empty, the [0] lookup throws and the catch
                // below logs it, so the remaining setup is skipped.
                if (AccountUtils.hasChosenGoogleAccount (getActivity ())) {
                    //chosen account found
                    email = AccountUtils.getChosenGoogleAccount (getActivity ()).name;
                } else {
                    //no chosen account, so it takes the first one
                    email = AccountUtils.getGoogleAccounts (getActivity ())[0].name;
                }
                // Three outcomes: the hashes match, so the field is filled and locked; no hash was
                // given but an account was found, so the field is filled and editable; otherwise
                // the field is empty and editable, for example when the given hash belongs to a
                // different address.
                if (HashManager.areHashedEqual (hashedEmailAddress, email)) {
                    //the hashed address under which the registration started and the hashed address of the found google mail are equal
                    emailEditText.setText (email);
                    emailEditText.setEnabled (false);
                } else if (hashedEmailAddress == null && email != null) {
                    //No hashed address was given and a google account has been found, so the email is filled in and stays editable
                    emailEditText.setText (email);
                    emailEditText.setEnabled (true);
                } else {//there are cases where no preset is possible
                    emailEditText.setText (null);
                    emailEditText.setEnabled (true);
                }
            }


            emailEditText.setSelected (false);
        } catch (Throwable e) {
            // Any failure is logged and the inflated view is still returned, so the page shows
            // even if it is only partly set up.
            MyLog.error ("An error occurred in onCreateView of the RegisterActivity_EmailFragment", e, getContext ());
        }
        return v;
    }

    /**
     * Checks the current text and shows an error on the field when it is empty or not an email
     * address.
     */
    public void checkEmailAddress () {
        checkEmailAddress (emailEditText.getText ().toString (), true);
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView ();
        try {
            // After unbind, emailEditText is null, so checkEmailAddress must not be called until
            // the view is created again.
            ButterKnife.unbind (this);
        } catch (Throwable t) {
            MyLog.error ("Error ondestroy RegisterActivity_EmailFragment", t);
        }
    }

    /**
     * Every non-null address is passed to the host, valid or not; validity only decides the error
     * text. For example, "abc" gives the invalid message and the host still receives "abc". A
     * valid address leaves message null, and the field then shows no error. A null address does
     * nothing.
     */
    private void checkEmailAddress (@Nullable String address, boolean withErrorMessage) {
        if (address != null) {
            String message = null;
            if (address.isEmpty ()) {
                message = getString (R.string.activity_register_email_error_empty);
                mCallback.onEmailSelected (address);
            } else if (!Patterns.EMAIL_ADDRESS.matcher (address).matches ()) {
                message = getString (R.string.activity_register_email_error_invalid);
                mCallback.onEmailSelected (address);
            } else {
                mCallback.onEmailSelected (address);
            }
            if (withErrorMessage) {
                // Passing null clears an error shown earlier.
                emailEditText.setError (message);
            }
        }
    }

    @Override
    public void onAttach (@NonNull Context context) {
        super.onAttach (context);
        // Only an Activity context is cast; any other context leaves mCallback unset.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnEmailSelectedListener) activity;
            } catch (ClassCastException e) {
                MyLog.error ("The class " + activity.toString () + " must implement OnEmailSelectedListener");
            }
        }

    }

    /**
     * Contract for the host activity: onEmailSelected receives each checked address whether or not
     * it is valid, and hasFocus reports that the field gained focus.
     */
    public interface OnEmailSelectedListener {
        void onEmailSelected (String email);

        void hasFocus ();
    }
}
