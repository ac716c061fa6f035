/*
 * ButterKnife binder for the Google profile page: bind looks up the required header text view and
 * stores it in the target, and unbind clears that field.
 */
package de.miralor.gamr.fragments.profile;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import de.miralor.gamr.R;

public class MainActivity_ProfileGoogleFragment$$ViewBinder<T extends de.miralor.gamr.fragments.profile.MainActivity_ProfileGoogleFragment> implements ViewBinder<T> {
    @Override public void bind(final Finder finder, final T target, Object source) {
        View view;
        // This fails with the quoted field description when the layout lacks this id.
        view = finder.findRequiredView(source, R.id.userCredentialsHeader, "field 'header'");
        target.header = finder.castView(view, R.id.userCredentialsHeader, "field 'header'");
    }

    @Override public void unbind(T target) {
        target.header = null;
    }
}
