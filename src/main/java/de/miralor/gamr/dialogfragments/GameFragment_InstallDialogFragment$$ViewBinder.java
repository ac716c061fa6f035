/*
 * Binds the five views of the install dialog layout to the matching fields of
 * GameFragment_InstallDialogFragment and wires its two buttons. bind looks up each view by id as
 * required and casts it to the field's type. For the positive and negative buttons it also
 * attaches debouncing click listeners that call confirm and exit. unbind clears the same five
 * fields, so the fragment stops holding views after its view is destroyed.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class GameFragment_InstallDialogFragment$$ViewBinder<T extends de.miralor.gamr.dialogfragments.GameFragment_InstallDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the field, and the method where there is one, so a missing or wrongly
    // typed view yields a readable error.
    view = finder.findRequiredView(source, R.id.webView, "field 'goneWebView'");
    target.goneWebView = finder.castView(view, R.id.webView, "field 'goneWebView'");
    view = finder.findRequiredView(source, R.id.iconView, "field 'iconView'");
    target.iconView = finder.castView(view, R.id.iconView, "field 'iconView'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.positive_button, "field 'positiveButton' and method 'confirm'");
    target.positiveButton = finder.castView(view, R.id.positive_button, "field 'positiveButton'");
    // The debouncing listener ignores clicks that follow too quickly, so one tap reaches confirm
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "field 'cancelButton' and method 'exit'");
    target.cancelButton = finder.castView(view, R.id.negative_button, "field 'cancelButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.exit();
      }
    });
  }

  /**
   * Clears exactly the fields bind assigned; the click listeners remain on the old views.
   */
  @Override public void unbind(T target) {
    target.goneWebView = null;
    target.iconView = null;
    target.description = null;
    target.positiveButton = null;
    target.cancelButton = null;
  }
}
