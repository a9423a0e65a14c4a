/*
 * Exercises the sound picker widget hosted in a plain activity, checking that each way of choosing
 * a sound reaches the listener: the mute button, a file returned by the sound editor, and a list
 * row confirmed in its preview dialog. The listener appends to one list, so each step asserts on
 * the next index, 0, 1 and then 2. The import of an edited file completes asynchronously, hence
 * the polling loop, and the list has to be measured and laid out before its rows exist as
 * children.
 */
package com.ixneren.common.android.soundpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import picker.Ids;

@RunWith(RobolectricTestRunner.class)
public class SoundPickerWidgetTest {

  /**
   * Returns the first TextView under view whose text equals text, or null if there is none;
   * contentEquals compares the CharSequence directly.
   */
  private static View findByText(View view, String text) {
    return Views.findAll(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()))
        .stream().findFirst().orElse(null);
  }

  /**
   * Measures and lays out at a fixed 480 by 1600 so that the list creates its row children, which
   * findByText searches.
   */
  private static void layout(View view) {
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 1600);
  }

  @Test
  public void pickedAndImportedSoundsGoToTheListener() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout container = new FrameLayout(activity);
    activity.setContentView(container);
    SoundPickerWidget widget = new SoundPickerWidget(activity, container, 7, "test",
        SoundPickerWidget.ImportPolicy.ALLOW_IMPORT_AND_MERGE);
    final List<Sound> picked = new ArrayList<>();
    widget.setListener(sound -> picked.add(sound));
    widget.setSelection("sound_calm.m4a", SoundPickerWidget.SoundSource.IXNEREN);

    // The mute button picks the catalog's mute sound.
    container.findViewById(Ids.mute_button).performClick();
    assertEquals("sound_mute.m4a", picked.get(0).getId());

    // A file the sound editor returns is copied into the sounds folder, listed and picked.
    File edited = new File(activity.getExternalCacheDir(), "Sound-1.m4a");
    try (FileOutputStream out = new FileOutputStream(edited)) {
      out.write(new byte[] {1, 2, 3, 4});
    }
    // The editor's result carries the file path under "aa", the duration in milliseconds under
    // "bb" and the title under "cc"; the imported Sound reports 2500 and "Birthday" below.
    widget.onEditSoundResult(Activity.RESULT_OK,
        new Intent().putExtra("aa", edited.getPath()).putExtra("bb", 2500).putExtra("cc", "Birthday"));
    // Polls up to 200 times at 10 ms, about 2 s, running pending main-looper tasks each time,
    // until the import's callback has added a second sound.
    for (int i = 0; i < 200 && picked.size() < 2; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Sound imported = picked.get(1);
    assertEquals("Birthday", imported.getTitle());
    assertEquals(2500, imported.getDurationMillis());
    // The file ends up in the sounds folder under the same name, and the cache original no longer
    // exists, so it is moved rather than left in place.
    assertTrue(new File(AppStoragePaths.getSoundsDir(activity), "Sound-1.m4a").exists());
    assertFalse(edited.exists());

    // Tapping the imported sound in the list shows its preview; choosing it there picks it.
    widget.setSelection("sound_calm.m4a", SoundPickerWidget.SoundSource.IXNEREN);
    // Laying out again after re-selecting makes the list build its rows, including one titled
    // Birthday for the imported sound.
    layout(container);
    View row = findByText(container.findViewById(Ids.sound_list), "Birthday");
    assertNotNull(row);
    ((View) row.getParent()).performClick();
    // The preview is found as the most recent dialog shown, since the row click opens it.
    Dialog preview = ShadowDialog.getLatestDialog();
    assertTrue(preview.isShowing());
    ((Button) findByText(preview.getWindow().getDecorView(), activity.getString(com.ixneren.slideshow.R.string.sp_select))).performClick();
    // Choosing in the preview makes a third pick carrying the imported sound's id, and the dialog
    // closes afterwards.
    assertEquals(3, picked.size());
    assertEquals(imported.getId(), picked.get(2).getId());
    assertFalse(preview.isShowing());
  }
}
