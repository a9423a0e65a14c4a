/*
 * Drives the colour picker and the text input dialogs through their real widgets, clicking
 * swatches and buttons and typing text. It then checks what reaches the callbacks and what the
 * colour picker saves. Each test builds its own dialog on an activity that Robolectric has taken
 * through its full setup.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import com.ixneren.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour picker and the text input dialogs, used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
  /**
   * A fully set up activity gives the dialogs a window to attach to. JUnit creates a new instance
   * for each test, so each test gets its own activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void pickedSwatchIsReturnedAndMovedToTheFrontOfThePalette() {
    // A one-element array lets the lambda store the chosen colour, because a lambda can only
    // capture effectively final locals.
    final int[] picked = {0};
    ColorPickerDialog dialog = new ColorPickerDialog(activity, 0xffff0000, color -> picked[0] = color);
    dialog.show();
    View root = dialog.getWindow().getDecorView();

    TableRow swatches = Views.findAll(root, TableRow.class).get(0);
    // The first table row is the palette; the test expects nine swatches, and clicking index 4
    // picks the fifth one.
    assertEquals(9, swatches.getChildCount());
    swatches.getChildAt(4).performClick();
    Button ok = null;
    // The OK button is found by comparing its text, ignoring case, with the platform's ok string.
    // If nothing matches, ok stays null and the click below throws.
    for (Button b : Views.findAll(root, Button.class)) {
      if (b.getText().toString().equalsIgnoreCase(activity.getString(android.R.string.ok))) {
        ok = b;
      }
    }
    ok.performClick();

    assertEquals(0xff33b5e5, picked[0]);
    // The picked colour moves to index 0 of the stored palette, both through the prefs class and
    // in the raw preferences.
    assertEquals(0xff33b5e5, ColorPalettePrefs.get(activity).getColors()[0]);
    String saved = activity.getSharedPreferences("colorPalette", Context.MODE_PRIVATE).getString("colors", "");
    // The colour is stored as a signed decimal int, so this high-alpha value begins with a minus
    // sign. The trailing comma shows that more colours follow it in the list.
    assertTrue(saved, saved.startsWith(String.valueOf(0xff33b5e5) + ","));
    assertTrue(!dialog.isShowing());
  }

  @Test
  public void textInputReturnsTheTrimmedTextAndEmptyForBlankInput() {
    final List<Object> results = new ArrayList<>();
    app.util.BitmapCallback<Object> callback = new app.util.BitmapCallback<Object>() {
      @Override
      public void onResult(Object text) {
        results.add(text);
      }
    };
    TextInputDialog.showTextInput(activity, "Title", callback);
    // getLatestAlertDialog returns the most recently shown dialog, so the second call below picks
    // up the new one, not the first.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    Views.findAll(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("  Holiday 2016 ");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs anything the dialog posted to the main looper before the second dialog is opened.
    ShadowLooper.idleMainLooper();

    TextInputDialog.showTextInput(activity, "Title", callback);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    Views.findAll(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("   ");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();

    assertEquals(2, results.size());
    assertEquals("Holiday 2016", results.get(0));
    // Results keep their order: first the surrounding spaces are removed, then all-blank input
    // comes back as an empty string rather than null.
    assertEquals("", results.get(1));
  }
}
