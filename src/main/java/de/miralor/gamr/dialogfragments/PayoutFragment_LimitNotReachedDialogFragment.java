/*
 * Shows a notice that a payout option's limit has not been reached yet, built on GamrDialog.
 * newInstance fills the headline, a description holding the option's formatted units, and the
 * button text through setTexts. The constructor registers the fragment as its own callback, so a
 * click on a button logs an event and closes the dialog. onStart widens the window to full width
 * and sets a fade animation.
 */
package de.miralor.gamr.dialogfragments;

import android.content.Context;
import android.view.ViewGroup;

import de.miralor.gamr.R;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;

public class PayoutFragment_LimitNotReachedDialogFragment extends GamrDialog implements GamrDialog.Callback {


    /**
     * Create new instance of LimitNotReachedDialogFragment
     */
    public static PayoutFragment_LimitNotReachedDialogFragment
    newInstance(PayoutOptionEntity option, Context c) {
        PayoutFragment_LimitNotReachedDialogFragment f = new PayoutFragment_LimitNotReachedDialogFragment();
        // The strings come from the passed Context and not from the fragment, which is not
        // attached yet and so cannot resolve resources itself.
        f.setTexts(c.getString(R.string.fragment_payout_limit_not_reached_dialog_headline),
                c.getString(R.string.fragment_payout_limit_not_reached_description, FormatUtils.formatUnits(option.getUnits())),
                c.getString(R.string.fragment_payout_limit_not_reached_button));
        return f;
    }

    private static final String PREFIX = "limit_not_reached_dialog_fragment";

    public PayoutFragment_LimitNotReachedDialogFragment() {
        // Registering itself here means each instance, including one the system recreates, routes
        // button clicks to onClick below.
        setCallback(this);
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            if (getDialog() != null) {
                MyLog.logUserEvent(PREFIX
                        + "_" + "on_start_dialog_is_shown", getContext());
                // The window exists only once super.onStart has run: full width, height fitting
                // the content.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            }
        } catch (Throwable t) {
            MyLog.error("Error on start Dialog", t);
        }
    }

    @Override
    public void onClick(int button) {
        MyLog.logUserEvent(PREFIX
                + "_" + "on_click_dialog_dismiss", getContext());
        // The button index is ignored, so any button closes the notice.
        getDialog().dismiss();
    }



}
