/*
 * Connects the payout dialog's views to its fields and to its click methods. bind finds each of
 * the eight required views in the source, casts it into the matching field, and hooks three of
 * them to methods through debouncing listeners: the email field to edit, the positive button to
 * confirm and the negative button to cancel. unbind nulls all eight fields. The dialog calls bind
 * from onCreateView and unbind from onDestroyView.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class PayoutFragment_PayoutDialogFragment$$ViewBinder<T extends de.miralor.gamr.dialogfragments.PayoutFragment_PayoutDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The email field is also a click target. The dialog's onCreateView later sets its own
    // listener on this view, and that listener replaces this one.
    view = finder.findRequiredView(source, R.id.payoutEmail, "field 'editEmail' and method 'edit'");
    target.editEmail = finder.castView(view, R.id.payoutEmail, "field 'editEmail'");
    // The debouncing listener ignores clicks that follow each other too quickly, which keeps one
    // tap from running a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.edit();
      }
    });
    // A missing id makes binding throw an exception quoting the field name, so the layout must
    // contain every one of these views.
    view = finder.findRequiredView(source, R.id.payoutEmailRepeat, "field 'editRepeatEmail'");
    target.editRepeatEmail = finder.castView(view, R.id.payoutEmailRepeat, "field 'editRepeatEmail'");
    view = finder.findRequiredView(source, R.id.headerText, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.headerText, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.payout_description, "field 'payoutDescription'");
    target.payoutDescription = finder.castView(view, R.id.payout_description, "field 'payoutDescription'");
    view = finder.findRequiredView(source, R.id.positive_button, "field 'positiveButton' and method 'confirm'");
    target.positiveButton = finder.castView(view, R.id.positive_button, "field 'positiveButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "field 'cancelButton' and method 'cancel'");
    target.cancelButton = finder.castView(view, R.id.negative_button, "field 'cancelButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.cancel();
      }
    });
    view = finder.findRequiredView(source, R.id.logoView, "field 'logoView'");
    target.logoView = finder.castView(view, R.id.logoView, "field 'logoView'");
  }

  /**
   * The listeners stay on the views, so only the field references are released.
   */
  @Override public void unbind(T target) {
    target.editEmail = null;
    target.editRepeatEmail = null;
    target.headerText = null;
    target.description = null;
    target.payoutDescription = null;
    target.positiveButton = null;
    target.cancelButton = null;
    target.logoView = null;
  }
}
