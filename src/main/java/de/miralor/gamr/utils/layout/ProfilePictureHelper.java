package de.miralor.gamr.utils.layout;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.widget.ImageView;
import android.widget.Toast;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.databaseutils.GamrUser;
import de.miralor.gamr.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.List;

/**
 * Utility class to help with the ProfilePicture.
 * Backend uploading, local caching, display.
 */
public class ProfilePictureHelper {
    /**
     * Static helpers only; no instances.
     */
    private ProfilePictureHelper() {}

    // static final fields

    /**
     * Request code for image picker intent
     */
    public static final int REQUEST_IMAGE_PICKER = 1231;

    /**
     * Width to which the selected image will be scaled down.
     * Height will be set accordingly to maintain image ratio
     */
    public static final double SCALE_IMAGE_TO_WIDTH = 512;

    // static methods

    /**
     * Shows an image picker. The Activity must overwrite {@link
     * Activity#onActivityResult(int, int, Intent)} and handle the result.
     * Check for {@code requestCode == REQUEST_IMAGE_PICKER}.
     *
     * @param parent activity will receive the result
     */
    public static void showImagePicker(Activity parent) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // EXTRA_LOCAL_ONLY exists from API 11 (Honeycomb) on. It limits the picker to items
        // already on the device, so that getFilePath has a local path to resolve.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // The result arrives in parent's onActivityResult with requestCode REQUEST_IMAGE_PICKER.
        parent.startActivityForResult(Intent.createChooser(intent,
                parent.getString(R.string.image_picker_title)),
                REQUEST_IMAGE_PICKER);
    }

    /**
     * Displays an error message.
     */
    public static void showImagePickerError(Context context) {
        Toast.makeText(context,
                context.getString(R.string.image_picker_fail),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maximum possible image size for upload in kilobytes.
     */
    public static final int MAX_IMAGE_SIZE_KB = 2048;
    /**
     * In bytes: 2048 * 1024 = 2,097,152.
     */
    private static final int MAX_IMAGE_SIZE = MAX_IMAGE_SIZE_KB * 1024;
    /**
     * Callback class for {@link ProfilePictureHelper#uploadProfilePicture(Context, Uri,
     * Callback)}.
     */
    public interface Callback {
        /**
         * Called after an image has been uploaded successfully.
         */
        public void onPictureSent();

        /**
         * Called when there was an error during uploading the image.
         */
        public void onSendingError();

        /**
         * Called when the image was scaled, but is still too large for upload.
         */
        public void onFileTooLarge();
    }

    /**
     * Uploads a profile image to the backend after scaling it down.
     *
     * @param context for Log, Android Backend
     * @param imageUri URI of selected image
     * @param callback to be called after uploading of profile image
     */
    public static void uploadProfilePicture(final Context context, Uri imageUri,
            final Callback callback)
    {
        // Any Throwable here, including OutOfMemoryError while decoding, is logged and reported
        // as a sending error.
        try {
            String filePath = getFilePath(context, imageUri);
            // A null or empty path is logged and reported as a sending error.
            if(filePath != null && !filePath.isEmpty()) {
                // scale the image and upload it. If the file size is still to
                // large, inform the user
                File temp = new File(filePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The size is read first, so that a large photo is decoded subsampled to no less
                // than 512 wide. ARGB_8888 decodes at 4 bytes per pixel before scaling.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(temp.getPath(), options);
                options.inSampleSize = Math.max(1, (int) (options.outWidth / SCALE_IMAGE_TO_WIDTH));
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeFile(temp.getPath(), options);

                // The width is always 512 and the height keeps the ratio. For example, 2048x1536
                // gives factor 0.25 and 512x384. Narrower images are scaled up: 256 wide gives
                // factor 2.
                final int width = (int) SCALE_IMAGE_TO_WIDTH;
                double scalingFactor =
                        SCALE_IMAGE_TO_WIDTH / bmp.getWidth();
                final int height =
                        (int) (bmp.getHeight() * scalingFactor);
                bmp = Bitmap.createScaledBitmap(bmp, width, height, true);

                // cropped to square
                int outWidth;
                int outHeight;
                int inWidth = bmp.getWidth();
                int inHeight = bmp.getHeight();
                // The square side is the shorter edge. For example, 512x384 becomes 384x384.
                if(inWidth > inHeight){
                    outWidth = inHeight;
                    outHeight = inHeight;
                } else{
                    outWidth = inWidth;
                    outHeight = inWidth;
                }

                // Offsets centre the crop. For 512x384 the offsets are (512-384)/2 = 64 and 0.
                int startWidth = (bmp.getWidth() - outWidth) / 2;
                int startHeight = (bmp.getHeight() - outHeight) / 2;
                Bitmap resultBitmap = Bitmap.createBitmap(bmp, startWidth,
                        startHeight, outWidth, outHeight);


                // upload new image
                final File uploadFile = new File(context.getFilesDir().toString(), "tempImage");
                // Every call writes to the same "tempImage" in the files dir, replacing the
                // previous content.
                FileOutputStream out = new FileOutputStream(uploadFile);
                // JPEG quality 95. The size limit is checked on this compressed output, not on the
                // bitmap.
                try {
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } finally {
                    out.close();
                }

                // Files over the limit are not uploaded or deleted here. Only the backend
                // callbacks below delete the file.
                if(uploadFile.length() > MAX_IMAGE_SIZE) {
                    // callback is optional; null means nobody is told.
                    if(callback != null)
                        callback.onFileTooLarge();
                } else {
                    AndroidBackend.getInstance(context).sendGamrUserProfilePicture(
                            context, uploadFile, new AndroidBackendResponse() {
                                @Override
                                public void onSuccess(int code) {
                                    MyLog.verbose("Successfully sent profile image to backend: code = " + code);

                                    // The temp file is removed on success and on error alike.
                                    if(uploadFile != null)
                                        uploadFile.delete();

                                    if(callback != null)
                                        callback.onPictureSent();
                                }

                                @Override
                                public void onError(Exception e) {
                                    MyLog.error("Could not send profile image to backend: ", e, context);

                                    if(uploadFile != null)
                                        uploadFile.delete();

                                    if(callback != null)
                                        callback.onSendingError();
                                }
                            }
                    );
                }

            } else {
                MyLog.error("No path found for uri " + imageUri, context);
                if(callback != null)
                    callback.onSendingError();
            }
        } catch (Throwable t) {
            MyLog.error("Problem scaling and uploading ProfileImage: ",
                    t);
            if(callback != null)
                callback.onSendingError();
        }
    }

    /**
     * Fetches the newest user data from the backend and displays the most
     * current profile picture.
     *
     * @param context for Log and Android Backend
     * @param displays where to display the image
     */
    public static void loadProfilePicture(final Context context, final List<ImageView> displays) {
        // User data is fetched first so that the local user holds the newest picture reference
        // before display.
        AndroidBackend.getInstance(context).getUserDataFromBackend(context, new AndroidBackendResponse() {
            @Override
            public void onSuccess() {
                GamrUser user;
                try {
                    // If the database read fails, no display is filled.
                    user = GamrUser.getLocalUser(context);
                } catch (SQLException e) {
                    MyLog.error("Could not load local GamrUser from database: ", e, context);
                    return;
                }

                // The list is consumed: each entry is removed after its image is requested, so it
                // must be mutable and is empty afterwards.
                if(!displays.isEmpty()) {
                    ImageHelper.getHelper().loadImageAsync(context, user.getProfilePicture(), displays.get(0));
                    displays.remove(0);
                    loadProfilePictureWithoutFetchingUserData(context, displays);
                }
            }

            @Override
            public void onError(Exception e) {
                MyLog.error("Could not load user data from backend: ", e, context);
            }
        });
    }

    /**
     * Displays the current profile picture without fetching user data.
     *
     * @param context for Log and Android Backend
     * @param displays where to display the image
     */
    public static void loadProfilePictureWithoutFetchingUserData(final Context context, final List<ImageView> displays) {
        GamrUser user;
        try {
            // The local user is read again on every recursive step.
            user = GamrUser.getLocalUser(context);
        } catch (SQLException e) {
            MyLog.error("Could not load local GamrUser from database: ", e, context);
            return;
        }

        // One display per call, then recursion on the rest; the recursion depth equals the list
        // size.
        if(!displays.isEmpty()) {
            ImageHelper.getHelper().loadImageAsync(context, user.getProfilePicture(), displays.get(0));
            displays.remove(0);
            loadProfilePictureWithoutFetchingUserData(context, displays);
        }
    }

    /**
     * Gets the file path from an uri by itself.
     */
    public static String getFilePath(final Context context, final Uri uri) {
        String result = null;
        // Document URIs exist from KitKat on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if(DocumentsContract.isDocumentUri(context, uri)) {
                if("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    MyLog.debug("DownloadsProvider is used");
                    // Downloads document ids must be numeric. Long.valueOf throws
                    // NumberFormatException otherwise, and that reaches the caller.
                    String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse(
                            "content://downloads/public_downloads"),
                            Long.valueOf(id));
                    result = getDataColumn(context, contentUri, null, null);
                } else if("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    MyLog.debug("MediaProvider is used");

                    String docId = DocumentsContract.getDocumentId(uri);
                    // The media document id has the form "type:id", e.g. "image:42" gives type
                    // "image" and row id "42".
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri =
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        return null;
                    } else if ("audio".equals(type)) {
                        return null;
                    }

                    // Types other than image, video or audio leave contentUri null when queried.
                    String[] selectionArgs = new String[] { split[1] };
                    result = getDataColumn(context, contentUri, "_id=?",
                            selectionArgs);
                } else if(DocumentsContract.isDocumentUri(context, uri)) {
                    // Other document URIs have ids of the form "volume:relative path"; the path
                    // under the external storage is looked up in the external images table.
                    MyLog.debug("ExternalStorageProvider is used");
                    String id = DocumentsContract.getDocumentId(uri);
                    id = Environment.getExternalStorageDirectory() + "/" + id.split(":")[1];

                    String[] column = {MediaStore.Images.Media.DATA};
                    String sel = MediaStore.Images.Media.DATA + "=?";
                    Cursor cursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);

                    int columnIndex =
                            cursor.getColumnIndex(column[0]);

                    // No matching row leaves result null.
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            } else if("content".equalsIgnoreCase(uri.getScheme())){
                // Return the remote address
                if("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                    // For this authority, the last path segment is returned instead of a queried
                    // path.
                    result = uri.getLastPathSegment();
                } else{
                    result = getDataColumn(context, uri, null, null);
                }
            } else if("file".equalsIgnoreCase(uri.getScheme())){
                // file://" + file path ==> file://sdcard/....
                result = uri.getPath();
            }
        } else {
            // API 11 to 13 uses CursorLoader. loadInBackground runs the query on the calling
            // thread.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 &&
                    Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.HONEYCOMB) {
                String[] proj = { MediaStore.Images.Media.DATA };
                CursorLoader cursorLoader = new CursorLoader(context, uri,
                        proj, null, null, null);
                Cursor cursor = cursorLoader.loadInBackground();

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(
                            MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                    cursor.close();
                }
            } else {
                // The other APIs below 19 query the DATA column directly.
                result = getDataColumn(context, uri, null, null);
            }
        }
        return result;
    }

    /**
     * Returns the DATA column of the first row, or null when there is no cursor or no row. The
     * cursor is always closed.
     */
    public static String getDataColumn(Context context, Uri uri, String
                                        selection, String[] selectionArgs){
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = { column };

        try{
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return null;
    }
}
