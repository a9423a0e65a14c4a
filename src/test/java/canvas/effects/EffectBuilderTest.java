package canvas.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.common.android.Dimensions;
import com.ixneren.common.android.video.MaskTrack;
import com.ixneren.common.android.video.TiledBitmapSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectBuilderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static float[] coords(MaskTrack track, int timeMs) {
    MaskTrack.MaskFrame frame = track.createFrame();
    track.fillFrame(frame, timeMs);
    FloatBuffer buffer = frame.getBuffer();
    float[] values = new float[8];
    buffer.position(0);
    buffer.get(values);
    return values;
  }

  @Test
  public void maskFramesAreDrawnIntoTilesAndPickedByTime() {
    // Four 128x128 tiles on a 256x256 sheet, two per row.
    TiledBitmapSource sheet = EffectBuilder.renderEffect(4, new SquareEffect.SquareFactory().create(), 256, 256, 1f);
    Bitmap bitmap = sheet.loadBitmap(context, 256, 256);
    assertEquals(Bitmap.Config.ALPHA_8, bitmap.getConfig());

    // The first frame is a small square at the tile centre; the last covers the whole tile.
    assertEquals(255, Color.alpha(bitmap.getPixel(64, 64)));
    assertEquals(0, Color.alpha(bitmap.getPixel(20, 20)));
    assertEquals(255, Color.alpha(bitmap.getPixel(128 + 2, 128 + 2)));
    assertEquals(255, Color.alpha(bitmap.getPixel(255, 255)));

    // Over 1000 ms each tile lasts 250 ms: 600 ms shows tile 2 (bottom left, v runs bottom-up).
    MaskTrack track = new MaskTrack(1000, sheet);
    assertArrayEquals(new float[] {0.5f, 0f, 0f, 0f, 0.5f, 0.5f, 0f, 0.5f}, coords(track, 600), 1e-6f);
    assertArrayEquals(new float[] {0.5f, 0.5f, 0f, 0.5f, 0.5f, 1f, 0f, 1f}, coords(track, 0), 1e-6f);
  }

  @Test
  public void overlayRingGrowsFromTheCentreToTheCorners() {
    TiledBitmapSource sheet = EffectBuilder.renderEffect(4, new CircleOutlineEffect.CircleOutlineFactory().create(), 256, 256, 1f);
    Bitmap bitmap = sheet.loadBitmap(context, 256, 256);
    assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    // Frame 0: a ring of radius 5% of the tile (6.4 px) around the centre, the rest empty.
    assertEquals(Color.WHITE, bitmap.getPixel(64 + 6, 64) | 0xFF000000);
    assertEquals(0, Color.alpha(bitmap.getPixel(64 + 30, 64)));
    // Last frame: the ring has passed the tile's corners, leaving the inside empty.
    assertEquals(0, Color.alpha(bitmap.getPixel(128 + 64, 128 + 64)));
    assertEquals(0, Color.alpha(bitmap.getPixel(128 + 2, 128 + 2)));
    // A mask and its overlay sheet do not share a cache key.
    assertNotEquals(new ExposeEffect.ExposeFactory(true).create().getName(),
        new ExposeLineEffect.ExposeLineFactory(true).create().getName());
  }

  @Test
  public void fitSizePicksTheLargestTileThatHoldsAllFrames() {
    Dimensions d = EffectBuilder.fitSize(2048, 2048, 1f, 10);
    assertEquals(512, d.getWidth());
    assertEquals(512, d.getHeight());
    Dimensions wide = EffectBuilder.fitSize(1000, 1000, 2f, 3);
    assertEquals(500, wide.getWidth());
    assertEquals(250, wide.getHeight());
  }
}
