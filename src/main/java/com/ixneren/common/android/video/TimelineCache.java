/*
 * Tracks which media sources must stay in memory for each one-second window of a timeline and
 * releases the rest when playback moves to another window. The constructor precomputes each
 * window's set of source keys from the bitmap layers; loadSource registers sources in the cache,
 * and updateWindow evicts and releases cached sources whose keys are not in the new window's set.
 */
package com.ixneren.common.android.video;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TimelineCache {


  public Set[] windowKeys;

  public int currentWindow = -1;

  public TimelineCache(int windowCount, List<AnimatedLayer> layers) {
    windowKeys = new Set[windowCount]; //window -> source keys
    for (int i = 0; i < windowCount; i++) {
      windowKeys[i] = new HashSet();
    }
    for (AnimatedLayer layer: layers) {
      if (!(layer instanceof BitmapLayer)) {
        continue;
      }

      BitmapLayer bl = (BitmapLayer)layer;
      // Times are in milliseconds and windows in seconds; a layer from 7000 to 12000 ms covers
      // windows 7 through 11, and the lookahead below extends it back to window 2. windowCount
      // must exceed the last window of every layer, or the array index fails.
      int startTime = (layer.getStartTime()/1000);
      int endTime = ((layer.getEndTime() - 1)/1000);
      startTime = Math.max(0, startTime - 5); //keep the source a few seconds before the layer starts
      for (int t = startTime; t <= endTime; t++) {

        MediaSource s = bl.getSource();
        if (s != null) {
          String k = s.getKey();
          if (k != null) {
            windowKeys[t].add(k);
          }
          // The wrapped source's key is kept too, so the bitmap a crop reads from stays cached in
          // the same windows.
          if (s instanceof CroppedSource) {
            s = ((CroppedSource)s).getSource();
            k = s.getKey();
            if (k != null) {
              windowKeys[t].add(k);
            }
          }

        }

      }


    }

  }

  public Map cache = new HashMap();

  private void cacheSource(Context context, MediaSource s, int windowStart, int windowEnd) {
    String k = s.getKey();
    MediaSource m = (MediaSource) cache.get(k);
    // The first source registered for a key stays; later ones with the same key are not stored.
    if (m == null) {
      cache.put(k, s);
    }
    if (s instanceof CroppedSource) {
      // Registers the wrapped source as well, so window eviction can release it by its own key.
      cacheSource(context, ((CroppedSource)s).getSource(), windowStart, windowEnd);
    }

  }
  public void updateWindow(Context context, int window) {
    // Nothing happens when the window is unchanged; window must be a valid index into windowKeys.
    if (this.currentWindow != window) {
      Set keys = windowKeys[window];

      for (Iterator i = cache.keySet().iterator(); i.hasNext();) {
        String k =(String) i.next();
        if (!keys.contains(k)) {
          ((MediaSource)(cache.get(k))).release(context);
          // Removing through the iterator avoids a ConcurrentModificationException while walking
          // the key set.
          i.remove();
        }
      }
      currentWindow = window;
    }
  }


  public void loadSource(Context context, BitmapLayer bl, int windowStart, int windowEnd) {
    MediaSource s = bl.getSource();
    if (s != null) {
      cacheSource(context, s, windowStart, windowEnd);
    }
  }

  public void releaseAll(Context context) {
    for (Iterator i = cache.values().iterator(); i.hasNext();) {
      ((MediaSource)i.next()).release(context);
    }
    cache.clear();
  }

}
