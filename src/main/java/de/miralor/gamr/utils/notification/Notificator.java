package de.miralor.gamr.utils.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.aqt.AlarmManager_EventReceiver;
import de.miralor.gamr.utils.MyLog;

/**
 * Class to simplify creating notifications.
 */
public class Notificator {

    /**
     * Defaults replace null, empty or non-positive arguments in privStandardNotification.
     */
    public static final int STANDARD_ICON = R.drawable.notification_icon;
    private static final String STANDARD_TEXT = "<<<Standardtext>>>";
    public static final String STANDARD_TITLE = "gamr";
    private static final Class<? extends Activity> STANDARD_ACTIVITY =
        MainActivity.class;
    private static final FragmentChooser STANDARD_FRAGMENT =
        FragmentChooser.DEFAULT;
    private static final boolean STANDARD_AUTO_CANCEL = true;
    private static final boolean STANDARD_VIBRATE = false;
    /**
     * Standard Android vibrate pattern: 250 ms delay, 250 ms on, 250 ms off, 250 ms on. It is used
     * only when vibrate is true.
     */
    private static final long[] STANDARD_VIBRATE_VALUES = {250, 250, 250, 250};

    /**
     * An activity can get the user event of its notification by requesting
     * the "user_event" extra in its extras Bundle object.
     */
    public static final String KEY_NOTIFICATION_USER_EVENT = "user_event";

    /**
     * Static helpers only; no instances.
     */
    private Notificator() {
    }

    /**
     * Shows a standard notification with standard text and icon.
     * The notification opens the MainActivity.
     *
     * @param context Android Context
     * @param notificationText shown notification text
     * @return resulting notification hash code
     */
    public static int standardNotification(Context context, String notificationText) {
        // The ticker is the notification text itself.
        return privStandardNotification(context, notificationText,
                STANDARD_TITLE, STANDARD_ICON,
                STANDARD_ACTIVITY, STANDARD_FRAGMENT,
                STANDARD_AUTO_CANCEL, notificationText, STANDARD_VIBRATE,
                STANDARD_VIBRATE_VALUES, null);
    }

    /**
     * Shows a standard notification with standard icon.
     * The notification opens the MainActivity.
     *
     * @param context Android Context
     * @param notificationText shown notification text
     * @param notificationTitle shown notification title
     * @return resulting notification hash code
     */
    public static int standardNotification(Context context, String notificationText,
                                           String notificationTitle)
    {
        return privStandardNotification(context, notificationText,
                notificationTitle, STANDARD_ICON,
                STANDARD_ACTIVITY, STANDARD_FRAGMENT,
                STANDARD_AUTO_CANCEL, notificationText, STANDARD_VIBRATE,
                STANDARD_VIBRATE_VALUES, null);
    }

    /**
     * Shows a standard notification with the given icon.
     * The notification opens the MainActivity.
     *
     * @param context Android Context
     * @param notificationText shown notification text
     * @param notificationTitle shown notification title
     * @param iconResourceId resource identifier of shown drawable
     * @return resulting notification hash code
     */
    public static int standardNotification(Context context, String notificationText,
                                           String notificationTitle,
                                           int iconResourceId) {
        return privStandardNotification(context, notificationText,
                notificationTitle, iconResourceId, STANDARD_ACTIVITY, STANDARD_FRAGMENT,
                STANDARD_AUTO_CANCEL, notificationText,
                STANDARD_VIBRATE, STANDARD_VIBRATE_VALUES, null);
    }

    /**
     * Shows a standard notification that opens with standard fragment.
     *
     * @param context Android Context
     * @param notificationText shown notification text
     * @param notificationTitle shown notification title
     * @param iconResourceId resource identifier of shown drawable
     * @param activityClass class extending Activity that should be opened
     * @return resulting notification hash code
     */
    public static int standardNotification(Context context, String notificationText,
                                           String notificationTitle,
                                           int iconResourceId,
                                           Class<? extends Activity> activityClass) {
        return privStandardNotification(context, notificationText,
                notificationTitle, iconResourceId, activityClass, STANDARD_FRAGMENT,
                STANDARD_AUTO_CANCEL, notificationText,
                STANDARD_VIBRATE, STANDARD_VIBRATE_VALUES, null);
    }

    /**
     * Shows a custom notification.
     *
     * @param context Android Context
     * @param notificationText shown notification text
     * @param notificationTitle shown notification title
     * @param iconResourceId resource identifier of shown drawable
     * @param activityClass <code>null</code> or class extending Activity
     * that should be opened
     * @param fragmentChooser <code>null</code> or {@link FragmentChooser} that
     * should be shown as fragment in the Activity, to be passed as extra
     * @param autoCancel whether the notification is dismissed when clicked
     * @param notificationTicker <code>null</code> or text that is shown in
     * Android ticker
     * @param vibrate "on"/"off"
     * @param vibratePattern vibrate pattern, <code>null</code> for standard pattern
     * @param userEvent identifies the alarm or event the notificator is
     * invoked for. <code>null</code>
     * for a normal notification
     * @return resulting notification hash code
     */
    public static int standardNotification(Context context, String notificationText,
                                           String notificationTitle, int iconResourceId,
                                           Class<? extends Activity> activityClass,
                                           FragmentChooser fragmentChooser,
                                           boolean autoCancel, String notificationTicker,
                                           boolean vibrate, long[] vibratePattern,
                                           String userEvent) {
        // Arguments pass through unchanged; defaults are applied inside.
        return privStandardNotification(context, notificationText,
                notificationTitle, iconResourceId, activityClass, fragmentChooser,
                autoCancel, notificationTicker, vibrate, vibratePattern,
                userEvent);
    }

