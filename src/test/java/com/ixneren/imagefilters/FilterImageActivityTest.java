/*
 * Drives the image filter screen end to end. A flat-colour JPEG is written to the cache, and the
 * activity is started on it with an output path. Filter icons are then tapped through synthetic
 * touch events on the icon strip, and after each tap the filtered bitmap's pixel is compared with
 * the colour that filter makes of SOURCE. Pressing the floating button either saves the filtered
 * photo and reports its path and filter name, or, with no filter picked, finishes at once with no
 * path and no file.
 */
package com.ixneren.imagefilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixneren.common.android.HorizontalIconListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterImageActivityTest {
  /**
   * Same colour as ImageFilterFactoryTest's source, so the expected pixels here (116 grey and
   * 164/146/114 sepia) match that test's table.
   */
  private static final int SOURCE = Color.rgb(200, 100, 50);
  private final Context context = RuntimeEnvironment.getApplication();

  private static void idle() {
    // Advances the main looper's clock by 300 ms and runs the tasks that fall due, which every
    // step that posts UI work relies on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  static void tapIcon(HorizontalIconListView list, int i) {
    // Treats the icons as squares as wide as the strip is tall, with no gap, so icon i is centred
    // at the height times (i + 0.5). With a 100 px strip, icon 2 is hit at x = 250. The method is
    // package-visible so FilterVideoActivityTest can reuse it.
    float x = list.getHeight() * (i + 0.5f);
    long now = SystemClock.uptimeMillis();
    // A down and an up 20 ms apart at the same point read as a tap, not a drag or a long press.
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, 10, 0));
    idle();
  }

  private static void assertColor(int r, int g, int b, int pixel, int tolerance) {
    // The message carries the actual channels so a failure shows the whole colour, and the
    // tolerance absorbs rounding and JPEG loss.
    String msg = Color.red(pixel) + "," + Color.green(pixel) + "," + Color.blue(pixel);
    assertEquals(msg, r, Color.red(pixel), tolerance);
    assertEquals(msg, g, Color.green(pixel), tolerance);
    assertEquals(msg, b, Color.blue(pixel), tolerance);
  }

  private File photo() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(SOURCE);
    File file = new File(context.getCacheDir(), "photo.jpg");
    try (OutputStream out = new FileOutputStream(file)) {
      // Quality 100 keeps the decoded photo close to SOURCE, so the tolerances can stay small.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }
    return file;
  }

  private FilterImageActivity start(File source, File output) {
    FilterImageActivity.FilterImageIntentBuilder builder = new FilterImageActivity.FilterImageIntentBuilder(context);
    builder.withSourcePath(source.getPath());
    builder.withOutputPath(output.getPath());
    // setup() takes the activity through create, start and resume, and the looper is then idled
    // for its first load.
    FilterImageActivity activity = Robolectric.buildActivity(FilterImageActivity.class, builder.getIntent()).setup().get();
    idle();
    return activity;
  }

  @Test
  public void theLastPickedFilterIsAppliedToThePhotoAndSaved() throws Exception {
    File output = new File(context.getCacheDir(), "filtered.jpg");
    FilterImageActivity activity = start(photo(), output);
    HorizontalIconListView filters = activity.findViewById(com.ixneren.slideshow.R.id.filter_list);
    FilterImageView view = activity.findViewById(com.ixneren.slideshow.R.id.filter_image_view);
    assertEquals(22, filters.getNumberOfIcons());

    tapIcon(filters, 2);                                    // black and white
    assertColor(116, 116, 116, view.getFilteredBitmap().getPixel(10, 10), 3);
    // The second pick replaces the first rather than stacking on it: the pixel is sepia of the
    // original 200/100/50, not of the grey.
    tapIcon(filters, 10);                                   // sepia, of the photo, not of the grey
    assertColor(164, 146, 114, view.getFilteredBitmap().getPixel(10, 10), 3);

    activity.findViewById(com.ixneren.slideshow.R.id.floating_button).performClick();
    // Saving finishes off the main thread, so the loop sleeps in real time and idles the looper up
    // to 200 times of 20 ms, about 4 s. It stops as soon as the activity is finishing.
    for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
      Thread.sleep(20);
      idle();
    }
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    // Extra b holds the output path and extra c the name of the last filter picked.
    assertEquals(output.getPath(), result.getStringExtra("b"));
    assertEquals("SEPIA", result.getStringExtra("c"));
    Bitmap saved = BitmapFactory.decodeFile(output.getPath());
    assertEquals(320, saved.getWidth());
    // The saved file keeps the source width, and its centre has been through a second JPEG pass,
    // so the tolerance is one wider.
    assertColor(164, 146, 114, saved.getPixel(160, 120), 4);
  }

  @Test
  public void doneWithoutAFilterReturnsNoPathAndWritesNothing() throws Exception {
    File output = new File(context.getCacheDir(), "unfiltered.jpg");
    FilterImageActivity activity = start(photo(), output);
    HorizontalIconListView filters = activity.findViewById(com.ixneren.slideshow.R.id.filter_list);
    tapIcon(filters, 3);
    // Picking icon 3 and then icon 0 leaves the photo without a filter.
    tapIcon(filters, 0);

    activity.findViewById(com.ixneren.slideshow.R.id.floating_button).performClick();
    // With no filter there is nothing to save, so the activity finishes inside the click with no
    // waiting.
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertNull(shadowOf(activity).getResultIntent().getStringExtra("b"));
    assertFalse(output.exists());
  }
}
