package extractor.mpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import extractor.ExtractorOutput;
import extractor.FakeExtractorIo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PsExtractorTest {

  /** MPEG-2 pack header with the given SCR (90 kHz units) and no stuffing. */
  private static void pack(ByteArrayOutputStream out, long scr) {
    out.write(0x00); out.write(0x00); out.write(0x01); out.write(0xBA);
    out.write((int) (0x44 | ((scr >> 30) & 0x07) << 3 | ((scr >> 28) & 0x03)));
    out.write((int) ((scr >> 20) & 0xFF));
    out.write((int) (0x04 | ((scr >> 15) & 0x1F) << 3 | ((scr >> 13) & 0x03)));
    out.write((int) ((scr >> 5) & 0xFF));
    out.write((int) (0x04 | (scr & 0x1F) << 3));
    out.write(0x01);
    out.write(0x01); out.write(0x89); out.write(0xC3);  // mux rate, marker bits
    out.write(0xF8);                                    // reserved, 0 stuffing bytes
  }

  /** PES packet of the stream with a PTS (90 kHz units) and payloadSize bytes of payload. */
  private static void pes(ByteArrayOutputStream out, int streamId, long pts, int payloadSize) {
    int length = 3 + 5 + payloadSize;
    out.write(0x00); out.write(0x00); out.write(0x01); out.write(streamId);
    out.write(length >> 8); out.write(length & 0xFF);
    out.write(0x80); out.write(0x80); out.write(5);     // PTS only, 5 header bytes
    out.write((int) (0x21 | ((pts >> 30) & 0x07) << 1));
    out.write((int) ((pts >> 22) & 0xFF));
    out.write((int) (0x01 | ((pts >> 15) & 0x7F) << 1));
    out.write((int) ((pts >> 7) & 0xFF));
    out.write((int) (0x01 | (pts & 0x7F) << 1));
    for (int i = 0; i < payloadSize; i++) {
      out.write(i);
    }
  }

  /**
   * Two seconds of a program stream: video (0xE0) and MPEG audio (0xC0), one pack per second.
   * packOffsets gets the position of each pack.
   */
  private static byte[] stream(List<Long> packOffsets) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x47);                                    // a stray byte before the first pack
    for (int second = 0; second <= 2; second++) {
      packOffsets.add((long) out.size());
      pack(out, 90000L * second);
      pes(out, 0xE0, 90000L * second, 100);
      pes(out, 0xC0, 90000L * second, 40);
      pes(out, 0xBE, 90000L * second, 10);              // padding stream: skipped
    }
    out.write(0x00); out.write(0x00); out.write(0x01); out.write(0xB9);
    return out.toByteArray();
  }

  @Test
  public void readsTracksDurationAndSeeksToAPack() throws Exception {
    List<Long> packs = new ArrayList<>();
    byte[] data = stream(packs);
    PsExtractor extractor = new PsExtractor();
    FakeExtractorIo.Input sniffInput = new FakeExtractorIo.Input(data);
    sniffInput.setPosition(1);
    assertTrue(extractor.sniff(sniffInput));

    FakeExtractorIo.Output output = new FakeExtractorIo.Output();
    extractor.init(output);
    FakeExtractorIo.Input input = new FakeExtractorIo.Input(data);
    // The whole stream fits the duration pass's search windows, so it needs no seek.
    assertTrue(FakeExtractorIo.readToEnd(extractor, input).isEmpty());

    assertTrue(output.seekMap.isSeekable());
    assertEquals(2_000_000L, output.seekMap.getDurationUs());
    List<String> mimeTypes = new ArrayList<>();
    for (FakeExtractorIo.Track track : output.tracks.values()) {
      mimeTypes.add(track.mimeType + "/" + track.type);
    }
    assertEquals(2, mimeTypes.size());
    assertTrue(mimeTypes.contains("video/mpeg2/" + ExtractorOutput.TRACK_TYPE_VIDEO));
    assertTrue(mimeTypes.contains("audio/mpeg/" + ExtractorOutput.TRACK_TYPE_AUDIO));

    // A seek to 1 s searches the packs by their SCR and goes on from the pack of second 1.
    extractor.seek(0, 1_000_000L);
    List<Long> seeks = FakeExtractorIo.readToEnd(extractor, input);
    assertEquals(packs.get(1), seeks.get(seeks.size() - 1));
  }

  @Test
  public void sniffRejectsWrongStartCodesAndMarkers() throws Exception {
    byte[] data = stream(new ArrayList<Long>());
    byte[] noPack = data.clone();
    noPack[4] = (byte) 0xBB;                            // system header start code instead of a pack
    FakeExtractorIo.Input input = new FakeExtractorIo.Input(noPack);
    input.setPosition(1);
    assertFalse(new PsExtractor().sniff(input));

    byte[] badMarker = data.clone();
    badMarker[1 + 4] = 0x00;                            // the '01' marker of the SCR is missing
    input = new FakeExtractorIo.Input(badMarker);
    input.setPosition(1);
    assertFalse(new PsExtractor().sniff(input));
  }
}
