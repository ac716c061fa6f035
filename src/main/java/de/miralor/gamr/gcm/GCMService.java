package de.miralor.gamr.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.utils.ExceptionHandler;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.notification.Notificator;

/**
 * Shows a GCM message, handed on by {@link GCMReceiver}, as a notification. A plain message
 * ("gcm" type) is read from these string extras:
 * <ul>
 * <li>"title": the notification title (default "gamr"),</li>
 * <li>"message": the notification text; a message without it shows nothing,</li>
 * <li>"display_fragment": the {@link FragmentChooser} name of the page MainActivity opens on a
 * tap (default GAMES, also for an unknown name),</li>
 * <li>"user_event": optional, the user event MainActivity logs when opened from it (and, with
 * "_delete" appended, when the notification is swiped away).</li>
 * </ul>
 * Other message types (send errors, deleted messages) are only logged.
 */
public class GCMService extends IntentService {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DISPLAY_FRAGMENT = "display_fragment";
    private static final String KEY_USER_EVENT = Notificator.KEY_NOTIFICATION_USER_EVENT;

    public GCMService() {
        super("GCMService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.loadConfig(this);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands on null only for a restarted service, which holds no wake lock.
        if (intent == null) {
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
            String text = extras != null ? extras.getString(KEY_MESSAGE) : null;

            if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                MyLog.info("GCM message of type " + messageType + " ignored: " + extras);
            } else if (text == null || text.isEmpty()) {
                // Notificator would show a placeholder text instead.
                MyLog.warn("GCM message without text ignored: " + extras);
            } else {
                MyLog.debug("GCM message received: " + extras);
                Notificator.standardNotification(this, text, extras.getString(KEY_TITLE),
                        Notificator.STANDARD_ICON, MainActivity.class,
                        getFragmentChooser(extras.getString(KEY_DISPLAY_FRAGMENT)), true, null,
                        false, null, extras.getString(KEY_USER_EVENT));
            }
        } catch (Throwable t) {
            MyLog.error("Error handling a GCM message: ", t, this);
        } finally {
            // Releases the wake lock GCMReceiver took when it started this service.
            GCMReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * @return the chooser of that name, or null (Notificator's default page) for none or an
     * unknown name
     */
    private FragmentChooser getFragmentChooser(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            return FragmentChooser.valueOf(name);
        } catch (IllegalArgumentException e) {
            MyLog.warn("GCM message names an unknown page: " + name);
            return null;
        }
    }
}
