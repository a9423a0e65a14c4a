/*
 * A fixed table of eight colour presets, filled once in a static block, pairs each label resource
 * id with an ARGB colour. getLabelIds copies the labels out in table order, so index i in the
 * returned array and in presets name the same preset.
 */
package com.ixneren.textpicker;

import android.graphics.Color;

public abstract class ColorPresets {
  public static ColorPreset[] presets = new ColorPreset[8];
  static {
    presets[0] = new ColorPreset(res.ColorLabels.white,Color.WHITE);
    presets[1] = new ColorPreset(res.ColorLabels.gray, 0xFFC0C0C0);//gray
    presets[2] = new ColorPreset(res.ColorLabels.black, Color.BLACK);

    presets[3] = new ColorPreset(res.ColorLabels.blue, 0xFF33B5E5);//blue
    presets[4] = new ColorPreset(res.ColorLabels.purple, 0xFFC58BE2);//purple
    presets[5] = new ColorPreset(res.ColorLabels.lime, 0xFF99CC00);//lime
    presets[6] = new ColorPreset(res.ColorLabels.gold, 0xFFFFBD21); //gold
    presets[7] = new ColorPreset(res.ColorLabels.red, 0xFFFF4444); //red
  }

  /**
   * Builds a new array on every call, sized from presets, so it always matches the table length.
   */
  public static int[] getLabelIds() {
    int[] textIds = new int[presets.length];
    for (int i=0;i<presets.length;i++) {
      textIds[i] = presets[i].labelResId;
    }
    return textIds;
  }

  static class ColorPreset {
    private int labelResId;
    int color;
    private ColorPreset(int id, int c) {
      labelResId = id;
      color = c;
    }
  }
}
