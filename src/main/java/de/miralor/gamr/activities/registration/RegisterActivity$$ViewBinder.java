/*
 * Binds RegisterActivity's views. The continue button and progress bar are required, so binding
 * fails if the layout lacks them. The view pager, its layout, the header, the header layout and
 * the logo are optional and stay null when absent, which is why RegisterActivity checks those five
 * for null before resizing or animating them. unbind clears all seven fields.
 */
package de.miralor.gamr.activities.registration;

import android.view.View;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

// Generated code from Butter Knife. Do not modify!
public class RegisterActivity$$ViewBinder<T extends de.miralor.gamr.activities.registration.RegisterActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.continueButton, "field 'continueButton'");
    target.continueButton = finder.castView(view, R.id.continueButton, "field 'continueButton'");
    view = finder.findRequiredView(source, R.id.registerProgressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.registerProgressBar, "field 'progressBar'");
    // No description is passed because a missing view is allowed here. castView still checks the
    // type of a view that is found.
    view = finder.findOptionalView(source, R.id.viewPager, null);
    target.viewPager = finder.castView(view, R.id.viewPager, "field 'viewPager'");
    view = finder.findOptionalView(source, R.id.viewPagerLayout, null);
    target.viewPagerLayout = finder.castView(view, R.id.viewPagerLayout, "field 'viewPagerLayout'");
    view = finder.findOptionalView(source, R.id.headerLayout, null);
    target.headerLayout = finder.castView(view, R.id.headerLayout, "field 'headerLayout'");
    view = finder.findOptionalView(source, R.id.header, null);
    target.header = finder.castView(view, R.id.header, "field 'header'");
    view = finder.findOptionalView(source, R.id.logoView, null);
    target.logoView = finder.castView(view, R.id.logoView, "field 'logoView'");
  }

  @Override public void unbind(T target) {
    target.continueButton = null;
    target.progressBar = null;
    target.viewPager = null;
    target.viewPagerLayout = null;
    target.headerLayout = null;
    target.header = null;
    target.logoView = null;
  }
}
