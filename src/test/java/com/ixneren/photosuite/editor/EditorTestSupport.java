package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.content.ContentPackRegistry;
import app.content.ContentRepository;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.testing.Views;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the editor on a made photo and drives it as a user: tool buttons, taps, drags, sliders.
 */
final class EditorTestSupport {
  static final String EDIT = "com.ixneren.faceeditor.EDIT";

  private EditorTestSupport() {
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * A w x h photo in one colour.
   */
  static Bitmap photo(int w, int h, int color) {
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  static File writePng(Bitmap bitmap, String name) throws IOException {
    File file = new File(context().getCacheDir(), name);
    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    return file;
  }

  /**
   * Installs the catalog's "hearts" sticker pack as a download would leave it: a red and a pink
   * heart file, the install recorded and the pack loaded.
   */
  static void installHearts() throws IOException {
    Context context = context();
    String[] names = {"heart_red", "heart_pink"};
    int[] colors = {Color.RED, Color.rgb(255, 105, 180)};
    for (int i = 0; i < names.length; i++) {
      File file = new File(AppStoragePaths.getPackFile(context, "stickers/" + names[i] + ".png"));
      file.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(file);
      photo(64, 64, colors[i]).compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
    }
    ContentPackRegistry.getInstance().getInstaller().recordInstall(context, "hearts", System.currentTimeMillis());
    ContentRepository.getInstance(context).loadPack(context, "hearts");
  }

  static Intent editIntent(File photo) {
    return new Intent(EDIT).setDataAndType(Uri.fromFile(photo), "image/*");
  }

  /**
   * Opens the editor on the photo as Android would start it for the EDIT action.
   */
  static EditorActivity open(Bitmap photo) throws IOException {
    Intent intent = editIntent(writePng(photo, "photo.png")).setClass(context(), EditorActivity.class);
    EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
    idle(100);
    return activity;
  }

  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      idle(50);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Starts a tool by its button and lets its opening animation run.
   */
  static void tool(EditorActivity activity, String name) {
    ViewGroup tools = activity.findViewById(com.ixneren.slideshow.R.id.editor_tools);
    for (int i = 0; i < tools.getChildCount(); i++) {
      TextView button = (TextView) tools.getChildAt(i);
      if (button.getText().toString().equals(name)) {
        button.performClick();
        idle(500);
        frame(activity);
        return;
      }
    }
    throw new AssertionError("no tool " + name);
  }

  static void click(EditorActivity activity, int id) {
    activity.findViewById(id).performClick();
    idle(300);
  }

  static void apply(EditorActivity activity) {
    click(activity, com.ixneren.slideshow.R.id.editor_apply_button);
  }

  /**
   * Draws the editor once, as a frame on screen would.
   */
  static Bitmap frame(EditorActivity activity) {
    return Views.draw(activity.getView());
  }

  static void tap(View view, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle(100);
  }

  /**
   * One finger from (x0, y0) to (x1, y1) in small steps.
   */
  static void drag(View view, float x0, float y0, float x1, float y1) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
    int steps = 20;
    for (int i = 1; i <= steps; i++) {
      float x = x0 + (x1 - x0) * i / steps;
      float y = y0 + (y1 - y0) * i / steps;
      view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * steps + 10, MotionEvent.ACTION_UP, x1, y1, 0));
    idle(100);
  }

  /**
   * Slides the bar's thumb from its start to the given fraction of its track.
   */
  static void slide(ToolSeekBar bar, float fraction) {
    SeekBar seekBar = (SeekBar) bar.getChildAt(0);
    float left = seekBar.getPaddingLeft();
    float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
    assertTrue("seek bar not laid out", width > 0);
    drag(seekBar, left + 1, seekBar.getHeight() / 2f, left + width * fraction, seekBar.getHeight() / 2f);
  }

  /**
   * The screen point of a bitmap pixel of the image.
   */
  static float[] onScreen(EditorActivity activity, float x, float y) {
    float[] point = {x, y};
    activity.getImageOnScreenMapping().mapPoints(point);
    return point;
  }

  static int pixel(EditorActivity activity, int x, int y) {
    return activity.getImageBitmap().getPixel(x, y);
  }

  static boolean isGrey(int color, int tolerance) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    return Math.abs(r - g) <= tolerance && Math.abs(g - b) <= tolerance && Math.abs(r - b) <= tolerance;
  }
}
