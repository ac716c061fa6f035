/*
 * Drives the profile page in Robolectric against the shared test backend, checking both the screen
 * and the account the backend stores. Each test starts from an email user registered in setUp,
 * builds MainActivity and opens the profile through the drawer header. The long test works through
 * nickname, picture, age and gender, email and password in that order, and later steps reuse the
 * child fragment and form fetched in earlier ones. The other two tests answer the picture picker
 * with a content link that no provider here serves, and with a storage document that the
 * MediaIndex provider resolves to a copied photo.
 */
package de.miralor.gamr.fragments;

import static de.miralor.gamr.TestApp.click;
import static de.miralor.gamr.TestApp.currentPage;
import static de.miralor.gamr.TestApp.shownDialog;
import static de.miralor.gamr.TestApp.BACKEND;
import static de.miralor.gamr.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.TestApp;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.databaseutils.GamrUser;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.dialogfragments.RegisterActivity_VerificationRequestedDialog;
import de.miralor.gamr.fragments.profile.MainActivity_ProfileEmailFragment;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.layout.ProfilePictureHelper;

/**
 * A user signed up by email edits the profile: nickname, picture, gender and age, email, password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * The backend knows the account by this address, and uuidForEmail maps it back to the uuid
     * used for every account lookup.
     */
    private static final String EMAIL = "profile@example.com";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The Application from this first call is kept and used for registration and for every
        // later app-bound call.
        app = TestApp.fresh();
        TestApp.registerByEmail(app, EMAIL);
        // The second fresh() call comes after the registration and its result is discarded, so app
        // still refers to the first Application.
        TestApp.fresh();
    }

    @Test
    public void userEditsTheProfile() throws Exception {
        String uuid = BACKEND.uuidForEmail(EMAIL);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the user leaves the profile before the backend says whether the email is verified
        synchronized (BACKEND) {
            main.findViewById(R.id.drawer_header).performClick();
            idle();
            main.displayView(FragmentChooser.GAMES, null);
        }
        // The argument ends in '$', so it matches only the fragment's nested and anonymous
        // classes, such as its response handlers.
        assertFalse(TestApp.reported("MainActivity_ProfileEmailFragment$"));
        // the drawer's header opens the profile (the drawer slides in only when frames are drawn)
        main.findViewById(R.id.drawer_header).performClick();
        // idle() runs the queued main-looper tasks, so the fragment transaction has finished
        // before the profile's views are looked up.
        idle();

        // nickname; the user leaves the page before the backend answers
        EditText nickname = (EditText) main.findViewById(R.id.nicknameEditText);
        // The click and the page switch share one locked block, so the save request is still open
        // when the page is left.
        nickname.setText("Skyrunner");
        synchronized (BACKEND) {
            click(main.findViewById(R.id.changeButton));
            main.displayView(FragmentChooser.GAMES, null);
        }
        // The save must still reach the backend and then the drawer header after the page is gone,
        // so both checks poll with await.
        await(() -> "Skyrunner".equals(account(uuid).optString("nickname")));
        await(() -> "Skyrunner".equals(text(main, R.id.drawer_nickname)));
        // nothing of the page stays behind
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof MainActivity_ProfileEmailFragment && f.isAdded());
        }
        // back on the page, as a user of whom no gender is stored
        AndroidBackend.getInstance(app).getAndroidUser().setGender(null);
        main.findViewById(R.id.drawer_header).performClick();
        idle();

        // picture: the picker answers with a photo on the phone
        String avatar = account(uuid).getString("image");
        click(main.findViewById(R.id.profilePicture));
        // The picker is started for a result; the started intent wraps the real GET_CONTENT
        // request in EXTRA_INTENT, so the action is read from there.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfilePictureHelper.REQUEST_IMAGE_PICKER, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result carries a file uri of the generated JPEG, as a picker returning RESULT_OK
        // would.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        await(() -> !avatar.equals(account(uuid).optString("image")));
        String image = account(uuid).getString("image");
        assertTrue(image, image.endsWith(".jpg"));
        ImageView picture = (ImageView) main.findViewById(R.id.profilePicture);
        // The page must request the new image from the backend's media path and show a drawable,
        // and the local user must then name the same file.
        await(() -> BACKEND.requests().contains("GET /api/mobile/media/image/" + image) && picture.getDrawable() != null);
        assertEquals(image, GamrUser.getLocalUser(app).getProfilePicture().getFileName());

        // gender and age; 12 is too young
        MainActivity_ProfileEmailFragment email = (MainActivity_ProfileEmailFragment) currentPage(main).getChildFragmentManager().findFragmentById(R.id.profile_container);
        View form = email.getView();
        // the age alone
        EditText age = (EditText) form.findViewById(R.id.ageEditText);
        age.setText("33");
        click(form.findViewById(R.id.changeEmailProfileButton));
        // The expected value is ageToDate(33) formatted as yyyy-MM-dd with Locale.ROOT, so it
        // compares as text with the backend's day_of_birth.
        String born = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(FormatUtils.ageToDate(33));
        await(() -> born.equals(account(uuid).optString("day_of_birth")));
        assertFalse(TestApp.reported("MainActivity_ProfileEmailFragment$"));
        click(form.findViewById(R.id.maleLayout));
        // With the age at 12, the click must set the too-young error on the age field; getError
        // returns a CharSequence, so String.valueOf turns it into text for the comparison.
        age.setText("12");
        click(form.findViewById(R.id.changeEmailProfileButton));
        assertEquals(main.getString(R.string.activity_register_gender_error_too_young), String.valueOf(age.getError()));
        // Age 35 together with the male choice made just before must both reach the backend, so
        // the await checks both fields at once.
        age.setText("35");
        click(form.findViewById(R.id.changeEmailProfileButton));
        String birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(FormatUtils.ageToDate(35));
        await(() -> "male".equals(account(uuid).optString("gender")) && birthday.equals(account(uuid).optString("day_of_birth")));

        // a new email, then the verification mail once more
        int mails = account(uuid).getInt("verification_mails");
        ((EditText) form.findViewById(R.id.editEmail)).setText("profile.new@example.com");
        // Typing a new address must make the repeat field visible, and that field is filled before
        // saving.
        assertEquals(View.VISIBLE, form.findViewById(R.id.emailRepeatLayout).getVisibility());
        ((EditText) form.findViewById(R.id.editRepeatEmail)).setText("profile.new@example.com");
        click(form.findViewById(R.id.changeEmailProfileButton));
        // ok() presses the dialog's positive button, idles, and asserts that the dialog is gone.
        ok(shownDialog(email.getChildFragmentManager(), RegisterActivity_VerificationRequestedDialog.class));
        assertEquals("profile.new@example.com", account(uuid).getString("email"));
        assertEquals(mails + 1, account(uuid).getInt("verification_mails"));
        assertEquals("profile.new@example.com", text(main, R.id.drawer_email));
        click(form.findViewById(R.id.sendAgainButton));
        ok(shownDialog(email.getChildFragmentManager(), RegisterActivity_VerificationRequestedDialog.class));
        assertEquals(mails + 2, account(uuid).getInt("verification_mails"));
        // the backend fails to send the mail: the dialog says so
        email.onEmailVerificationSendError();
        RegisterActivity_VerificationRequestedDialog failed = shownDialog(email.getChildFragmentManager(), RegisterActivity_VerificationRequestedDialog.class);
        assertEquals(main.getString(R.string.dialog_verification_requested_headline_fail), ((TextView) failed.getView().findViewById(R.id.headerText)).getText().toString());
        ok(failed);

        // password, the old one confirming it
        ((EditText) form.findViewById(R.id.editPassword)).setText("secret2");
        ((EditText) form.findViewById(R.id.editRepeatPassword)).setText("secret2");
        // Typing a new password must show the old-password field, which then gets secret1, the
        // password the test treats as the current one.
        assertEquals(View.VISIBLE, form.findViewById(R.id.oldPasswordLayout).getVisibility());
        ((EditText) form.findViewById(R.id.editOldPassword)).setText("secret1");
        click(form.findViewById(R.id.changeEmailProfileButton));
        GamrDialog saved = shownDialog(email.getChildFragmentManager(), GamrDialog.class);
        assertEquals(main.getString(R.string.dialog_profile_change_success_header), ((TextView) saved.getView().findViewById(R.id.headerText)).getText().toString());
        ok(saved);
        // The backend's account JSON must hold the new password once the success dialog has been
        // closed.
        assertEquals("secret2", account(uuid).getString("password"));
    }

    @Test
    public void aPictureWithoutAFileOnThePhoneShowsAnError() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_header).performClick();
        idle();
        click(main.findViewById(R.id.profilePicture));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // a gallery app that keeps its pictures online answers with a link of its own
        Uri online = Uri.parse("content://com.example.cloudgallery/pictures/7");
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(online));
        idle();
        assertEquals(main.getString(R.string.image_picker_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoFromThePhonesStorageIsUploaded() throws Exception {
        // the files app hands over a document of the phone's storage; the media index knows it
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        Files.copy(photo().toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // path is static because Robolectric creates the provider instance itself, so the value
        // cannot be passed in through a constructor.
        MediaIndex.path = photo.getPath();
        // Under the "media" authority, MediaStore content queries reach MediaIndex.
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        // The external storage documents provider is registered with its authority and the
        // PROVIDER_INTERFACE filter, so the platform treats the uri built below as a document uri.
        ComponentName files = new ComponentName("com.android.externalstorage", "com.android.externalstorage.ExternalStorageProvider");
        ProviderInfo provider = shadowOf(app.getPackageManager()).addProviderIfNotPresent(files);
        provider.authority = "com.android.externalstorage.documents";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(files, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The document id is the storage volume "primary", a colon, and the path below that
        // volume.
        Uri document = DocumentsContract.buildDocumentUri(provider.authority, "primary:DCIM/photo.jpg");

        String uuid = BACKEND.uuidForEmail(EMAIL);
        String avatar = account(uuid).getString("image");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_header).performClick();
        idle();
        click(main.findViewById(R.id.profilePicture));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        await(() -> !avatar.equals(account(uuid).optString("image")));
    }

    /** The phone's media index, holding the one photo as row 42. */
    public static class MediaIndex extends ContentProvider {
        /**
         * This is the file path returned in the _data column, and it is also the value a _data
         * query must match.
         */
        static String path;

        /**
         * query reads the column name before '=' in the selection. A query on _id matches only the
         * argument "42", and any other column matches only path. For example, "_id=?" with {"42"}
         * gives one row (42, path), while "_data = ?" with a different path gives an empty cursor.
         * The selection must contain '=' and args must have at least one element.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data"});
            String column = selection.substring(0, selection.indexOf('=')).trim();
            if (args[0].equals(column.equals("_id") ? "42" : path)) {
                rows.addRow(new Object[]{42, path});
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is typed image/jpeg.
            return "image/jpeg";
        }

        /**
         * The write operations change nothing, because the test only reads from this index.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void idle() {
        // This runs every main-looper task that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static JSONObject account(String uuid) {
        // Returns the backend's JSON record for the uuid, which the test reads fields such as
        // nickname, image, email and password from.
        return BACKEND.account(uuid);
    }

    /** A small photo, as a camera app leaves it on the phone. */
    private File photo() throws Exception {
        // Draws a 64×48 solid orange RGB image and writes it as JPEG to photo.jpg in the app
        // cache, overwriting the file on each call; ImageIO.write returns false when no JPEG
        // writer is found, hence the assert.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        File file = new File(app.getCacheDir(), "photo.jpg");
        assertTrue(ImageIO.write(image, "jpg", file));
        return file;
    }

    private static void ok(DialogFragment dialog) {
        // Clicks the dialog's positive button, then idles so the dismissal runs; getDialog()
        // returning null confirms the dialog was closed.
        dialog.getView().findViewById(R.id.positive_button).performClick();
        idle();
        assertNull(dialog.getDialog());
    }
}
