/*
 * Wires the password-entry dialog's views into the fragment. It stores five views in fields,
 * attaches click handlers to both buttons and nulls all five fields in unbind.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

/**
 * The layout must contain headerText, description, passwordEnter, positive_button and
 * negative_button, or binding fails.
 */
public class RegisterActivity_EnterPasswordDialog$$ViewBinder<T extends RegisterActivity_EnterPasswordDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.headerText, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.headerText, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.passwordEnter, "field 'enter'");
    target.enter = finder.castView(view, R.id.passwordEnter, "field 'enter'");
    // positive_button is held as a field here and gets confirm() below.
    view = finder.findRequiredView(source, R.id.positive_button, "field 'positiveButton'");
    target.positiveButton = finder.castView(view, R.id.positive_button, "field 'positiveButton'");
    view = finder.findRequiredView(source, R.id.negative_button, "field 'negativeButton' and method 'cancel'");
    target.negativeButton = finder.castView(view, R.id.negative_button, "field 'negativeButton'");
    // DebouncingOnClickListener ignores further clicks until its re-enable runs on the main
    // thread, so a fast double tap calls cancel() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    // confirm() is triggered by positive_button.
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
    // Only the fragment's references are dropped; the listeners stay on the views.
    target.headerText = null;
    target.description = null;
    target.enter = null;
    target.positiveButton = null;
    target.negativeButton = null;
  }
}
