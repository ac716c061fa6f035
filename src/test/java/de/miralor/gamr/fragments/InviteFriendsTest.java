package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * A user invites a friend through a messenger; the friend's install brings the referral to the
 * friend's new account.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    /**
     * The fake messenger's package name. It becomes the send intent's target package and the
     * channel stored on the friend's account.
     */
    private static final String MESSENGER = "com.whatsapp";
    /**
     * Captured when the test instance is built, before setUp swaps it, so tearDown can restore it.
     * Otherwise later tests in the same JVM would keep the redirect.
     */
    private final ProxySelector defaultProxies = ProxySelector.getDefault();
    /**
     * Synchronized because select can run on the app's network threads while the test thread reads
     * the list.
     */
    private final List<URI> outside = Collections.synchronizedList(new ArrayList<>());
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The Google URL shortener is gone and outside addresses can't be reached here: its calls
        // go to a closed port on this machine and fail at once, as they would without that service.
        final int closed;
        // Port 0 lets the system pick a free port. Closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getHost().equals("127.0.0.1")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                outside.add(uri);
                // Any other host goes through an HTTP proxy on the closed port, so the request
                // fails with a refused connection.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        app = TestApp.fresh();
        TestApp.registerByEmail(app, "inviter@example.com");
        TestApp.fresh();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxies);
    }

    @Test
    public void inviteLinkReachesTheFriendsNewAccount() throws Exception {
        String inviterUuid = BACKEND.uuidForEmail("inviter@example.com");
        String hash = BACKEND.account(inviterUuid).getString("affiliate_hash");
        // Registered before the invite page is built, so the share targets it lists have this
        // messenger as their single entry.
        installMessenger();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.displayView(FragmentChooser.INVITE, null);
        idle();
        RecyclerView apps = (RecyclerView) main.findViewById(R.id.recycler);
        assertEquals(1, apps.getAdapter().getItemCount());
        tap(apps, apps.getChildAt(0));

        // the shortener failed: the long link is shared through the chosen messenger
        assertEquals("www.googleapis.com", outside.get(0).getHost());
        // getNextStartedActivity returns the oldest started intent not yet taken, here the one
        // fired by the tap.
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MESSENGER, send.getPackage());
        // The link is searched for inside the shared text; \S+ stops at the first whitespace after
        // it.
        Matcher link = Pattern.compile("https://play\\.google\\.com/\\S+").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());
        String referrer = Uri.parse(link.group()).getQueryParameter("referrer");
        // Only the prefix is checked: the referrer must begin with the inviter's hash. Anything
        // after it is not examined.
        assertTrue(referrer, referrer.startsWith(hash));

        // the friend installs from the link on a new device: Play hands the referrer to the app
        newDevice();
        // setPackage limits delivery to this app's own receivers, as the store's install broadcast
        // would.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        idle();
        TestApp.syncAll(app);

        String friendUuid = AndroidBackend.getInstance(app).getAndroidUser().getUUID();
        // A different uuid shows the reset device created its own account rather than reusing the
        // inviter's.
        assertNotEquals(inviterUuid, friendUuid);
        JSONObject friend = BACKEND.account(friendUuid);
        assertEquals(hash, friend.getString("affiliated_with"));
        assertEquals(MESSENGER, friend.getString("affiliate_channel"));
        JSONArray wallet = BACKEND.account(inviterUuid).getJSONArray("wallet");
        // The last wallet entry is taken as the newest, which assumes the backend appends entries.
        JSONObject bonus = wallet.getJSONObject(wallet.length() - 1);
        assertEquals("affiliate", bonus.getString("type"));
        assertEquals(friendUuid, bonus.getJSONObject("affiliateUserEntity").getString("uuid"));
    }

    @Test
    public void aCampaignWithAPercentSignIsRecorded() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=mail&utm_campaign=save_20%"));
        idle();
        assertEquals("save_20%", SharedPreferencesHelper.getCampaignName(app, null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A messenger on the phone that takes shared text. */
    private void installMessenger() throws Exception {
        // addActivityIfNotPresent returns the registered ActivityInfo, whose process name is then
        // set to the package.
        ComponentName share = new ComponentName(MESSENGER, MESSENGER + ".ContactPicker");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        info.applicationInfo.processName = MESSENGER;
        // The filter matches a default-category ACTION_SEND intent of type text/plain, so queries
        // for text-sharing apps resolve to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /** The app installed anew on another phone: no data, another ANDROID_ID. */
    private void newDevice() throws Exception {
        TestApp.fresh();
        // Dropping the database and the "preferences" file removes the stored account. The new
        // ANDROID_ID makes the phone look like another device.
        app.deleteDatabase("gamr.db");
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "f1e2d3c4b5a69788");
    }
}
