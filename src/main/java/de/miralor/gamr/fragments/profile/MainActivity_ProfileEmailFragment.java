/*
 * Profile screen where a signed-in user edits gender, age, email and password and sends the
 * changes to the backend. onCreateView binds the views, snapshots the stored user into the initial
 * fields through initAndStoreValues, copies them into the selected fields, and registers text and
 * checkbox listeners that keep the selected values current and drive changeButton through
 * updateChangeButton. changeDetails validates age and email, then takes one path: a password
 * change with or without email re-registration, an email-only re-registration, or separate age and
 * gender updates. Outcomes come back through the UserCredentialsManagerEmail.ActionListener
 * methods and AndroidBackendResponse callbacks, which show dialogs, set button states or take a
 * new snapshot.
 */
package de.miralor.gamr.fragments.profile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_EmailAlreadyUsedDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_EnterPasswordDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_PasswordSentDialogFragment;
import de.miralor.gamr.dialogfragments.RegisterActivity_VerificationRequestedDialog;
import de.miralor.gamr.usercredentialsmanager.UserCredentialsManagerEmail;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

public class MainActivity_ProfileEmailFragment extends Fragment implements UserCredentialsManagerEmail.ActionListener {
    /**
     * Prepended to each user event logged here, e.g.
     * "profil_email_fragment_verify_button_clicked".
     */
    private static final String PREFIX="profil_email_fragment";
    @Bind(R.id.scrollView) ScrollView scrollView;
    @Bind(R.id.maleCheckBox) CheckBox maleCheckBox;
    @Bind(R.id.maleText) TextView maleText;
    @Bind(R.id.femaleCheckBox) CheckBox femaleCheckBox;
    @Bind(R.id.femaleText) TextView femaleText;
    @Bind(R.id.ageEditText) EditText ageEditText;
    @Bind(R.id.editEmail) EditText editEmail;
    @Bind(R.id.emailRepeatLayout) TextInputLayout emailRepeatLayout;
    @Bind(R.id.editRepeatEmail) EditText editRepeatEmail;
    @Bind(R.id.editPassword) EditText editPassword;
    @Bind(R.id.passwordRepeatLayout) TextInputLayout passwordRepeatLayout;
    @Bind(R.id.editRepeatPassword) EditText editRepeatPassword;
    @Bind(R.id.oldPasswordLayout) TextInputLayout oldPasswordLayout;
    @Bind(R.id.editOldPassword) EditText editOldPassword;
    @Bind(R.id.changeEmailProfileButton) Button changeButton;
    @Bind(R.id.sendAgainButton) Button sendAgainButton;


    /**
     * The initial fields hold the values last loaded from the AndroidUser and the selected fields
     * hold the form's current values; updateChangeButton compares them pair by pair.
     */
    private AndroidUser.Gender initialGender;
    private int initialAge;
    private String initialEmail;
    private String initialPassword;
    private AndroidUser.Gender selectedGender;
    private int selectedAge;
    private String selectedEmail;
    private String selectedPassword;
    /**
     * Resolved from resources in onCreateView; they are 0 until then.
     */
    int maleColorSelected;
    int femaleColorSelected;
    int colorNotSelected;
    /**
     * Age range accepted by checkAge, 14 to 90 inclusive.
     */
    public static final int MIN_AGE=14;
    public static final int MAX_AGE=90;
    /**
     * Created in onCreateView with this fragment as its listener, so its results arrive in the
     * ActionListener methods at the end of the class.
     */
    private UserCredentialsManagerEmail manager;
    /**
     * Built once per view creation and shown from onUserPasswordChange; its button takes a new
     * snapshot of the user's values.
     */
    private GamrDialog successDialog;
    /**
     * Set just before registerUser or sendEmailVerification; onEmailVerificationSend shows the
     * confirmation dialog only while it is true and then resets it.
     */
    public boolean waitForVerificationDialog=false;
    /**
     * Starts true and becomes false after a manual verify. onEmailVerificationSend enables
     * sendAgainButton with this value, so after verify → onError → sendEmailVerification the
     * button stays disabled.
     */
    private boolean canVerify=true;

