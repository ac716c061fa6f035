/*
 * ButterKnife binder for the Google-free Facebook profile page: bind looks up the header text view
 * in the source view and stores it in the target's field, and unbind clears that field again.
 */
package de.miralor.gamr.fragments.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import de.miralor.gamr.R;

public class MainActivity_ProfileFacebookFragment$$ViewBinder<T extends de.miralor.gamr.fragments.profile.MainActivity_ProfileFacebookFragment> implements ViewBinder<T> {
    @Override public void bind(final Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted field description when the layout lacks this id.
        view = finder.findRequiredView(source, R.id.userCredentialsHeader, "field 'header'");
        target.header = finder.castView(view, R.id.userCredentialsHeader, "field 'header'");
    }

    @Override public void unbind(T target) {
        target.header = null;
    }
}
