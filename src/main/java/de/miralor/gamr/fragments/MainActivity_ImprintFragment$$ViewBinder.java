/*
 * Connects the imprint fragment's licences button to its showLicenses method. bind looks up the
 * required button in the source view and gives it a debouncing click listener that calls the
 * target. unbind has nothing to clear, because no field keeps a view.
 */
package de.miralor.gamr.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_ImprintFragment$$ViewBinder<T extends MainActivity_ImprintFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.licencesButton, "method 'showLicenses'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showLicenses();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
