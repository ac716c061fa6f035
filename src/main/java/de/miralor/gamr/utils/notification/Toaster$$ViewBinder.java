/*
 * Copies the title, app_icon and progressBar views of an inflated layout into a Toaster's fields,
 * and clears them again on unbind; the title must be found, while the icon and progress bar may be
 * missing and then stay null.
 */
package de.miralor.gamr.utils.notification;

import android.view.View;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class Toaster$$ViewBinder<T extends Toaster> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findOptionalView(source, R.id.app_icon, null);
    target.appIcon = finder.castView(view, R.id.app_icon, "field 'appIcon'");
    view = finder.findOptionalView(source, R.id.progressBar, null);
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.appIcon = null;
    target.progressBar = null;
  }
}
