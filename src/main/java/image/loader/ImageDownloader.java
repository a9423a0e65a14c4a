/*
 * Loads bitmaps into ImageViews from http URLs, local files, resources, video thumbnails or
 * MediaStore image ids, all carried as one string key whose prefix selects the source. loadImage
 * first compares the view's tag with the key plus the current version to skip repeats, then tries
 * the memory cache, then the disk cache file, and otherwise starts a DownloadTask on a five-thread
 * pool. A view with a load in flight shows a TaskDrawable that weakly points back to its task, and
 * that link is how later calls and the task itself decide who owns the view. The task decodes off
 * the main thread and caches the bitmap, but sets it on the view only if it still owns it.
 */
package image.loader;

import app.util.IoUtils;
import app.util.MemoryCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.ImageTrack;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import geometry.FloatMath;

import res.DrawableIds;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads and caches images asynchronously.
 */
public class ImageDownloader  { 
    private static final String TAG = "ImageDownloader";
    /**
     * Stays null when ImageTrack construction throws; the download path then decodes straight from
     * the network stream instead of going through a file.
     */
    private ImageTrack diskCache;

    public interface ImageCallback {
        /**
         * MEMORY_ERROR comes from OutOfMemoryError, UNKNOWN_ERROR from a null key or an unparsable
         * numeric id, and NETWORK_ERROR from any null decode, including file, resource and
         * thumbnail sources.
         */
        enum ErrorType {
            NETWORK_ERROR,
            MEMORY_ERROR,
            UNKNOWN_ERROR
        }

        public void onComplete();

        public void onError(ErrorType errorType);
    }

    private MemoryCache memoryCache;
    private Context appContext;
    private ThreadPoolExecutor executor;
    /**
     * Appended to every tag, so raising it in clearAll makes all tags set earlier stale and those
     * views reload on their next request.
     */
    private int version = 0;

