/*
 * Looks up the required surface view in VideoActivity's layout and stores it in surfaceview. A
 * layout without it makes binding fail, and unbind sets the field back to null.
 */
package de.miralor.gamr.activities;

import android.view.View;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

// Generated code from Butter Knife. Do not modify!
public class VideoActivity$$ViewBinder<T extends de.miralor.gamr.activities.VideoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.surfView, "field 'surfaceview'");
    target.surfaceview = finder.castView(view, R.id.surfView, "field 'surfaceview'");
  }

  @Override public void unbind(T target) {
    target.surfaceview = null;
  }
}
