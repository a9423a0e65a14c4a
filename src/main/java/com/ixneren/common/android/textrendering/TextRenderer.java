/*
 * Renders a TextSpec's text into an ARGB bitmap at the largest font size that fits the target box.
 * renderToBitmap gets the typeface from TypefaceCache and, for a bubble, swaps the box for the
 * bubble's text area. It then calls fitBestLayout, which runs fitTextSize (a binary search over
 * sizes using measureBlock) on the given lines and, for bubbles, also on 2 to 5 line splits of a
 * single line made by splitIntoLines. The chosen layout drives drawing each line's optional
 * stroke, its fill and an optional cursor mark, and the bubble then wraps the bitmap.
 */
package com.ixneren.common.android.textrendering;

import app.util.Pair;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixneren.common.android.Logger2;

import geometry.FloatMath;

/**
 * Used to render text and bubbles to bitmaps according to given specs.
 */
public class TextRenderer {
  private static final String LOG_TAG = "c";

  /**
   * Pixel width and height of a block of lines at one paint size.
   */
  private static class TextBounds {
    float width;
    float height;

    public TextBounds(float width, float height) {
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Fitting result: the chosen font size, the lines it was measured with, and their block bounds
   * at that size.
   */
  private static class FittedLayout {

    TextBounds bounds;
    float fontSize;
    String[] lines;

    public FittedLayout(TextBounds bounds, float fontSize, String[] lines) {
      this.bounds = bounds;
      this.fontSize = fontSize;
      this.lines = lines;
    }

  }

  /**
   * Cuts text into numLines pieces near equal character offsets, moving each cut to a space up to
   * 9 characters away, checking before then after at each distance. Returns null if there are
   * fewer words than lines or a cut finds no space. Example: 11 characters into 2 lines gives
   * charsPerLine 5, so positions 5, then 4 and 6, then 3 and 7 are tried.
   */
  private static String[] splitIntoLines(String text, String[] words, int numLines) {
    if (words.length < numLines) {
      return null;
    }

    String[] lines = new String[numLines];

    int len = text.length();
    int charsPerLine = len / numLines;

    int textStart = 0;
    for (int i = 0; i < numLines - 1; ++i) {
      int splitPoint = charsPerLine * (i + 1);
      boolean splitPointFound = false;
      for (int j = 0; j < 10 && !splitPointFound; ++j) {
        // Requiring the cut to lie after textStart keeps any line from being empty.
        if (splitPoint - j > textStart && text.charAt(splitPoint - j) == ' ') {
          splitPoint = splitPoint - j;
          splitPointFound = true;
        }
        else if (splitPoint + j < text.length() && text.charAt(splitPoint + j) == ' ') {
          splitPoint = splitPoint + j;
          splitPointFound = true;
        }
      }
      if (!splitPointFound) {
        return null;
      }
      lines[i] = text.substring(textStart, splitPoint);
      // The space stays at the start of the next line; measureBlock and drawing trim it away.
      textStart = splitPoint;
    }
    lines[numLines - 1] = text.substring(textStart);

    return lines;
  }

  /**
   * Binary-searches text sizes from 2 to 250 for the largest whose block is narrower than the
   * width minus padding on both sides and, if height is positive, shorter than height. The search
   * halves the range until it is at most 0.5 wide, and each probe size is truncated to an integer.
   * The paint is copied so the caller's size is untouched.
   */
  private static FittedLayout fitTextSize(Paint paint, int width, int height, int padding, String[] text) {
    float minSize = 2;
    float maxSize = 250;
    TextBounds bounds = null;

    paint = new Paint(paint);
    width -= (padding + padding);
    // Binary search for the largest text size that still fits
    while (maxSize - minSize > 0.5f) {
      float size = (maxSize + minSize) / 2;
      paint.setTextSize((int) size);
      bounds = measureBlock(paint, text);
      // A block exactly at the limit counts as too big; a height of zero or less means no height
      // limit.
      if (bounds.width >= width || (height > 0 && bounds.height >= height)) {
        maxSize = size;
      }
      else {
        minSize = size;
      }
    }

    // minSize is the last size that fit, or 2 if none did; bounds are measured again so they match
    // the returned size.
    float fittedSize = (int) minSize;
    paint.setTextSize(fittedSize);
    bounds = measureBlock(paint, text);
    return new FittedLayout(bounds, fittedSize, text);
  }

  /**
   * Auto-splitting is tried only for a single line of two or more words, with 2 to 5 lines; a
   * split replaces the current layout only with a strictly larger font, so ties keep fewer lines.
   * An exception keeps the best layout found so far.
   */
  private static FittedLayout fitBestLayout(Paint paint, int width, int height, int padding, String[] text, boolean allowAutoSplit) {
    FittedLayout textSize = fitTextSize(paint, width, height, padding, text);
    if (allowAutoSplit) {
      try  {
        if (text.length == 1) {

          String[] words = text[0].split(" ");
          if (words.length > 1) {
            for (int n = 2; n < 6; ++n) {
              String[] lines = splitIntoLines(text[0], words, n);
              if (lines != null) {
                FittedLayout sizeForSplit = fitTextSize(paint, width, height, padding, lines);
                if (sizeForSplit.fontSize > textSize.fontSize) {
                  textSize = sizeForSplit;
                }
              }
            }
          }
        }
      } catch (Exception e) {
        Logger2.error(LOG_TAG, "Something went wrong here, back to defualt.", e);
      }
    }
    return textSize;
  }

  /**
   * Width is the widest trimmed line; height is lines × (line height + spacing) minus one spacing,
   * e.g. 3 lines of height 20 with spacing 4 give 3 × 24 − 4 = 68.
   */
  private static TextBounds measureBlock(Paint paint, String[] lines) {
    float lineHeight = getLineHeight(paint);
    float lineSpacing = getLineSpacing(paint);
    float width = 0;
    float height = 0;
    for (String line : lines) {
      width = Math.max(width, paint.measureText(line.trim()));
      height += lineHeight + lineSpacing;
    }
    return new TextBounds(width, height - lineSpacing);
  }

  /**
   * Ascent is negative on Android, so absolute values are added to get the full line height.
   */
  private static float getLineHeight(Paint p) {
    return Math.abs(p.ascent()) + Math.abs(p.descent());
  }

  /**
   * Gap between lines is 90% of the descent.
   */
  private static float getLineSpacing(Paint p) {
    float lineSpacing = p.descent() * .9f;
    return lineSpacing;
  }

  private TextSpec spec;

  public TextRenderer(TextSpec spec) {
    this.spec = spec;
  }

  /**
   * cutAfterChars caps how many characters are drawn over all lines, counting each line break as
   * one (negative means all), and marks the cut with a vertical line. A height of zero or less
   * makes the bitmap as tall as the fitted text.
   */
  public Bitmap renderToBitmap(int width, int height, int cutAfterChars) {
    // Null text gives a 1x1 bitmap with nothing drawn.
    if (spec.getText() == null) {
      return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    Typeface typeface = TypefaceCache.getInstance().getTypeface(spec.getFontName(), spec.getFontModifier());
    
    // Explicit newlines make separate lines, and such text is never auto-split.
    String[] text = spec.getText().trim().split("\n");

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(typeface);
    paint.setStyle(Paint.Style.FILL);
    int padding = spec.getPadding();
    int requestedWidth = width;
    BubbleFactory.Bubble bubble = null;
    // With a bubble the text is fitted to the bubble's text area for this width, with padding set
    // to 0.
    if (spec.getBubbleId() != 0) {
      bubble = new BubbleFactory().getBubble(spec.getBubbleId());
      Pair sizeForTextArea = bubble.getTextAreaSize(width);
      width = (Integer) sizeForTextArea.getFirst();
      height = (Integer) sizeForTextArea.getSecond();
      padding = 0;
    }

    FittedLayout textSize = fitBestLayout(paint, width, height, padding, text, bubble != null);
    text = textSize.lines;

    paint.setTextSize(textSize.fontSize);
    float strokeWidth = textSize.fontSize * spec.getRelativeStrokeWidth();
    float underlineWidth = textSize.fontSize * 0.04f;

    if (height <= 0) {
      height = (int) textSize.bounds.height;
    }
    height = FloatMath.max(height, 1);
    width = FloatMath.max(width, 1);

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    if (bitmap != null) {
      Canvas c = new Canvas(bitmap);
      float baseline = -paint.ascent();
      float lineSpacing = getLineSpacing(paint);
      float lineHeight = getLineHeight(paint) + lineSpacing;
      // First baseline is lowered by half the unused height, centring the block: height 100 and 2
      // lines of height 20 with spacing 4 give a block of 44 and an offset of 28.
      float n = baseline + Math.max(0.0f, height - ((textSize.lines.length * lineHeight) - lineSpacing)) / 2;

      if (cutAfterChars < 0) {
        // One more than the full text length means no line is cut and no cursor mark is drawn.
        cutAfterChars = spec.getText().length() + 1;
      }

      for (String line : text){
        line = line.trim();

        boolean underlineChar = false;
        String linePart = line;
        // After the cut line, the subtraction below makes the count negative, so later lines draw
        // nothing.
        if (cutAfterChars < 0) {
          linePart = "";
        }
        else if (cutAfterChars <= line.length()){
          linePart = line.substring(0, cutAfterChars);
          underlineChar = true;
        }

        float x = padding;
        // 1: centered, 2: right aligned, otherwise left aligned
        switch (spec.getTextAlign()) {
          case 1:
            // Alignment measures the whole line, not linePart, so a partly shown line sits where
            // the full line will be.
            x = (width - paint.measureText(line)) / 2;
            break;
          case 2:
            // Right alignment keeps the padding on the right edge.
            x = width - paint.measureText(line) - x;
            break;
        }

        // Stroke is drawn before the fill so the fill covers the stroke's inner half.
        if (spec.getRelativeStrokeWidth() > 0 && linePart.length() > 0) {
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(strokeWidth);
          paint.setColor(spec.getStrokeColor());
          c.drawText(linePart, x, n, paint);
        }

        if (linePart.length() > 0) {
          //Filling main stroke
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(spec.getTextColor());
          paint.setStrokeWidth(0);
          c.drawText(linePart, x, n, paint);
        }

        if (underlineChar) {
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(underlineWidth);
          // OR-ing with 0xFF000000 makes the cursor mark fully opaque.
          paint.setColor(spec.getTextColor() | 0xFF000000);
          float textWidth = paint.measureText(linePart);
          // A vertical mark one font size tall ends at the baseline, three underline widths right
          // of the shown prefix.
          c.drawLine(3 * underlineWidth + textWidth + x,
                     n - textSize.fontSize,
                     3 * underlineWidth + textWidth + x,
                     n,
                     paint);
        }

        n += lineHeight;
        // Removes the characters drawn plus one for the line break.
        cutAfterChars = cutAfterChars - linePart.length() - 1;
      }

      if (bubble != null) {
        // The bubble gets the original requested width, not the text-area width.
        bitmap = bubble.renderBubble(requestedWidth, bitmap, spec.getBubbleColor(), spec.getBubbleStrokeColor(),
            spec.getBubbleWidthFactor(), spec.isBubbleMirror());
      }
    }
    return bitmap;
  }

  public Bitmap renderWithContext(Context context, int width) {
    // Draws the full text at this width, with height from the fitted text.
    return renderToBitmap(width, -1, -1);
  }
}
