/*
 * Drives the picker's gallery over the test media provider. The first test writes three photos in
 * two folders and waits until all three thumbnails have loaded. It selects each one by clicking
 * its cell, removes the middle one by tapping the selected-images strip, and confirms, expecting
 * the remaining paths in selection order. The second test confirms with nothing selected and
 * expects a cancelled result.
 */
package com.ixneren.photopicker;

import static com.ixneren.photopicker.TestMedia.onScreen;
import static com.ixneren.testing.Views.findAll;
import static com.ixneren.testing.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerActivityTest {
  private Context context;
  private TestMedia.MediaProvider media;
  private File photos;

  @Before
  public void setUp() {
    // Fresh for each test: a new media provider and the photos folder of the app's external files.
    context = RuntimeEnvironment.getApplication();
    media = TestMedia.MediaProvider.install();
    photos = context.getExternalFilesDir("photos");
  }

  private PhotoPickerActivity start(PhotoPickerActivity.IntentBuilder builder) {
    return Robolectric.buildActivity(PhotoPickerActivity.class, builder.build()).setup().get();
  }

  private static List<View> shownCells(Activity activity) {
    // Only the image views that are on screen; the list from findAll is filtered in place.
    List<View> cells = findAll(activity.getWindow().getDecorView(), R.id.image);
    cells.removeIf(v -> !onScreen(v));
    return cells;
  }

  /** The grid's thumbnails, once all of them have loaded. */
  private static List<View> loadedCells(Activity activity, int count) {
    // Loaded means the expected number of cells are shown and each holds a BitmapDrawable.
    waitFor(() -> shownCells(activity).size() == count && shownCells(activity).stream()
        .allMatch(v -> ((ImageView) v).getDrawable() instanceof BitmapDrawable));
    return shownCells(activity);
  }

  private static void tap(View view, float x, float y) {
    // A down and an up 50 ms apart at one point, dispatched straight to the given view.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void selectsGalleryPhotosDeselectsOneAndReturnsTheRestInOrder() throws Exception {
    String camera1 = TestMedia.writeJpeg(new File(photos, "c1.jpg"), TestMedia.photo(200, 150, 0)).getPath();
    String camera2 = TestMedia.writeJpeg(new File(photos, "c2.jpg"), TestMedia.photo(150, 200, 0)).getPath();
    String holiday = TestMedia.writeJpeg(new File(photos, "h1.jpg"), TestMedia.photo(200, 200, 0)).getPath();
    media.addImage(new File(holiday), "Holiday", 3000);
    media.addImage(new File(camera2), "Camera", 1000);
    // Holiday gets 3000, c2 gets 1000 and c1 gets 2000, so the grid shows c1, c2, then h1, and
    // clicking in that order selects camera1, camera2, holiday.
    media.addImage(new File(camera1), "Camera", 2000);

    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(context);
    builder.setLocalBasePath(photos.getPath());
    PhotoPickerActivity activity = start(builder);

    // Camera photos come first, newest first, then the other folders.
    List<View> cells = loadedCells(activity, 3);
    for (View cell : cells) {
      ((View) cell.getParent()).performClick();
    }
    // 500 ms of looper time lets the three selections reach the activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(3, activity.getSelectedImages().size());

    // Tapping the top half of the middle thumbnail in the strip removes it.
    SelectedImagesView strip = activity.findViewById(R.id.selected_images);
    int h = strip.getHeight();
    int spacing = context.getResources().getDimensionPixelSize(R.dimen.selected_images_spacing);
    // Taking each thumbnail as h wide with spacing between them, the second one starts at h +
    // spacing. With h = 80 and spacing 8, the tap lands at x = 128 and y = 20.
    tap(strip, h + spacing + h / 2f, h / 4f);
    Thread.sleep(300); // the strip times its shrink by the wall clock
    // A draw pass into a bitmap of the strip's size, made after the wait, lets the shrink finish
    // before the count is read.
    strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), h, Bitmap.Config.ARGB_8888)));
    assertEquals(2, activity.getSelectedImages().size());

    activity.findViewById(R.id.floating_button).performClick();
    waitFor(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The result keeps the selection order, with camera2 removed.
    assertEquals(new ArrayList<>(Arrays.asList(camera1, holiday)),
        shadowOf(activity).getResultIntent().getStringArrayListExtra("images"));
  }

  @Test
  public void confirmingWithNothingSelectedCancels() {
    PhotoPickerActivity activity = start(new PhotoPickerActivity.IntentBuilder(context));
    View done = activity.findViewById(R.id.floating_button);
    // The done button is hidden while nothing is selected, yet a click still finishes the
    // activity, cancelled.
    assertEquals(View.GONE, done.getVisibility());
    done.performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
