/*
 * Shows the outcome of a payout request. onCreateView inflates the layout, binds the views and
 * reads two booleans from the fragment arguments: it swaps in failure texts when "success" is not
 * true and reveals the unverified-email notice when "email_verified" is not true. onStart sizes
 * the window and sets a fade animation, confirm logs the tap and dismisses, and onDestroyView
 * unbinds the views. Each lifecycle step catches any Throwable and logs it rather than letting it
 * reach the host.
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
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

public class PayoutFragment_RequestInfoDialogFragment extends DialogFragment {

   /**
    * Prefix for every user-event name this dialog logs, e.g.
    * "request_info_dialog_fragment_confirm_button_clicked".
    */
   private static final String PREFIX = "request_info_dialog_fragment";

   @Bind(R.id.headerText)
   TextView headerText;
   @Bind(R.id.description)
   TextView description;
   @Bind(R.id.fragment_payout_request_succes_email_unverified)
   TextView emailError;

   @OnClick(R.id.positive_button)
   public void confirm() {
      MyLog.logUserEvent(PREFIX + "_confirm_button_clicked", this.getContext());
      // Also removes the fragment when it is embedded and has no dialog.
      this.dismiss();

   }

   @Override
   public void onStart() {

      super.onStart();
      try {
         if (this.getDialog() != null) {
            MyLog.logUserEvent(
                PREFIX + "_on_start_user_sees_request_info_dialog", this.getContext());

            // Full width with the height wrapping the content, plus the fade animation; these and
            // the view event apply only when the fragment is shown as a dialog.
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
         // Nulls the bound view fields so the fragment holds no views between onDestroyView and a
         // later onCreateView.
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

      // Inflated with attachToRoot false; the framework attaches the returned view itself.
      View rootView = inflater.inflate(R.layout.dialog_fragment_payout_request_info, container,
                                       false);
      try {

         ButterKnife.bind(this, rootView);
         // requestFeature has to happen before the window gets its content, which is why it runs
         // here and not in onStart. An embedded fragment has no dialog.
         if (this.getDialog() != null) {
            this.getDialog()
                .getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);
         }

         // A missing key or bundle reads as false, so the unverified-email notice shows unless
         // the caller passes true.
         boolean emailVerified = this.getArguments() != null && this.getArguments()
                                                                .getBoolean("email_verified");

         // Example: arguments {success=true, email_verified=false} keep the layout's own texts but
         // show the email notice, while no arguments at all give the failure texts plus the
         // notice.
         boolean success = this.getArguments() != null && this.getArguments()
                                                          .getBoolean("success", false);

         if (!success) {
            this.headerText.setText(R.string.fragment_payout_request_success_info_headline_fail);
            this.description.setText(R.string.fragment_payout_request_success_info_description_fail);

         }

         if (!emailVerified) {
            this.emailError.setVisibility(View.VISIBLE);
         }

      }
      catch (Throwable t) {
         MyLog.error("Error create Dialog View", t);
      }

      return rootView;
   }

}
