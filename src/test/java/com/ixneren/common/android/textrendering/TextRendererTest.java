/*
 * Renders text specs to bitmaps with native graphics and judges the output by counting pixels of
 * one exact colour. Each feature therefore draws in a colour that no other part uses: red text, a
 * blue outline and a yellow bubble. The last test checks the typeface cache's lookups and
 * fallbacks, including a font family registered at runtime.
 */
package com.ixneren.common.android.textrendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Text is drawn to a bitmap of the requested width, sized to fit, with its outline and bubble;
 * fonts come from the typeface cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {

  /**
   * Counts only pixels exactly equal to color; blended anti-aliased edges are missed, so the tests
   * use the counts only as lower bounds or to compare two renders.
   */
  private static int count(Bitmap b, int color) {
    int n = 0;
    for (int y = 0; y < b.getHeight(); y++) {
      for (int x = 0; x < b.getWidth(); x++) {
        if (b.getPixel(x, y) == color) {
          n++;
        }
      }
    }
    return n;
  }

  /**
   * Every spec shares red text, the cache's default font and a padding of 4, so each test differs
   * only in what it sets afterwards.
   */
  private static TextSpec spec(String text) {
    TextSpec spec = new TextSpec();
    spec.setText(text);
    spec.setTextColor(Color.RED);
    spec.setFontName(TypefaceCache.getInstance().getDefaultFontName());
    spec.setTextAlign(1);
    spec.setPadding(4);
    return spec;
  }

  @Test
  public void textIsFittedIntoTheWidthAndCutForTyping() {
    // Only the width is fixed here; passing -1 for the other two arguments, unlike the typing
    // render below, gives the whole text at a height the renderer chooses.
    Bitmap full = new TextRenderer(spec("Hello world")).renderToBitmap(300, -1, -1);
    assertEquals(300, full.getWidth());
    assertTrue(full.getHeight() > 10);
    int fullInk = count(full, Color.RED);
    assertTrue(fullInk > 100);
    // Ink stays inside the padding.
    for (int y = 0; y < full.getHeight(); y++) {
      // Columns 0 and 299 are the outermost pixels of the 300-wide bitmap, checked on every row.
      assertFalse(full.getPixel(0, y) == Color.RED || full.getPixel(299, y) == Color.RED);
    }

    // Cut after 3 letters: less text is drawn (plus the caret), at the same size.
    Bitmap typing = new TextRenderer(spec("Hello world")).renderToBitmap(300, full.getHeight(), 3);
    assertEquals(full.getHeight(), typing.getHeight());
    assertTrue(count(typing, Color.RED) < fullInk);
  }

  @Test
  public void outlineAndBubbleAreDrawn() {
    TextSpec outlined = spec("Hi");
    outlined.setStrokeColor(Color.BLUE);
    outlined.setRelativeStrokeWidth(0.1f);
    // Any blue pixel in the 200-wide render shows that the outline was drawn around the red text.
    assertTrue(count(new TextRenderer(outlined).renderWithContext(null, 200), Color.BLUE) > 0);

    TextSpec bubbled = spec("Hi there");
    bubbled.setBubbleId(2);
    bubbled.setBubbleColor(Color.YELLOW);
    Bitmap bubble = new TextRenderer(bubbled).renderToBitmap(240, -1, -1);
    assertEquals(240, bubble.getWidth());
    // More than 240 * 40 = 9600 yellow pixels means the bubble covers at least as much area as a
    // 240-wide band 40 pixels high, and red text still shows within it.
    assertTrue(count(bubble, Color.YELLOW) > 240 * 40);
    assertTrue(count(bubble, Color.RED) > 0);
  }

  @Test
  public void typefaceCacheFallsBackToRegularAndKnowsRegisteredFonts() {
    TypefaceCache cache = TypefaceCache.getInstance();
    // A serif font asked for in BOLD_ITALIC comes back as plain Typeface.SERIF, the regular face,
    // while "default" with BOLD gives the platform's bold default.
    assertSame(Typeface.SERIF, cache.getTypeface(cache.getSerifFontName(), FontModifier.BOLD_ITALIC));
    assertSame(Typeface.DEFAULT_BOLD, cache.getTypeface("default", FontModifier.BOLD));
    assertTrue(cache.getFontNames().contains("monospace"));

    Map<FontModifier, Typeface> family = new HashMap<>();
    family.put(FontModifier.REGULAR, Typeface.MONOSPACE);
    family.put(FontModifier.ITALIC, Typeface.SANS_SERIF);
    cache.registerFont("Test Sans", family);
    assertTrue(cache.hasTypefaceModifier("Test Sans", FontModifier.ITALIC));
    assertFalse(cache.hasTypefaceModifier("Test Sans", FontModifier.BOLD));
    // The family has only regular and italic faces, and a BOLD_ITALIC request returns the italic
    // face (SANS_SERIF here) rather than the regular one.
    assertSame(Typeface.SANS_SERIF, cache.getTypeface("Test Sans", FontModifier.BOLD_ITALIC));
    assertTrue(cache.getFontNames().contains("Test Sans"));
  }
}
