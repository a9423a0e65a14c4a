/*
 * Drives the photo editor tool by tool as a user would. Each test opens the editor on a made
 * bitmap through EditorTestSupport, starts a tool by its button label, feeds it taps, drags or
 * slider moves, presses apply and then checks the size or pixels of the editor's image bitmap. The
 * photos are built so that colours show where content went: two-colour splits, a red left and blue
 * right half, and black and white stripes whose blurring shows up as mixed values. Points are
 * given in bitmap pixels and mapped to the screen through the editor's image-on-screen mapping, so
 * touches land on the same image pixels whatever scale the image is fitted to.
 */
package com.ixneren.photosuite.editor;

import static com.ixneren.photosuite.editor.EditorTestSupport.apply;
import static com.ixneren.photosuite.editor.EditorTestSupport.click;
import static com.ixneren.photosuite.editor.EditorTestSupport.drag;
import static com.ixneren.photosuite.editor.EditorTestSupport.frame;
import static com.ixneren.photosuite.editor.EditorTestSupport.idle;
import static com.ixneren.photosuite.editor.EditorTestSupport.installHearts;
import static com.ixneren.photosuite.editor.EditorTestSupport.isGrey;
import static com.ixneren.photosuite.editor.EditorTestSupport.onScreen;
import static com.ixneren.photosuite.editor.EditorTestSupport.open;
import static com.ixneren.photosuite.editor.EditorTestSupport.photo;
import static com.ixneren.photosuite.editor.EditorTestSupport.pixel;
import static com.ixneren.photosuite.editor.EditorTestSupport.slide;
import static com.ixneren.photosuite.editor.EditorTestSupport.tap;
import static com.ixneren.photosuite.editor.EditorTestSupport.tool;
import static com.ixneren.photosuite.editor.EditorTestSupport.waitFor;
import static com.ixneren.photosuite.editor.EditorTestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.slideshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsTest {
  /**
   * Mid grey serves as a neutral background: a pixel still equal to GREY after apply shows that
   * the tool left that place alone.
   */
  private static final int GREY = Color.rgb(128, 128, 128);

  /** The top part in one colour, from y on in another. */
  private static Bitmap split(int w, int h, int top, int bottom, int y) {
    Bitmap bitmap = photo(w, h, top);
    Paint paint = new Paint();
    paint.setColor(bottom);
    // The rect covers rows y to h-1 over the full width, so split(200, 100, BLUE, RED, 50) gives
    // rows 0 to 49 blue and rows 50 to 99 red.
    new Canvas(bitmap).drawRect(0, y, w, h, paint);
    return bitmap;
  }

  /** Red on the left half, blue on the right. */
  private static Bitmap redLeftHalf(int w, int h) {
    Bitmap bitmap = photo(w, h, Color.BLUE);
    Paint paint = new Paint();
    paint.setColor(Color.RED);
    // For a width of 200 the right edge is 100, so columns 0 to 99 are red and columns 100 to 199
    // are blue.
    new Canvas(bitmap).drawRect(0, 0, w / 2f, h, paint);
    return bitmap;
  }

  /** Black and white stripes, 4 px wide. */
  private static Bitmap stripes(int w, int h) {
    Bitmap bitmap = photo(w, h, Color.WHITE);
    // Each 8-pixel period starts with 4 black columns, so column x is black when x mod 8 is below
    // 4: column 2 is black and column 100 (100 mod 8 = 4) is white.
    for (int x = 0; x < w; x += 8) {
      for (int y = 0; y < h; y++) {
        for (int i = 0; i < 4; i++) {
          bitmap.setPixel(x + i, y, Color.BLACK);
        }
      }
    }
    return bitmap;
  }

  private static void tapIcon(HorizontalIconListView list, int index) {
    // Each icon is taken as a square as wide as the list is high, so icon n's centre is at height
    // * (n + 0.5); with a 48 px list, icon 1 is tapped at x 72.
    tap(list, list.getHeight() * (index + 0.5f), list.getHeight() / 2f);
  }

  /** Drags across the image row y, from x0 to x1 (bitmap pixels). */
  private static void rub(EditorActivity editor, float x0, float x1, float y) {
    float[] from = onScreen(editor, x0, y);
    float[] to = onScreen(editor, x1, y);
    drag(editor.getView(), from[0], from[1], to[0], to[1]);
  }

  @Test
  public void cropToASquareMovedRightLeavesAnImageOfTheSquaresSize() throws Exception {
    EditorActivity editor = open(redLeftHalf(200, 100));
    tool(editor, "Crop");
    // Icon 1 of the crop shapes must give the square that the assertions expect, and the 40 px
    // drag right from the view centre moves it.
    tapIcon(editor.findViewById(R.id.crop_shape_list), 1);
    View view = editor.getView();
    drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f + 40, view.getHeight() / 2f);
    apply(editor);

    Bitmap cropped = editor.getImageBitmap();
    assertEquals(100, cropped.getHeight(), 1);
    assertEquals(cropped.getHeight(), cropped.getWidth(), 1);
    // The source's red/blue seam at column 100 must land in the crop after column 3 and at or
    // before column 60, which bounds where the moved square can lie.
    assertEquals(Color.RED, pixel(editor, 3, 50));
    assertEquals(Color.BLUE, pixel(editor, 60, 50));
  }

  @Test
  public void rotateThenFlipDownTurnsTheTopSideToTheBottom() throws Exception {
    EditorActivity editor = open(redLeftHalf(200, 100));
    tool(editor, "Rotate");
    click(editor, R.id.rotate_button);
    click(editor, R.id.flip_vertical_button);
    apply(editor);
    // The quarter turn swaps the sides to 100 x 200, so the red half lies along one short end;
    // after the flip it must be at the bottom (row 180), with blue at the top (row 20).
    assertEquals(100, editor.getImageBitmap().getWidth());
    assertEquals(200, editor.getImageBitmap().getHeight());
    assertEquals(Color.RED, pixel(editor, 50, 180));
    assertEquals(Color.BLUE, pixel(editor, 50, 20));
  }

  @Test
  public void slimNarrowsTheImage() throws Exception {
    EditorActivity editor = open(photo(200, 100, GREY));
    tool(editor, "Slim");
    slide(editor.findViewById(R.id.diet_seekbar), 0.9f);
    apply(editor);
    // A uniform grey photo leaves only the size to check: slimming must take more than 10 of the
    // 200 columns away while all 100 rows stay.
    assertTrue(editor.getImageBitmap().getWidth() < 190);
    assertEquals(100, editor.getImageBitmap().getHeight());
  }

  @Test
  public void blackAndWhiteFilterTurnsTheImageGrey() throws Exception {
    EditorActivity editor = open(photo(120, 80, Color.rgb(200, 40, 40)));
    tool(editor, "Filter");
    tapIcon(editor.findViewById(R.id.filter_icon_list), 2);
    View progress = editor.findViewById(R.id.editor_progress);
    // The filter counts as done once the editor's progress view is gone, and apply is pressed only
    // after that.
    waitFor(() -> progress.getVisibility() == View.GONE);
    apply(editor);
    // A tolerance of 8 between channels shows that the strongly red input (200, 40, 40) has lost
    // its colour.
    assertTrue(isGrey(pixel(editor, 60, 40), 8));
  }

  @Test
  public void focusBlursAroundASharpCentre() throws Exception {
    EditorActivity editor = open(stripes(200, 100));
    tool(editor, "Focus");
    slide(editor.findViewById(R.id.seek_bar), 0.8f);
    View progress = editor.findViewById(R.id.editor_progress);
    waitFor(() -> progress.getVisibility() == View.GONE);
    frame(editor);
    apply(editor);
    int edge = Color.red(pixel(editor, 2, 50));
    // Column 2 is black in the stripes, so a red value from 61 to 194 means it was mixed with
    // white; the centre column 100 must keep a pure stripe colour.
    assertTrue(edge > 60 && edge < 195);
    int centre = pixel(editor, 100, 50);
    assertTrue(centre == Color.BLACK || centre == Color.WHITE);
  }

  @Test
  public void drawLeavesAStrokeWhereTheFingerWent() throws Exception {
    EditorActivity editor = open(photo(200, 100, Color.WHITE));
    tool(editor, "Draw");
    rub(editor, 20, 180, 50);
    apply(editor);
    // From white, a red value under 128 in the middle of the rubbed row shows the stroke, and row
    // 5, 45 pixels away, must stay untouched.
    assertTrue(Color.red(pixel(editor, 100, 50)) < 128);
    assertEquals(Color.WHITE, pixel(editor, 100, 5));
  }

  @Test
  public void lipstickTintsWhereRubbed() throws Exception {
    EditorActivity editor = open(photo(200, 100, GREY));
    tool(editor, "Makeup");
    click(editor, R.id.lipstick_button);
    rub(editor, 20, 180, 50);
    apply(editor);
    int tinted = pixel(editor, 100, 50);
    // On neutral grey, red exceeding green by more than 4 shows a red tint, while row 2 must keep
    // the original grey.
    assertTrue(Color.red(tinted) > Color.green(tinted) + 4);
    assertEquals(GREY, pixel(editor, 100, 2));
  }

  /** Draws a red disc on the photo, opens it, taps the disc's centre with Red eye and applies. */
  private static EditorActivity correctRedEye(Bitmap photo, int x, int y, int radius) throws Exception {
    Paint red = new Paint();
    red.setColor(Color.rgb(200, 60, 60));
    new Canvas(photo).drawCircle(x, y, radius, red);
    EditorActivity editor = open(photo);
    tool(editor, "Red eye");
    float[] centre = onScreen(editor, x, y);
    tap(editor.getView(), centre[0], centre[1]);
    apply(editor);
    return editor;
  }

  @Test
  public void redEyeTurnsARedDiscGrey() throws Exception {
    EditorActivity editor = correctRedEye(photo(200, 100, GREY), 100, 50, 12);
    // Both the centre and a point 8 pixels to its right, inside the 12-pixel radius, must end with
    // channels within 2 of each other.
    assertTrue(isGrey(pixel(editor, 100, 50), 2));
    assertTrue(isGrey(pixel(editor, 108, 50), 2));
  }

  @Test
  public void redEyeOnAThinPanoramaTurnsTheRedDiscGrey() throws Exception {
    // Fitted to the screen, the strip is lower than the tool's circle.
    EditorActivity editor = correctRedEye(photo(600, 30, GREY), 300, 15, 8);
    assertTrue(isGrey(pixel(editor, 300, 15), 2));
  }

  @Test
  public void enlargeWarpsAroundTheTapOnly() throws Exception {
    EditorActivity editor = open(stripes(200, 100));
    // A copy of the image taken before any edit is the baseline for counting changed pixels.
    Bitmap before = editor.getImageBitmap().copy(Bitmap.Config.ARGB_8888, false);
    tool(editor, "Reshape");
    click(editor, R.id.enlarge_button);
    float[] centre = onScreen(editor, 100, 50);
    tap(editor.getView(), centre[0], centre[1]);
    apply(editor);
    int changed = 0;
    for (int x = 80; x < 120; x++) {
      if (pixel(editor, x, 50) != before.getPixel(x, 50)) {
        changed++;
      }
    }
    // At least one pixel of row 50 between columns 80 and 119 must differ, while the corner pixel
    // (2, 2), far from the tap, must not.
    assertTrue(changed > 0);
    assertEquals(before.getPixel(2, 2), pixel(editor, 2, 2));
  }

  @Test
  public void smoothBlurresTheStripesWhereRubbed() throws Exception {
    EditorActivity editor = open(stripes(200, 100));
    tool(editor, "Smooth");
    rub(editor, 40, 160, 50);
    apply(editor);
    int mixed = 0;
    for (int x = 90; x < 110; x++) {
      int c = pixel(editor, x, 50);
      if (c != Color.BLACK && c != Color.WHITE) {
        mixed++;
      }
    }
    // More than 10 of the 20 pixels around the middle of the rubbed row must be neither pure black
    // nor pure white; row 2, outside the rub, keeps a pure stripe colour.
    assertTrue(mixed > 10);
    int far = pixel(editor, 100, 2);
    assertTrue(far == Color.BLACK || far == Color.WHITE);
  }

  @Test
  public void editedTextIsDrawnIntoTheImage() throws Exception {
    EditorActivity editor = open(photo(200, 100, GREY));
    tool(editor, "Text");
    View view = editor.getView();
    tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    // Tapping the middle of the view opens the text dialog, which the test takes as the latest
    // dialog shown.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.text_editor)).setText("Hello");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    apply(editor);
    int light = 0;
    for (int x = 0; x < 200; x++) {
      if (Color.red(pixel(editor, x, 50)) > 200) {
        light++;
      }
    }
    // The grey base has a red value of 128, so pixels on row 50 above 200 can only come from the
    // drawn text; more than 3 of them show that it went into the image.
    assertTrue(light > 3);
  }

  @Test
  public void whitenBrightensWhereRubbed() throws Exception {
    int dark = Color.rgb(60, 60, 60);
    EditorActivity editor = open(photo(200, 100, dark));
    tool(editor, "Whiten");
    click(editor, R.id.whiten_button);
    rub(editor, 20, 180, 50);
    apply(editor);
    // Whitening must raise red on the rubbed row by more than 2 above the base of 60 and leave row
    // 2 as it was.
    assertTrue(Color.red(pixel(editor, 100, 50)) > 62);
    assertEquals(dark, pixel(editor, 100, 2));
  }

  @Test
  public void cloneCopiesTheSourceCircleOntoTheDestination() throws Exception {
    EditorActivity editor = open(split(200, 100, Color.BLUE, Color.RED, 50));
    tool(editor, "Clone");
    // The destination circle starts at the image's top edge, the source in its red lower half.
    float[] destination = onScreen(editor, 154, 0);
    // The tap lands 2 screen pixels below the image's top edge, above column 154, so it falls
    // inside the image.
    tap(editor.getView(), destination[0], destination[1] + 2);
    frame(editor);
    apply(editor);
    // Column 152, row 4 was blue; after apply it must be mostly red, copied from the lower half,
    // while column 20 on the same row stays blue.
    int cloned = pixel(editor, (int) (154 - 2), 4);
    assertTrue(Color.red(cloned) > 150 && Color.blue(cloned) < 100);
    assertEquals(Color.BLUE, pixel(editor, 20, 4));
  }

  @Test
  public void mixPutsThePhotoOnABackgroundPickedInThePhotoPicker() throws Exception {
    EditorActivity editor = open(photo(100, 60, Color.GREEN));
    String background = writePng(photo(200, 200, Color.BLUE), "background.png").getPath();
    tool(editor, "Mix");
    // Starting Mix asks for a background by starting the photo picker for a result.
    Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
    Intent picked = new Intent().putStringArrayListExtra("images",
        new ArrayList<String>(Collections.singletonList(background)));
    shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, picked);
    frame(editor);
    apply(editor);
    // The result takes the background's width of 200; its centre shows the green photo and its
    // corner the blue background.
    assertEquals(200, editor.getImageBitmap().getWidth());
    assertEquals(Color.GREEN, pixel(editor, 100, 100));
    assertEquals(Color.BLUE, pixel(editor, 5, 5));

    // Opened again at once, the mix comes back with its background instead of a new pick.
    tool(editor, "Mix");
    // No picker is started the second time, so the mix reused the earlier background.
    assertNull(shadowOf(editor).getNextStartedActivityForResult());
    frame(editor);
    click(editor, R.id.editor_cancel_button);
    assertNotEquals(View.VISIBLE, editor.findViewById(R.id.editor_cancel_button).getVisibility());
    // Cancelling the tool hides the cancel button but keeps the editor open.
    assertFalse(editor.isFinishing());
  }

  @Test
  public void pickedFrameIsShownAroundTheImage() throws Exception {
    EditorActivity editor = open(photo(200, 100, GREY));
    int gold = Color.rgb(0xC8, 0xA0, 0x40);
    tool(editor, "Frame");
    tapIcon(editor.findViewById(R.id.icon_list), 1);
    frame(editor);
    apply(editor);
    assertEquals("frame_classic", editor.getFrameId());
    // The frame is checked on what the editor draws rather than in the image bitmap, so the view
    // is drawn again after apply.
    Bitmap shot = frame(editor);
    int framed = 0;
    for (int x = 0; x < shot.getWidth(); x++) {
      for (int y = 0; y < shot.getHeight(); y++) {
        if (shot.getPixel(x, y) == gold) {
          framed++;
        }
      }
    }
    assertTrue(framed > 100);
  }

  /** Opens the sticker tool and picks the "heart_red" sticker. */
  private static void pickRedHeart(EditorActivity editor) {
    tool(editor, "Sticker");
    ViewPager pager = editor.findViewById(R.id.sticker_picker_pager);
    GridView all = pager.findViewWithTag("all");
    int position = 0;
    // Walks the All grid's adapter up to the red heart's position.
    while (!((Sticker) all.getAdapter().getItem(position)).getId().equals("heart_red")) {
      position++;
    }
    View cell = all.getAdapter().getView(position, null, all);
    // The click waits until the cell's tag is set, which the test takes as the cell having loaded.
    waitFor(() -> cell.getTag() != null);
    all.performItemClick(cell, position, position);
    idle(100);
  }

  @Test
  public void pickedStickerIsDrawnInTheMiddle() throws Exception {
    // The pack has to be installed before the editor opens so that the picker lists its stickers.
    installHearts();
    EditorActivity editor = open(photo(200, 100, GREY));
    pickRedHeart(editor);
    apply(editor);
    assertEquals(Color.RED, pixel(editor, 100, 50));
    assertEquals(GREY, pixel(editor, 2, 2));
  }

  @Test
  public void stickerFlippedVerticallyTurnsItsTopToTheBottom() throws Exception {
    installHearts();
    // The red heart's picture: red on top, blue below.
    FileOutputStream out = new FileOutputStream(
        AppStoragePaths.getPackFile(EditorTestSupport.context(), "stickers/heart_red.png"));
    // The picture is rewritten after install with rows 0 to 31 red and rows 32 to 63 blue.
    split(64, 64, Color.RED, Color.BLUE, 32).compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    EditorActivity editor = open(photo(200, 100, GREY));
    pickRedHeart(editor);
    click(editor, R.id.flip_vertical_tab);
    apply(editor);
    // Once flipped, blue lies 5 rows above the centre row 50 and red 5 rows below it.
    assertEquals(Color.BLUE, pixel(editor, 100, 45));
    assertEquals(Color.RED, pixel(editor, 100, 55));
  }
}
