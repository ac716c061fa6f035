/*
 * Binds MainActivity_GoogleAccountDialog's header, description and two buttons from its layout. It
 * wires the positive button to createAccount and the negative one to delay through debounced
 * listeners. unbind clears the four view fields so the fragment drops the old hierarchy after
 * onDestroyView.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_GoogleAccountDialog$$ViewBinder<T extends MainActivity_GoogleAccountDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.headerText, "field 'header'");
    target.header = finder.castView(view, R.id.headerText, "field 'header'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    // The lookup message names both the field and its click method, so a missing view reports
    // everything that depended on it.
    view = finder.findRequiredView(source, R.id.positive_button, "field 'first' and method 'createAccount'");
    target.first = finder.castView(view, R.id.positive_button, "field 'first'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.createAccount();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "field 'second' and method 'delay'");
    target.second = finder.castView(view, R.id.negative_button, "field 'second'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.delay();
      }
    });
  }

  @Override public void unbind(T target) {
    target.header = null;
    target.description = null;
    target.first = null;
    target.second = null;
  }
}
