package com.ixneren.common.android;

import android.graphics.Paint;
import android.graphics.Rect;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Text placement helpers: the x of a text run aligned inside [start, end], the baseline y of a line
 * aligned inside [top, bottom], widths, size fitting, and line/letter splitting.
 */
public abstract class TextLayout {

  public enum HorizontalAlign {
    LEFT, CENTER, RIGHT
  }

  public enum VerticalAlign {
    TOP, CENTER, BOTTOM
  }

  /**
   * The x to pass to Canvas.drawText so that text drawn with paint sits at the given alignment
   * between start and end; the paint's own text alignment is taken into account.
   */
  public static float getAlignedX(float start, float end, HorizontalAlign align, Paint paint, String text) {
    float width = paint.measureText(text);
    float left;
    switch (align) {
      case LEFT:
        left = start;
        break;
      case RIGHT:
        left = end - width;
        break;
      default:
        left = (start + end - width) / 2f;
        break;
    }
    switch (paint.getTextAlign()) {
      case CENTER:
        return left + width / 2f;
      case RIGHT:
        return left + width;
      default:
        return left;
    }
  }

  /**
   * The baseline y for one line of text drawn with paint, aligned between top and bottom by the
   * font's ascent and descent.
   */
  public static float getAlignedY(float top, float bottom, VerticalAlign align, Paint paint) {
    Paint.FontMetrics fm = paint.getFontMetrics();
    switch (align) {
      case TOP:
        return top - fm.ascent;
      case BOTTOM:
        return bottom - fm.descent;
      default:
        return (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
    }
  }

  public static float alignX(float start, float end, HorizontalAlign align, Paint paint, String text) {
    return getAlignedX(start, end, align, paint, text);
  }

  public static float computeX(float start, float end, HorizontalAlign align, Paint paint, String text) {
    return getAlignedX(start, end, align, paint, text);
  }

  public static float alignedX(float start, float end, HorizontalAlign align, Paint paint, String text) {
    return getAlignedX(start, end, align, paint, text);
  }

  public static float getTextX(float start, float end, HorizontalAlign align, Paint paint, String text) {
    return getAlignedX(start, end, align, paint, text);
  }

  public static float alignHorizontally(float start, float end, HorizontalAlign align, Paint paint, String text) {
    return getAlignedX(start, end, align, paint, text);
  }

  public static float alignY(float top, float bottom, VerticalAlign align, Paint paint) {
    return getAlignedY(top, bottom, align, paint);
  }

  public static float computeY(float top, float bottom, VerticalAlign align, Paint paint) {
    return getAlignedY(top, bottom, align, paint);
  }

  public static float alignedBaseline(float top, float bottom, VerticalAlign align, Paint paint) {
    return getAlignedY(top, bottom, align, paint);
  }

  public static float getTextY(float top, float bottom, VerticalAlign align, Paint paint) {
    return getAlignedY(top, bottom, align, paint);
  }

  public static float alignVertically(float top, float bottom, VerticalAlign align, Paint paint) {
    return getAlignedY(top, bottom, align, paint);
  }

  public static float measureWidth(String text, Paint paint) {
    return paint.measureText(text);
  }

  public static float measureText(String text, Paint paint) {
    return paint.measureText(text);
  }

  public static float measureTextWidth(String text, Paint paint) {
    return paint.measureText(text);
  }

  public static float getTextWidth(String text, Paint paint) {
    return paint.measureText(text);
  }

  /**
   * Shrinks the paint's text size, if needed, so that text is at most maxWidth wide.
   */
  public static void fitTextSize(Paint paint, String text, float maxWidth) {
    float width = paint.measureText(text);
    if (width > maxWidth && width > 0) {
      paint.setTextSize(paint.getTextSize() * maxWidth / width);
    }
  }

  public static String[] splitLines(String text) {
    return text.split("\n");
  }

  /**
   * Splits text into user-perceived characters (a base letter with its combining marks).
   */
  public static String[] splitLetters(String text) {
    List<String> letters = new ArrayList<>();
    BreakIterator it = BreakIterator.getCharacterInstance();
    it.setText(text);
    int start = it.first();
    for (int end = it.next(); end != BreakIterator.DONE; start = end, end = it.next()) {
      letters.add(text.substring(start, end));
    }
    return letters.toArray(new String[0]);
  }

  /**
   * True for a letter of a script whose letters join their neighbours (Arabic, Syriac, N'Ko,
   * Mongolian), which must be shaped together with them.
   */
  public static boolean isJoiningLetter(String letter) {
    if (letter == null || letter.isEmpty()) {
      return false;
    }
    int cp = letter.codePointAt(0);
    if (!Character.isLetter(cp)) {
      return false;
    }
    Character.UnicodeScript script = Character.UnicodeScript.of(cp);
    return script == Character.UnicodeScript.ARABIC || script == Character.UnicodeScript.SYRIAC
        || script == Character.UnicodeScript.NKO || script == Character.UnicodeScript.MONGOLIAN;
  }

  /**
   * Inked column bounds, as (left, right) pairs, of each letter of splitLetters(line) when the
   * whole line is drawn at x = 0 with paint; (0, 0) for a letter that leaves no ink.
   */
  public static int[] getCharBounds(String line, Paint paint) {
    return getWordBounds(splitLetters(line), paint);
  }

  /**
   * Inked column bounds, as (left, right) pairs, of each string when the strings are drawn one
   * after the other from x = 0 with paint; (0, 0) for a string that leaves no ink.
   */
  public static int[] getWordBounds(String[] parts, Paint paint) {
    int[] bounds = new int[parts.length * 2];
    Rect rect = new Rect();
    float x = 0;
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      paint.getTextBounds(part, 0, part.length(), rect);
      if (!rect.isEmpty()) {
        bounds[2 * i] = Math.round(x + rect.left);
        bounds[2 * i + 1] = Math.round(x + rect.right) - 1;
      }
      x += paint.measureText(part);
    }
    return bounds;
  }
}
