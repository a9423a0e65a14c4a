/*
 * Models a sticker tied to one part of a face, whose width and colorize mode fall back to per-part
 * defaults when the caller leaves them null. The constructor turns the part-type string into a
 * FacePartType, mapping null or unrecognized strings to UNKNOWN (unrecognized ones are also
 * reported). It then looks up that type in the static DEFAULTS table to fill in whichever of width
 * or colorize mode was not given. The superclass is built first with a placeholder width, layer 5
 * and not hidden, so the defaults are applied afterwards through the protected setters.
 */
package com.ixneren.common.android.media.model;

import com.ixneren.common.android.ReporterHolder;

import java.util.HashMap;
import java.util.Map;

public class FacePartSticker extends Sticker {
  public enum FacePartType {
    UNKNOWN("UNKNOWN"),
    BEARD("BEARD"),
    EARS("EARS"),
    EYES("EYES"),
    GLASSES("GLASSES"),
    HAIR("HAIR"),
    HAT("HAT"),
    JEWEL("JEWEL"),
    MASK("MASK"),
    MOUTH("MOUTH"),
    NOSE("NOSE"),
    SCARS("SCARS"),
    TIE("TIE");

    private String key;
    /**
     * Filled once in the static block from each constant's key; lookups are exact and
     * case-sensitive.
     */
    private static Map<String, FacePartType> BY_KEY;

    static {
      FacePartType[] values = values();
      BY_KEY = new HashMap<String, FacePartType>(values.length);

      for (FacePartType value : values) {
        BY_KEY.put(value.key, value);
      }
    }

    FacePartType(String key) {
      this.key = key;
    }

    /**
     * Returns null for any key that is not one of the constant names, e.g. "hair" or null, and the
     * constructor relies on that to detect bad input.
     */
    public static FacePartType fromKey(String key) {
      return BY_KEY.get(key);
    }
  }


  private FacePartType partType;

  public FacePartSticker(String id, AssetUri uri, Float naturalWidth, String colorizeMode, String facePartType) {
    super(id, uri, naturalWidth!=null ? naturalWidth : 0.3f, 5, false, colorizeMode);
    if (facePartType != null) {
      partType = FacePartType.fromKey(facePartType);
      // Falling back to UNKNOWN guarantees DEFAULTS.get below finds an entry, because every
      // FacePartType constant has one.
      if (partType == null) {
        ReporterHolder.getReporter().reportException(new IllegalArgumentException("No such facepart type [" + facePartType + "]"));
        partType = FacePartType.UNKNOWN;
      }
    } else {
      partType = FacePartType.UNKNOWN;
    }

    FacePartDefaults defaults = DEFAULTS.get(partType);

    if (naturalWidth == null) {
      // For example, a HAIR sticker with no width gets 0.55.
      setNaturalWidth(defaults.threshold);
    }

    // The superclass already picked WIDE_COLOR_RANGE for a null mode; this replaces it with the
    // part default. An unrecognized non-null mode keeps the superclass fallback instead of the
    // part default.
    if (colorizeMode == null) {
      setColorizeMode(defaults.colorizeMode);
    }
  }


  private static class FacePartDefaults {
    private float threshold;
    private ColorizeMode colorizeMode;

    private FacePartDefaults(float threshold, ColorizeMode colorizeMode) {
      super();
      this.threshold = threshold;
      this.colorizeMode = colorizeMode;
    }
  }

  /**
   * Static initializers run when the class is initialized, before any constructor, so the table is
   * always full when a constructor reads it.
   */
  private static Map<FacePartType, FacePartDefaults> DEFAULTS = new HashMap<FacePartType, FacePartDefaults>(20);
  static {
    DEFAULTS.put(FacePartType.UNKNOWN, new FacePartDefaults(0.3f,ColorizeMode.WIDE_COLOR_RANGE));

    DEFAULTS.put(FacePartType.BEARD, new FacePartDefaults(0.45f, ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS));
    DEFAULTS.put(FacePartType.EARS, new FacePartDefaults(0.12f, ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS));
    DEFAULTS.put(FacePartType.EYES, new FacePartDefaults(0.20f, ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS));
    DEFAULTS.put(FacePartType.GLASSES, new FacePartDefaults(0.52f, ColorizeMode.WIDE_COLOR_RANGE));
    DEFAULTS.put(FacePartType.HAIR, new FacePartDefaults(0.55f, ColorizeMode.WIDE_COLOR_RANGE));
    DEFAULTS.put(FacePartType.HAT, new FacePartDefaults(0.55f, ColorizeMode.WIDE_COLOR_RANGE));
    DEFAULTS.put(FacePartType.JEWEL, new FacePartDefaults(0.12f, ColorizeMode.WIDE_COLOR_RANGE));
    DEFAULTS.put(FacePartType.MASK, new FacePartDefaults(0.55f, ColorizeMode.WIDE_COLOR_RANGE));
    DEFAULTS.put(FacePartType.MOUTH, new FacePartDefaults(0.28f, ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS));
    DEFAULTS.put(FacePartType.NOSE, new FacePartDefaults(0.15f, ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS));
    DEFAULTS.put(FacePartType.SCARS, new FacePartDefaults(0.20f, ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS));
    DEFAULTS.put(FacePartType.TIE, new FacePartDefaults(0.3f,ColorizeMode.WIDE_COLOR_RANGE));
  }
}
