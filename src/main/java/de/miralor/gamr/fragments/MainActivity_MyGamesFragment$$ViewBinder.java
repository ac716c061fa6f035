/*
 * Connects the views of the my-games layout to the fragment's fields and click handlers. bind
 * looks up each required view by id and casts the list and the empty-state card into the target's
 * fields. It then attaches click listeners: the empty-state card and the find-games button both
 * call findGames, and the awards button calls showAwards. unbind clears only the two fields and
 * leaves the listeners on the views.
 */
package de.miralor.gamr.fragments;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_MyGamesFragment$$ViewBinder<T extends MainActivity_MyGamesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'gamesListView'");
    target.gamesListView = finder.castView(view, R.id.listView, "field 'gamesListView'");
    view = finder.findRequiredView(source, R.id.nothing_installed, "field 'nothingInstalled' and method 'findGames'");
    target.nothingInstalled = finder.castView(view, R.id.nothing_installed, "field 'nothingInstalled'");
    // DebouncingOnClickListener drops taps that arrive in quick succession, so a double tap on the
    // card switches screens once instead of twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.findGames();
      }
    });
    view = finder.findRequiredView(source, R.id.awards_button, "method 'showAwards'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.showAwards();
      }
    });
    view = finder.findRequiredView(source, R.id.find_games, "method 'findGames'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.findGames();
      }
    });
  }

  /**
   * Runs through ButterKnife.unbind in onDestroyView, so the fragment stops holding views from a
   * destroyed hierarchy.
   */
  @Override public void unbind(T target) {
    target.gamesListView = null;
    target.nothingInstalled = null;
  }
}
