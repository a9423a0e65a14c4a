/*
 * Robolectric tests of ImageDownloader with real PNG data. They cover a local file decoded in the
 * background and then served from memory, a missing file, a download from a local TestServer
 * served again without a new request after memory is cleared, and a response that is not a
 * picture, which is reported and then fetched again. Result records the callbacks; settle waits
 * for the background work and then runs the main looper so that the callbacks are delivered. A
 * check made without settle shows that the loader answered synchronously from a cache.
 */
package image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ixneren.testing.TestServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native graphics makes PNG encoding and decoding produce real pixels for shownColor to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Only the download tests create a server, so stopServer checks for null.
   */
  private TestServer server;

  /** Records what the loader reports. */
  private static class Result implements ImageDownloader.ImageCallback {
    /**
     * A count rather than a flag, so that a second report for one load would show up as 2.
     */
    int completed;
    /**
     * Keeps the last error reported; null means none was reported.
     */
    ErrorType error;

    @Override
    public void onComplete() {
      completed++;
    }

    @Override
    public void onError(ErrorType errorType) {
      error = errorType;
    }
  }

  private static byte[] png(int color) {
    // A solid 8x6 bitmap, so any pixel inside it shows the color; PNG ignores the quality
    // argument.
    Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Lets the loader's background decode finish and its result reach the main thread. */
  private static void settle(Result result) throws InterruptedException {
    // Polls at most 500 times with real 10 ms sleeps (about 5 s), because decoding happens on
    // another thread; on timeout it returns quietly and the assertions that follow fail.
    for (int i = 0; i < 500 && result.completed == 0 && result.error == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static int shownColor(ImageView view) {
    // (2,2) lies inside the 8x6 picture; the cast assumes the loader set a BitmapDrawable.
    return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(2, 2);
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void fileIsDecodedInBackgroundThenServedFromMemory() throws Exception {
    File file = tmp.newFile("blue.png");
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(png(Color.BLUE));
    }
    ImageDownloader loader = new ImageDownloader(context, "test_files", 4);
    ImageView view = new ImageView(context);
    Result first = new Result();

    loader.loadFileScaled(file.getPath(), view, 1f, true, first);
    settle(first);
    assertEquals(1, first.completed);
    assertEquals(Color.BLUE, shownColor(view));

    // another view asking for the same file gets the cached bitmap at once
    ImageView other = new ImageView(context);
    Result second = new Result();
    loader.loadFileScaled(file.getPath(), other, 1f, true, second);
    // Checked without settle, so a memory hit must report before loadFileScaled returns.
    assertEquals(1, second.completed);
    assertEquals(Color.BLUE, shownColor(other));
  }

  @Test
  public void missingFileShowsTheErrorPlaceholder() throws Exception {
    ImageDownloader loader = new ImageDownloader(context, "test_files", 4);
    ImageView view = new ImageView(context);
    Result result = new Result();

    loader.loadFileScaled("/no/such.png", view, 1f, true, result);
    settle(result);

    // A missing local file is reported with the NETWORK_ERROR type.
    assertEquals(ImageDownloader.ImageCallback.ErrorType.NETWORK_ERROR, result.error);
    assertNull(view.getTag());
  }

  @Test
  public void downloadIsKeptOnDiskAfterMemoryIsCleared() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    byte[] body = png(Color.GREEN);
    server = new TestServer();
    server.serve("/green.png", query -> {
      // Counting requests shows whether a later load went back to the server.
      requests.incrementAndGet();
      return body;
    });
    String url = server.getBaseUrl() + "/green.png";
    ImageDownloader loader = new ImageDownloader(context, "test_urls", 4);
    ImageView view = new ImageView(context);
    Result first = new Result();

    loader.loadWithCallback(url, view, first);
    settle(first);
    assertEquals(Color.GREEN, shownColor(view));

    // After memory is cleared, the second load still completes synchronously and makes no request;
    // the test counts on the copy kept on disk.
    loader.clearAll();
    ImageView other = new ImageView(context);
    Result second = new Result();
    loader.loadWithCallback(url, other, second);
    assertEquals(1, second.completed);
    assertEquals(Color.GREEN, shownColor(other));
    assertEquals(1, requests.get());
    assertTrue(view.getTag().toString().endsWith(",0"));
  }

  @Test
  public void aDownloadThatIsNoPictureIsReportedAndFetchedAgainNextTime() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    byte[] picture = png(Color.GREEN);
    server = new TestServer();
    // The first answer is a page, not a picture; later ones are the picture.
    server.serve("/photo.png", query ->
        requests.incrementAndGet() == 1 ? "<html>busy</html>".getBytes() : picture);
    String url = server.getBaseUrl() + "/photo.png";
    ImageDownloader loader = new ImageDownloader(context, "test_pages", 4);

    Result first = new Result();
    loader.loadWithCallback(url, new ImageView(context), first);
    settle(first);
    // The HTML body cannot be decoded, so it is reported as NETWORK_ERROR.
    assertEquals(ImageDownloader.ImageCallback.ErrorType.NETWORK_ERROR, first.error);

    // The next view asking for it hears of the failure too.
    Result second = new Result();
    loader.loadWithCallback(url, new ImageView(context), second);
    // Reported at once, without settle, and without a new request: the failure is remembered for
    // one more caller.
    assertEquals(ImageDownloader.ImageCallback.ErrorType.NETWORK_ERROR, second.error);

    // And the one after that gets the picture.
    ImageView view = new ImageView(context);
    Result third = new Result();
    loader.loadWithCallback(url, view, third);
    settle(third);
    assertEquals(1, third.completed);
    assertEquals(Color.GREEN, shownColor(view));
    // Two requests in all, the page and the picture; the second load made none.
    assertEquals(2, requests.get());
  }
}
