/*
 * Robolectric tests of EditorActivity, run with native graphics and using EditorTestSupport
 * helpers to open photos, pick tools, click and read pixels. Test photos are 200 by 100 with a red
 * left half and a blue right half, so a rotation or flip shows in where the red ends up. The tests
 * cover three paths. The first goes from FaceEditorLauncher through intent resolution to a saved,
 * rotated file. The second is undo and redo together with the save button's state. The third is an
 * edit kept through activity recreation and then saved.
 */
package com.ixneren.photosuite.editor;

import static com.ixneren.photosuite.editor.EditorTestSupport.apply;
import static com.ixneren.photosuite.editor.EditorTestSupport.click;
import static com.ixneren.photosuite.editor.EditorTestSupport.context;
import static com.ixneren.photosuite.editor.EditorTestSupport.open;
import static com.ixneren.photosuite.editor.EditorTestSupport.pixel;
import static com.ixneren.photosuite.editor.EditorTestSupport.tool;
import static com.ixneren.photosuite.editor.EditorTestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.slideshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

  /** Red on the left half, blue on the right. */
  private static Bitmap halves(int w, int h) {
    // Starts as an all-blue photo; the red rectangle then covers x from 0 to w / 2 over the full
    // height.
    Bitmap bitmap = EditorTestSupport.photo(w, h, Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    new Canvas(bitmap).drawRect(0, 0, w / 2f, h, red);
    return bitmap;
  }

  private static boolean reddish(int color) {
    // The loose thresholds, red above 200 and blue below 60, allow for small colour shifts in
    // drawn and decoded pixels.
    return Color.red(color) > 200 && Color.blue(color) < 60;
  }

  @Test
  public void faceEditorLaunchOpensTheEditorWhichSavesTheEditBackToThePhoto() throws Exception {
    File photo = writePng(halves(200, 100), "launch.png");
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    // Uses request code 7 and the drawer ad placement; the launcher starts its edit intent for
    // result from caller.
    FaceEditorLauncher.editImage(caller, 7, photo.getPath(), AdPlacement.PHOTOSUITE_DRAWER);
    Intent edit = shadowOf(caller).getNextStartedActivityForResult().intent;
    // Android starts the activity whose intent filter takes the EDIT action.
    ResolveInfo handler = context().getPackageManager().resolveActivity(edit, 0);
    assertEquals(EditorActivity.class.getName(), handler.activityInfo.name);

    // The editor is built from the launcher's own intent, so it opens the photo the launcher was
    // given.
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
    tool(editor, "Rotate");
    click(editor, R.id.rotate_button);
    apply(editor);
    // Rotating a 200 by 100 image swaps its sides, so the width becomes 100.
    assertEquals(100, editor.getImageBitmap().getWidth());
    click(editor, R.id.editor_save_button);

    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
    assertEquals(100, saved.getWidth());
    assertEquals(200, saved.getHeight());
    // Turned clockwise: the red left half is now on top.
    assertTrue(reddish(saved.getPixel(50, 20)));
    String docId = editor.getDocumentId();
    // Saving also stores a thumbnail and an edited copy under the editor's document id.
    assertTrue(DocumentStorage.hasThumbnail(context(), docId));
    assertNotNull(BitmapFactory.decodeFile(DocumentStorage.getEditedImagePath(context(), docId)));
  }

  @Test
  public void undoAndRedoGoBackAndForthOverAnAppliedTool() throws Exception {
    EditorActivity editor = open(halves(200, 100));
    tool(editor, "Rotate");
    click(editor, R.id.flip_horizontal_button);
    apply(editor);
    // A horizontal flip moves the red to the right half, so (150, 50) turns red.
    assertTrue(reddish(pixel(editor, 150, 50)));

    View save = editor.findViewById(R.id.editor_save_button);
    assertTrue(save.isEnabled());

    click(editor, R.id.editor_undo_button);
    assertTrue(reddish(pixel(editor, 50, 50)));
    assertFalse(reddish(pixel(editor, 150, 50)));
    // Back at the photo as it was opened there is nothing to save.
    assertFalse(save.isEnabled());

    click(editor, R.id.editor_redo_button);
    assertTrue(reddish(pixel(editor, 150, 50)));
    assertTrue(save.isEnabled());
  }

  @Test
  public void anEditKeptThroughARecreationCanStillBeSavedBackToThePhoto() throws Exception {
    File photo = writePng(halves(200, 100), "recreated.png");
    // setClass makes the intent explicit, skipping the launcher and the resolution checked in the
    // first test.
    Intent edit = EditorTestSupport.editIntent(photo).setClass(context(), EditorActivity.class);
    ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, edit).setup();
    tool(controller.get(), "Rotate");
    click(controller.get(), R.id.rotate_button);
    apply(controller.get());

    // Turning the device builds the screen again from its document, which holds the edit.
    EditorActivity editor = controller.recreate().get();
    // The width of 100 and the enabled save button after recreation show that the applied rotation
    // survived.
    assertEquals(100, editor.getImageBitmap().getWidth());
    assertTrue(editor.findViewById(R.id.editor_save_button).isEnabled());
    click(editor, R.id.editor_save_button);
    // The saved photo is 200 high, the rotated shape, not the 100 it was written with.
    assertEquals(200, BitmapFactory.decodeFile(photo.getPath()).getHeight());
  }
}
