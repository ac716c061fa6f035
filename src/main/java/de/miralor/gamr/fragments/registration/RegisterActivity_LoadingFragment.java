/*
 * Shows the registration loading page: onCreateView inflates its layout and writes one info log
 * entry, and if anything fails it logs the error and still returns the view. It keeps no state and
 * takes nothing from the host.
 */
package de.miralor.gamr.fragments.registration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

public class RegisterActivity_LoadingFragment extends Fragment {

    private static final String PREFIX = "register_activity_loading_fragments";

    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.fragment_register_page_loading, container, false);
        try {

            MyLog.info (PREFIX + "create_view");

        } catch (Throwable e) {
            MyLog.error ("An error occurred in onCreateView of the RegisterActivity_LoadingFragment", e, getContext ());
        }
        return v;
    }
}
