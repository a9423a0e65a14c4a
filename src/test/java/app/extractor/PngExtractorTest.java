/*
 * Encodes a real 40×30 PNG and runs PngExtractor over fake input and output. sniff must accept the
 * PNG, and reading it to the end must give one image track that holds the whole file as a single
 * sample. sniff must also reject other bytes and empty input.
 */
package app.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import extractor.ExtractorOutput;
import extractor.FakeExtractorIo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PngExtractorTest {

  private static byte[] png() {
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.MAGENTA);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void putsOutTheWholePngAsOneImageSample() throws Exception {
    byte[] data = png();
    PngExtractor extractor = new PngExtractor();
    // Sniffing and reading each get their own Input over the same bytes, so the reads made while
    // sniffing don't move the reading position.
    assertTrue(extractor.sniff(new FakeExtractorIo.Input(data)));

    FakeExtractorIo.Output output = new FakeExtractorIo.Output();
    extractor.init(output);
    FakeExtractorIo.readToEnd(extractor, new FakeExtractorIo.Input(data));

    assertEquals(1, output.tracks.size());
    FakeExtractorIo.Track track = output.tracks.values().iterator().next();
    assertEquals("image/png", track.mimeType);
    assertEquals(ExtractorOutput.TRACK_TYPE_IMAGE, track.type);
    // Exactly one sample, as long as the whole file, and the byte total must match it.
    assertEquals(Collections.singletonList(data.length), track.sampleSizes);
    assertEquals(data.length, track.bytes);
  }

  @Test
  public void sniffRejectsOtherFilesAndEmptyInput() throws Exception {
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10};
    assertFalse(new PngExtractor().sniff(new FakeExtractorIo.Input(jpeg)));
    // Empty input must give false, not an exception.
    assertFalse(new PngExtractor().sniff(new FakeExtractorIo.Input(new byte[0])));
  }
}
