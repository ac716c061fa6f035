/*
 * Shows the profile sub-page for users logged in through Google. It inflates its layout, binds the
 * header through ButterKnife, sets the header text and the activity title, and releases the
 * binding when its view is destroyed.
 */
package de.miralor.gamr.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

public class MainActivity_ProfileGoogleFragment extends Fragment {

    @Bind(R.id.userCredentialsHeader)
    TextView header;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_google,
                container, false);
        // A failure while binding or setting the texts is logged through MyLog.wtf, and the
        // inflated but possibly unfilled view is still returned.
        try {
            ButterKnife.bind(this, rootView);
            header.setText(R.string.fragment_user_google_header_login_done);
            getActivity().setTitle(R.string.fragment_title_user);
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of MainActivity_ProfileGoogleFragment: ", t, getActivity());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unbinding sets header back to null so the destroyed view is not held.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy MainActivity_ProfileGoogleFragment", t);
        }
    }
}
