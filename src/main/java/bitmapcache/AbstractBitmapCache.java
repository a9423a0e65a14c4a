/*
 * Looks up bitmaps by string key, first in an in-memory LRU cache and then on disk, with disk
 * reads and writes run as AsyncTasks on executors the caller supplies. A disk hit is put back into
 * memory, so the next load for that key returns synchronously. Before each large allocation,
 * whether decoding a file or writing one out, ensureMemory compares the bytes needed with the
 * app's available memory and evicts from the memory cache if there is not enough. Subclasses reach
 * both caches through the protected fields.
 */
package bitmapcache;

import app.util.BitmapCallback;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.Logger2;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * A simple memory + disk cache
 *
 * it loads from memory, then fallback to disk.
 */
public abstract class AbstractBitmapCache {
    private static final String TAG = "d";

    protected MemoryBitmapCache memoryCache;
    protected DiskCache diskCache;

    /**
     * Receives the on-disk path for a key and returns a decode sample size; the value is used only
     * when the file is not in the raw BitmapFile format.
     */
    public interface SampleSizeProvider { int sampleSize(String path);}

    public AbstractBitmapCache( double maxMemFraction, String diskCacheRoot) {
        memoryCache = MemoryBitmapCache.createWithFraction(maxMemFraction);
        diskCache = new DiskCache(diskCacheRoot);
    }

    private String diskPath(String key) {
        return diskCache.pathFor(key);
    }

    private Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    /**
     * Returns null instead of throwing when an allocation runs out of memory, and in that case
     * nothing is cached.
     */
    private Bitmap loadFromDisk(String key, int sampleSize) throws IOException {
        final String path = diskPath(key);

        try {
            Bitmap bitmap;
            // Raw files are recognised by their header magic. Any other file at the path, such as
            // a PNG written by DiskCache.compressAllPng, fails that check and is decoded as an
            // image instead. A missing or truncated file makes exists throw IOException.
            if (BitmapFile.exists(path)) {
                // Reserves twice the stored pixel byte count, e.g. 8,000,000 bytes for a file
                // holding 4,000,000 pixel bytes.
                ensureMemory(BitmapFile.readHeader(path).byteCount * 2);

                bitmap = BitmapFile.readBitmap(path);
            } else {
                Point p = BitmapUtils.getImageDimensions(path);

                // Four bytes per pixel at full dimensions, before sampling: a 1000x800 image asks
                // for 3,200,000 bytes.
                ensureMemory(p.x * p.y * 4);

                bitmap = BitmapUtils.decodeFile(path, sampleSize, 1);
            }

            // If another load already cached this key, the existing entry stays, and this freshly
            // read bitmap is still returned.
            memoryCache.putIfAbsent(key, bitmap);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Logger2.error(TAG, "Oom: ", e);
            return null;
        }
    }

    public void remove(String key) {
        memoryCache.remove(key);
        diskCache.remove(key);
    }

    /**
     * check that there's available memory, otherwise, evict items from memory cache
     */
    public void ensureMemory(int sizeInBytes) {
        // Nothing is evicted while available memory covers the request.
        if (AppInfo.getAvailableMemory() < sizeInBytes) {
            memoryCache.evictToFit(sizeInBytes);
        }
    }


    public void load(final String key, final Executor executor, final SampleSizeProvider sampleSizeProvider, final BitmapCallback callback) {
        // On a memory hit the callback runs synchronously on the calling thread; otherwise it runs
        // later through onPostExecute.
        Bitmap bitmap = getFromMemory(key);

        if (bitmap != null) {
            callback.onResult(bitmap);
        } else {
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    try {
                        int sampleSize = sampleSizeProvider.sampleSize(diskPath(key));
                        // Any exception, including the IOException from a missing file, is logged
                        // and becomes a null result, so the callback receives null.
                        return loadFromDisk(key, sampleSize);
                    } catch (Exception e) {
                        Logger2.error(TAG, "error loading bitmap from disk: " + key, e);
                        return null;
                    }
                }

                protected void deliver(Bitmap result) {
                    callback.onResult(result);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    deliver(result);
                }
            }.executeOnExecutor(executor);
        }
    }

    protected void saveToDisk(final String key, final Bitmap bitmap, final Executor executor) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // A key already on disk is not rewritten, and the task returns null.
                    if (diskCache.contains(key)) {
                        return null;
                    }

                    // writeBitmap allocates a buffer the size of the pixel data, so that much
                    // memory is reserved first.
                    ensureMemory(BitmapUtils.getByteCount(bitmap));
                    diskCache.put(key, bitmap);
                    return key;
                } catch (Throwable e) {
                    // Catching Throwable also covers an OutOfMemoryError from that buffer; the
                    // failure is only logged and the key stays unsaved.
                    Logger2.error(TAG, "error saving undo bitmap: ", e);
                }

                return null;
            }
        }.executeOnExecutor(executor);
    }
}
