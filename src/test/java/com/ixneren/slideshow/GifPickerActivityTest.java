/*
 * Tests the GIF sticker picker against a local TestServer that plays the GIF search service.
 * Before each test the server answers the trending path with one result whose image URLs point
 * back at its own media paths, and it serves the two-frame GIF at those paths. Each test points
 * the remote preference smGiphyApiUrl at the server. The first test opens the slide editor, asks
 * it to add a sticker, and runs the picker with the intent the editor started. It picks the result
 * and feeds it back to the editor, then checks the new sticker's type, width and drawn pixels. The
 * second test serves a result whose full GIF is missing and expects the picker to close cancelled.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.testing.TestServer;
import com.ixneren.testing.Views;
import com.ixneren.testing.Waits;

import app.content.ContentRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifPickerActivityTest {
  /** A two-frame 8 x 8 GIF. */
  private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhCAAIAPcfMQAAACQAAEgAAGwAAJAAALQAANgAAPwAAAAkACQkAEgkAGwkAJAkALQkANgkAPwkAABIACRIAEhIAGxIAJBIALRIANhIAPxIAABsACRsAEhsAGxsAJBsALRsANhsAPxsAACQACSQAEiQAGyQAJCQALSQANiQAPyQAAC0ACS0AEi0AGy0AJC0ALS0ANi0APy0AADYACTYAEjYAGzYAJDYALTYANjYAPzYAAD8ACT8AEj8AGz8AJD8ALT8ANj8APz8AAAAVSQAVUgAVWwAVZAAVbQAVdgAVfwAVQAkVSQkVUgkVWwkVZAkVbQkVdgkVfwkVQBIVSRIVUhIVWxIVZBIVbRIVdhIVfxIVQBsVSRsVUhsVWxsVZBsVbRsVdhsVfxsVQCQVSSQVUiQVWyQVZCQVbSQVdiQVfyQVQC0VSS0VUi0VWy0VZC0VbS0Vdi0Vfy0VQDYVSTYVUjYVWzYVZDYVbTYVdjYVfzYVQD8VST8VUj8VWz8VZD8VbT8Vdj8Vfz8VQAAqiQAqkgAqmwAqpAAqrQAqtgAqvwAqgAkqiQkqkgkqmwkqpAkqrQkqtgkqvwkqgBIqiRIqkhIqmxIqpBIqrRIqthIqvxIqgBsqiRsqkhsqmxsqpBsqrRsqthsqvxsqgCQqiSQqkiQqmyQqpCQqrSQqtiQqvyQqgC0qiS0qki0qmy0qpC0qrS0qti0qvy0qgDYqiTYqkjYqmzYqpDYqrTYqtjYqvzYqgD8qiT8qkj8qmz8qpD8qrT8qtj8qvz8qgAA/yQA/0gA/2wA/5AA/7QA/9gA//wA/wAk/yQk/0gk/2wk/5Ak/7Qk/9gk//wk/wBI/yRI/0hI/2xI/5BI/7RI/9hI//xI/wBs/yRs/0hs/2xs/5Bs/7Rs/9hs//xs/wCQ/ySQ/0iQ/2yQ/5CQ/7SQ/9iQ//yQ/wC0/yS0/0i0/2y0/5C0/7S0/9i0//y0/wDY/yTY/0jY/2zY/5DY/7TY/9jY//zY/wD8/yT8/0j8/2z8/5D8/7T8/9j8//z8/yH/C05FVFNDQVBFMi4wAwEAAAAh+QQEFAAfACwAAAAACAAIAAAIDwAPCBxIsKDBgwgTKkwYEAAh+QQFFAAAACwAAAAACAAIAAAIDwCBCRxIsKDBgwgTKkwYEAA7");

  private TestServer server;
  /**
   * Query strings of every trending request, in order, so the first one can be checked.
   */
  private final List<String> trendingQueries = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = new TestServer();
    String media = server.getBaseUrl() + "/media/";
    // Both fixed-size URLs are served the GIF bytes. The mp4 preview URL has no handler.
    server.serve("/giphy/v1/stickers/trending", query -> {
      trendingQueries.add(query);
      return ("{\"data\":[{\"id\":\"gif1\",\"images\":{"
          + "\"fixed_width_downsampled\":{\"url\":\"" + media + "gif1_w.gif\"},"
          + "\"fixed_height\":{\"url\":\"" + media + "gif1_h.gif\"},"
          + "\"preview\":{\"mp4\":\"" + media + "gif1.mp4\"}}}],"
          + "\"pagination\":{\"total_count\":1,\"count\":1,\"offset\":0},"
          + "\"meta\":{\"status\":200}}").getBytes(StandardCharsets.UTF_8);
    });
    server.serve("/media/gif1_w.gif", query -> GIF);
    server.serve("/media/gif1_h.gif", query -> GIF);
  }

  @After
  public void stopServer() {
    // Stops the server after each test so the next test starts a fresh one.
    server.stop();
  }

  @Test
  public void aTrendingGifPickedOnASlideBecomesAnAnimatedStickerOfItsNaturalWidth() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The GIF search service is this machine's test server.
    context.getSharedPreferences("remotePrefs", 0).edit()
        .putString("smGiphyApiUrl", server.getBaseUrl() + "/giphy/v1/stickers/").commit();
    String id = SlideshowFixtures.makeSlideshow(context, 1);
    // The slide editor gets slide 0 of the new slideshow, a 1:1 aspect ratio and the draft id.
    Intent intent = new SlideEditActivity.IntentBuilder(context).setSlide(0, SlideshowFiles.loadSlideshow(context, id).getSlide(0))
        .setAspectRatioId(AspectRatio.RATIO_1x1.getRatioId()).setDraftId(id).build();
    SlideEditActivity slideEdit = Robolectric.buildActivity(SlideEditActivity.class, intent).setup().get();
    slideEdit.findViewById(R.id.add_sticker_button).performClick();
    // The intent the editor started for a result starts the picker. It is used again to deliver
    // the picker's result back to the editor.
    Intent pick = shadowOf(slideEdit).getNextStartedActivityForResult().intent;

    Activity picker = Robolectric.buildActivity(GifPickerActivity.class, pick).setup().get();
    // Waits until the single trending result is shown as one GifImageView.
    Waits.waitFor(() -> Views.findAll(picker.getWindow().getDecorView(), GifImageView.class).size() == 1);
    // The first trending request's query begins with rating=G.
    assertTrue(trendingQueries.get(0).startsWith("rating=G"));

    ((View) Views.findAll(picker.getWindow().getDecorView(), GifImageView.class).get(0).getParent()).performClick();
    Waits.waitFor(picker::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals("gif1", GifPickerActivity.getStickerIdFromResult(shadowOf(picker).getResultIntent()));
    // The picked GIF is stored as the animated sticker file with ".png" appended to its path.
    assertTrue(new File(AppStoragePaths.getAnimatedStickerFile(context, AssetUri.fromExternal("gif1")) + ".png").exists());

    // On the slide the sticker covers its natural fraction of the slide's width, and is drawn there.
    SlideEditView view = slideEdit.findViewById(R.id.slide_edit_view);
    // The slide is drawn before the sticker is added, to compare with the drawing afterwards.
    Bitmap before = draw(view);
    // Delivers the picker's result code and intent to the editor, as if the picker had returned.
    shadowOf(slideEdit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    // The newly added sticker is the last of the slide's top images.
    Image sticker = view.getSlide().getTopImages().get(view.getSlide().getTopImages().size() - 1);
    assertEquals(4, sticker.getType());
    // Its width ratio matches the sticker's natural width from ContentRepository, within 0.001.
    assertEquals(ContentRepository.getInstance(context).getSticker("gif1").getNaturalWidth(), sticker.getWidthRatio(), 0.001f);
    Rect slide = view.getImageRect();
    // Maps the sticker's centre ratios into the image rect. For example, a ratio of 0.5 on a rect
    // with left 0 and width 400 gives x = 200.
    int x = (int) (slide.left + sticker.getCenterXRatio() * slide.width());
    int y = (int) (slide.top + sticker.getCenterYRatio() * slide.height());
    // The pixel at the sticker's centre changes, so the sticker is drawn there.
    assertNotEquals(before.getPixel(x, y), draw(view).getPixel(x, y));
  }

  @Test
  public void aGifWhoseDownloadFailsClosesThePickerWithoutASticker() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    context.getSharedPreferences("remotePrefs", 0).edit()
        .putString("smGiphyApiUrl", server.getBaseUrl() + "/giphy/v1/stickers/").commit();
    // A GIF whose preview is there but whose full GIF is gone from the server.
    String media = server.getBaseUrl() + "/media/";
    // The test relies on this handler answering the trending request in place of the one from
    // startServer. Its fixed_height URL points at gif2_h.gif, which has no handler.
    server.serve("/giphy/v1/stickers/trending", query -> ("{\"data\":[{\"id\":\"gif2\",\"images\":{"
        + "\"fixed_width_downsampled\":{\"url\":\"" + media + "gif1_w.gif\"},"
        + "\"fixed_height\":{\"url\":\"" + media + "gif2_h.gif\"}}}],"
        + "\"pagination\":{\"total_count\":1,\"count\":1,\"offset\":0},"
        + "\"meta\":{\"status\":200}}").getBytes(StandardCharsets.UTF_8));

    // The picker is started on its own, with no slide editor waiting for its result.
    Activity picker = Robolectric.buildActivity(GifPickerActivity.class).setup().get();
    Waits.waitFor(() -> Views.findAll(picker.getWindow().getDecorView(), GifImageView.class).size() == 1);
    ((View) Views.findAll(picker.getWindow().getDecorView(), GifImageView.class).get(0).getParent()).performClick();
    Waits.waitFor(picker::isFinishing);
    // The failed download ends with RESULT_CANCELED and the progress view hidden.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    assertEquals(View.GONE, picker.findViewById(R.id.progress).getVisibility());
  }

  private static Bitmap draw(View view) {
    // Runs queued main-looper work, such as pending layout and invalidation, before drawing, so
    // the bitmap reflects the latest state.
    shadowOf(Looper.getMainLooper()).idle();
    return Views.draw(view);
  }
}
