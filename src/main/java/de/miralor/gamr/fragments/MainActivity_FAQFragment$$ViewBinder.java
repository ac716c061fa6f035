/*
 * Binds the fifteen views that the FAQ fragment uses and later releases them.
 * ButterKnife.bind(this, rootView) in the fragment reaches bind with the inflated root as source.
 * That call looks up each id there and stores the view in the fragment's package-private field of
 * the same name. ButterKnife.unbind reaches unbind, which clears the same fields. Each of the five
 * sections has one layout, one button and one checkbox. The fragment may only read these fields
 * between the two calls.
 */
package de.miralor.gamr.fragments;

import android.view.View;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

/**
 * Fields are assigned through T, so this binder also serves subclasses of the fragment.
 */
public class MainActivity_FAQFragment$$ViewBinder<T extends de.miralor.gamr.fragments.MainActivity_FAQFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of lines works the same way: findRequiredView fails with an error naming the field
   * if the id is not under source, and castView fails naming the field if the view has another
   * type. Fields are set in order, so a failure partway leaves the earlier fields set and the
   * later ones still unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gamrLayout, "field 'gamrLayout'");
    target.gamrLayout = finder.castView(view, R.id.gamrLayout, "field 'gamrLayout'");
    view = finder.findRequiredView(source, R.id.collectLayout, "field 'collectLayout'");
    target.collectLayout = finder.castView(view, R.id.collectLayout, "field 'collectLayout'");
    view = finder.findRequiredView(source, R.id.payoutLayout, "field 'payoutLayout'");
    target.payoutLayout = finder.castView(view, R.id.payoutLayout, "field 'payoutLayout'");
    view = finder.findRequiredView(source, R.id.participantsLayout, "field 'participantsLayout'");
    target.participantsLayout = finder.castView(view, R.id.participantsLayout, "field 'participantsLayout'");
    view = finder.findRequiredView(source, R.id.profileLayout, "field 'profileLayout'");
    target.profileLayout = finder.castView(view, R.id.profileLayout, "field 'profileLayout'");
    // The section buttons are RelativeLayout views, and castView hands them to RelativeLayout
    // fields.
    view = finder.findRequiredView(source, R.id.gamrButton, "field 'gamrButton'");
    target.gamrButton = finder.castView(view, R.id.gamrButton, "field 'gamrButton'");
    view = finder.findRequiredView(source, R.id.collectButton, "field 'collectButton'");
    target.collectButton = finder.castView(view, R.id.collectButton, "field 'collectButton'");
    view = finder.findRequiredView(source, R.id.payoutButton, "field 'payoutButton'");
    target.payoutButton = finder.castView(view, R.id.payoutButton, "field 'payoutButton'");
    view = finder.findRequiredView(source, R.id.participantsButton, "field 'participantsButton'");
    target.participantsButton = finder.castView(view, R.id.participantsButton, "field 'participantsButton'");
    view = finder.findRequiredView(source, R.id.profileButton, "field 'profileButton'");
    target.profileButton = finder.castView(view, R.id.profileButton, "field 'profileButton'");
    // The checkboxes only show whether a section is open; the listeners in the fragment set them.
    view = finder.findRequiredView(source, R.id.gamrCheck, "field 'gamrCheck'");
    target.gamrCheck = finder.castView(view, R.id.gamrCheck, "field 'gamrCheck'");
    view = finder.findRequiredView(source, R.id.collectCheck, "field 'collectCheck'");
    target.collectCheck = finder.castView(view, R.id.collectCheck, "field 'collectCheck'");
    view = finder.findRequiredView(source, R.id.payoutCheck, "field 'payoutCheck'");
    target.payoutCheck = finder.castView(view, R.id.payoutCheck, "field 'payoutCheck'");
    view = finder.findRequiredView(source, R.id.participantsCheck, "field 'participantsCheck'");
    target.participantsCheck = finder.castView(view, R.id.participantsCheck, "field 'participantsCheck'");
    view = finder.findRequiredView(source, R.id.profileCheck, "field 'profileCheck'");
    target.profileCheck = finder.castView(view, R.id.profileCheck, "field 'profileCheck'");
  }

  /**
   * Nulls exactly the fields that bind sets, so the fragment keeps no views after its view is
   * destroyed. A new bound field needs a line in both methods.
   */
  @Override public void unbind(T target) {
    target.gamrLayout = null;
    target.collectLayout = null;
    target.payoutLayout = null;
    target.participantsLayout = null;
    target.profileLayout = null;
    target.gamrButton = null;
    target.collectButton = null;
    target.payoutButton = null;
    target.participantsButton = null;
    target.profileButton = null;
    target.gamrCheck = null;
    target.collectCheck = null;
    target.payoutCheck = null;
    target.participantsCheck = null;
    target.profileCheck = null;
  }
}
