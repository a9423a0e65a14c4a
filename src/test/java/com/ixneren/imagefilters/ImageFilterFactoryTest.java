/*
 * Applies every FilterType from ImageFilterFactory to a 256 by 256 bitmap of one colour and
 * compares the centre pixel with a table worked out per filter, allowing 2 per channel. Further
 * tests check four things: that NONE returns the very bitmap it was given and leaves it unchanged,
 * that the pinhole overlay reaches the corners, that SOFT hands back a new bitmap, and that an
 * immutable input makes the filter throw FilterException.
 */
package com.ixneren.imagefilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.imagefilters.ImageFilterFactory.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterFactoryTest {
  private static final int SOURCE = Color.rgb(200, 100, 50);

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * A new mutable bitmap on each call, since a filter such as NONE returns, and may change, the
   * bitmap it is given.
   */
  private static Bitmap source() {
    Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(SOURCE);
    return bitmap;
  }

  /**
   * The centre pixel each filter makes of (200, 100, 50), worked out from each filter's own steps.
   */
  private static Map<FilterType, int[]> expectedCentre() {
    // An EnumMap keyed by filter; the size check in the first test forces it to cover every value.
    Map<FilterType, int[]> m = new EnumMap<>(FilterType.class);
    m.put(FilterType.NONE, new int[] {200, 100, 50});
    // Traced: red is 200 + 51 = 251, and 251 x 1.6 + 1.6 = 403.2, which clamps to 255; green and
    // blue only gain the 51.
    m.put(FilterType.REDDISH, new int[] {255, 151, 101});     // +51 brightness, then red x1.6 + 1.6
    m.put(FilterType.B_W, new int[] {116, 116, 116});
    m.put(FilterType.SHADOW, new int[] {104, 77, 69});        // 20% saturation + offsets, then -45
    m.put(FilterType.YOLK, new int[] {213, 122, 47});
    m.put(FilterType.WORN, new int[] {140, 40, 0});
    m.put(FilterType.BLUISH, new int[] {200, 100, 81});
    m.put(FilterType.PINHOLE, new int[] {200, 100, 50});      // the pinhole overlay leaves the centre
    m.put(FilterType.COOL, new int[] {210, 110, 110});
    m.put(FilterType.LOFI, new int[] {255, 80, 10});
    m.put(FilterType.SEPIA, new int[] {164, 146, 114});
    m.put(FilterType.DARKY, new int[] {166, 58, 4});
    m.put(FilterType.TV_PRO, new int[] {255, 69, 0});
    m.put(FilterType.GRINNISH, new int[] {200, 161, 50});
    m.put(FilterType.VINTAGE, new int[] {224, 90, 17});
    m.put(FilterType.LOMO, new int[] {180, 116, 59});
    m.put(FilterType.ANDY, new int[] {255, 85, 0});
    // 200 x 181 / 256 = 141.4, 100 x 181 / 256 = 70.7 and 50 x 181 / 256 = 35.2, so the table
    // takes the truncated 141, 70 and 35.
    m.put(FilterType.RAINBOW, new int[] {141, 70, 35});       // every channel x 181 / 256
    m.put(FilterType.B_W_1, new int[] {112, 112, 112});
    m.put(FilterType.RGB, new int[] {255, 0, 0});
    // Each channel keeps 127/255 of itself: 200 x 127 / 255 = 99.6, which rounds to 100.
    m.put(FilterType.SOFT, new int[] {100, 50, 25});          // black at 128/255 over the original
    m.put(FilterType.BINARY, new int[] {0, 0, 0});
    // Each channel is 255 minus the source: 255 - 200 = 55, 255 - 100 = 155 and 255 - 50 = 205.
    m.put(FilterType.NEGATIVE, new int[] {55, 155, 205});
    m.put(FilterType.BLOOM, new int[] {255, 100, 50});
    m.put(FilterType.FRESH, new int[] {255, 118, 44});
    m.put(FilterType.CHAMPAIGN, new int[] {230, 110, 0});
    return m;
  }

  @Test
  public void everyFilterTypeChangesThePixelsAsItsStepsSay() throws Exception {
    Map<FilterType, int[]> expected = expectedCentre();
    // A FilterType added without a row here fails this count before any pixel is checked.
    assertEquals(FilterType.values().length, expected.size());
    for (FilterType type : FilterType.values()) {
      // A fresh source for each filter, so no filter sees another's output.
      Bitmap bitmap = source();
      Bitmap result = ImageFilterFactory.createFilter(type).apply(context, bitmap, null).getBitmap();
      int pixel = result.getPixel(128, 128);
      int[] rgb = expected.get(type);
      String msg = type + " gave " + Color.red(pixel) + "," + Color.green(pixel) + "," + Color.blue(pixel);
      // A tolerance of 2 per channel allows for rounding in the filters' arithmetic.
      assertEquals(msg, rgb[0], Color.red(pixel), 2);
      assertEquals(msg, rgb[1], Color.green(pixel), 2);
      assertEquals(msg, rgb[2], Color.blue(pixel), 2);
    }
  }

  @Test
  public void identityKeepsTheBitmapAndOverlaysReachTheEdges() throws Exception {
    Bitmap bitmap = source();
    ImageFilter.CanvasTarget target = ImageFilterFactory.createFilter(FilterType.NONE).apply(context, bitmap, null);
    // NONE gives back the same object, and sampling the diagonal at 0, 31, ... 248 shows its
    // pixels unchanged.
    assertSame(bitmap, target.getBitmap());
    for (int x = 0; x < 256; x += 31) {
      assertEquals(SOURCE, bitmap.getPixel(x, x));
    }

    // The pinhole overlay blackens the corners; the soft filter works on a copy.
    Bitmap pinhole = ImageFilterFactory.createFilter(FilterType.PINHOLE).apply(context, source(), null).getBitmap();
    // The corner must be exactly black, not just dark.
    assertEquals(Color.BLACK, pinhole.getPixel(0, 0));
    Bitmap soft = source();
    assertNotSame(soft, ImageFilterFactory.createFilter(FilterType.SOFT).apply(context, soft, null).getBitmap());
  }

  @Test(expected = FilterException.class)
  public void immutableBitmapFails() throws Exception {
    // copy with false makes an immutable copy, and the exception named in the annotation is what
    // passes the test.
    Bitmap immutable = source().copy(Bitmap.Config.ARGB_8888, false);
    ImageFilterFactory.createFilter(FilterType.SEPIA).apply(context, immutable, null);
  }
}
