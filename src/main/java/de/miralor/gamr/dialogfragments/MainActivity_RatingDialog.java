/*
 * A one-time rating prompt: building its view turns off the show-rating flag in shared
 * preferences. A positive answer turns the dialog into a second step whose right button opens the
 * app's store page. A negative answer opens the contact screen in MainActivity with an explanatory
 * text and closes the dialog. Both answers go through setUserRated, which stores whether the user
 * answered. If they did, it marks every rating status entry in the database as done inside one
 * transaction.
 */
package de.miralor.gamr.dialogfragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.StatusEntity;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class MainActivity_RatingDialog extends DialogFragment {
    private static final String PREFIX = "rating_dialog";
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.buttonLeft)
    TextView negative;
    @Bind(R.id.buttonRight)
    TextView positive;

    /**
     * Set to true only by the two answer buttons; while it is false, setUserRated stores false and
     * skips the database.
     */
    private boolean rated;

    @OnClick(R.id.buttonRight)
    public void ratePositive(final View v) {
        try {
            MyLog.logUserEvent(PREFIX + "_rate_positiv_user_rate_positive",
                    getContext());
            // Change texts and button onclick
            negative.setVisibility(View.GONE);
            description.setText(getString(R.string.dialog_rating_after_rating));
            ((TextView) v).setText(getString(R.string.dialog_rating_button_text_after_rating));
            // This replaces the listener installed by binding, so the next tap on the same button
            // opens the store instead of rating again.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store listing for this app's own package name through a market
                    // scheme view intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                    getDialog().dismiss();
                }
            });

            // The rating is recorded at the first tap, before the user reaches the store.
            rated = true;
            setUserRated();
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @OnClick(R.id.buttonLeft)
    public void rateNegative() {
        try {
            MyLog.logUserEvent(PREFIX + "_rate_negativ_user_rate_negativ",
                    getContext());

            // display_text is the argument key the contact screen receives. If the host is not
            // MainActivity, the cast fails and the error is only logged.
            Bundle args = new Bundle();
            args.putString("display_text", getString(R.string.dialog_rating_redirect_contact_display_text));
            ((MainActivity) getActivity()).displayView(FragmentChooser.CONTACT, args);

            rated = true;
            setUserRated();
            getDialog().dismiss();
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Full-width sizing and the fade animation are applied only when a dialog window
            // exists; errors are logged.
            if (getDialog() != null) {
                MyLog.logUserEvent(PREFIX + "_on_start_user_sees_rating_dialog", getContext());

                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            }
        } catch (Throwable t) {
            MyLog.error("Error starting Dialog ", t);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy Dialog", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_rating, container, false);
        try {
            ButterKnife.bind(this, rootView);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // The flag is cleared as soon as the view is built, so the prompt counts as shown even
            // if the user never answers.
            SharedPreferencesHelper.setShowRating(getActivity(), false);
            // The listener saves whatever rated holds at that moment through setUserRated, which
            // is false when no button was pressed.
            getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setUserRated();
                    dialog.dismiss();
                }
            });
        } catch (Throwable t) {
            MyLog.error("Error create Dialog View", t);
        }
        return rootView;

    }

    /**
     * Every call writes rated to preferences, and only a true value also updates the database.
     * Each StatusEntity whose type column equals TYPE_RATING gets the done comment.
     */
    private void setUserRated() {
        SharedPreferencesHelper.setUserHasRated(getActivity(), rated);
        // Update status entity to remove the reminder
        if (rated) {
            try {
                TransactionManager.callInTransaction(DatabaseHelper.getHelper(getActivity()).getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // A query or update failure is caught inside the callable and only
                                // logged. The callable then returns normally, so the transaction
                                // completes with whatever updates already ran.
                                try {
                                    Dao<StatusEntity, Integer> db = DatabaseHelper.getHelper(getActivity()).getStatusDao();
                                    for (StatusEntity status : db.queryBuilder().where().eq("type", StatusEntity.TYPE_RATING).query()) {
                                        status.setComment(getString(R.string.fragment_feed_status_rating_done));
                                        db.update(status);
                                    }
                                } catch (SQLException e) {
                                    MyLog.error("Could not update status entities after rating: ", e, getActivity());
                                }
                                return null;
                            }
                        });
            } catch (SQLException e) {
                // A failure to run the transaction is logged only; the preference has already been
                // written by then.
                MyLog.error("Could not start database transaction to update feed rating status: ", e, getActivity());
            }
        }
    }
}
