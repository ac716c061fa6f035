/*
 * Binds the email-already-used dialog's header, description, password field and both buttons from
 * an inflated view into the fragment's fields. It wires the positive button to confirm() and the
 * negative button to cancel(), and unbind nulls all five fields.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class RegisterActivity_EmailAlreadyUsedDialog$$ViewBinder<T extends RegisterActivity_EmailAlreadyUsedDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.headerText, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.headerText, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.passwordEnter, "field 'enter'");
    target.enter = finder.castView(view, R.id.passwordEnter, "field 'enter'");
    // One lookup serves both the positiveButton field and the confirm() listener; a missing id, or
    // a view of the wrong type in castView, fails binding with the description string.
    view = finder.findRequiredView(source, R.id.positive_button, "field 'positiveButton' and method 'confirm'");
    target.positiveButton = finder.castView(view, R.id.positive_button, "field 'positiveButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "field 'negativeButton' and method 'cancel'");
    target.negativeButton = finder.castView(view, R.id.negative_button, "field 'negativeButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the fragment's references are dropped, so the destroyed view hierarchy can be collected
    // while the fragment instance lives on.
    target.headerText = null;
    target.description = null;
    target.enter = null;
    target.positiveButton = null;
    target.negativeButton = null;
  }
}
