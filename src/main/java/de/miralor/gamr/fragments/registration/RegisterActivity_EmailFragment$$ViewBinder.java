/*
 * Connects the email page to its layout: bind finds the required emailEditText view in the source
 * and casts it into the target's field, and unbind sets that field back to null.
 */
package de.miralor.gamr.fragments.registration;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class RegisterActivity_EmailFragment$$ViewBinder<T extends RegisterActivity_EmailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.emailEditText, "field 'emailEditText'");
    target.emailEditText = finder.castView(view, R.id.emailEditText, "field 'emailEditText'");
  }

  @Override public void unbind(T target) {
    target.emailEditText = null;
  }
}
