/*
 * Looks up the request-info dialog's three text views and its confirm button in an inflated view,
 * stores the text views on the fragment and routes button taps to confirm(). unbind clears the
 * stored views again, and the fragment's onCreateView and onDestroyView trigger bind and unbind
 * through ButterKnife.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class PayoutFragment_RequestInfoDialogFragment$$ViewBinder<T extends PayoutFragment_RequestInfoDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails binding with the given description when the id is missing from the
    // layout, so every id bound here must exist in the inflated view.
    view = finder.findRequiredView(source, R.id.headerText, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.headerText, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.fragment_payout_request_succes_email_unverified, "field 'emailError'");
    target.emailError = finder.castView(view, R.id.fragment_payout_request_succes_email_unverified, "field 'emailError'");
    view = finder.findRequiredView(source, R.id.positive_button, "method 'confirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirm();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.headerText = null;
    target.description = null;
    target.emailError = null;
  }
}
