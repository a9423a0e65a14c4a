/*
 * Base model for a sticker asset, identified only by its id for equality and hashing. The
 * constructor turns a colorize-mode string into a ColorizeMode. A null string falls back to
 * WIDE_COLOR_RANGE quietly, and an unknown string falls back to it after being reported.
 * Subclasses can change the width and mode after construction through the protected setters, and
 * getNaturalWidth enforces a lower bound when the width is read.
 */
package com.ixneren.common.android.media.model;

import com.ixneren.common.android.ReporterHolder;

import geometry.FloatMath;

import java.util.HashMap;
import java.util.Map;

public class Sticker {
  public enum ColorizeMode {
    WIDE_COLOR_RANGE("WIDE_COLOR_RANGE"),
    KEEP_COLOR_VARY_BRIGHTNESS("KEEP_COLOR_VARY_BRIGHTNESS"),
    PAINT_REPAINT("PAINT_REPAINT"),
    PAINT_TINT("PAINT_TINT");

    private String key;
    private static Map<String, ColorizeMode> BY_KEY;

    static {
      ColorizeMode[] values = values();
      BY_KEY = new HashMap<String, Sticker.ColorizeMode>(values.length);

      for (ColorizeMode value : values) {
        BY_KEY.put(value.key, value);
      }
    }

    ColorizeMode(String key) {
      this.key = key;
    }

    /**
     * Exact match on the constant name; any other key gives null.
     */
    public static ColorizeMode fromKey(String key) {
      return BY_KEY.get(key);
    }
  }

  private int classVersion = 2;

  private String id;
  private AssetUri uri;
  private float naturalWidth;
  private int layer;
  private boolean hidden;
  private ColorizeMode colorizeMode;  

  public Sticker(String id, AssetUri uri, float naturalWidth, int layer, boolean hidden, String colorizeMode) {
    super();
    this.id = id;
    this.uri = uri;
    this.naturalWidth = naturalWidth;
    this.layer = layer;
    this.hidden = hidden;
    // Null and unknown keys both end as WIDE_COLOR_RANGE, but only an unknown key is reported.
    if (colorizeMode != null) {
      this.colorizeMode = ColorizeMode.fromKey(colorizeMode);
      
      if (this.colorizeMode == null) {
        ReporterHolder.getReporter().reportException(new IllegalArgumentException("No such colorize mode [" + colorizeMode + "]"));
        this.colorizeMode = ColorizeMode.WIDE_COLOR_RANGE;
      }
    } else {
      this.colorizeMode = ColorizeMode.WIDE_COLOR_RANGE;
    }
  }

  public ColorizeMode getColorizeMode() {
    return colorizeMode;
  }

  public String getId() {
    return id;
  }

  public int getLayer() {
    return layer;
  }

  public AssetUri getUri() {
    return uri;
  }

  public float getNaturalWidth() {
    // Reads are clamped to at least 0.1, so a stored 0.05 returns 0.1. The stored value is left
    // unchanged, and toString shows it raw.
    return FloatMath.max(naturalWidth, 0.1f);
  }

  @Override
  public boolean equals(Object o) {
    if(o==null) {
      return false;
    }
    
    Sticker otherSticker=(Sticker) o;
    // Only ids are compared, so two stickers with the same id but different uri or layer are
    // equal, which matches hashCode.
    return otherSticker.id.equals(id);
  }

  public boolean isHidden() {
    return hidden;
  }
    
  protected void setColorizeMode(ColorizeMode colorizeMode) {
    this.colorizeMode = colorizeMode;
  }

  protected void setNaturalWidth(float naturalWidth) {
    this.naturalWidth = naturalWidth;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    // The colorize mode's name is printed under the monochrome label.
    return String.format("Sticker [classVersion=%s, id=%s, uri=%s, naturalWidth=%s, layer=%s, hidden=%b, monochrome=%s]", 
        classVersion, id, uri, naturalWidth, layer, hidden, colorizeMode.name());
  }  
  
}
