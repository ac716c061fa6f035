/*
 * Binds the contact form's views into MainActivity_ContactFragment. It looks up the name box,
 * message box, second email box, that box's layout and the send button, and casts each one into
 * the matching field. unbind nulls all five fields. The fragment uses those nulls to detect that
 * its view is gone when a backend reply arrives late. No click listeners are bound here; the
 * fragment sets its own listener on the button.
 */
package de.miralor.gamr.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class MainActivity_ContactFragment$$ViewBinder<T extends MainActivity_ContactFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nameBox, "field 'nameBox'");
    target.nameBox = finder.castView(view, R.id.nameBox, "field 'nameBox'");
    view = finder.findRequiredView(source, R.id.sendMessageBox, "field 'sendMessageBox'");
    target.sendMessageBox = finder.castView(view, R.id.sendMessageBox, "field 'sendMessageBox'");
    view = finder.findRequiredView(source, R.id.emailRepeat, "field 'emailRepeatBox'");
    target.emailRepeatBox = finder.castView(view, R.id.emailRepeat, "field 'emailRepeatBox'");
    view = finder.findRequiredView(source, R.id.emailRepeatLayout, "field 'emailRepeatLayout'");
    target.emailRepeatLayout = finder.castView(view, R.id.emailRepeatLayout, "field 'emailRepeatLayout'");
    view = finder.findRequiredView(source, R.id.sendMessageButton, "field 'sendMessageButton'");
    target.sendMessageButton = finder.castView(view, R.id.sendMessageButton, "field 'sendMessageButton'");
  }

  /**
   * Nulls every bound view so a callback arriving after the view is destroyed sees
   * sendMessageButton as null.
   */
  @Override public void unbind(T target) {
    target.nameBox = null;
    target.sendMessageBox = null;
    target.emailRepeatBox = null;
    target.emailRepeatLayout = null;
    target.sendMessageButton = null;
  }
}
