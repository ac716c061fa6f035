/*
 * Reports the result of sending a password, using GamrDialog with an email icon and itself as the
 * button callback. By default onCreateView sets success texts with the backend user's email
 * inserted and two button labels. After setFailed, the failure texts with one button label are
 * used instead. onClick restarts at the splash screen only for the positive button in the success
 * state and dismisses in every case.
 */
package de.miralor.gamr.dialogfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.miralor.gamr.R;
import de.miralor.gamr.activities.SplashScreenActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.utils.MyLog;

public class RegisterActivity_PasswordSentDialogFragment extends GamrDialog implements
                                                                              GamrDialog.Callback {

   private static final String PREFIX = "password_sent_dialog_fragment";
   /**
    * Starts true; setFailed sets it to false, and nothing sets it back to true.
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

      // The email is read for the success description, where it fills the string's format
      // argument; it is fetched even on the failure path.
      String email = AndroidBackend.getInstance(this.getActivity())
                                   .getAndroidUser()
                                   .getEmail();

      // After setFailed its texts are kept.
      if (!this.success) {
         return super.onCreateView(inflater, container, savedInstanceState);
      }
      // Four strings here (a headline, a description and two button labels), while setFailed
      // passes only three.
      this.setTexts(this.getString(R.string.dialog_password_sent_headline_success),
                    this.getString(R.string.dialog_password_sent_description_success, email),
                    this.getString(R.string.dialog_password_sent_button),
                    this.getString(R.string.cancel)
      );

      return super.onCreateView(inflater, container, savedInstanceState);
   }

   @Override
   public void onStart() {

      super.onStart();
      try {
         if (this.getDialog() != null) {
            MyLog.logUserEvent(
                PREFIX + "_on_start_user_sees_password_sent_dialog",
                this.getContext()
            );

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
         MyLog.error("Error starting Dialog ", t);
      }
   }

   /**
    * Strings come from the given Context rather than the fragment's own resources; the failure
    * event is logged and the texts are replaced.
    */
   public void setFailed(Context c) {

      this.success = false;
      MyLog.logUserEvent(PREFIX + "_set_failed_user_sees_error", this.getContext());
      this.setTexts(c.getString(R.string.dialog_password_sent_headline_fail),
                    c.getString(R.string.dialog_password_sent_description_fail),
                    c.getString(R.string.ok)
      );
   }

   @Override
   public void onClick(int button) {

      // Only the positive button while success is still true restarts at the splash screen and
      // finishes the host activity. Any other button, or any tap after setFailed, only dismisses.
      if (button == POSITIVE_BUTTON && this.success) {
         MyLog.logUserEvent(
             PREFIX + "_on_click_button_clicked_to_start_app", this.getContext());
         // Return to app
         Intent intent = new Intent(this.getActivity(), SplashScreenActivity.class);
         // Example: a positive tap while success is true starts SplashScreenActivity, finishes the
         // host activity and then still reaches the dismiss below.
         this.startActivity(intent);
         this.getActivity()
             .finish();
      }
      this.getDialog()
          .dismiss();
   }


}
