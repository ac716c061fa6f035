/*
 * Binds MainActivity_RatingDialog's description and its left and right buttons. It wires the left
 * button to rateNegative and the right button to ratePositive, and clears the three fields on
 * unbind.
 */
package de.miralor.gamr.dialogfragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_RatingDialog$$ViewBinder<T extends MainActivity_RatingDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    // The left button is the negative choice and the right button the positive one, matching the
    // field names rather than the ids.
    view = finder.findRequiredView(source, R.id.buttonLeft, "field 'negative' and method 'rateNegative'");
    target.negative = finder.castView(view, R.id.buttonLeft, "field 'negative'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.rateNegative();
      }
    });
    view = finder.findRequiredView(source, R.id.buttonRight, "field 'positive' and method 'ratePositive'");
    target.positive = finder.castView(view, R.id.buttonRight, "field 'positive'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // The clicked view is passed on because ratePositive relabels it and replaces its click
        // listener.
        target.ratePositive(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.description = null;
    target.negative = null;
    target.positive = null;
  }
}
