/*
 * Wraps an androidx LruCache of bitmaps whose size is measured in pixel bytes, so its capacity is
 * a byte budget. Removals and evictions are reported to an optional listener, with a flag telling
 * whether the cache dropped the entry itself.
 */
package bitmapcache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.BitmapUtils;

/**
 * A memory cache using an LRU implementation
 */
public class MemoryBitmapCache {
    private static final String TAG = "b";

    public static MemoryBitmapCache createWithFraction(double maxMemFraction) {
        // The byte budget comes from the memory available at creation; for example, 200,000,000
        // available bytes and a fraction of 0.25 give 50,000,000.
        int cacheSize = (int)(AppInfo.getAvailableMemory() * maxMemFraction);

        return new MemoryBitmapCache(cacheSize);
    }

    private LruMemoryCache lru;

    public MemoryBitmapCache(int cacheSize) {

        lru = new LruMemoryCache(cacheSize);
    }

    public void clear() {
        // Iterates a snapshot so the live map is not changed during the loop; each remove reports
        // evicted as false.
        for (String key : lru.snapshot().keySet()) {
            lru.remove(key);
        }
    }

    public void evictToFit(int spaceInBytes) {
        long current = lru.size();
        // With 10,000,000 cached bytes and a request of 4,000,000, the cache is trimmed to
        // 6,000,000, dropping least recently used entries first. A request larger than the cache
        // gives a negative target, which empties it. Trimmed entries are reported as evicted.
        int newSizeInBytes = (int)(current - spaceInBytes);

        lru.trimToSize(newSizeInBytes);
    }

    public Bitmap get(String key) {
        return lru.get(key);
    }

    public void putIfAbsent(String key, Bitmap bitmap) {
        // get also marks an existing entry as most recently used.
        Bitmap current = get(key);
        if (current == null) {
            lru.put(key, bitmap);
        }
    }

    public void remove(String key) {
        lru.remove(key);
    }


    public void setEvictionListener(LruMemoryCache.EvictionListener evictionListener) {
        lru.setListener(evictionListener);
    }

    public static class LruMemoryCache extends LruCache<String, Bitmap> {
        public interface EvictionListener {
            void onEvicted(boolean automatic, String key, Bitmap value);

        }

        private EvictionListener listener;
        public LruMemoryCache(int maxSize) {
            super(maxSize);
        }

        /**
         * newValue is dropped; the listener sees only the removed bitmap.
         */
        protected void notifyRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            if (listener != null) {
                listener.onEvicted(evicted, key, oldValue);
            }
        }

        public void setListener(EvictionListener listener) {
            this.listener = listener;
        }

        /**
         * This byte count is what maxSize and trimToSize are measured against.
         */
        protected int sizeOfEntry(String key, Bitmap value) {
            return BitmapUtils.getByteCount(value);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            notifyRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfEntry(key, value);
        }
    }
}
