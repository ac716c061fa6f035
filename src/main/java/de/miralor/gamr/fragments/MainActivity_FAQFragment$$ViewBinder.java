package de.miralor.gamr.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class MainActivity_FAQFragment$$ViewBinder<T extends de.miralor.gamr.fragments.MainActivity_FAQFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws if an id is missing from the layout. castView throws if the view has a
   * different type. Either failure stops binding at that field, so later fields stay unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used in the error message when this view cannot be found or cast.
    view = (View) finder.findRequiredView(source, R.id.gamrLayout, "field 'gamrLayout'");
    target.gamrLayout = (LinearLayout) finder.castView(view, R.id.gamrLayout, "field 'gamrLayout'");
    view = (View) finder.findRequiredView(source, R.id.collectLayout, "field 'collectLayout'");
    target.collectLayout = (LinearLayout) finder.castView(view, R.id.collectLayout, "field 'collectLayout'");
    view = (View) finder.findRequiredView(source, R.id.payoutLayout, "field 'payoutLayout'");
    target.payoutLayout = (LinearLayout) finder.castView(view, R.id.payoutLayout, "field 'payoutLayout'");
    view = (View) finder.findRequiredView(source, R.id.participantsLayout, "field 'participantsLayout'");
    target.participantsLayout = (LinearLayout) finder.castView(view, R.id.participantsLayout, "field 'participantsLayout'");
    view = (View) finder.findRequiredView(source, R.id.profileLayout, "field 'profileLayout'");
    target.profileLayout = (LinearLayout) finder.castView(view, R.id.profileLayout, "field 'profileLayout'");
    view = (View) finder.findRequiredView(source, R.id.gamrButton, "field 'gamrButton'");
    target.gamrButton = (RelativeLayout) finder.castView(view, R.id.gamrButton, "field 'gamrButton'");
    view = (View) finder.findRequiredView(source, R.id.collectButton, "field 'collectButton'");
    target.collectButton = (RelativeLayout) finder.castView(view, R.id.collectButton, "field 'collectButton'");
    view = (View) finder.findRequiredView(source, R.id.payoutButton, "field 'payoutButton'");
    target.payoutButton = (RelativeLayout) finder.castView(view, R.id.payoutButton, "field 'payoutButton'");
    view = (View) finder.findRequiredView(source, R.id.participantsButton, "field 'participantsButton'");
    target.participantsButton = (RelativeLayout) finder.castView(view, R.id.participantsButton, "field 'participantsButton'");
    view = (View) finder.findRequiredView(source, R.id.profileButton, "field 'profileButton'");
    target.profileButton = (RelativeLayout) finder.castView(view, R.id.profileButton, "field 'profileButton'");
    view = (View) finder.findRequiredView(source, R.id.gamrCheck, "field 'gamrCheck'");
    target.gamrCheck = (CheckBox) finder.castView(view, R.id.gamrCheck, "field 'gamrCheck'");
    view = (View) finder.findRequiredView(source, R.id.collectCheck, "field 'collectCheck'");
    target.collectCheck = (CheckBox) finder.castView(view, R.id.collectCheck, "field 'collectCheck'");
    view = (View) finder.findRequiredView(source, R.id.payoutCheck, "field 'payoutCheck'");
    target.payoutCheck = (CheckBox) finder.castView(view, R.id.payoutCheck, "field 'payoutCheck'");
    view = (View) finder.findRequiredView(source, R.id.participantsCheck, "field 'participantsCheck'");
    target.participantsCheck = (CheckBox) finder.castView(view, R.id.participantsCheck, "field 'participantsCheck'");
    view = (View) finder.findRequiredView(source, R.id.profileCheck, "field 'profileCheck'");
    target.profileCheck = (CheckBox) finder.castView(view, R.id.profileCheck, "field 'profileCheck'");
  }

  /**
   * Nulls all fifteen fields so the fragment holds no views once its view is destroyed. Any field
   * added to bind must also be cleared here.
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
