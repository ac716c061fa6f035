/*
 * Connects the gender and age page to its layout: bind places the two checkboxes, the two labels
 * and the age field into the target's fields, sends clicks on the male and female layouts to
 * activateMale and activateFemale, and loads the three colours from the context's resources.
 * unbind clears only the five view fields; the click listeners stay on the views and the colour
 * ints are kept.
 */
package de.miralor.gamr.fragments.registration;

import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class RegisterActivity_GenderFragment$$ViewBinder<T extends RegisterActivity_GenderFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.femaleCheckBox, "field 'femaleCheckBox'");
    target.femaleCheckBox = finder.castView(view, R.id.femaleCheckBox, "field 'femaleCheckBox'");
    view = finder.findRequiredView(source, R.id.maleCheckBox, "field 'maleCheckBox'");
    target.maleCheckBox = finder.castView(view, R.id.maleCheckBox, "field 'maleCheckBox'");
    view = finder.findRequiredView(source, R.id.maleText, "field 'maleText'");
    target.maleText = finder.castView(view, R.id.maleText, "field 'maleText'");
    view = finder.findRequiredView(source, R.id.femaleText, "field 'femaleText'");
    target.femaleText = finder.castView(view, R.id.femaleText, "field 'femaleText'");
    view = finder.findRequiredView(source, R.id.ageEditText, "field 'ageEditText'");
    target.ageEditText = finder.castView(view, R.id.ageEditText, "field 'ageEditText'");
    view = finder.findRequiredView(source, R.id.maleLayout, "method 'activateMale'");
    // The debouncing listener filters a second click that comes in quick succession, so a double
    // tap does not call activateMale twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.activateMale();
      }
    });
    view = finder.findRequiredView(source, R.id.femaleLayout, "method 'activateFemale'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.activateFemale();
      }
    });
    // The colours are read once per bind from the source's context and stored as plain ints, which
    // the fragment uses for its label colours.
    Resources res = finder.getContext(source).getResources();
    target.maleColorSelected = res.getColor(R.color.color_primary);
    target.femaleColorSelected = res.getColor(R.color.pink_500);
    target.colorNotSelected = res.getColor(R.color.text_dark_secondary);
  }

  @Override public void unbind(T target) {
    target.femaleCheckBox = null;
    target.maleCheckBox = null;
    target.maleText = null;
    target.femaleText = null;
    target.ageEditText = null;
  }
}
