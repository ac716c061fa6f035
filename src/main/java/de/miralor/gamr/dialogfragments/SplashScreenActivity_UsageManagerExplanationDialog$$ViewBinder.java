/*
 * Binds the views of the usage-access explanation dialog. The switch_animation view is cast into
 * owlTop, and both it and positive_button get a DebouncingOnClickListener that calls the dialog's
 * onClick. As a result, tapping the animated image does the same as pressing the button.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class SplashScreenActivity_UsageManagerExplanationDialog$$ViewBinder<T extends SplashScreenActivity_UsageManagerExplanationDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.switch_animation, "field 'owlTop' and method 'onClick'");
    target.owlTop = finder.castView(view, R.id.switch_animation, "field 'owlTop'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
    view = finder.findRequiredView(source, R.id.positive_button, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  /**
   * Only owlTop is a field, so it is the only reference cleared here; the click listeners stay on
   * the views.
   */
  @Override public void unbind(T target) {
    target.owlTop = null;
  }
}
