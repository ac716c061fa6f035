/*
 * Shows the profile sub-page for users logged in through Facebook. It inflates its layout, binds
 * the header through ButterKnife, sets the header text and the activity title, and releases the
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

public class MainActivity_ProfileFacebookFragment extends Fragment {

    @Bind(R.id.userCredentialsHeader)
    TextView header;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_facebook,
                container, false);
        // A failure while binding or setting the texts is only logged, so the inflated but
        // possibly unfilled view is still returned.
        try {
            ButterKnife.bind(this, rootView);
            header.setText(R.string.fragment_user_facebook_header_login_done);
            getActivity().setTitle(R.string.fragment_title_user);
        } catch (Throwable t) {
            MyLog.error("Error create MainActivity_ProfileFacebookFragment View", t);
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
            MyLog.error("Error ondestroy ProfileFacebookFragment", t);
        }
    }
}
