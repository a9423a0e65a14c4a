/*
 * Assembles an ordered list of BitmapLayer clips, each wrapping a media source, a duration and a
 * fade-out time. Every source first passes through a key-based cache, so clips whose sources share
 * a key reuse the first source registered for it and share one loaded bitmap.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimelineBuilder {
  private List clips = new ArrayList();
  
  private Map sourceCache = new HashMap(); 
  
  /**
   * Returns the source already stored under s's key if any; otherwise stores s and returns it, so
   * a later source with an equal key is dropped in favour of the first.
   */
  private MediaSource getOrCacheSource(MediaSource s) {
    MediaSource actual = (MediaSource) sourceCache.get(s.getKey());
    if (actual != null) {
      return actual;
    }
    sourceCache.put(s.getKey(), s);
    return s;
  }
  
  //clip with a one-tone color
  public BitmapLayer appendClip(int bgColor, int durationMillis, int fadeOutMillis) {
    return addColorClip(clips.size(), bgColor, durationMillis, fadeOutMillis);
  }

  //clip with a one-tone color
  public BitmapLayer addColorClip(int clipIndex, int bgColor, int durationMillis, int fadeOutMillis) {
    TintedResourceImage bs = new TintedResourceImage(bgColor);
    return insertClip(clipIndex, bs, durationMillis, fadeOutMillis);
  }

  //clip with a single image
  public BitmapLayer addBitmapClip(int clipIndex, Bitmap src, int durationMillis, int fadeOutMillis) {
    BitmapSource bs = new BitmapSource(src);
    return insertClip(clipIndex, bs, durationMillis, fadeOutMillis);
  }
  
  public BitmapLayer insertClip(int clipIndex, MediaSource bs, int durationMillis, int fadeOutMillis) {
    bs = getOrCacheSource(bs);
    BitmapLayer layer = BitmapLayer.create(bs, durationMillis, fadeOutMillis);
    // clipIndex must lie between 0 and the current clip count, or ArrayList.add throws
    // IndexOutOfBoundsException; the append methods pass the count to add at the end.
    clips.add(clipIndex, layer);
    return layer;
  }
  
  public BitmapLayer appendBitmapClip(Bitmap src, int durationMillis, int fadeOutMillis) {
    return addBitmapClip(clips.size(), src, durationMillis, fadeOutMillis);
  }

  public BitmapLayer appendSource(MediaSource s, int durationMillis, int fadeOutMillis) {
    BitmapLayer layer = insertClip(clips.size(), s, durationMillis, fadeOutMillis);
    return layer;
  }
  
  /**
   * Returns the live list, so changes made through it affect the builder.
   */
  public List getClips() {
    return clips;
  }
  

  // The collage promo's names for appendSource and appendClip.

  public BitmapLayer addLayer(MediaSource s, int startMillis, int durationMillis) {
    return appendSource(s, startMillis, durationMillis);
  }

  public BitmapLayer addDrawableLayer(int drawableId, int startMillis, int durationMillis) {
    return appendClip(drawableId, startMillis, durationMillis);
  }
}
