package de.miralor.gamr.activities.registration;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

// Generated code from Butter Knife. Do not modify!
public class RegisterActivity$$ViewBinder<T extends de.miralor.gamr.activities.registration.RegisterActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.continueButton, "field 'continueButton'");
    target.continueButton = (Button) finder.castView(view, R.id.continueButton, "field 'continueButton'");
    view = (View) finder.findRequiredView(source, R.id.registerProgressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.registerProgressBar, "field 'progressBar'");
    view = (View) finder.findOptionalView(source, R.id.viewPager, null);
    target.viewPager = (RegisterViewPager) finder.castView(view, R.id.viewPager, "field 'viewPager'");
    view = (View) finder.findOptionalView(source, R.id.viewPagerLayout, null);
    target.viewPagerLayout = (RelativeLayout) finder.castView(view, R.id.viewPagerLayout, "field 'viewPagerLayout'");
    view = (View) finder.findOptionalView(source, R.id.headerLayout, null);
    target.headerLayout = (RelativeLayout) finder.castView(view, R.id.headerLayout, "field 'headerLayout'");
    view = (View) finder.findOptionalView(source, R.id.header, null);
    target.header = (FrameLayout) finder.castView(view, R.id.header, "field 'header'");
    view = (View) finder.findOptionalView(source, R.id.logoView, null);
    target.logoView = (ImageView) finder.castView(view, R.id.logoView, "field 'logoView'");
  }

  /**
   * After unbind every field is null, so the header methods and animateProgress fall through their
   * null checks.
   */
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
