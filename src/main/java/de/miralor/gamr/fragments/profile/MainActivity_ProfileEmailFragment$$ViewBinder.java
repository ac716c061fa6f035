/*
 * Connects a MainActivity_ProfileEmailFragment to its inflated layout: bind looks up each view by
 * resource id in the source, casts it into the matching target field, and attaches debounced click
 * listeners that forward to the fragment's changeDetails, verify, activateMale and activateFemale.
 * unbind sets the sixteen view fields back to null. The fragment calls bind through
 * ButterKnife.bind in onCreateView, before it touches any of these fields, and unbind through
 * ButterKnife.unbind in onDestroyView.
 */
package de.miralor.gamr.fragments.profile;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_ProfileEmailFragment$$ViewBinder<T extends MainActivity_ProfileEmailFragment>
    implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView fails with an error that names the quoted field or method when the id is
   * absent from source, so the layout must contain every id listed here.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scrollView, "field 'scrollView'");
    view = finder.findRequiredView(source, R.id.maleCheckBox, "field 'maleCheckBox'");
    target.maleCheckBox = finder.castView(view, R.id.maleCheckBox, "field 'maleCheckBox'");
    view = finder.findRequiredView(source, R.id.maleText, "field 'maleText'");
    target.maleText = finder.castView(view, R.id.maleText, "field 'maleText'");
    view = finder.findRequiredView(source, R.id.femaleCheckBox, "field 'femaleCheckBox'");
    target.femaleCheckBox = finder.castView(view, R.id.femaleCheckBox, "field 'femaleCheckBox'");
    view = finder.findRequiredView(source, R.id.femaleText, "field 'femaleText'");
    target.femaleText = finder.castView(view, R.id.femaleText, "field 'femaleText'");
    view = finder.findRequiredView(source, R.id.ageEditText, "field 'ageEditText'");
    target.ageEditText = finder.castView(view, R.id.ageEditText, "field 'ageEditText'");
    view = finder.findRequiredView(source, R.id.editEmail, "field 'editEmail'");
    target.editEmail = finder.castView(view, R.id.editEmail, "field 'editEmail'");
    view = finder.findRequiredView(source, R.id.emailRepeatLayout, "field 'emailRepeatLayout'");
    target.emailRepeatLayout = finder.castView(view, R.id.emailRepeatLayout, "field 'emailRepeatLayout'");
    view = finder.findRequiredView(source, R.id.editRepeatEmail, "field 'editRepeatEmail'");
    target.editRepeatEmail = finder.castView(view, R.id.editRepeatEmail, "field 'editRepeatEmail'");
    view = finder.findRequiredView(source, R.id.editPassword, "field 'editPassword'");
    target.editPassword = finder.castView(view, R.id.editPassword, "field 'editPassword'");
    view = finder.findRequiredView(source, R.id.passwordRepeatLayout, "field 'passwordRepeatLayout'");
    target.passwordRepeatLayout = finder.castView(view, R.id.passwordRepeatLayout, "field 'passwordRepeatLayout'");
    view = finder.findRequiredView(source, R.id.editRepeatPassword, "field 'editRepeatPassword'");
    target.editRepeatPassword = finder.castView(view, R.id.editRepeatPassword, "field 'editRepeatPassword'");
    view = finder.findRequiredView(source, R.id.oldPasswordLayout, "field 'oldPasswordLayout'");
    target.oldPasswordLayout = finder.castView(view, R.id.oldPasswordLayout, "field 'oldPasswordLayout'");
    view = finder.findRequiredView(source, R.id.editOldPassword, "field 'editOldPassword'");
    target.editOldPassword = finder.castView(view, R.id.editOldPassword, "field 'editOldPassword'");
    // The description names both the field and the method because this one view is stored in
    // changeButton and also gets the click listener below.
    view = finder.findRequiredView(source, R.id.changeEmailProfileButton, "field 'changeButton' and method 'changeDetails'");
    target.changeButton = finder.castView(view, R.id.changeEmailProfileButton, "field 'changeButton'");
    // DebouncingOnClickListener drops clicks that arrive before its posted reset runs, so a quick
    // double tap calls changeDetails once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.changeDetails();
      }
    });
    view = finder.findRequiredView(source, R.id.sendAgainButton, "field 'sendAgainButton' and method 'verify'");
    target.sendAgainButton = finder.castView(view, R.id.sendAgainButton, "field 'sendAgainButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.verify();
      }
    });
    // maleLayout and femaleLayout only get click listeners and are stored in no field, which is
    // why unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.maleLayout, "method 'activateMale'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.activateMale();
      }
    });
    view = finder.findRequiredView(source, R.id.femaleLayout, "method 'activateFemale'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.activateFemale();
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay attached to the
   * views.
   */
  @Override public void unbind(T target) {
    target.scrollView = null;
    target.maleCheckBox = null;
    target.maleText = null;
    target.femaleCheckBox = null;
    target.femaleText = null;
    target.ageEditText = null;
    target.editEmail = null;
    target.emailRepeatLayout = null;
    target.editRepeatEmail = null;
    target.editPassword = null;
    target.passwordRepeatLayout = null;
    target.editRepeatPassword = null;
    target.oldPasswordLayout = null;
    target.editOldPassword = null;
    target.changeButton = null;
    target.sendAgainButton = null;
  }
}
