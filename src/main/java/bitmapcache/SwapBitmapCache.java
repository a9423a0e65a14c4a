/*
 * Extends the two-level cache so that bitmaps the memory cache drops on its own are written to
 * disk, while explicit removals and clears are not. storeInMemory hands out a fresh random key for
 * each new bitmap.
 */
package bitmapcache;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class SwapBitmapCache extends AbstractBitmapCache{
    private static final String TAG = "a";

    public SwapBitmapCache(double maxMemFraction, String diskCacheRoot, final Executor filesExecutor) {
        super(maxMemFraction, diskCacheRoot);

        memoryCache.setEvictionListener(new MemoryBitmapCache.LruMemoryCache.EvictionListener() {

            @Override
            public void onEvicted(boolean automatic, String key, Bitmap value) {
                // Only automatic evictions reach disk; clear, remove and replacement of a key all
                // report false.
                if (automatic) {
                    // evicted bitmaps are swapped out to disk
                    saveToDisk(key, value, filesExecutor);
                }
            }
        });

    }

    /**
     * Memory is cleared at once on the caller's thread, and disk files are deleted in the
     * background.
     */
    public void clearAll(final ExecutorService executor) {
        memoryCache.clear();
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params) {
                diskCache.clear();
                return null;
            }
        }.executeOnExecutor(executor);
    }

    public String storeInMemory(Bitmap bitmap) {
        String key = DiskCache.newRandomKey();
        // The returned key is what later calls to load and remove use.
        memoryCache.putIfAbsent(key, bitmap);

        return key;
    }

}