    /**
     * Create the view and register the listeners of its inputs
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation throws, rootView stays null and the catch below returns null.
        View rootView=null;
        // Any failure during setup is logged and the view inflated so far is returned, possibly
        // without all listeners attached.
        try {
            rootView=inflater.inflate(R.layout.fragment_profile_email, container, false);

            ButterKnife.bind(this,rootView);

            this.successDialog=GamrDialog.getDialog(R.layout.dialog_default,
                    getString(R.string.dialog_profile_change_success_header),
                    getString(R.string.dialog_profile_change_success_description),
                    getString(R.string.ok));
            this.successDialog.setCancelOnTouchOutside(false);
            this.successDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    // Permissions are requested first only when the dialog was shown under the tag
                    // "register"; in every case the form is then reset to the user's stored
                    // values.
                    if(successDialog.getTag().equals("register")){
                        manager.requestPermissions(getActivity());
                    }
                    // Taking a new snapshot makes updateChangeButton compare against the values
                    // that were just saved.
                    initAndStoreValues();
                    if(MainActivity_ProfileEmailFragment.this.successDialog!=null) {
                        MainActivity_ProfileEmailFragment.this.successDialog.dismiss();
                    }
                }
            });

            manager = new UserCredentialsManagerEmail(this);
            manager.init(getActivity());
            // initAndStoreValues below sets every selected value equal to its initial value, so
            // its updateChangeButton(false) calls leave the button disabled.
            changeButton.setEnabled(false);
            // Runs before any text watcher is attached, so the setText calls inside it trigger no
            // listener on this first pass.
            initAndStoreValues();
            /**
             * Add TEXT CHANGE LISTENERS
             */
            editEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Typing the stored address back hides the repeat field and disables
                    // sendAgainButton; any other text shows the repeat field and enables
                    // sendAgainButton.
                    if(charSequence.toString().equals(initialEmail)){
                        sendAgainButton.setEnabled(false);
                        emailRepeatLayout.setVisibility(View.GONE);
                    }else{
                        sendAgainButton.setEnabled(true);
                        emailRepeatLayout.setVisibility(View.VISIBLE);
                    }
                    selectedEmail=charSequence.toString();
                    // With force false the button is enabled only when some selected value differs
                    // from its initial value.
                    updateChangeButton(false);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            editPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Any password keystroke shows the repeat field, and only initAndStoreValues
                    // hides it again.
                    passwordRepeatLayout.setVisibility(View.VISIBLE);
                    // The old-password field appears only when the manager reports a changed
                    // password and a finished registration; nothing in this fragment hides it
                    // afterwards.
                    if(manager.hasPasswordChanged(getActivity(),editPassword.getText().toString())&&manager.isRegistrationDone(getActivity())){
                        if(oldPasswordLayout!=null){
                            oldPasswordLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    selectedPassword=charSequence.toString();
                    // Forced, so password edits always enable the button, even if the same
                    // password is retyped.
                    updateChangeButton(true);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            editRepeatPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Edits to the repeat or old password fields also force-enable the button.
                    updateChangeButton(true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            editOldPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateChangeButton(true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            Resources resources = getActivity().getResources();
            maleColorSelected = resources.getColor(R.color.color_primary);
            femaleColorSelected = resources.getColor(R.color.pink_500);
            colorNotSelected=resources.getColor(R.color.text_dark_secondary);

            // The two listeners keep the boxes exclusive. Checking female calls femaleActive,
            // which unchecks male; male's listener then sees isChecked false with female checked
            // and does nothing. If male is unchecked directly while female is also unchecked, both
            // labels turn grey, but selectedGender keeps its last value, e.g. MALE.
            femaleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        femaleActive();
                    }else {
                        if (!maleCheckBox.isChecked()) {
                            maleInactive();
                        }
                    }
                }
            });

            maleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        maleActive();
                    }else {
                        if (!femaleCheckBox.isChecked()) {
                            femaleInactive();
                        }
                    }
                }
            });
            // Applies the label colours directly because the checkbox listeners were not attached
            // yet when initAndStoreValues checked the box, and setChecked on a box that is already
            // checked fires no listener.
            if(selectedGender!=null) {
                if (selectedGender == AndroidUser.Gender.MALE) {
                    maleCheckBox.setChecked(true);
                    femaleCheckBox.setChecked(false);
                    femaleText.setTextColor(colorNotSelected);
                    maleText.setTextColor(maleColorSelected);
                } else if (selectedGender == AndroidUser.Gender.FEMALE) {
                    femaleCheckBox.setChecked(true);
                    maleCheckBox.setChecked(false);
                    maleText.setTextColor(colorNotSelected);
                    femaleText.setTextColor(femaleColorSelected);
                }
            }
            ageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Empty or non-numeric text, e.g. a cleared field, sets selectedAge to 0,
                    // which checkAge rejects when the form is submitted.
                    try{
                        selectedAge=Integer.parseInt(s.toString());
                    }catch (NumberFormatException e){
                        MyLog.info("NumberFormatException. Setting age to 0: "+e.getMessage());
                        selectedAge=0;
                    }
                    // With false, checkAge only clears an error left from a failed submit; it
                    // never shows one while the user is typing.
                    checkAge(false);
                    updateChangeButton(false);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Asynchronous: sendAgainButton becomes visible only if the backend reports the
            // address as unverified.
            setVerifiedButton();

            manager.refresh(getActivity());
        } catch (Throwable t) {
            MyLog.error("Error create MainActivity_ProfileEmailFragment View", t);
        }
        return rootView;
    }

    /**
     * Enabled when force is set or any of the four pairs differs. Example: initialAge 25, typing
     * 26 enables it; typing 25 again with the other values unchanged disables it.
     */
    private void updateChangeButton(boolean force) {
        if (initialGender==selectedGender&&initialAge==selectedAge&&initialEmail.equals(selectedEmail)&&initialPassword.equals(selectedPassword)&&!force){
            changeButton.setEnabled(false);
        }else{
            changeButton.setEnabled(true);
        }
    }

    /**
     * Unchecking male here fires male's listener with false; female is already checked, so the
     * labels are not greyed.
     */
    private void femaleActive() {
        maleCheckBox.setChecked(false);
        maleText.setTextColor(colorNotSelected);
        femaleText.setTextColor(femaleColorSelected);
        selectedGender=AndroidUser.Gender.FEMALE;
    }

    private void maleActive() {
        femaleCheckBox.setChecked(false);
        femaleText.setTextColor(colorNotSelected);
        maleText.setTextColor(maleColorSelected);
        selectedGender=AndroidUser.Gender.MALE;
    }
    /**
     * Both inactive methods grey both labels and leave selectedGender unchanged.
     */
    private void femaleInactive() {
        maleText.setTextColor(colorNotSelected);
        femaleText.setTextColor(colorNotSelected);
    }
    private void maleInactive() {
        maleText.setTextColor(colorNotSelected);
        femaleText.setTextColor(colorNotSelected);
    }
    /**
     * setChecked runs the checkbox listener synchronously, so selectedGender is already updated
     * when updateChangeButton compares it. initAndStoreValues also calls this method, which logs
     * the click event as well.
     */
    @OnClick(R.id.maleLayout)
    public void activateMale(){
        try{
            MyLog.logUserEvent(PREFIX+"_activate_male_button_clicked", getContext());
            maleCheckBox.setChecked(true);
            updateChangeButton(false);
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }
    @OnClick(R.id.femaleLayout)
    public void activateFemale(){
        try{
            MyLog.logUserEvent(PREFIX+"_activate_female_button_clicked", getContext());
            femaleCheckBox.setChecked(true);
            updateChangeButton(false);
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }
    @OnClick(R.id.changeEmailProfileButton)
    public void changeDetails(){
        try {
            MyLog.logUserEvent(PREFIX+"_change_details_button_clicked", getContext());
            // Age and gender are written into this user object below before any backend call.
            AndroidUser user=AndroidBackend.getInstance(getActivity()).getAndroidUser();

            // Stops with an age error for ages below 14, above 90 or not above 0, then with an
            // email error for a bad format or a mismatch with a visible repeat field.
            if(checkAge(true)){
                if(checkEmail(selectedEmail)){
                    editEmail.setError(null);
                    editRepeatEmail.setError(null);
                    editPassword.setError(null);
                    editRepeatPassword.setError(null);
                    // Disabled so the form is not submitted twice while requests are running;
                    // callbacks and later edits enable it again.
                    changeButton.setEnabled(false);
                    //-----------------------Age and Gender-------------------------------------------
                    if(selectedGender!=initialGender||selectedAge!=initialAge) {
                        user.setDayOfBirth(FormatUtils.ageToDate(selectedAge));
                        user.setGender(selectedGender);
                        user.setSqlUpdateNeeded(true);
                    }
                    //--------------------------Password----------------------------------------------
                    if(manager.hasPasswordChanged(getActivity(),selectedPassword)){
                        // Stays empty when the old-password view is unbound.
                        String oldPassword="";
                        if(editOldPassword!=null){
                            oldPassword=editOldPassword.getText().toString();
                        }
                        // checkPassword requires a non-empty password that matches the repeat
                        // field, plus a correct old password whenever that field is visible.
                        if(checkPassword(getActivity(),selectedPassword, oldPassword)){ //The new password is valid and entered equally in both inputs
                            if(manager.hasEmailChanged(getActivity(),selectedEmail)) {//The email address was changed as well, so it needs to be verified
                                if(!checkEmail(selectedEmail)||!checkPassword(getActivity(),selectedPassword, oldPassword)){
                                    return;
                                }
                                // Makes onEmailVerificationSend show the verification dialog for
                                // this registration.
                                waitForVerificationDialog=true;
                                manager.registerUser(getActivity(),selectedEmail,selectedPassword);
                            }else{
                                if(!checkPassword(getActivity(),selectedPassword, oldPassword)) { //Only the password was changed (not the email address)
                                    return;
                                }
                                manager.changePassword(getActivity(), selectedPassword, oldPassword);
                            }
                            // checkPassword enabled the button again; it stays off until the answer.
                            changeButton.setEnabled(false);
                            MyLog.logUserEvent(PREFIX+"_change_details_user_changed_password", getContext());
                        }
                    }else if(manager.hasEmailChanged(getActivity(),selectedEmail)){ //Only the email address was changed
                        if(checkEmail(selectedEmail)){
                            waitForVerificationDialog=true;
                            manager.registerUser(getActivity(),selectedEmail,selectedPassword);
                        }
                    }else if(selectedGender!=initialGender||selectedAge!=initialAge) { //Only update the DoB and Gender if necessary. The user Object was already updated several lines before
                        // Age and gender are sent as two independent requests, and each onSuccess
                        // moves its own initial value. Example: age 25→30 with gender unchanged;
                        // the age success sets initialAge 30, and with the other pairs equal the
                        // button is disabled. Neither callback overrides onError, so nothing here
                        // enables the button again after a failure.
                        AndroidBackend.getInstance(getActivity()).setAndroidUserDayOfBirth(getActivity(), FormatUtils.ageToDate(selectedAge), new AndroidBackendResponse() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                                initialAge = selectedAge;
                                MyLog.logUserEvent(PREFIX+"_change_details_user_changed_age_to_" + selectedAge, getContext());
                                updateChangeButton(false);
                            }
                        });
                        // A user without a stored gender may change only the age.
                        if(selectedGender!=null) {
                            AndroidBackend.getInstance(getActivity()).setAndroidUserGender(getActivity(), selectedGender, new AndroidBackendResponse() {
                                @Override
                                public void onSuccess() {
                                    super.onSuccess();
                                    initialGender = selectedGender;
                                    MyLog.logUserEvent(PREFIX+"_change_details_user_changed_gender_to_" + selectedGender.name(), getContext());
                                    updateChangeButton(false);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }
    @OnClick(R.id.sendAgainButton)
    public void verify(){
        MyLog.logUserEvent(PREFIX+"_verify_button_clicked", getContext());
        sendAgainButton.setEnabled(false);
        canVerify=false;
        AndroidBackend.getInstance(getActivity()).isEmailVerified(getActivity(), new AndroidBackendResponse() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                waitForVerificationDialog=true;
                manager.sendEmailVerification(getActivity());
            }
        });

    }
    /**
     * Checks run in order, and a later match overwrites the message: age 0 first gets "too young",
     * then "not valid number"; 95 gets "too old"; 14 and 90 pass. With errorMessage false the
     * method always clears the error and returns true.
     */
    private boolean checkAge(boolean errorMessage){
        String message="";

        if(selectedAge<MIN_AGE){
            message=getString(R.string.activity_register_gender_error_too_young);
        }else{
            if(selectedAge>MAX_AGE){
                message=getString(R.string.activity_register_gender_error_too_old);
            }
        }
        if(selectedAge<=0){
            message=getString(R.string.activity_register_gender_error_not_valid_number);
        }
        if(errorMessage&&!message.isEmpty()){
            ageEditText.setError(message);
            return false;
        }else{
            ageEditText.setError(null);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(SharedPreferencesHelper.getResetPassword(getActivity(),false)){
            RegisterActivity_EnterPasswordDialog enterPasswordDialog=new RegisterActivity_EnterPasswordDialog();
            enterPasswordDialog.show(getActivity().getSupportFragmentManager(),"");
        }
    }

    /**
     * unbind views
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Nulls the bound view fields, which is why asynchronous callbacks that touch views
            // must tolerate null.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy ProfileEmailFragment", t);
        }
    }

    /**
     * Takes a new snapshot of the stored user in onCreateView, after the success dialog and after
     * re-registration.
     */
    private void initAndStoreValues() {

        AndroidUser user=AndroidBackend.getInstance(getActivity()).getAndroidUser();
        // Disabled here; it is enabled again only by the email watcher, setVerifiedButton's
        // onError or the verification callbacks.
        sendAgainButton.setEnabled(false);

        /**
         * Store initial values
         */
        initialGender=user.getGender();
        initialAge = FormatUtils.dateToAge(user.getDayOfBirth());
        initialEmail = user.getEmail();
        initialPassword=user.getPassword();

        /**
         * Set initial values
         */
        selectedGender=initialGender;
        selectedAge=initialAge;
        selectedEmail=initialEmail;
        selectedPassword=initialPassword;

        // A null gender checks neither box, so the labels keep their colours.
        if(selectedGender==AndroidUser.Gender.FEMALE) {
            activateFemale();
        }else{
            if(selectedGender==AndroidUser.Gender.MALE){
                activateMale();
            }
        }
        // On later calls the watchers are attached, so these setText calls recompute selectedAge
        // and, because the email text equals initialEmail, hide the repeat field and disable
        // sendAgainButton.
        ageEditText.setText(String.valueOf(selectedAge));
        editEmail.setText(selectedEmail);

        // The password fields keep their text and the old-password field keeps its visibility.
        emailRepeatLayout.setVisibility(View.GONE);
        passwordRepeatLayout.setVisibility(View.GONE);
        getActivity().setTitle(R.string.fragment_title_user);
    }

    private boolean checkEmail(String email){
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            editEmail.setError(getString(R.string.fragment_user_email_error));
            editEmail.requestFocus();
            scrollView.scrollTo(0, editEmail.getBottom());
        }else{
            if(emailRepeatLayout.getVisibility()==View.VISIBLE&&editEmail!=null&&!editEmail.getText().toString().isEmpty()&&editRepeatEmail!=null&&!editRepeatEmail.getText().toString().isEmpty()
                    ){
                if(email.equalsIgnoreCase(editRepeatEmail.getText().toString())){
                    editRepeatEmail.setError(null);
                    return true;
                 }else{
                    editRepeatEmail.setError(getString(R.string.fragment_user_email_repeat_error));
                    editRepeatEmail.requestFocus();
                    emailRepeatLayout.setVisibility(View.VISIBLE);
                    scrollView.scrollTo(0, editRepeatEmail.getBottom());
                }
            }else{
                return true;
            }

        }
        return false;
    }

    /**
     * Checks run in order and stop at the first failure: an empty password, a mismatch with the
     * repeat field (which is then made visible), then a visible old-password field holding an
     * empty password or one different from the stored password.
     */
    private boolean checkPassword(Context c, String password, String oldPassword){
        if (password.isEmpty()) {
            editPassword.setError(getString(R.string.fragment_user_password_error));
            editPassword.requestFocus();
            scrollView.scrollTo(0, editPassword.getBottom());
        } else {
            if (!password.equals(editRepeatPassword.getText().toString())) {
                editRepeatPassword.setError(getString(R.string.fragment_user_password_repeat_error));
                editRepeatPassword.requestFocus();
                passwordRepeatLayout.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, editRepeatPassword.getBottom());
            }else{
                if(oldPasswordLayout!=null&&oldPasswordLayout.getVisibility()==View.VISIBLE&&oldPassword!=null&&(oldPassword.isEmpty()||!oldPassword.equals(AndroidBackend.getInstance(c).getAndroidUser().getPassword()))){
                    if(editOldPassword!=null){
                        editOldPassword.setError(getString(R.string.fragment_user_old_password_error));
                        editOldPassword.requestFocus();
                        scrollView.scrollTo(0, editOldPassword.getBottom());
                    }
                }else {
                    // The new password differs from the initial one here, so this call usually
                    // enables changeButton; changeDetails disables it again after sending.
                    updateChangeButton(false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An error from isEmailVerified counts as unverified: onSuccess hides and disables
     * sendAgainButton, and onError shows and enables it.
     */
    private void setVerifiedButton() {
        AndroidBackend.getInstance(getActivity()).isEmailVerified(getActivity(), new AndroidBackendResponse() {
            @Override
            public void onSuccess() {
                // The button is gone once the user left the screen.
                if (sendAgainButton != null) {
                    sendAgainButton.setVisibility(View.GONE);
                    sendAgainButton.setEnabled(false);
                }
            }

            @Override
            public void onError(Exception e) {
                if (sendAgainButton != null) {
                    sendAgainButton.setVisibility(View.VISIBLE);
                    sendAgainButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * UserCredentialsManager Override stuff
     */
    @Override
    public void onEmailLogin() {
        // Logging in is not a profile change, so the button stays off.
        changeButton.setEnabled(false);
        manager.requestPermissions(getActivity());
    }

    @Override
    public void onEmailLoginError() {
        changeButton.setEnabled(false);
    }

    @Override
    public void onEmailRegister() {
        // After re-registration, permissions are requested and the new address becomes the initial
        // email.
        manager.requestPermissions(getActivity());
        initAndStoreValues();
    }

    @Override
    public void onEmailRegisterError() {
        changeButton.setEnabled(false);
    }

    @Override
    public void onEmailPasswordReset() {
        changeButton.setEnabled(false);
    }

    @Override
    public void onEmailPasswordResetError() {
        // Shows the failure variant of the password-sent dialog and enables the button again for a
        // retry.
        RegisterActivity_PasswordSentDialogFragment failDialog=new RegisterActivity_PasswordSentDialogFragment();
        failDialog.setFailed(getActivity());
        failDialog.show(getChildFragmentManager(),"");
        changeButton.setEnabled(true);
    }

    @Override
    public void onEmailPasswordChangeError() {
        // Enables the button again so the user can retry the password change.
        changeButton.setEnabled(true);
    }

    @Override
    public void onEmailPasswordChangeAddressWrong() {
        changeButton.setEnabled(false);
    }

    @Override
    public void onEmailNeedsLogin(String emailHash) {
    }

    @Override
    public void onEmailNeedsEmailVerification() {

    }

    @Override
    public void onEmailVerifified() {

    }

    @Override
    public void onEmailVerificationSend() {

        // The dialog appears only for requests made from this screen, i.e. after registerUser or
        // verify set the flag.
        if(waitForVerificationDialog) {
            RegisterActivity_VerificationRequestedDialog verDialog = new RegisterActivity_VerificationRequestedDialog();
            verDialog.setTexts(null, getString(R.string.dialog_verification_requested_description_success, AndroidBackend.getInstance(getActivity()).getAndroidUser().getEmail()), null);
            verDialog.show(getChildFragmentManager(), "");
            // Stays disabled after a manual verify because canVerify is then false.
            sendAgainButton.setEnabled(canVerify);
            waitForVerificationDialog = false;
        }
        ((MainActivity)getActivity()).setEmail(selectedEmail);

    }

    @Override
    public void onEmailVerificationSendError() {

        RegisterActivity_VerificationRequestedDialog verFailedDialog = new RegisterActivity_VerificationRequestedDialog();
        verFailedDialog.setFailed(getActivity());
        verFailedDialog.show(getChildFragmentManager(), "");
        sendAgainButton.setEnabled(true);
    }

    @Override
    public void onUserPasswordChange() {
        // Shown with an empty tag, so its callback skips the permission request and only takes a
        // new snapshot.
        if(successDialog!=null) {
            successDialog.show(getChildFragmentManager(), "");
        }
        changeButton.setEnabled(false);
    }

    @Override
    public void onEmailAlreadyTaken() {
        RegisterActivity_EmailAlreadyUsedDialog dialog=new RegisterActivity_EmailAlreadyUsedDialog();
        dialog.setCallback(new RegisterActivity_EmailAlreadyUsedDialog.DialogCallback() {
            @Override
            public void onButtonClick(boolean success) {
                if(success){
                    onEmailRegister();
                }
            }
        });
        dialog.show(getChildFragmentManager(),"");
    }
}
