/*
 * Checks the background data sync and the later per-type reloads through the database tables that
 * DatabaseHelper's DAOs expose. Each test first runs TestApp.syncAll so that the device account,
 * its login and the catalogue data exist, then changes one thing, either a stored row or the
 * user's credentials. It then calls AndroidBackend or DataLoader again and waits, through
 * TestApp.await, for the callback or for the expected row counts. The login tests read
 * AndroidUser's token and login state afterwards. The reload tests compare the stored rows with
 * their state before the reload.
 */
package de.miralor.gamr.utils.backend;

import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static de.miralor.gamr.TestApp.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.miralor.gamr.TestApp;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * The background data sync, as the splash screen runs it for a new device against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        db = DatabaseHelper.getHelper(app);
    }

    @Test
    public void newDeviceLoadsAllDataIntoTheDatabase() throws Exception {
        TestApp.syncAll(app);
        // The sync runs in the background, so this polls until all four tables are filled: 4
        // levels, 3 payout options, 3 categories and 1 user.
        await(() -> count(() -> db.getGamrLevelEntityDao().countOf()) == 4 && count(() -> db.getPayoutOptionDao().countOf()) == 3
                && count(() -> db.getCategoryDao().countOf()) == 3 && count(() -> db.getGamrUserDao().countOf()) == 1);

        AndroidUser user = AndroidBackend.getInstance(app).getAndroidUser();
        assertTrue(user.isCreationDone());
        assertTrue(user.isLogin());
        // The password the app keeps for its uuid must be the one the backend stored for that
        // account.
        assertEquals(user.getPassword(), BACKEND.account(user.getUUID()).getString("password"));
        // Configuration values are stored as strings, so the flag reads back as "true" and not as
        // a boolean.
        assertEquals("true", SharedPreferencesHelper.getConfiguration(app, "reward.affiliate.active", null));
        // These counts are asserted without waiting, after the tables awaited above are full.
        assertEquals(2, db.getPayoutTypeDao().countOf());
        assertEquals(3, db.getGameDao().countOf());
        assertEquals(1, db.getWalletDao().countOf());
    }

    @Test
    public void wrongPasswordAsksForALogin() throws Exception {
        TestApp.syncAll(app);
        AndroidUser user = AndroidBackend.getInstance(app).getAndroidUser();
        user.setPassword("wrong");
        // Clearing the last login date along with the wrong password makes the next request log in
        // again, and that login cannot succeed.
        user.setLastLoginDate(null);
        final String[] needsLogin = {null};
        // The anonymous subclass overrides only the callback this test waits for.
        AndroidBackend.getInstance(app).getData(app, "/api/mobile/config", new AndroidBackendResponse() {
            @Override
            public void onNeedsLogin(String emailHash) {
                needsLogin[0] = "asked";
            }
        });
        await(() -> needsLogin[0] != null);
        // After the failed login the bearer token is left empty, not kept from the earlier login.
        assertTrue(user.getBearerToken().isEmpty());
    }

    @Test
    public void expiredTokenIsRenewed() throws Exception {
        TestApp.syncAll(app);
        AndroidUser user = AndroidBackend.getInstance(app).getAndroidUser();
        String token = user.getBearerToken();
        // 25 * 3600 * 1000 = 90,000,000 ms, a login 25 hours old, so the token counts as expired
        // and the request must renew it first.
        user.setLastLoginDate(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
        final boolean[] loaded = {false};
        AndroidBackend.getInstance(app).getData(app, "/api/mobile/config", new AndroidBackendResponse() {
            @Override
            public void onSuccess() {
                loaded[0] = true;
            }
        });
        await(() -> loaded[0]);
        // A renewed login gives a different token, which shows a new login really happened.
        assertNotEquals(token, user.getBearerToken());
        assertTrue(user.isLogin());
    }

    @Test
    public void unchangedGamesAreKept() throws Exception {
        TestApp.syncAll(app);
        GameEntity game = db.getGameDao().queryForAll().get(0);
        // Only the local row is renamed, so a reload that rewrote unchanged games would bring back
        // the backend's name.
        game.setName("stored");
        db.getGameDao().update(game);
        final boolean[] done = {false};
        DataLoader.getLoader().getGameDataFromServer(app, () -> done[0] = true);
        await(() -> done[0]);
        // Still 3 rows shows that the reload added no duplicates.
        assertEquals(3, db.getGameDao().countOf());
        assertEquals("stored", db.getGameDao().queryForId(game.getId()).getName());
    }

    @Test
    public void categoryImagesAreStoredAndRenewed() throws Exception {
        TestApp.syncAll(app);
        // each of the 3 categories has its image
        await(() -> count(() -> db.getImageDao().queryBuilder().where().isNotNull(ImageEntity.C_CATEGORY).countOf()) == 3);
        // a stored image the backend has since replaced
        ImageEntity image = db.getCategoryDao().queryForAll().get(0).getImage();
        String name = image.getFileName();
        // The changed name makes the stored image differ from the one the backend lists for the
        // category.
        image.setFileName("old_" + name);
        db.getImageDao().update(image);
        DataLoader.getLoader().getCategories(app);
        // Polls until an image row carries the backend's file name again, which shows the reload
        // renewed the image.
        await(() -> count(() -> db.getImageDao().queryBuilder().where().eq(ImageEntity.C_FILE_NAME, name).countOf()) == 1);
    }

    @Test
    public void aChangedWalletEntryKeepsItsDate() throws Exception {
        TestApp.syncAll(app);
        WalletEntity entry = db.getWalletDao().queryForAll().get(0);
        Date created = entry.getCreated();
        // Only the local copy is changed, so the reload has to replace the comment with the
        // backend's value.
        entry.setWalletComment("changed");
        db.getWalletDao().update(entry);
        final boolean[] done = {false};
        DataLoader.getLoader().getWalletDataFromServer(app, false, () -> done[0] = true);
        await(() -> done[0]);
        WalletEntity stored = db.getWalletDao().queryForId(entry.getId());
        assertNotEquals("changed", stored.getWalletComment());
        // The entry's creation date must survive the reload unchanged, even though its other
        // fields are rewritten.
        assertEquals(created, stored.getCreated());
    }
}