    public ImageDownloader(Context appContext, final String diskCacheFolderName, int memoryCacheMegaBytes) {
        // The application context is kept because background tasks outlive the caller and use it
        // for resources and the content resolver.
        this.appContext = appContext.getApplicationContext();
        try {
            diskCache = new ImageTrack(this.appContext, diskCacheFolderName);
        } catch (IOException e) {
            Logger2.warn(TAG, "Can't init disk cache: " + e.getLocalizedMessage());
        }
        memoryCache = new MemoryCache(memoryCacheMegaBytes);

        // Core and maximum size are both five with an unbounded queue, so extra requests wait in
        // the queue instead of adding threads.
        executor = new ThreadPoolExecutor(5, 5, Long.MAX_VALUE,TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * Example: key "_F_/x.jpg" at version 2 gives "_F_/x.jpg,2".
     */
    private String buildTag(String url) {
        return url + "," + version;
    }

    /**
     * Only memory is cleared; disk entries remain, so after the version bump a reload of the same
     * key is served from the disk cache.
     */
    public void clearAll() {
        version++;
        memoryCache.clear();
    }

    public void load(String url, ImageView imageView) {
        loadScaled(url, imageView, 1.0f, null);
    }

    /**
     * The two-argument form reaches the five-argument loadImage through load and loadScaled with
     * scale 1 and fitToView true.
     */
    public void loadImage(String url, ImageView imageView) {
        load(url, imageView);
    }

    public void loadScaled(String url, ImageView imageView, float scale, ImageCallback callback) {
        loadImage(url, imageView, scale, true, callback);
    }

    public void loadImage(String url, ImageView imageView, float scale, boolean fitToView, ImageCallback callback) {
        // A tag is only set after a bitmap was shown, so a match with the current version means
        // the view already shows this image and only the callback runs.
        String tag = (String) imageView.getTag();
        if (tag != null) {
            if (tag.equals(buildTag(url))) {
                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }
        }

        // A TaskDrawable on the view means a load is in flight; for the same key it will deliver,
        // so nothing is done, and no callback fires.
        DownloadTask downloadTask = getDownloadTask(imageView);
        if (downloadTask != null) {
            String oldUrl = downloadTask.url;
            if (oldUrl != null) {
                if (url.equals(oldUrl)) {
                    return;
                } else {
                    new StringBuilder().append("Cancelling async task for: ").append(url);
                    // Cancelling the old task and clearing its weak reference means the old task
                    // no longer finds itself as the view's task and cannot overwrite the new
                    // image.
                    downloadTask.cancel(true);
                    imageView.setTag(null);
                    cancelPendingTask(imageView);
                }
            }
        }
        // Memory is checked first, then the disk file; only a miss in both starts background work.
        Bitmap bitmap = (Bitmap) memoryCache.get(url);
        if (bitmap == null) {
            if (diskCache == null || !diskCache.exists(url)) {
                // The view is blanked and untagged before the TaskDrawable is set, so a repeat
                // call during loading hits the in-flight check, not the finished-tag check.
                downloadTask = new DownloadTask(imageView, url, scale, fitToView, callback);
                imageView.setImageBitmap(null);

                imageView.setTag(null); // mark no valid target for the loading image

                imageView.setImageDrawable(new TaskDrawable(downloadTask));
                downloadTask.executeOnExecutor(executor, new Void[0]);
                new StringBuilder().append("Initiated downloading for: ").append(url);
                return;
            }
            try {
                // The cached file is decoded on the calling thread; a successful decode is
                // promoted into memory for later calls.
                bitmap = BitmapFactory.decodeFile(diskCache.getPath(url));
                if (bitmap != null) {
                    new StringBuilder().append(url).append(" was found in disk cache");
                    memoryCache.put(url, bitmap);
                }
            } catch (OutOfMemoryError e) {
                Logger2.error(TAG, "OOM");
                imageView.setImageResource(DrawableIds.imageLoadError);
                imageView.setTag(null);
                if (callback != null) {
                    callback.onError(ImageCallback.ErrorType.MEMORY_ERROR);
                }
                return;
            }
        } else {
            new StringBuilder().append(url).append(" was found in memory cache");
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onComplete();
            }

            imageView.setTag(buildTag(url));
        } else {
            diskCache.delete(url);
            imageView.setImageResource(DrawableIds.imageLoadError);
            imageView.setTag(null);
            if (callback != null) {
                callback.onError(ImageCallback.ErrorType.NETWORK_ERROR);
            }
        }
    }

    public void loadWithCallback(String url, ImageView imageView, ImageCallback callback) {
        loadScaled(url, imageView, 1.0f, callback);
    }

    public void loadFile(final String fileName, ImageView imageView) {
        loadFileScaled(fileName, imageView, 1.0f, true, null);
    }

    public void loadFileScaled(final String fileName, ImageView imageView, float scale, boolean fitToView,
                               ImageCallback callback) {
        // The three-character prefix routes the key to loadFileBitmap, which strips it with
        // substring(3).
        loadImage(FILE_PREFIX + fileName, imageView, scale, fitToView, callback);
    }

    public void loadResource(int resourceId, ImageView imageView) {
        loadResourceWithCallback(resourceId, imageView, 1.0f, null);
    }

    public void loadResourceScaled(int resourceId, ImageView imageView, float scale) {
        loadResourceWithCallback(resourceId, imageView, scale, null);
    }

    public void loadResourceWithCallback(int resourceId, ImageView imageView, float scale,
                                         ImageCallback imageCallback) {
        // Example: resource id 42 becomes key "_R_42", parsed back with Integer.parseInt in
        // loadResourceBitmap.
        loadScaled(RESOURCE_PREFIX + resourceId, imageView, scale, imageCallback);
    }

    public void loadMediaById(long id, ImageView imageView) {
        // A bare number matches no prefix in decode and is parsed as a MediaStore image id.
        load(String.valueOf(id), imageView);
    }

    public void loadVideo(String path, ImageView imageView) {
        load("_V_" + path, imageView);
    }

    /**
     * Clears memory without bumping the version, so views keep valid tags and a repeated call for
     * the same key does not reload them.
     */
    public void clearMemory(int clearLevel) {
        memoryCache.clear();
    }

    /**
     * Placeholder shown while a download runs; the task is held weakly so the drawable does not
     * keep it reachable.
     */
    static class TaskDrawable extends ColorDrawable {
        private final WeakReference taskRef;

        public TaskDrawable(DownloadTask downloadTask) {
            super(268435456);
            taskRef = new WeakReference(downloadTask);
        }

        public DownloadTask getTask() {
            return (DownloadTask) taskRef.get();
        }

        /**
         * After this getTask returns null, detaching the view from its task while the placeholder
         * stays visible.
         */
        public void clear() {
            taskRef.clear();
        }
    }

    /**
     * Returns 0 when the view has been collected or has no width yet; loadFileBitmap treats 0 as
     * no target size.
     */
    private int getViewWidth(WeakReference imageViewRef) {
        int result = 0;
        View view = (ImageView) imageViewRef.get();
        if (view != null) {
            result = view.getWidth();
        }
        return result;
    }

    private static final String VIDEO_PREFIX = "_V_";
    private static final String FILE_PREFIX = "_F_";
    private static final String RESOURCE_PREFIX = "_R_";

    private static void cancelPendingTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                ((TaskDrawable) drawable).clear();
            }
        }
    }

    private static DownloadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                return ((TaskDrawable) drawable).getTask();
            }
        }
        return null;
    }

    /**
     * Any failure is reported and turned into null, which loadBitmap maps to NETWORK_ERROR.
     */
    private Bitmap loadMediaThumbnail(long imageId) {
        try {
            return MediaStore.Images.Thumbnails.getThumbnail(
                    appContext.getContentResolver(), imageId, 3, null);
        } catch (Exception e) {
            ReporterHolder.getReporter().report(e);
            return null;
        }
    }

    /**
     * Holds either a bitmap or an error type; on success error stays null.
     */
    private static class BitmapResult {
        Bitmap bitmap;
        ImageCallback.ErrorType error;

        public BitmapResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public BitmapResult(ImageCallback.ErrorType errorType) {
            this.error = errorType;
        }
    }

    /**
     * The view is held weakly so a discarded view can be collected while its image is still
     * loading.
     */
    private class DownloadTask extends AsyncTask<Void, Void, BitmapResult> {
        private final WeakReference imageViewRef;
        private String url;
        /**
         * Filled lazily from the view width on the first file decode; 0 means unknown.
         */
        private int targetSize = 0;
        private float scale = 1.0f;
        private boolean fitToView = true;
        private ImageCallback callback;

        public DownloadTask(ImageView imageView, String url, float scale, boolean fitToView,
                            ImageCallback callback) {
            this.imageViewRef = new WeakReference(imageView);
            this.url = url;
            this.scale = scale;
            this.fitToView = fitToView;
            this.callback = callback;
        }

        /**
         * NumberFormatException comes from parsing a malformed numeric or resource key;
         * OutOfMemoryError is rethrown by downloadBitmap so it ends here as MEMORY_ERROR.
         */
        protected BitmapResult loadBitmap(Void... voidArr) {
            Bitmap result;
            if (url == null) {
                return new BitmapResult(ImageCallback.ErrorType.UNKNOWN_ERROR);
            }
            try {
                result = decode(url);
                if (result == null) {
                    return new BitmapResult(ImageCallback.ErrorType.NETWORK_ERROR);
                }
            } catch (OutOfMemoryError e) {
                Logger2.logThrowable(TAG, "error: ", e);
                ReporterHolder.getReporter().report(e);
                return new BitmapResult(ImageCallback.ErrorType.MEMORY_ERROR);
            } catch (NumberFormatException e) {
                Logger2.logThrowable(TAG, "error: ", e);
                return new BitmapResult(ImageCallback.ErrorType.UNKNOWN_ERROR);
            }
            return new BitmapResult(result);
        }

        @Override
        protected BitmapResult doInBackground(Void... voidArr) {
            return loadBitmap(voidArr);
        }

        // Keys are http URLs, prefixed video/file/resource references, or MediaStore image ids.
        private Bitmap decode(String url) {
            // The lowercase comparison also accepts HTTP and https; a key matching no check below
            // must be numeric or parseLong throws.
            if (url.toLowerCase(Locale.US).startsWith("http")) {
                return downloadBitmap(url);
            }

            if (url.startsWith(VIDEO_PREFIX)) {
                return ThumbnailUtils.createVideoThumbnail(url.substring(3),
                        1);
            }
            if (url.startsWith(FILE_PREFIX)) {
                return loadFileBitmap(url.substring(3));
            }
            if (url.startsWith(RESOURCE_PREFIX)) {
                return loadResourceBitmap(url.substring(3));
            }
            return loadMediaThumbnail(Long.parseLong(url));
        }

        private Bitmap loadResourceBitmap(String resIdString) {
            BitmapFactory.Options options = null;

            // Only scales below 1 sample down, using 1/scale, e.g. scale 0.5 gives a sample size
            // of 2; otherwise options stay null and the resource decodes at full size.
            if (scale < 1.0f) {
                options = new BitmapFactory.Options();
                int sampleSize = FloatMath.roundAwayFromZero(1.0f / scale);
                options.inSampleSize = sampleSize;
            }
            return BitmapFactory.decodeResource(appContext.getResources(), Integer.parseInt(resIdString),
                    options);
        }

        private Bitmap loadFileBitmap(String path) {
            int maxDimension = 1;
            int minDimension;

            if (targetSize == 0) {
                targetSize = getViewWidth(imageViewRef);
            }
            // With no known target size the file is decoded at full size.
            if (targetSize == 0) {
                return BitmapFactory.decodeFile(path);
            }
            // The factor passed on is the shorter side over target size over scale, at least 1: a
            // 4000x3000 image, a 500-pixel view and scale 1 give 3000/500 = 6. It stays 1 when
            // fitToView is false or the size is unreadable.
            Point p = BitmapUtils.getImageSize(path);
            if (p.x > 0 && p.y > 0) {
                minDimension = Math.min(p.x, p.y);
                if (fitToView) {
                    maxDimension = Math.max(1, FloatMath.roundAwayFromZero((float)minDimension / (float)targetSize / scale));
                }
            }
            return BitmapUtils.decodeSampled(path, maxDimension, 1);
        }

        /**
         * With a disk cache the stream is written to a file and decoded from that file; otherwise
         * it is decoded from the stream. OutOfMemoryError is rethrown, while other failures delete
         * the disk entry and return null.
         */
        private Bitmap downloadBitmap(String url) {
            BufferedInputStream buff = null;
            HttpURLConnection httpURLConnection = null;

            Bitmap bmp = null;
            try {
                URL urlO = new URL(url);
                httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlO.openConnection());

                buff = new BufferedInputStream(httpURLConnection.getInputStream());

                if (diskCache != null) {
                    diskCache.write(buff, url);
                    bmp = BitmapFactory.decodeFile(diskCache.getPath(url));
                } else {
                    bmp = BitmapFactory.decodeStream(buff);
                }
            } catch (FileNotFoundException e) {
                ReporterHolder.getReporter().report(e);
                if (diskCache != null) {
                    diskCache.delete(url);
                }
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e2) {
                if (diskCache != null) {
                    diskCache.delete(url);
                }
                Logger2.error(TAG,
                        "Error while retrieving bitmap from " + url + ". Ecxception: " + e2.toString());
            } finally {
                // Runs on every path, closing the stream and disconnecting even after an error.
                IoUtils.closeQuietly(buff);
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return bmp;
        }

        /**
         * The bitmap is cached even if the view has moved on; it is only applied if the view's
         * drawable still points to this task.
         */
        protected void handleResult(BitmapResult result) {
            if (result.bitmap != null) {
                memoryCache.put(url, result.bitmap);
            }
            ImageView imageView = (ImageView) imageViewRef.get();
            if (imageView == null) {
                return;
            }
            if (this == getDownloadTask(imageView)) {
                if (result.bitmap == null) {
                    imageView.setImageResource(DrawableIds.imageLoadError);
                    imageView.setTag(null);

                    if (this.callback != null) {
                        this.callback.onError(result.error);
                    }
                } else {
                    imageView.setImageBitmap(result.bitmap);

                    // The tag is set only on success, which lets the next identical request return
                    // early in loadImage.
                    imageView.setTag(buildTag(url));
                    if (callback != null) {
                        callback.onComplete();
                    }

                    View parent = (View) imageView.getParent();
                    if (parent != null) {
                        parent.invalidate();
                    }
                }
                cancelPendingTask(imageView);
            }
        }

        /**
         * A cancelled task may still deliver a decoded bitmap; it is only cached, since another
         * load now owns the view, and a null result is tolerated.
         */
        protected void handleCancelled(BitmapResult result) {
            if (result != null) {
                if (result.bitmap != null) {
                    memoryCache.put(url, result.bitmap);
                }
            }
        }

        @Override
        protected void onPostExecute(BitmapResult result) {
            handleResult(result);
        }

        @Override
        protected void onCancelled(BitmapResult bitmapResult) {
            handleCancelled(bitmapResult);
        }

    }
}
