/*
 * Binds UpgradeActivity's description text view and wires the proceed button to its proceed
 * method. unbind clears only the stored field and leaves the listener on the button.
 */
package de.miralor.gamr.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

// Generated code from Butter Knife. Do not modify!
public class UpgradeActivity$$ViewBinder<T extends de.miralor.gamr.activities.UpgradeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upgrade_description, "field 'description'");
    target.description = finder.castView(view, R.id.upgrade_description, "field 'description'");
    // The button is looked up as required, so a layout without it makes binding fail. The
    // debouncing listener filters rapid repeat taps before proceed runs.
    view = finder.findRequiredView(source, R.id.proceed_button, "method 'proceed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.proceed();
        }
      });
  }

  @Override public void unbind(T target) {
    target.description = null;
  }
}
