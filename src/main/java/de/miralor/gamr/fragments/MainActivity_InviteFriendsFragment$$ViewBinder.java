/*
 * Fills the fragment's recyclerView field from the required R.id.recycler view when bound. unbind
 * sets the field back to null, so the fragment holds no view reference afterwards.
 */
package de.miralor.gamr.fragments;

import android.view.View;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class MainActivity_InviteFriendsFragment$$ViewBinder<T extends MainActivity_InviteFriendsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
  }
}
