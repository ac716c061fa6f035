package de.miralor.gamr.utils.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.network.RequestHandle;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.backend.DataLoader;
import de.miralor.gamr.webpLibBackport.LibwebpBackport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A helper class dealing with image loading and scaling of images.
 */
public class ImageHelper {

  private static ImageHelper helper;

  // Sets the amount of threads to spawn to load the images in parallel.
  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * Example: with 4 processors the pool keeps 5 core threads and can grow to 9.
   */
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
  private static final int QUEUE_SIZE = 1024;


  private static final int DEFAULT_IMAGE_QUALITY_IN_PERCENT = 100;
  private static final int MIN_IMAGE_QUALITY_IN_PERCENT = 40;
  private static final int DEFAULT_QUALITY_STEP_SIZE = 20;
  private static final int REQUIRED_SIZE = 320;

  private static final int MIME_WEBP = 0;
  private static final int MIME_PNG = 1;
  private static final int MIME_JPEG = 2;
  private static final int MIME_OTHER = 3;

  private static final int DEFAULT_NUM_RETRIES = 4;
  private static final int DEFAULT_WAITING_TIME = 200;


  /**
   * thread factory
   **/
  private static final ThreadFactory FACTORY = new ThreadFactory() {
    private final AtomicInteger counter = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "AsyncTask ImageLoader #" + counter.getAndIncrement());
    }
  };

  /**
   * ThreadPoolExecutor adds threads beyond the core size only once this queue is full, and rejects
   * tasks when both the queue and the maximum pool are full.
   */
  private static final LinkedBlockingQueue<Runnable> ASYNC_TASK_QUEUE
      = new LinkedBlockingQueue<>(QUEUE_SIZE);

  /**
   * An {@link Executor} that can be used to execute tasks in parallel.
   */
  private static final Executor ASYNC_TASK_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
      MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, ASYNC_TASK_QUEUE, FACTORY);

  // The widths of the screen in portrait or landscape mode (set via the setter methods)
  private static int screenWidthPortrait = REQUIRED_SIZE, screenWidthLandscape = 480;


  /**
   * The private constructor. Use {@link ImageHelper#getHelper()} to obtain the instance.
   */
  private ImageHelper() {

  }

  /**
   * Returns the singleton instance of the image helper.
   *
   * @return the only instance of the image helper
   */
  public static synchronized ImageHelper getHelper() {
    if (helper == null) {
      helper = new ImageHelper();
    }

    return helper;
  }


  public static int getScreenWidthPortrait() {

    return screenWidthPortrait;
  }

  /**
   * This method is used to set the portrait width of the ImageHelper. The width is only applied while the default
   * value is still set.
   *
   * @param width the screen portrait width
   */
  public static void setScreenWidthPortrait(int width) {

    // Passing 320 leaves the field at its default, so a later call can still change it.
    if (screenWidthPortrait == REQUIRED_SIZE) {
      screenWidthPortrait = width;
    }
  }

  public static int getScreenWidthLandscape() {

    return screenWidthLandscape;
  }

  /**
   * This method is used to set the landscape width of the ImageHelper. The width is only applied while the default
   * value is still set.
   *
   * @param width the screen landscape width
   */
  public static void setScreenWidthLandscape(int width) {

    if (screenWidthLandscape == 480) {
      screenWidthLandscape = width;
    }
  }

  public AsyncTask<ImageHelperDataHolders, Void, Bitmap> loadImageAsync(@NonNull final Context c, @NonNull final ImageEntity imageEntity,
                                                                        @NonNull final ImageView imageView) {

    // A load that cannot get enough memory is retried up to 4 more times, 200 ms apart.
    return loadImageAsync(c, imageEntity, imageView, DEFAULT_NUM_RETRIES);
  }



  /**
   * Returns null for null arguments, after the final retry fails, and whenever a retry is
   * scheduled, so callers cannot cancel a retried load through the returned task.
   */
  private AsyncTask<ImageHelperDataHolders, Void, Bitmap> loadImageAsync(@NonNull final Context c, @NonNull final ImageEntity imageEntity,
                                                                        @NonNull final ImageView imageView,  final int retries) {

    if (c == null || imageEntity == null || imageView == null) {
      MyLog.warn("the arguments must not be null");

      return null;
    }
    Point imageViewSize = getSizeOfView(imageView, c);
    // calculateSizeByMemoryAndQuality scales the Point it is given in place, so it receives a copy
    // of the measured size.
    final Point imageViewSizeBackup = new Point(imageViewSize);
    final boolean hasNetworkConnection = new NetworkCommunication().hasNetworkConnection(c);

    // The view stays empty until the load finishes or fails.
    imageView.setImageDrawable(null);
    imageView.invalidateDrawable(null);

    final AsyncTask<ImageHelperDataHolders, Void, Bitmap> task;

    imageViewSize = calculateSizeByMemoryAndQuality(imageViewSizeBackup);

    if (imageViewSize != null) {
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // Checking first avoids the RejectedExecutionException that executeOnExecutor throws on a
        // full pool; the fallback task is returned without ever being executed.
        if (ASYNC_TASK_QUEUE.size() < QUEUE_SIZE) {
          task = new ImageLoader(imageView).executeOnExecutor(ASYNC_TASK_EXECUTOR, new ImageHelperDataHolders(imageEntity, imageViewSize, c, hasNetworkConnection));
        } else {
          MyLog.warn("AsyncTask queue is full");
          task = new AsyncTask<ImageHelperDataHolders, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(ImageHelperDataHolders... params) {
              return null;
            }
          };
        }
      } else {
        task = new ImageLoader(imageView).execute(new ImageHelperDataHolders(imageEntity, imageViewSize, c, hasNetworkConnection));
      }
    } else {
      if (retries == 0) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.drawable.icon_time);
        MyLog.logUserEvent("image_loading_abort", c);

        task = null;
      } else {

        // The Handler binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
          public void run() {
            // Each retry measures the view again and rechecks free memory.
            loadImageAsync(c, imageEntity, imageView, retries - 1);
          }
        }, DEFAULT_WAITING_TIME);
        task = null;
      }
    }

    return task;
  }

  /**
   * Returns the size to request, shrunk to fit current free heap, or null if it would drop below
   * 40% quality. Example: a 1080x1920 view needs 8100 KB at 4 bytes per pixel; with 5000 KB free
   * the result is 61%, rounded down to 60%, and each side is scaled by sqrt(0.6), about 0.775,
   * giving 836x1487.
   */
  private Point calculateSizeByMemoryAndQuality(@NonNull Point imageViewSize) {

    final Runtime info = Runtime.getRuntime();
    final long availableKb = info.freeMemory() / 1024;
    // freeMemory counts only the unused part of the heap that is currently allocated. A view
    // smaller than 1024 bytes of pixels gives 0 here; the float division then yields Infinity,
    // which is clamped to 100.
    final long neededKb = imageViewSize.x * imageViewSize.y * 4 / 1024;
    int percentage = (int) Math.floor(((availableKb * 100f) / neededKb));

    if (percentage <= 0) {
      percentage = 1;
    } else if (percentage > 100) {
      percentage = 100;
    }

    if (percentage != 100) {
      if (percentage > 100) {
        percentage = 100;
      }

      // Rounds down to a multiple of 20, so 40 to 99 become 40, 60 or 80.
      if (percentage >= MIN_IMAGE_QUALITY_IN_PERCENT) {
        percentage = (percentage / DEFAULT_QUALITY_STEP_SIZE) * DEFAULT_QUALITY_STEP_SIZE;

        MyLog.verbose("Gamr had to scale (down) the image quality to " + percentage + "%");

        // Scaling both sides by the square root keeps the pixel count near the chosen percentage;
        // the compound assignment truncates to int.
        imageViewSize.x *= Math.sqrt(percentage / 100.0);
        imageViewSize.y *= Math.sqrt(percentage / 100.0);

      } else {
        MyLog.warn("ABORT: gamr had to scale down the image quality to " + percentage + "% --> skipping this image");
        imageViewSize = null;
      }
    }

    return imageViewSize;
  }

  /**
   * @param imageView The image view to figure the defined width of.
   * @return Returns the width by traversing up the view hierarchy and checking for any width defined and adjusting
   *     view
   *     padding. The method will take the deepest view with a defined width in consideration because its the most
   *     likely to be still visible after rendering the images. This method will return -1 if no view up the
   *     hierarchy defines a width.
   */
  private int getImageViewWidth(@NonNull final View imageView) {

    // Any layout width other than MATCH_PARENT or WRAP_CONTENT counts as fixed, including 0. The
    // padding subtracted belongs to whichever ancestor defines the width.
    int width = -1, currentImageViewWidth = -1;

    if (imageView.getLayoutParams() != null) {
      final LayoutParams params = imageView.getLayoutParams();

      if (params.width != LayoutParams.MATCH_PARENT && params.width != LayoutParams.WRAP_CONTENT) {
        currentImageViewWidth = params.width - imageView.getPaddingLeft() - imageView.getPaddingRight();
      } else if (imageView.getParent() != null && imageView.getParent() instanceof View) {
        final View parentView = (View) imageView.getParent();

        currentImageViewWidth = getImageViewWidth(parentView);
      }
    }

    width = currentImageViewWidth;

    return width;
  }

  /**
   * @param imageView The image view to figure the defined height of.
   * @return Returns the height by traversing up the view hierarchy and checking for any height  defined and adjusting
   *     view
   *     padding. The method will take the deepest view with a defined height in consideration because its the most
   *     likely to be still visible after rendering the images. This method will return -1 if no view up the
   *     hierarchy defines a height.
   */
  private int getImageViewHeight(@NonNull final View imageView) {
    int height = -1, currentImageViewHeight = -1;

    if (imageView.getLayoutParams() != null) {
      final LayoutParams params = imageView.getLayoutParams();

      if (params.height != LayoutParams.MATCH_PARENT && params.height != LayoutParams.WRAP_CONTENT) {
        currentImageViewHeight = params.height - imageView.getPaddingTop() - imageView.getPaddingBottom();
      } else if (imageView.getParent() != null && imageView.getParent() instanceof View) {
        final View parentView = (View) imageView.getParent();

        currentImageViewHeight = getImageViewHeight(parentView);
      }
    }

    height = currentImageViewHeight;

    return height;
  }

  /**
   * Width and height fall back independently, so one can come from the layout and the other from
   * the screen.
   */
  private Point getSizeOfView(@NonNull final ImageView view, @NonNull Context c) {
    int width = getImageViewWidth(view);

    if (width == -1) {
      width = getCurrentWidth(c);
    }

    int height = getImageViewHeight(view);

    if (height == -1) {
      height = getCurrentHeight(c);
    }

    return new Point(width, height);
  }

  /**
   * This method takes in a byte array and then checks whether that array is a webP, a jpeg, a png or something else.
   * webP is normally not supported on Android devices (this is why we have an own libwebP implementation in the app)
   * but some devices will still read it correctly. The method does not completely check for valid files. It only
   * compares the header of the file with the known headers and then returns that specified type.
   *
   * @param bytes the bytes of the file to be checked what mimetype they are
   * @return the mime type of this binary file
   */
  private int getMimeType(@NonNull byte[] bytes) {
    // WebP / RIFF: (52:49:46:46)
    if ((bytes[0] == 'R') && (bytes[1] == 'I') && (bytes[2] == 'F') && (bytes[3] == 'F')) {
      // Only the RIFF tag is checked, so any RIFF container is reported as WebP. An empty array
      // throws ArrayIndexOutOfBoundsException here.
      return MIME_WEBP;
    }

    // WebP / WEBP: (57:45:42:50)
    if ((bytes[0] == (byte) 0x57) && (bytes[1] == (byte) 0x45) && (bytes[2] == (byte) 0x42) && (bytes[3] == (byte) 0x50)) {
      return MIME_WEBP;
    }


    // Checks the JPEG start and end markers, so this only works if the file is complete.
    if (((bytes[0] & 0xFF) == 0xFF) && ((bytes[1] & 0xFF) == 0xD8) && ((bytes[bytes.length - 2] & 0xFF) == 0xFF) && ((bytes[bytes.length - 1] & 0xFF) == 0xD9)) {
      // A truncated JPEG falls through to MIME_OTHER and is then decoded by BitmapFactory.
      return MIME_JPEG;
    }

    // Compares the full 8-byte PNG signature.
    if (((bytes[0] & 0xFF) == 0x89) && ((bytes[1] & 0xFF) == 'P') && ((bytes[2] & 0xFF) == 'N') && ((bytes[3] & 0xFF) == 'G') && ((bytes[4] & 0xFF) == 0x0D) && ((bytes[5] & 0xFF) == 0x0A) && ((bytes[6] & 0xFF) == 0x1A) && ((bytes[7] & 0xFF) == 0x0A)) {
      return MIME_PNG;
    }

    return MIME_OTHER;
  }

  /**
   * Decodes the file to a Bitmap which will be used later to set the drawable of the image widget.
   *
   * @param f     the file to be rendered into a bitmap
   * @param bytes the already loaded content of the file, or null to read it from the file
   * @param c     the context the file is loaded in (e.g. the activity the file is being loaded in)
   * @param load  the async task to ask for termination
   * @return the decoded bitmap
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private Bitmap decodeFile(@NonNull File f, @Nullable byte[] bytes, @NonNull Context c, @NonNull ImageLoader load) throws Exception {
    // Cancellation is checked before each slow step so a cancelled load stops early and returns
    // null.
    if ((load.isCancelled())) {
      return null;
    }

    if (bytes == null) {
      bytes = new byte[(int) f.length()];
      FileInputStream fis = null;

      try {
        fis = new FileInputStream(f);
        fis.read(bytes);
        fis.close();
      } finally {
        if (fis != null) {
          fis.close();
        }
      }
    }

    Bitmap bitmap;

    if ((load.isCancelled())) {
      return null;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    // Decoding always reads the file with the same name in the app's files directory, not f; the
    // bytes serve only to detect the type. If that copy is missing or empty, the result is null.
    File cachedImgFile = new File(c.getFilesDir(), f.getName());

    boolean cachedImgFileExists = cachedImgFile.exists();

    if (!cachedImgFileExists || (cachedImgFile.length() <= 0)) {
      MyLog.error("Failed to load image:" + f.getName() + ". The file doesn't exist yet");

      return null;
    }

    // If webP is not supported decode data with the libwebP library
    if (!ConfigConstants.SUPPORTS_WEBP && (getMimeType(bytes) == MIME_WEBP)) {
      if ((load.isCancelled())) {
        return null;
      }

      int outputLength = (int) cachedImgFile.length();

      bytes = new byte[outputLength];
      FileInputStream fis = null;

      try {
        fis = new FileInputStream(cachedImgFile);
        fis.read(bytes);
        fis.close();
      } finally {
        if (fis != null) {
          fis.close();
        }
      }

      if ((load.isCancelled())) {
        return null;
      }

      bitmap = LibwebpBackport.decodeViaLibrary(bytes, load);

    } else {
      if ((load.isCancelled())) {
        return null;
      }

      FileInputStream in = new FileInputStream(cachedImgFile);
      try {
        bitmap = BitmapFactory.decodeStream(in, null, options);
      } finally {
        in.close();
      }
    }

    return bitmap;
  }

  /**
   * Returns the current width of the view for landscape or portrait mode as specified with the setter
   * {@link ImageHelper#setScreenWidthLandscape} and {@link ImageHelper#setScreenWidthPortrait}
   *
   * @param c the context whose orientation we need the properties of
   * @return the current width of the image view
   */
  private int getCurrentWidth(Context c) {

    final int orientation = c.getResources().getConfiguration().orientation;

    if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
      return screenWidthLandscape; // Landscape mode
    } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
      return screenWidthPortrait; // Portrait mode
    }

    // Both fallbacks return the same value for a given orientation, so a view with no defined size
    // falls back to a square. An undefined orientation gives 320.
    return REQUIRED_SIZE;
  }

  /**
   * Returns the current height of the view for landscape or portrait mode in the opposite way as
   * {@link ImageHelper#getCurrentWidth(Context)}
   *
   * @param c the context whose orientation we need the properties of
   * @return the current height of the image view
   */
  private int getCurrentHeight(Context c) {

    final int orientation = c.getResources().getConfiguration().orientation;

    if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
      return screenWidthPortrait; // Portrait mode
    } else if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
      return screenWidthLandscape; // Landscape mode
    }

    return REQUIRED_SIZE;
  }

  /**
   * This class is a nested class loading the image asynchronously into the bitmap view and fading the image in.
   */
  private class ImageLoader extends AsyncTask<ImageHelperDataHolders, Void, Bitmap> {

    /**
     * The view is held weakly so a running or queued task does not keep it reachable.
     */
    private WeakReference<ImageView> viewRef;
    private WeakReference<RequestHandle> taskResultRef;
    private long startTime;
    private volatile boolean cancel;

    public ImageLoader(final ImageView to) {
      viewRef = new WeakReference<ImageView>(to);
      startTime = new Date().getTime();
    }

    @Override
    protected Bitmap doInBackground(final ImageHelperDataHolders... params) {

      Bitmap bitmap = null;
      final ImageHelperDataHolders dataForTask = params[0];
      // An anonymous class can capture only effectively final locals, so the decoded bitmap is
      // passed out of the callback through this array.
      final Bitmap[] bitmaparray = new Bitmap[1];

      if (dataForTask == null || dataForTask.imageEntity == null) {
        return bitmap;
      }

      if (cancel || isCancelled()) {
        return bitmap;
      }

      // A copy stored for this size is used first. Offline, storage is used even without such a
      // copy.
      if (dataForTask.imageEntity.fileExistsStorage(dataForTask.c, dataForTask.imageViewSize) || !dataForTask.hasNetworkConnection) {
        try {
          final File imageFile = dataForTask.imageEntity.getFile(dataForTask.c, dataForTask.imageViewSize, dataForTask.hasNetworkConnection);

          if (imageFile != null && imageFile.length() > 0) {
            bitmap = decodeFile(imageFile, null, dataForTask.c, this);
          }
        } catch (final FileNotFoundException e) {
          MyLog.error("Imagefile does not exist on Filesystem (" + dataForTask.imageEntity.getFileName() + ")", e, dataForTask.c);
        } catch (final Exception e) {
          MyLog.error("An error occurred while loading an image (" + dataForTask.imageEntity.getFileName(dataForTask.imageViewSize) + "): ", e, dataForTask.c);
        } finally {
          // Drops the context reference once the load has finished.
          dataForTask.c = null;
        }

      } else {
        if (cancel || isCancelled()) {
          dataForTask.c = null;

          return bitmap;
        }

        final RequestParams requestParams = new RequestParams();

        // The server is asked for the memory-scaled size, and the result is stored under that
        // size.
        requestParams.put("width", dataForTask.imageViewSize.x);
        requestParams.put("height", dataForTask.imageViewSize.y);
        // bitmaparray is read right after getBinarySync returns, so a bitmap is returned only if
        // the callback has run by then; otherwise the result is null.
        taskResultRef = new WeakReference<RequestHandle>(AndroidBackend
            .getInstance(dataForTask.c).getBinarySync(dataForTask.c, requestParams,
                "/api/mobile/media/image/" + dataForTask.imageEntity.getFileName(),

                new AndroidBackendResponse() {
                  @Override
                  public void onError(final Exception ex) {
                    MyLog.error("Failed to load image for:" + dataForTask.imageEntity.getFileName() + ":",
                        ex, dataForTask.c);
                    dataForTask.c = null;
                  }

                  @Override
                  public void onSuccess(final int statusCode, final byte[] response) {
                    if (ImageLoader.this.isCancelled()) {
                      return;
                    }

                    // The response must be written before decoding, because decodeFile reads the
                    // stored copy. Passing the response lets type detection skip a second read.
                    DataLoader.getLoader().writeBitmapToFile(
                        response, dataForTask.imageEntity, dataForTask.c, dataForTask.imageViewSize);

                    try {
                      bitmaparray[0] = decodeFile(dataForTask.imageEntity.getFile(dataForTask.c,
                          dataForTask.imageViewSize), response, dataForTask.c, ImageLoader.this);
                    } catch (FileNotFoundException e) {

                      MyLog.error("Imagefile does not exist on Filesystem ("
                          + dataForTask.imageEntity.getFileName(dataForTask.imageViewSize) + ")", e, dataForTask.c);
                    } catch (Exception e) {
                      MyLog.error("An error occurred while loading an image ("
                          + dataForTask.imageEntity.getFileName(dataForTask.imageViewSize) + "): ", e, dataForTask.c);
                    } finally {
                      dataForTask.c = null;
                    }
                  }
                }));
        bitmap = bitmaparray[0];

      }
      return bitmap;
    }

    // once complete, see if ImageView is still around and set bitmap.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onPostExecute(final Bitmap bmp) {
      if (viewRef != null && bmp != null) {
        final ImageView imageView = viewRef.get();

        if (imageView != null) {
          imageView.setImageDrawable(null);

          final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1);

          fadeInAnimation.setDuration(150);
          imageView.startAnimation(fadeInAnimation);
          imageView.setImageBitmap(bmp);

          // After the bitmap is shown the reference is cleared, so a later onCancelled no longer
          // touches the view.
          viewRef.clear();
        }
      }

      // A failed or empty load leaves the view blank.
      if (bmp == null && viewRef != null) {
        final ImageView imageView = viewRef.get();

        if (imageView != null) {
          imageView.setImageBitmap(null);
        }
      }
    }

    @Override
    public void onCancelled() {
      if (viewRef != null) {
        final ImageView imageView = viewRef.get();

        if (imageView != null) {
          imageView.setImageDrawable(null);
        }
      }

      if (taskResultRef != null && taskResultRef.get() != null) {
        // Also stops the network request that is still running.
        taskResultRef.get().cancel(true);
      }

      // doInBackground reads this flag.
      cancel = true;
    }
  }
}
