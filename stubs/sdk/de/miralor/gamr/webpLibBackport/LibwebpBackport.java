/* Stand-in for the app's libwebp backport (a native WebP decoder for Android 4.3 and older), which can't be had here:
 * decoding is handed on to the platform's own decoder. */
package de.miralor.gamr.webpLibBackport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public final class LibwebpBackport {

    private LibwebpBackport() {
    }

    /**
     * @return the decoded image, or null if the bytes can't be decoded or the task is cancelled
     */
    public static Bitmap decodeViaLibrary(byte[] bytes, AsyncTask<?, ?, ?> task) {
        if (bytes == null || (task != null && task.isCancelled())) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
