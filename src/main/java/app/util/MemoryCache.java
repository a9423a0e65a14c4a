package app.util;

import androidx.collection.LruCache;

/**
 * Objects kept in memory by key; past maxEntries items the least recently used one is dropped.
 */
public class MemoryCache<K, V> extends LruCache<K, V> {

  public MemoryCache(int maxEntries) {
    super(maxEntries);
  }

  public void clear() {
    evictAll();
  }
}
