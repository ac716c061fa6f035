/*
 * Connects the payout fragment's two view fields to its inflated layout. bind looks up each
 * required view by id and casts it into the target's field. unbind sets both fields back to null,
 * so the fragment holds no view references once its view is destroyed.
 */
package de.miralor.gamr.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.miralor.gamr.CustomGridView;
import de.miralor.gamr.R;

public class MainActivity_PayoutPaypalFragment$$ViewBinder<T extends MainActivity_PayoutPaypalFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cash_grid, "field 'cashGrid'");
    target.cashGrid = finder.castView(view, R.id.cash_grid, "field 'cashGrid'");
    view = finder.findRequiredView(source, R.id.noPayoutOptions, "field 'noPayoutOptions'");
    target.noPayoutOptions = finder.castView(view, R.id.noPayoutOptions, "field 'noPayoutOptions'");
  }

  @Override public void unbind(T target) {
    target.cashGrid = null;
    target.noPayoutOptions = null;
  }
}
