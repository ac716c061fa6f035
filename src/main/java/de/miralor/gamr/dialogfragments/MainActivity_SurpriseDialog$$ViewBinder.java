/*
 * Connects the surprise dialog's views to its fields and its two buttons to its methods. bind
 * looks up each of the five views in the source, casts it into the matching field, and sets click
 * listeners so the positive button calls confirm and the negative button calls exit. unbind nulls
 * the same five fields. The dialog calls bind from onCreateView after inflating its layout, and
 * unbind from onDestroyView.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_SurpriseDialog$$ViewBinder<T extends de.miralor.gamr.dialogfragments.MainActivity_SurpriseDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming the quoted field when the id is missing from the
    // layout, so the layout must contain every one of these views.
    view = finder.findRequiredView(source, R.id.content_container, "field 'contentContainer'");
    target.contentContainer = finder.castView(view, R.id.content_container, "field 'contentContainer'");
    view = finder.findRequiredView(source, R.id.headerText, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.headerText, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.positive_button, "field 'continueButton' and method 'confirm'");
    target.continueButton = finder.castView(view, R.id.positive_button, "field 'continueButton'");
    // The debouncing listener ignores clicks that follow each other too quickly, so a double tap
    // calls confirm only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "field 'cancelButton' and method 'exit'");
    target.cancelButton = finder.castView(view, R.id.negative_button, "field 'cancelButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.exit();
      }
    });
  }

  /**
   * The click listeners stay on the views, so after unbinding the dialog keeps no reference to any
   * view.
   */
  @Override public void unbind(T target) {
    target.contentContainer = null;
    target.headerText = null;
    target.description = null;
    target.continueButton = null;
    target.cancelButton = null;
  }
}
