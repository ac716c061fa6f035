/*
 * Connects the wallet fragment's layout to its fields and click handlers. bind finds each required
 * view by id and casts four of them into fields. It also attaches debouncing click listeners:
 * no_rewards, find_games and try_games call findGames, and awards_button calls showAwards. unbind
 * only sets the four fields back to null.
 */
package de.miralor.gamr.fragments;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_WalletFragment$$ViewBinder<T extends MainActivity_WalletFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.walletList, "field 'walletList'");
    target.walletList = finder.castView(view, R.id.walletList, "field 'walletList'");
    // The no_rewards card is both a field and a click target, so one lookup serves both.
    view = finder.findRequiredView(source, R.id.no_rewards, "field 'noRewards' and method 'findGames'");
    target.noRewards = finder.castView(view, R.id.no_rewards, "field 'noRewards'");
    // ButterKnife's DebouncingOnClickListener ignores rapid repeated clicks before forwarding one
    // to the fragment method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.findGames();
      }
    });
    view = finder.findRequiredView(source, R.id.no_rewards_but_games, "field 'no_rewards_but_games'");
    target.no_rewards_but_games = finder.castView(view, R.id.no_rewards_but_games, "field 'no_rewards_but_games'");
    view = finder.findRequiredView(source, R.id.units_sum, "field 'unitsSum'");
    target.unitsSum = finder.castView(view, R.id.units_sum, "field 'unitsSum'");
    // The awards button has no field; it is looked up only to attach the showAwards listener.
    view = finder.findRequiredView(source, R.id.awards_button, "method 'showAwards'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showAwards();
      }
    });
    view = finder.findRequiredView(source, R.id.find_games, "method 'findGames'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.findGames();
      }
    });
    view = finder.findRequiredView(source, R.id.try_games, "method 'findGames'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.findGames();
      }
    });
  }

  /**
   * Only field references are cleared here; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.walletList = null;
    target.noRewards = null;
    target.no_rewards_but_games = null;
    target.unitsSum = null;
  }
}
