/*
 * Binds the games list fragment's recycler view field and sends taps on the awards button to
 * `showAwards`.
 */
package de.miralor.gamr.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_GamesFragment$$ViewBinder<T extends MainActivity_GamesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler, "field 'recyclerView'");
    // The awards button has no field; only its click handler is attached, so `unbind` clears the
    // recycler alone.
    view = finder.findRequiredView(source, R.id.awards_button, "method 'showAwards'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showAwards();
        }
      });
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
  }
}
