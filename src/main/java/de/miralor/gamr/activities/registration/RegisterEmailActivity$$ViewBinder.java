/*
 * Binds RegisterEmailActivity's continue button to its onClick method through a debouncing click
 * listener, after the parent binder has bound the shared views.
 */
package de.miralor.gamr.activities.registration;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

public class RegisterEmailActivity$$ViewBinder<T extends RegisterEmailActivity> extends RegisterActivity$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // findRequiredView throws when the button is missing, and this description names the bound
        // method in that error.
        view = finder.findRequiredView(source, R.id.continueButton, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

    }
}
