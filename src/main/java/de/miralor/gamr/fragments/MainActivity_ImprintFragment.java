package de.miralor.gamr.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.dialogfragments.FragmentImprint_GamrLicencesDialog;
import de.miralor.gamr.utils.MyLog;

/**
 * Class for showing imprint data
 */
public class MainActivity_ImprintFragment extends Fragment {

    /**
     * Prefix shared by every user event name this fragment logs.
     */
    private static final String PREFIX = "imprint_fragment";

    /**
     * Fragment on create callback
     * @param inflater The layout inflater
     * @param container The view group containing this fragment
     * @param savedInstanceState The saved instance state
     * @return the view belonging to this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_imprint, container, false);

        // Any failure is only logged, so the inflated view is still returned and the fragment
        // shows without its bindings.
        try {

            ButterKnife.bind(this, rootView);

            setHasOptionsMenu(true);
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of ContactFragment: ", t, getActivity());
        }

        return rootView;
    }

    /**
     * Fragment on destroy callback
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        try {

            // Releases the views bound in onCreateView; failures are logged, not rethrown.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy ImprintFragment", t);
        }
    }

    @OnClick(R.id.licencesButton)
    public void showLicenses() {
        // Catches everything so a failing dialog never propagates out of the click handler.
        try {
            showLicencesDialog();
        } catch (Throwable t) {
            MyLog.error("Error clicking Button " , t);
        }
    }

    /**
     * Shows the licences dialog
     */
    private void showLicencesDialog() {
        // Logged as "imprint_fragment_show_licences_dialog_started" before the dialog opens.
        MyLog.logUserEvent(PREFIX + "_show_licences_dialog_started", getContext());
        new FragmentImprint_GamrLicencesDialog().show(getActivity());
    }

}
