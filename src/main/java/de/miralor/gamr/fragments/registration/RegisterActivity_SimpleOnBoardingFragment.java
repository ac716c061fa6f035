package de.miralor.gamr.fragments.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.aqt.AlarmPermissionManager;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.AppManager;

/**
 * Fragment that lets the user accept or deny the AGBs
 */
public class RegisterActivity_SimpleOnBoardingFragment extends Fragment {
    /**
     * Prefix for every user event this fragment logs, e.g.
     * "simple_on_boarding_fragment_accept_user_accepted_agb".
     */
    private final static String PREFIX = "simple_on_boarding_fragment";
    /**
     * The activity that creates an instance of this fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface OnAgbAcceptedListener {
        public void onAgbAccepted();
    }
    /**
     * Stays null if the host does not implement OnAgbAcceptedListener or the context is not an
     * Activity.
     */
    private OnAgbAcceptedListener mCallback;

    /**
     * If the user accepts the AGBs
     */
    @OnClick(R.id.acceptButton)
    public void accept() {
        // The host is notified last, so it only moves on after the permission flag is set and the
        // app list was sent. A Throwable from any step skips the rest, including the callback, and
        // is only logged.
        try {
            MyLog.logUserEvent(PREFIX+"_accept_user_accepted_agb",getContext());
            AlarmPermissionManager.setServiceAllowed(true, getActivity());
            AppManager.sendInstalledAppList(false,getActivity(),null);
            mCallback.onAgbAccepted();
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * If the user denies the AGBs
     */
    @OnClick(R.id.denyButton)
    public void deny() {
        try {
            MyLog.logUserEvent(PREFIX + "_deny_user_denied_agb", getContext());
            MyLog.verbose("AGBs denied");
            // getActivity() is null once detached; the resulting exception is caught and logged
            // below.
            getActivity().finish();
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.activity_register_fragment_simple_on_boarding, container, false);
        // If binding fails the view is still returned, but the accept and deny buttons have no
        // click handlers.
        try {
            ButterKnife.bind(this, rootView);
        } catch (Throwable e) {
            MyLog.error("An error occurred in onCreateView of the RegisterActivity_SimpleOnBoardingFragment",e,getContext());
        }
        return rootView;
    }

    /*
    * Unbind ButterKnife from this class to avoid memory leaks
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        try {
            // Runs after super.onDestroyView(), and clears the click bindings made in
            // onCreateView.
            ButterKnife.unbind(this);
        }catch (Throwable T){
            MyLog.error("Error ondestroy RegisterActivity_SimpleOnBoardingFragment",T);
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Non-Activity contexts leave mCallback as it was. A failed cast is only logged, so the
        // fragment still attaches.
        if(context instanceof Activity){
            Activity activity = (Activity) context;
            // Verify that the host activity implements the callback interface
            try {
                // Keep the listener so we can send events to the host
                mCallback = (OnAgbAcceptedListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, log it
                MyLog.error("The class " + activity.toString() + " must implement OnLoginMethodSelectedListener");
            }
        }
    }

}
