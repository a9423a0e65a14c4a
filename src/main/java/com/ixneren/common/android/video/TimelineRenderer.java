/*
 * Renders a timeline of animated layers into one reused bitmap frame per requested time. The
 * constructor sizes the frame, finds the duration from the latest end time and files each clip
 * under every whole second it spans. renderFrame then looks only at the current second's list and
 * may start background loads for the next two seconds. It skips redrawing when nothing changed and
 * otherwise draws each active layer in list order.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixneren.common.android.BuildFlags;
import com.ixneren.common.android.PerformanceMonitor;

import geometry.FloatMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimelineRenderer {

  private long durationMs = 0;
  private Bitmap frame;
  private Canvas canvas;
  private int lastSecond = 0;
  private List<AnimatedLayer> visibleLayers = new ArrayList<AnimatedLayer>();
  private List<AnimatedLayer> pendingLayers = new ArrayList<AnimatedLayer>();
  /**
   * Keys of sources being loaded on background threads; it keeps preloadLayers from starting a
   * second thread for the same key and loses each key when its load finishes.
   */
  private Set<String> loadingKeys = Collections.synchronizedSet(new HashSet<String>());
  private List<AnimatedLayer>[] layersBySecond;
  private Context context;
  private int width, height;
  private TimelineCache cache;
  private PerformanceMonitor monitor = null;
  private RenderQuality quality;
  private int backgroundColor = Color.BLACK;

  public enum RenderQuality {
    LOW_AND_FAST,
    HIGH_AND_SLOW
  }

  class LayerLoader extends Thread {

    private MediaSource layer;

    LayerLoader(MediaSource s) {
      layer = s;
    }

    @Override
    public void run() {
      layer.loadBitmap(context, width, height);
      loadingKeys.remove(layer.getKey());
    }
  }

  public TimelineRenderer(Context context, int width, int height, TimelineBuilder timelineBuilder, RenderQuality quality) {
    this.context = context;
    this.quality = quality;
    try {
      // If the full-size frame does not fit in memory, 75% and then 50% of each dimension are
      // tried; width and height are read back from whichever bitmap was made.
      frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError oomE) {
      try {
        frame = Bitmap.createBitmap((int) (width * 0.75f), (int) (height * 0.75f), Bitmap.Config.ARGB_8888);
      } catch (OutOfMemoryError oomE2) {
        frame = Bitmap.createBitmap((int) (width * 0.5f), (int) (height * 0.5f), Bitmap.Config.ARGB_8888);
      }
    }
    this.width = frame.getWidth();
    this.height = frame.getHeight();

    canvas = new Canvas(frame);
    List<AnimatedLayer> clips = timelineBuilder.getClips();
    for (AnimatedLayer alp : clips) {
      durationMs = Math.max(durationMs, alp.getEndTime());
    }
    // Rounds up to whole seconds: 2500 ms gives 3 buckets.
    int durationSec = (int) ((durationMs + 999) / 1000);

    cache = new TimelineCache(durationSec, clips);

    layersBySecond = new ArrayList[durationSec];
    for (int i = 0; i < layersBySecond.length; i++) {
      layersBySecond[i] = new ArrayList<AnimatedLayer>();
    }
    for (AnimatedLayer al : clips) {
      int startSec = al.getStartTime() / 1000;
      // endTime - 1 because the end is exclusive: a clip from 1500 to 3000 lands in seconds 1 and
      // 2, not 3.
      int endSec = (al.getEndTime() - 1) / 1000;
      for (int i = startSec; i <= endSec; i++) {
        layersBySecond[i].add(al);
      }
    }

    preloadLayers(0, 0);
  }

  private void preloadLayers(int startSec, int endSec) {

    for (int i = startSec; i <= endSec; i++) {
      if (i < layersBySecond.length) {
        for (AnimatedLayer al : layersBySecond[i]) {
          if (al instanceof BitmapLayer) {
            MediaSource src = ((BitmapLayer) al).getSource();
            if (!src.isLoaded()) {
              String key = src.getKey();
              if (!loadingKeys.contains(key)) {
                loadingKeys.add(key);
                LayerLoader lt = new LayerLoader(src);
                lt.start();
              }
            }
          }
        }
      }
    }
  }

  public long getDuration() {
    return durationMs;
  }

  public Bitmap renderFrame(long t) {
    if (t < 0 || t >= durationMs) {
      visibleLayers.clear();
      frame.eraseColor(backgroundColor);
      return frame;
    }

    long startTime = System.currentTimeMillis();
    int currSec = (int) (t / 1000);
    cache.updateWindow(context, currSec);
    // Background loading of the next two seconds starts only when the current second is not later
    // than the previous call's second.
    if (lastSecond >= currSec) {
      preloadLayers(currSec + 1, currSec + 2);
    }
    lastSecond = currSec;

    pendingLayers.clear();
    boolean redundant = true;
    int ix = 0;
    for (AnimatedLayer al : layersBySecond[currSec]) {
      if (al.isActiveAt(t)) {
        int oldIx = ix++;
        // The frame counts as unchanged only if every active layer is static and sits at the same
        // index in the previous visible list; the size check below catches layers that dropped
        // out.
        redundant = redundant && al.isStatic() && visibleLayers.size() > oldIx && visibleLayers.get(oldIx) == al;
        pendingLayers.add(al);
      }
    }

    if (redundant && (pendingLayers.size() == visibleLayers.size())) {
      // save time by not re-rendering.
      return frame;
    }

    visibleLayers.clear();
    visibleLayers.addAll(pendingLayers);

    frame.eraseColor(backgroundColor);
    boolean w = quality == RenderQuality.HIGH_AND_SLOW;
    for (AnimatedLayer layer : pendingLayers) {

      // load em fast
      if (layer instanceof BitmapLayer) {
        BitmapLayer bitmapLayer = (BitmapLayer) layer;
        // Each bitmap layer's source is loaded on this thread before drawing, so a source the
        // preload has not finished is loaded here.
        bitmapLayer.getSource().loadBitmap(context, width, height);
        cache.loadSource(context, bitmapLayer, width, height);
      }

      layer.draw(canvas, t, w);
    }
    // When BuildFlags is enabled, setPerformanceMonitor must have been called first, because the
    // monitor's frame rate is read here.
    if (BuildFlags.isEnabled()) {
      int renderTime = (int) (System.currentTimeMillis() - startTime);
      if (renderTime > 40) {
        new StringBuilder().append("Slow render time ").append(renderTime).append(" @").append(t);
      }
      float fps = monitor.getFps();
      if (fps < 24 && t > 20) {
        new StringBuilder().append("Slow FPS ").append(FloatMath.round(fps)).append(" @").append(t);
      }
    }
    return frame;
  }

  public void release() {
    cache.releaseAll(context);

    visibleLayers.clear();
    pendingLayers.clear();
    lastSecond = 0;
    loadingKeys.clear();
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
    // Clearing the visible list forces the next frame to be redrawn with the new colour.
    visibleLayers.clear();
  }

  /**
   * The frame-rate meter read by the slow-render checks.
   */
  void setPerformanceMonitor(PerformanceMonitor monitor) {
    this.monitor = monitor;
  }

}
