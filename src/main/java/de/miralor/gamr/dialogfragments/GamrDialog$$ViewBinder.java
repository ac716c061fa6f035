/*
 * Connects a GamrDialog's view fields and its two button click handlers to the views of an
 * inflated layout, and clears those fields again on unbind. bind looks up each id in turn and
 * fails with the quoted field description if a view is missing. It casts each view into the
 * target's field, and for the two buttons it also installs a listener that calls the dialog's
 * matching click method.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class GamrDialog$$ViewBinder<T extends GamrDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.headerText, "field 'header'");
    target.header = finder.castView(view, R.id.headerText, "field 'header'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.logoView, "field 'icon'");
    target.icon = finder.castView(view, R.id.logoView, "field 'icon'");
    view = finder.findRequiredView(source, R.id.positive_button, "field 'positiveButton' and method 'clickPositiveButton'");
    target.positiveButton = finder.castView(view, R.id.positive_button, "field 'positiveButton'");
    // The debouncing listener ignores rapid repeated taps, so one quick double tap does not call
    // the click handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickPositiveButton();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "field 'negativeButton' and method 'clickNegativeButton'");
    target.negativeButton = finder.castView(view, R.id.negative_button, "field 'negativeButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickNegativeButton();
      }
    });
  }

  /**
   * Nulls every bound view so the dialog stops referencing a destroyed view hierarchy; this runs
   * when the dialog calls ButterKnife.unbind in onDestroyView.
   */
  @Override public void unbind(T target) {
    target.header = null;
    target.description = null;
    target.icon = null;
    target.positiveButton = null;
    target.negativeButton = null;
  }
}
