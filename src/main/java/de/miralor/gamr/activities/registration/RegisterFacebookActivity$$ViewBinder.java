/*
 * Binds the continue button of a RegisterFacebookActivity to its onClick method, after the parent
 * binder has bound the shared views. The listener is debounced, so a rapid second tap does not
 * reach onClick twice, and unbind adds nothing beyond the parent's.
 */
package de.miralor.gamr.activities.registration;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class RegisterFacebookActivity$$ViewBinder<T extends RegisterFacebookActivity> extends RegisterActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.continueButton, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(
        );
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
