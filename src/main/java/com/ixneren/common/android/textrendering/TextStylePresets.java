package com.ixneren.common.android.textrendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The speech bubble styles offered for text, with a preview drawing of each.
 */
public class TextStylePresets {

  /**
   * One style; draws its preview.
   */
  public static class Style {
    private final int id;

    Style(int id) {
      this.id = id;
    }

    /**
     * Draws the bubble at (x, y) into target, as wide as the target times scale.
     */
    public void draw(Bitmap target, float x, float y, float scale, boolean mirror) {
      int width = Math.max(1, Math.round(target.getWidth() * scale));
      Bitmap bubble = new BubbleFactory().getBubble(id)
          .renderBubble(width, null, Color.WHITE, Color.BLACK, 1f, mirror);
      new Canvas(target).drawBitmap(bubble, x, y + (target.getHeight() * scale - bubble.getHeight()) / 2f, null);
    }
  }

  private final List<Style> styles = new ArrayList<>();

  public TextStylePresets() {
    for (int id : BubbleFactory.IDS) {
      styles.add(new Style(id));
    }
  }

  public List getStyles() {
    return styles;
  }

  /**
   * The bubble id of each style, in getStyles order.
   */
  public int[] getStyleIds() {
    return BubbleFactory.IDS.clone();
  }
}
