/*
 * Reports whether a verification email was requested, as a GamrDialog with an email icon that
 * handles its own button taps. Unless setFailed ran first, onCreateView sets the success headline,
 * a description carrying the backend user's email and an OK label. After setFailed, the failure
 * headline and description stay, with a null button label. onStart widens the window and sets a
 * fade animation, and any button tap logs an event and dismisses.
 */
package de.miralor.gamr.dialogfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.utils.MyLog;

public class RegisterActivity_VerificationRequestedDialog extends GamrDialog implements
                                                                             GamrDialog
                                                                             .Callback {


   private static final String PREFIX = "verifiction_request_dialog";
   /**
    * Starts true and is changed only by setFailed, whose texts onCreateView then keeps.
    */
   private boolean success = true;
   {
      this.imageResId = R.drawable.email_icon;
      this.setCallback(this);
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {

      // Read on every call, even when success is false and the email goes unused.
      String email = AndroidBackend.getInstance(this.getActivity())
                                   .getAndroidUser()
                                   .getEmail();
      // Example: a fresh instance shows the success texts, but after setFailed(context) this check
      // is false and the texts from setFailed reach the parent's onCreateView.
      if (this.success) {
         this.setTexts(this.getString(R.string.dialog_verification_requested_headline_success),
                       this.getString(R.string.dialog_verification_requested_description_success, email),
                       this.getString(R.string.ok)
         );
      }
      return super.onCreateView(inflater, container, savedInstanceState);
   }

   @Override
   public void onStart() {

      super.onStart();
      try {
         if (this.getDialog() != null) {
            MyLog.logUserEvent(
                PREFIX + "_on_start_user_sees_verification_requested_dialog",
                this.getContext());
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

   /**
    * Takes a Context so it can run before attachment. onClick behaves the same after a failure.
    */
   public void setFailed(Context c) {

      this.success = false;
      MyLog.logUserEvent(
          PREFIX + "_set_failed_user_sees_verification_requested_dialog", this.getContext()
      );
      // The third argument is null, so the failure state supplies no button label, unlike the
      // success state's OK label.
      this.setTexts(c.getString(R.string.dialog_verification_requested_headline_fail),
                    c.getString(R.string.dialog_verification_requested_description_fail), null
      );
   }

   @Override
   public void onClick(int button) {

      MyLog.logUserEvent(PREFIX + "_on_click_button_clicked", this.getContext());
      // The button index is ignored, so every button just closes the dialog.
      this.getDialog()
          .dismiss();
   }
}
