/*
 * Shows the registration page for choosing a gender and entering an age, and reports both to the
 * hosting activity through OnDataSelectedListener. The two checkboxes work as an exclusive pair:
 * checking one unchecks the other and recolours the labels, and unchecking the last one clears the
 * gender. onCreateView binds the views and checkbox listeners, fills in gender and age from the
 * backend's current user, and only then adds the age listeners and builds the no-gender dialog.
 * Each age edit parses the text into selectedAge and calls checkAgeAndGender without errors;
 * calling it with errorMessage true shows the error or the dialog.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.utils.MyLog;

import java.util.Calendar;
import java.util.Date;

public class RegisterActivity_GenderFragment extends Fragment {
    /**
     * Inclusive bounds: ages 14 through 90 pass checkAgeAndGender with no message.
     */
    public static final int MIN_AGE = 14;
    public static final int MAX_AGE = 90;
    private static final String PREFIX = "register_activity_gender_fragment";
    OnDataSelectedListener mCallback;
    /**
     * Set by the active and inactive helpers; checkAgeAndGender checks the age range only while
     * this is true.
     */
    public boolean genderSelected = false;
    /**
     * The last parsed age. Empty or unparseable input sets it to 0, which also fails the check.
     */
    public int selectedAge = 0;
    GamrDialog noGenderSelectedDialog;
    @Bind (R.id.femaleCheckBox)
    CheckBox femaleCheckBox;
    @Bind (R.id.maleCheckBox)
    CheckBox maleCheckBox;
    @Bind (R.id.maleText)
    TextView maleText;
    @Bind (R.id.femaleText)
    TextView femaleText;
    @Bind (R.id.ageEditText)
    EditText ageEditText;
    @BindColor (R.color.color_primary)
    int maleColorSelected;
    @BindColor (R.color.pink_500)
    int femaleColorSelected;
    @BindColor (R.color.text_dark_secondary)
    int colorNotSelected;

    /**
     * A click only checks the box; the checkbox listener does the recolouring and reporting. A box
     * that is already checked sends no change callback, so a repeated click does nothing.
     */
    @OnClick (R.id.maleLayout)
    public void activateMale () {
        MyLog.logUserEvent (PREFIX + "_activate_male_user_selected_male", getContext ());
        maleCheckBox.setChecked (true);
    }

    @OnClick (R.id.femaleLayout)
    public void activateFemale () {
        MyLog.logUserEvent (PREFIX + "_activate_female_user_selected_female", getContext ());
        femaleCheckBox.setChecked (true);
    }

    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.fragment_register_page_gender_age, container, false);
        try {
            ButterKnife.bind (this, v);
            maleText.requestFocus ();
            // When female is unchecked because male was just checked, male is already checked and
            // nothing runs here. Only a plain uncheck while male is also off clears the gender.
            // maleInactive and femaleInactive have the same body.
            femaleCheckBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        femaleActive ();
                    } else if (!maleCheckBox.isChecked ()) {
                        maleInactive ();
                    }
                }
            });

            maleCheckBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        maleActive ();
                    } else if (!femaleCheckBox.isChecked ()) {
                        femaleInactive ();
                    }
                }
            });

            //Sets the gender and age if possible:
            setGenderOrAge ();

            // Attached after setGenderOrAge, so the age it writes into the field does not reach
            // these listeners.
            ageEditText.setOnEditorActionListener (new TextView.OnEditorActionListener () {
                @Override
                public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        int age = 0;

                        try {
                            // Empty text stays 0 without parsing, and non-numeric text also ends
                            // as 0.
                            if (v.getText ().length () != 0) {
                                age = Integer.parseInt (v.getText ().toString ());
                            }
                        } catch (NumberFormatException e) {
                            MyLog.info ("NumberFormatException. Setting age to 0: " + e.getMessage ());
                        }
                        selectedAge = age;
                        checkAgeAndGender (false);
                    }
                    return false;
                }
            });
            ageEditText.addTextChangedListener (new TextWatcher () {
                @Override
                public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {
                    int age = 0;
                    try {
                        // Unlike the done handler, empty text is parsed too and falls into the
                        // catch, so clearing the field sets 0.
                        age = Integer.parseInt (charSequence.toString ());
                    } catch (NumberFormatException e) {
                        MyLog.info ("NumberFormatException. Setting age to 0: " + e.getMessage ());
                    }
                    selectedAge = age;
                    checkAgeAndGender (false);
                }

                @Override
                public void afterTextChanged (Editable editable) {

                }
            });
            // Built once per view creation and shown only by checkAgeAndGender(true) when no
            // gender is selected; its button just dismisses it.
            noGenderSelectedDialog = GamrDialog.getDialog (R.layout.dialog_default, getString (R.string.activity_register_gender_error_no_gender_selected_title), getString (R.string.activity_register_gender_error_no_gender_selected_description), getString (R.string.ok));
            noGenderSelectedDialog.setCancelOnTouchOutside (true);
            noGenderSelectedDialog.setCallback (new GamrDialog.Callback () {
                @Override
                public void onClick (int button) {
                    noGenderSelectedDialog.dismiss ();
                }
            });
            return v;
        } catch (Throwable e) {
            MyLog.error ("An error occurred in onCreateView of the RegisterActivity_GenderFragment", e, getContext ());
            return v;
        }
    }

    /**
     * Unchecks male first. Male's listener then does nothing because female is already checked.
     * After that it colours the labels, sets genderSelected, reports FEMALE and moves focus to the
     * age field.
     */
    private void femaleActive () {
        maleCheckBox.setChecked (false);
        maleText.setTextColor (colorNotSelected);
        femaleText.setTextColor (femaleColorSelected);
        genderSelected = true;
        ageEditText.requestFocus ();
        mCallback.onGenderSelected (AndroidUser.Gender.FEMALE);
        // Skipped while no age has been entered, so choosing a gender alone does not send
        // onAgeSelected(0).
        if (selectedAge != 0) {
            checkAgeAndGender (false);
        }
        // Asks for the soft keyboard on the age field; with the implicit flag the system may
        // decline.
        editTextNeedsFocus ();
    }

    private void maleActive () {
        femaleCheckBox.setChecked (false);
        femaleText.setTextColor (colorNotSelected);
        maleText.setTextColor (maleColorSelected);
        genderSelected = true;
        ageEditText.requestFocus ();
        mCallback.onGenderSelected (AndroidUser.Gender.MALE);
        if (selectedAge != 0) {
            checkAgeAndGender (false);
        }
        editTextNeedsFocus ();
    }

    /**
     * genderSelected is reset only after the age check, so that check still sees the earlier
     * value. Because the check shows no errors, its only visible effect is onAgeSelected.
     */
    private void femaleInactive () {
        maleText.setTextColor (colorNotSelected);
        femaleText.setTextColor (colorNotSelected);
        mCallback.onGenderSelected (null);
        if (selectedAge != 0) {
            checkAgeAndGender (false);
        }
        genderSelected = false;
    }

    /**
     * Same body as femaleInactive; it runs when neither box is left checked.
     */
    private void maleInactive () {
        maleText.setTextColor (colorNotSelected);
        femaleText.setTextColor (colorNotSelected);
        mCallback.onGenderSelected (null);
        if (selectedAge != 0) {
            checkAgeAndGender (false);
        }
        genderSelected = false;
    }

    private void editTextNeedsFocus () {
        InputMethodManager imm = (InputMethodManager) getActivity ().getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput (ageEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Picks at most one message for the age field. With a gender selected, 10 gives too young and
     * 95 gives too old. With no gender and errorMessage true, the dialog is shown and the field
     * gets no error.
     */
    public void checkAgeAndGender (boolean errorMessage) {
        String message = "";
        if (genderSelected) {
            if (selectedAge < MIN_AGE) {
                message = getString (R.string.activity_register_gender_error_too_young);
            } else if (selectedAge > MAX_AGE) {
                message = getString (R.string.activity_register_gender_error_too_old);
            }
            // Checked after the range so it replaces the too-young message: 0 first gets too young
            // (0 < 14) and then not a valid number.
            if (selectedAge <= 0) {
                message = getString (R.string.activity_register_gender_error_not_valid_number);
            }
        } else if (errorMessage) {
            message = "";
            noGenderSelectedDialog.show (getFragmentManager (), null);
        }
        if (errorMessage && !message.isEmpty ()) {
            ageEditText.setError (message);
        } else {
            // Also reached by the error-free checks, so each keystroke clears an error shown
            // earlier.
            ageEditText.setError (null);
        }
        // The host gets the age on every call, whether or not it passed the check.
        mCallback.onAgeSelected (selectedAge);
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView ();
        try {
            // Unbind clears the view fields but not the colour ints or the dialog.
            ButterKnife.unbind (this);
        } catch (Throwable t) {
            MyLog.error ("Error ondestroy RegisterActivity_GenderFragment", t);
        }
    }

    /**
     * Uses the AndroidUser object from AndroidBackend to set age and gender
     *
     */
    public void setGenderOrAge () {
        // Checking a box here fires its listener, which sets genderSelected and reports the gender
        // to the host.
        AndroidUser.Gender gender = AndroidBackend.getInstance (getActivity ()).getAndroidUser ().getGender ();
        if (gender != null) {
            if (gender == AndroidUser.Gender.MALE) {
                maleCheckBox.setChecked (true);
            } else {
                femaleCheckBox.setChecked (true);
            }
            // Nonzero only if an earlier view of this fragment recorded an age, because the
            // birthday is handled below.
            if (selectedAge != 0) {
                checkAgeAndGender (false);
            }
            ageEditText.requestFocus ();
        }
        Date bday = AndroidBackend.getInstance (getActivity ()).getAndroidUser ().getDayOfBirth ();
        if (bday != null) {
            // Full years: born in year Y and checked in year Y+20 gives 20 from the birthday in
            // that year on, and 19 before it.
            Calendar cal = Calendar.getInstance ();
            int nowYear = cal.get (Calendar.YEAR);
            cal.setTime (bday);
            try {
                selectedAge = nowYear - cal.get (Calendar.YEAR);
                // Calendar is lenient by default, so a 29 February birthday becomes 1 March in a
                // year that is not a leap year.
                cal.set (Calendar.YEAR, nowYear);
                // Compares full timestamps, so on the birthday itself the result depends on the
                // stored time of day.
                if (cal.after (Calendar.getInstance ())) {
                    selectedAge--;
                }
                // During onCreateView the age watcher is not attached yet, so the check below is
                // called directly.
                ageEditText.setText (Integer.toString (selectedAge));
                checkAgeAndGender (false);
            } catch (Exception e) {
                MyLog.error ("Wrong format of the birthday", e);
                selectedAge = 0;
            }
        }
    }

    @Override
    public void onAttach (@NonNull Context context) {
        super.onAttach (context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // If the cast fails, the error is logged and mCallback stays null.
                mCallback = (OnDataSelectedListener) activity;
            } catch (ClassCastException e) {
                MyLog.error ("The class " + activity.toString () + " must implement OnDataSelectedListener");
            }
        }
    }

    /**
     * Host contract: onGenderSelected receives MALE, FEMALE, or null when both are unchecked.
     * onAgeSelected receives the raw parsed age, which is 0 when empty or unparseable and is not
     * range-checked.
     */
    public interface OnDataSelectedListener {
        void onGenderSelected (AndroidUser.Gender gender);

        void onAgeSelected (int age);
    }
}
