/*
 * Lets the user re-enter a password and checks it by logging out and fetching user data again.
 * confirm stores the text as the backend user's password, calls logoutClient and then
 * getUserDataFromBackend. A needs-login response shows a wrong-password error and re-enables the
 * button. A success clears the reset-password flag, dismisses the dialog and notifies the
 * callback. cancel dismisses and notifies the same callback with no argument, so the callback
 * carries no sign of which button was used.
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
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

public class RegisterActivity_EnterPasswordDialog extends DialogFragment {

   private static final String PREFIX = "enter_password_dialog";

   /**
    * Optional; when it is null, a successful check and cancel only dismiss.
    */
   private DialogCallback callback;

   public interface DialogCallback {

      /**
       * Called after a successful check and after cancel alike.
       */
      void onButtonClick();
   }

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

   /**
    * Wired to the positive button, which is disabled while the password is checked.
    */
   @OnClick(R.id.positive_button)
   public void confirm() {
      try {
         MyLog.logUserEvent(PREFIX + "_confirm_button_clicked", this.getContext());
         this.positiveButton.setEnabled(false);

         AndroidBackend backend = AndroidBackend.getInstance(getActivity());

         // The entered text, even an empty one, is set as the user's password before the logout
         // and the fetch below.
         backend.getAndroidUser().setPassword(this.enter.getText().toString());

         // ausloggen
         backend.logoutClient(this.getActivity());
         // Only onNeedsLogin and onSuccess are handled here; any other outcome goes to
         // AndroidBackendResponse's own methods.
         backend.getUserDataFromBackend(this.getActivity(), new AndroidBackendResponse() {
            // und jetzt neu einloggen
            // falls das nicht funktioniert,
            // das passwort war wohl falsch
            @Override
            public void onNeedsLogin(String emailHash) {
               enter.setError(getString(R.string.dialog_enter_new_password_wrong_password));
               positiveButton.setEnabled(true);
            }

            @Override
            public void onSuccess() {
               enter.setError(null);
               // A successful fetch clears the reset-password preference before the dialog closes.
               SharedPreferencesHelper.setResetPassword(getActivity(), false );
               getDialog().dismiss();
               positiveButton.setEnabled(true);
               if (callback != null) {
                  callback.onButtonClick();
               }
            }

         });
      }
      catch (Throwable t) {
         MyLog.error("Error clicking Button ", t);
      }
   }

   @OnClick(R.id.negative_button)
   public void cancel() {
      try {
         MyLog.logUserEvent(PREFIX + "_cancel_button_clicked", this.getContext());
         // Cancel leaves the stored password and login state untouched; it only closes the dialog
         // and notifies.
         this.getDialog()
             .dismiss();
         if (callback != null) {
            callback.onButtonClick();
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
                PREFIX + "_on_start_user_sees_enter_password_dialog",
                this.getContext()
            );

            // Runs only when a dialog exists: it logs the view event, sets full width with wrapped
            // height and applies the fade animation.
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
         MyLog.error("Error onDestroy Dialog", t);
      }
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {

      // Same layout as the email-already-used dialog, shown with the layout's own texts because
      // none are set here.
      View rootView = inflater.inflate(R.layout.dialog_enter_new_password, container, false);
      try {
         ButterKnife.bind(this, rootView);
         // Requested right after binding, before the view is returned and the window gets its
         // content.
         this.getDialog()
             .getWindow()
             .requestFeature(Window.FEATURE_NO_TITLE);

      }
      catch (Throwable t) {
         MyLog.error("Error create Dialog View", t);
      }

      return rootView;
   }

   public void setCallback(DialogCallback callback) {

      this.callback = callback;
   }
}
