/*
 * Collects a password and re-registers the backend user by email with it. onCreateView binds a
 * layout shared with the password-entry dialog and replaces its texts. confirm checks the entry,
 * stores it on the backend user with the email-changed flag set and calls registerClient. The
 * response either shows an error and re-enables the button, or dismisses and reports true to the
 * DialogCallback, while cancel dismisses and reports false.
 */
package de.miralor.gamr.dialogfragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.MyLog;

public class RegisterActivity_EmailAlreadyUsedDialog extends DialogFragment {

   private static final String PREFIX = "enter_password_email_already_used_dialog";

   /**
    * Optional listener for the outcome; when it is null, taps only dismiss.
    */
   private DialogCallback callback;

   @Bind(R.id.headerText)
   TextView headerText;
   @Bind(R.id.description)
   TextView description;
   @Bind(R.id.passwordEnter)
   EditText enter;
   @Bind(R.id.positive_button)
   Button positiveButton;
   @Bind(R.id.negative_button)
   Button negativeButton;

   @OnClick(R.id.positive_button)
   public void confirm() {
      try {
         MyLog.logUserEvent(PREFIX + "_confirm_button_clicked", this.getContext());
         // Disabled for the length of the request so a second tap cannot start another
         // registration; the empty-input check and both failure callbacks turn it back on.
         this.positiveButton.setEnabled(false);
         this.enter.setError(null);
         // Only an empty entry is rejected here; a single space, for example, passes and is left
         // to the backend.
         if (this.enter.getText()
                       .toString()
                       .isEmpty()) {
            this.enter.setError(this.getString(R.string.dialog_enter_new_password_wrong_password));
            this.positiveButton.setEnabled(true);
         }
         else {

            // The password and the email-changed flag are set on the user object from
            // AndroidBackend before registerClient, which is passed that same password.
            AndroidUser user = AndroidBackend.getInstance(getActivity())
                                             .getAndroidUser();

            user.setPassword(this.enter.getText()
                                       .toString());
            user.setEmailChanged(true);
            AndroidBackend.getInstance(getActivity())
                          .registerClient(this.getActivity(), AndroidUser.LoginMethod.EMAIL,
                                          user.getPassword(),
                                          new AndroidBackendResponse() {

                                             @Override
                                             public void onEmailAlreadyTaken() {

                                                // A taken email and any error both show the same
                                                // wrong-password message and allow another try.
                                                enter.setError(getString(
                                                    R.string.dialog_enter_new_password_wrong_password));
                                                positiveButton.setEnabled(true);
                                             }

                                             @Override
                                             public void onError(Exception e) {

                                                enter.setError(getString(
                                                    R.string.dialog_enter_new_password_wrong_password));
                                                positiveButton.setEnabled(true);
                                             }

                                             @Override
                                             public void onSuccess() {

                                                enter.setError(null);
                                                // The dialog is dismissed before notifying, so the
                                                // host receives true only once the dialog is
                                                // closing.
                                                getDialog().dismiss();
                                                if (callback != null) {
                                                   callback.onButtonClick(true);
                                                }
                                             }
                                          }
                          );


         }
      }
      catch (Throwable t) {
         MyLog.error("Error clicking Button ", t);
      }
   }

   @OnClick(R.id.negative_button)
   public void cancel() {
      try {
         MyLog.logUserEvent(PREFIX + "_cancel_button_pressed", this.getContext());
         this.getDialog()
             .dismiss();
         if (callback != null) {
            callback.onButtonClick(false);
         }
      }
      catch (Throwable t) {
         MyLog.error("Error clicking Button ", t);
      }
   }

   @Override
   public void onStart() {

      super.onStart();
      try {
         if (this.getDialog() != null) {
            MyLog.logUserEvent(
                PREFIX + "_on_start_user_sees_email_already_used_dialog",
                this.getContext()
            );

            // Full width, content height and the fade animation are applied only when the fragment
            // is shown as a dialog, and the view event is logged only in that case.
            this.getDialog()
                .getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                           WindowManager.LayoutParams.WRAP_CONTENT);
            this.getDialog()
                .getWindow()
                .setWindowAnimations(R.style.dialog_animation_fade);
         }
      }
      catch (Throwable t) {
         MyLog.error("Error on start Dialog", t);
      }
   }

   @Override
   public void onDestroyView() {

      super.onDestroyView();
      try {
         ButterKnife.unbind(this);
      }
      catch (Throwable t) {
         MyLog.error("Error ondestroy Dialog", t);
      }
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {

      // Reuses the password-entry layout; the texts set below turn it into the email-already-used
      // variant.
      View rootView = inflater.inflate(R.layout.dialog_enter_new_password, container, false);
      try {

         ButterKnife.bind(this, rootView);
         // FEATURE_NO_TITLE is requested while the window has no content yet. Any exception here
         // is caught below and logged, and the inflated view is still returned.
         this.getDialog()
             .getWindow()
             .requestFeature(Window.FEATURE_NO_TITLE);

         this.headerText.setText(R.string.dialog_emailalreadyused_new_password_headline);
         this.description.setText(R.string.dialog_emailalreadyused_new_password_description);
         this.enter.setHint(R.string.dialog_emailalreadyused_new_password_hint);

      }
      catch (Throwable t) {
         MyLog.error("Error create Dialog View", t);
      }

      return rootView;
   }

   /**
    * Replaces any earlier callback; passing null stops the outcome reports.
    */
   public void setCallback(DialogCallback callback) {

      this.callback = callback;
   }

   /**
    * Receives true after a successful registration with the entered password and false after
    * cancel.
    */
   public interface DialogCallback {

      public void onButtonClick(boolean enteredNewEmail);
   }
}
