/*
 * ButterKnife view binder that wires the accept and deny buttons to the fragment's accept and deny
 * methods through debouncing click listeners.
 */
package de.miralor.gamr.fragments.registration;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class RegisterActivity_SimpleOnBoardingFragment$$ViewBinder<T extends de.miralor.gamr.fragments.registration.RegisterActivity_SimpleOnBoardingFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the button is missing, with this description in its message.
    view = finder.findRequiredView(source, R.id.acceptButton, "method 'accept'");
    // DebouncingOnClickListener drops a second click that arrives before the first one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.accept();
      }
    });
    view = finder.findRequiredView(source, R.id.denyButton, "method 'deny'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deny();
      }
    });
  }

  /**
   * bind sets only click listeners and stores no fields on target, so there is nothing to clear.
   */
  @Override
  public void unbind(T target) {
  }
}
