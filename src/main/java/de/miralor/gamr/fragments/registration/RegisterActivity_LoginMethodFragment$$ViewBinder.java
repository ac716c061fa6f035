/*
 * Connects RegisterActivity_LoginMethodFragment's three button fields to views in its layout and
 * routes each button's clicks to the matching handler. bind looks up each required view by id,
 * casts it into the target's field, and installs a DebouncingOnClickListener that calls
 * onClickedEmail, onClickedFacebook or onClickedGoogle. unbind clears the three fields again.
 * ButterKnife.bind and ButterKnife.unbind in the fragment lead here.
 */
package de.miralor.gamr.fragments.registration;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class RegisterActivity_LoginMethodFragment$$ViewBinder<T extends RegisterActivity_LoginMethodFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails if the id is absent from the layout; the description string names
        // the field and method in that failure.
        view = finder.findRequiredView(source, R.id.registerButton, "field 'registerButton' and method 'onClickedEmail'");
        target.registerButton = finder.castView(view, R.id.registerButton, "field 'registerButton'");
        // The debouncing listener drops repeated clicks arriving in quick succession, so a double
        // tap reaches the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickedEmail();
            }
        });
        view = finder.findRequiredView(source, R.id.facebook_login_button, "field 'facebookLoginButton' and method 'onClickedFacebook'");
        target.facebookLoginButton = finder.castView(view, R.id.facebook_login_button, "field 'facebookLoginButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickedFacebook();
            }
        });
        view = finder.findRequiredView(source, R.id.google_login_button, "field 'googleLoginButton' and method 'onClickedGoogle'");
        target.googleLoginButton = finder.castView(view, R.id.google_login_button, "field 'googleLoginButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickedGoogle();
            }
        });
    }

    /**
     * Only the fields are cleared; the click listeners stay on the views, which are discarded with
     * the destroyed layout.
     */
    @Override public void unbind(T target) {
        target.registerButton = null;
        target.facebookLoginButton = null;
        target.googleLoginButton = null;
    }
}
