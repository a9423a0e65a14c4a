/*
 * Checks that a bitmap cache with a memory budget writes an evicted bitmap to a raw file on disk,
 * loads it back with its size and pixels, and deletes the file on removal. It also checks that a
 * PNG file does not pass the raw-file check. Loads run on the calling thread through a direct
 * executor, and the helper drains the main looper so the callback's result is in place before the
 * test reads it.
 */
package bitmapcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import app.util.BitmapCallback;

import com.ixneren.common.android.AppInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwapBitmapCacheTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Runs each task on the submitting thread, so cache work finishes inside the call that hands it
   * over.
   */
  private final Executor direct = Runnable::run;
  /**
   * A one-slot holder that the callback writes into; it is a final array so the anonymous class
   * can set it.
   */
  private final Bitmap[] loaded = new Bitmap[1];
  private final BitmapCallback<Bitmap> callback = new BitmapCallback<Bitmap>() {
    @Override
    public void onResult(Bitmap bitmap) {
      loaded[0] = bitmap;
    }
  };

  /**
   * The slot is cleared first, so a load that never calls back reads as null and not as an earlier
   * bitmap; idling the main looper delivers callbacks posted to it.
   */
  private Bitmap load(SwapBitmapCache cache, String key) {
    loaded[0] = null;
    cache.load(key, direct, path -> 1, callback);
    shadowOf(Looper.getMainLooper()).idle();
    return loaded[0];
  }

  @Test
  public void evictedBitmapIsSwappedToDiskAndLoadedBack() throws Exception {
    String root = tmp.getRoot().getPath();
    Bitmap red = Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    // room in memory for one and a half of these bitmaps
    double fraction = 1.5 * red.getByteCount() / AppInfo.getAvailableMemory();
    SwapBitmapCache cache = new SwapBitmapCache(fraction, root, direct);
    String key = cache.storeInMemory(red);
    // assertSame shows the bitmap is still held in memory and served as the same instance.
    assertSame(red, load(cache, key));

    // the next bitmap pushes the first one out of memory, onto disk
    cache.storeInMemory(Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888));
    // A fresh DiskCache on the same root gives the same path for the key, so the test finds the
    // file without asking the cache.
    String path = new DiskCache(root).pathFor(key);
    assertTrue(BitmapFile.exists(path));

    Bitmap back = load(cache, key);
    assertEquals(10, back.getWidth());
    assertEquals(6, back.getHeight());
    // Reading a pixel checks that the content survived the round trip, not only the dimensions.
    assertEquals(Color.RED, back.getPixel(3, 3));

    cache.remove(key);
    // Removal deletes the swapped file as well as the entry, so the next load calls back with
    // null.
    assertFalse(new File(path).exists());
    assertNull(load(cache, key));
  }

  @Test
  public void pngIsNotARawBitmapFile() throws Exception {
    File png = tmp.newFile("a.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The PNG file exists on disk but is rejected, so the check reads the file's content rather
    // than only testing that it exists.
    assertFalse(BitmapFile.exists(png.getPath()));
  }
}
