/*
 * Holds how a title is placed: a scale on each axis, a line count, and an alignment with an offset
 * on each axis.
 */
package app.textanimation;

import com.ixneren.common.android.TextLayout;

public class Placement {
  /**
   * The defaults are 0.9 scale on both axes, line count 0, and centring with zero offsets. The
   * three-argument constructor keeps the alignment defaults.
   */
  private float scaleX = 0.9F;
  private int lineCount = 0;
  private float scaleY = 0.9F;
  private TextLayout.HorizontalAlign horizontalAlign = TextLayout.HorizontalAlign.CENTER;
  private float horizontalOffset = 0;
  private TextLayout.VerticalAlign verticalAlign = TextLayout.VerticalAlign.CENTER;
  private float verticalOffset = 0;

  public Placement() {
  }

  public Placement(float scaleX, int lineCount, float scaleY) {
    this.scaleX = scaleX;
    this.lineCount = lineCount;
    this.scaleY = scaleY;
  }

  public TextLayout.HorizontalAlign getHorizontalAlign() {
    return horizontalAlign;
  }

  public float getHorizontalOffset() {
    return horizontalOffset;
  }

  public TextLayout.VerticalAlign getVerticalAlign() {
    return verticalAlign;
  }

  public float getVerticalOffset() {
    return verticalOffset;
  }

  public float getScaleX() {
    return scaleX;
  }

  public int getLineCount() {
    return lineCount;
  }

  public float getScaleY() {
    return scaleY;
  }

  /**
   * Each setter stores the alignment and its offset together.
   */
  public void setHorizontalAlign(TextLayout.HorizontalAlign horizontalAlign, float horizontalOffset) {
    this.horizontalAlign = horizontalAlign;
    this.horizontalOffset = horizontalOffset;
  }

  public void setVerticalAlign(TextLayout.VerticalAlign verticalAlign, float verticalOffset) {
    this.verticalAlign = verticalAlign;
    this.verticalOffset = verticalOffset;
  }
}
