/*
 * Builds one image holding two identical QR codes side by side and checks that a_2, run with
 * TRY_HARDER, returns two FinderPatternInfo triples, each lying wholly within one code. A blank
 * image instead makes it throw NotFoundException.
 */
package com.google.zxing.multi.qrcode.detector;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MultiFinderPatternTest {

  private static BitMatrix twoCodes() throws Exception {
    // The writer returns a 120x120 matrix that includes the code's quiet zone.
    BitMatrix code = new QRCodeWriter().encode("slideshow", BarcodeFormat.QR_CODE, 120, 120);
    BitMatrix image = new BitMatrix(300, 160);
    for (int y = 0; y < code.getHeight(); y++) {
      for (int x = 0; x < code.getWidth(); x++) {
        if (code.get(x, y)) {
          // The copies start at x 10 and x 170, covering columns 10..129 and 170..289, so x = 150
          // separates them, and a width of 300 holds both.
          image.set(x + 10, y + 20);
          image.set(x + 170, y + 20);
        }
      }
    }
    return image;
  }

  @Test
  public void findsOneTripleOfFinderPatternsPerCode() throws Exception {
    FinderPatternInfo[] found = new a_2(twoCodes(), null)
        .a(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));

    assertEquals(2, found.length);
    for (FinderPatternInfo info : found) {
      // all three corners of one triple lie in the same code
      boolean left = info.getTopLeft().getX() < 150;
      assertEquals(left, info.getTopRight().getX() < 150);
      assertEquals(left, info.getBottomLeft().getX() < 150);
      // The codes are not rotated, so top-left and bottom-left share a column and top-left and
      // top-right share a row, within 2 pixels.
      assertEquals(info.getTopLeft().getX(), info.getBottomLeft().getX(), 2f);
      assertEquals(info.getTopLeft().getY(), info.getTopRight().getY(), 2f);
    }
  }

  @Test(expected = NotFoundException.class)
  public void blankImageHasNoCodes() throws Exception {
    new a_2(new BitMatrix(100, 100), null).a(null);
  }
}
