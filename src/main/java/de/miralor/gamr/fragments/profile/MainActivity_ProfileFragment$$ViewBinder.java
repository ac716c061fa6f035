/*
 * Binder that ButterKnife uses for the main profile page. It fills the picture and nickname
 * fields, which the layout may lack, and the required change button, whose clicks run
 * changeDetails; unbind resets all three fields to null.
 */
package de.miralor.gamr.fragments.profile;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class MainActivity_ProfileFragment$$ViewBinder<T extends de.miralor.gamr.fragments.profile.MainActivity_ProfileFragment> implements ViewBinder<T> {
    @Override public void bind(final Finder finder, final T target, Object source) {
        View view;
        // findOptionalView yields null when the id is missing, so these fields can stay null and
        // the fragment checks them before use.
        view = finder.findOptionalView(source, R.id.profilePicture, null);
        target.profilePicture = finder.castView(view, R.id.profilePicture, "field 'profilePicture'");
        view = finder.findOptionalView(source, R.id.nicknameEditText, null);
        target.nicknameEditText = finder.castView(view, R.id.nicknameEditText, "field 'nicknameEditText'");
        view = finder.findRequiredView(source, R.id.changeButton, "field 'changeButton' and method 'changeDetails'");
        target.changeButton = finder.castView(view, R.id.changeButton, "field 'changeButton'");
        // The debouncing listener filters rapid repeated clicks, so one quick double tap does not
        // run changeDetails twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.changeDetails();
            }
        });
    }

    @Override public void unbind(T target) {
        target.profilePicture = null;
        target.nicknameEditText = null;
        target.changeButton = null;
    }
}
