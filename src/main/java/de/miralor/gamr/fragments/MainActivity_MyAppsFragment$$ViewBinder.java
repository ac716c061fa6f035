/*
 * Fills the fragment's appsView field from the required R.id.recycler view when bound. unbind,
 * which the fragment triggers from onDestroyView, nulls it again so no view outlives the
 * fragment's view.
 */
package de.miralor.gamr.fragments;

import android.view.View;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class MainActivity_MyAppsFragment$$ViewBinder<T extends MainActivity_MyAppsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler, "field 'appsView'");
    target.appsView = finder.castView(view, R.id.recycler, "field 'appsView'");
  }

  @Override public void unbind(T target) {
    target.appsView = null;
  }
}
