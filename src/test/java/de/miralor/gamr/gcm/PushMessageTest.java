/*
 * Sends a GCM receive broadcast to the app, checks that its receiver starts GCMService, and runs
 * that service by hand to post a notification. The first test reads the title and text of the
 * posted notification. It then starts MainActivity with the intent saved in the notification's
 * content PendingIntent and expects the pager to show the wallet page named by display_fragment.
 * The second test posts two messages and checks that the older notification still carries its own
 * user_event in both its tap intent and its delete intent.
 */
package de.miralor.gamr.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.adapters.MainActivity_PagerAdapter;
import de.miralor.gamr.fragments.MainActivity_WalletFragment;

/**
 * A push message is shown as a notification that opens the page it names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
    }

    @Test
    public void messageOpensItsPage() {
        // The action and category match a GCM receive for this package, and setPackage limits
        // delivery to this app.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName())
                .putExtra("title", "Coins!").putExtra("message", "You got 10 coins").putExtra("display_fragment", "WALLET");
        app.sendOrderedBroadcast(message, null);
        // Idling the main looper lets the ordered broadcast reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service but does not run it, so the service is built and
        // handleIntent is called directly.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMService.class, service).create().handleIntent();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Coins!", shadowOf(notification).getContentTitle().toString());
        assertEquals("You got 10 coins", shadowOf(notification).getContentText().toString());

        // getSavedIntent returns the intent the PendingIntent wraps, which is what a tap would
        // deliver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // The page shown must be the one named by display_fragment, here the wallet fragment.
        assertTrue(((MainActivity_PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof MainActivity_WalletFragment);
    }

    @Test
    public void anOlderNotificationKeepsItsUserEvent() {
        // Two pushes with different events; the loop then picks the older one out by its text.
        push("Your bonus is waiting", "bonus");
        push("New games are in", "new_games");
        Notification older = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Your bonus is waiting".equals(shadowOf(n).getContentText().toString())) {
                older = n;
            }
        }
        // tapped, it tells the main screen its own event; dismissed, it still reports that
        assertEquals("bonus", shadowOf(older.contentIntent).getSavedIntent().getStringExtra("user_event"));
        // The second push must not have cancelled the first notification's delete intent, and that
        // intent still carries the older event with the _delete suffix.
        assertFalse(shadowOf(older.deleteIntent).isCanceled());
        assertEquals("bonus_delete", shadowOf(older.deleteIntent).getSavedIntent().getStringExtra("user_event"));
    }

    private void push(String text, String userEvent) {
        // Messages sent through this helper carry only a text and a user_event, without a title or
        // display_fragment.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("message", text).putExtra("user_event", userEvent);
        app.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GCMService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }
}
