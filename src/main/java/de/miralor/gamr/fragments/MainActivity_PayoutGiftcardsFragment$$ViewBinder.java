package de.miralor.gamr.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.miralor.gamr.CustomGridView;
import de.miralor.gamr.R;

/**
 * Binds the voucher grid and the empty-state text. Both are required, so a layout lacking either
 * id makes bind throw.
 */
public class MainActivity_PayoutGiftcardsFragment$$ViewBinder<T extends MainActivity_PayoutGiftcardsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.voucher_grid, "field 'voucherGrid'");
    target.voucherGrid = finder.castView(view, R.id.voucher_grid, "field 'voucherGrid'");
    view = finder.findRequiredView(source, R.id.noPayoutOptions, "field 'noPayoutOptions'");
    target.noPayoutOptions = finder.castView(view, R.id.noPayoutOptions, "field 'noPayoutOptions'");
  }

  /**
   * Clears the view references when the fragment's view is destroyed.
   */
  @Override public void unbind(T target) {
    target.voucherGrid = null;
    target.noPayoutOptions = null;
  }
}
