/*
 * Shows a verification notice with an email icon through GamrDialog and acts as its own button
 * callback, so any button tap logs an event and dismisses. onCreateView supplies a headline, a
 * description and one button label before calling GamrDialog's onCreateView. onStart widens the
 * window and sets a fade animation when a dialog exists.
 */
package de.miralor.gamr.dialogfragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

public class PayoutFragment_VerificationDialogFragment extends GamrDialog implements
                                                                          GamrDialog.Callback {

   private static final String PREFIX = "verifivation_dialog_fragment";

   {
      // The instance initializer runs on every construction, including re-creation by the
      // framework, so each instance gets the icon and the callback.
      this.imageResId = R.drawable.email_icon;
      this.setCallback(this);
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {

      this.setTexts(this.getString(R.string.fragment_payout_verification_dialog_headline),
                    this.getString(R.string.fragment_payout_verification_description),
                    this.getString(R.string.fragment_payout_limit_not_reached_button));
      return super.onCreateView(inflater, container, savedInstanceState);
   }

   @Override
   public void onStart() {

      super.onStart();
      try {
         if (this.getDialog() != null) {
            MyLog.logUserEvent(
                PREFIX + "_on_start_user_sees_verification_dialog", this.getContext());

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
   public void onClick(int button) {

      // The button index is ignored; every button closes the dialog.
      MyLog.logUserEvent(PREFIX + "_on_click_button_clicked", this.getContext());
      this.getDialog()
          .dismiss();
   }
}