    /**
     * Shows a custom notification.
     *
     * @param context Android Context
     */
    public static void standardNotification(Context context, NotificationCompat.Builder builder) {
        NotificationManager nm =
                (NotificationManager)context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // This overload always uses id 123456, so each call replaces its previous notification. It
        // does not return an id.
        nm.notify(123456, builder.build());
    }

    private static int privStandardNotification(Context context,
                                                String notificationText,
                                                String notificationTitle,
                                                int iconResourceId,
                                                Class<? extends Activity> activityClass,
                                                FragmentChooser fragmentChooser,
                                                boolean autoCancel,
                                                String notificationTicker,
                                                boolean vibrate,
                                                long[] vibratePattern,
                                                String userEvent) {
        int result;

        try {
            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context);

            // replace parameter values with default values, if they are
            // <code>null</code> or empty
            notificationText = (notificationText == null || notificationText.isEmpty() ?
                    STANDARD_TEXT : notificationText);
            notificationTitle = (notificationTitle == null || notificationTitle.isEmpty() ?
                    STANDARD_TITLE : notificationTitle);
            // Resource ids are positive, so 0 or less means no icon was given.
            iconResourceId = (iconResourceId <= 0 ? STANDARD_ICON : iconResourceId);
            activityClass = (activityClass == null ? STANDARD_ACTIVITY : activityClass);
            fragmentChooser = (fragmentChooser == null ?
                    STANDARD_FRAGMENT : fragmentChooser);
            // This must run after the text default, so the ticker falls back to a non-empty text.
            notificationTicker = (notificationTicker == null ||
                        notificationTicker.isEmpty() ? notificationText :
                   notificationTicker);
            // An empty pattern counts as no pattern.
            vibratePattern = (vibratePattern == null ||
                    vibratePattern.length == 0 ?
                    STANDARD_VIBRATE_VALUES : vibratePattern);

            // prepare Intent and PendingIntent -> on click on Notification
            Intent showItem = new Intent(context, activityClass);
            // The fragment travels as its enum name, so the receiving activity must map it back
            // with FragmentChooser.valueOf.
            showItem.putExtra("display_fragment", fragmentChooser.name());
            // user event can be null
            showItem.putExtra(KEY_NOTIFICATION_USER_EVENT, userEvent);
            // The request code is the notification id, so each shown notification keeps its own
            // PendingIntent and extras; posting the same text again updates its extras.
            PendingIntent intent = PendingIntent.getActivity(
                    context, notificationText.hashCode(), showItem,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // intent when User clicks delete
            if(userEvent != null && !userEvent.isEmpty()) {
                Intent intentDelete = new Intent(context, AlarmManager_EventReceiver.class);
                // The receiver gets the event id with "_delete" appended, e.g. "alarm" becomes
                // "alarm_delete".
                intentDelete.putExtra(KEY_NOTIFICATION_USER_EVENT, userEvent + "_delete");

                // The request code is the notification id, so FLAG_CANCEL_CURRENT cancels only the
                // delete PendingIntent of the notification this one replaces.
                PendingIntent intentDeleteP = PendingIntent.getBroadcast(context, notificationText.hashCode(), intentDelete,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setDeleteIntent(intentDeleteP);
            }

            // Big text, for larger amounts
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts = bts.bigText(notificationText);
            notificationBuilder.setStyle(bts);

            // prepare the Notification
            notificationBuilder.setContentIntent(intent)
                .setContentText(notificationText)
                .setContentTitle(notificationTitle)
                .setAutoCancel(autoCancel)
                .setSmallIcon(iconResourceId)
                .setTicker(notificationTicker);
            // Without vibrate the pattern is ignored.
            if(vibrate)
                notificationBuilder.setVibrate(vibratePattern);

            // build and display Notification
            NotificationManager nm =
                (NotificationManager)context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
            // The id is the text's hash. Posting the same text again replaces the shown
            // notification instead of adding one.
            nm.notify(notificationText.hashCode(),
                    notificationBuilder.build());

            // The returned id can be passed to NotificationManager.cancel.
            result = notificationText.hashCode();

        } catch(Exception e) {
            // On any failure the result is Integer.MIN_VALUE and nothing is shown.
            MyLog.error("An error occurred while building and " +
                    "displaying a notification: ", e, context);

            // return minimum value of integer
            result = Integer.MIN_VALUE;
        }

        return result;
    }
}
