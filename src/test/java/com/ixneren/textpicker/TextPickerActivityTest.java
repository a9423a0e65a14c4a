/*
 * Robolectric tests that drive TextPickerActivity through its IntentBuilder, its text editor
 * dialog, the tool icon bar, the font panel, the colour and stroke controls and the bubble dialog.
 * Each test then reads the TextSpec from the result intent, together with the edit flag and the
 * text index. NATIVE graphics mode gives bitmaps real pixels, which the preview and bubble checks
 * read. The static helpers idle, tapIcon and row are also used by FontPickerPanelTest. Each test
 * starts the activity through start, which idles the main looper so a dialog posted at start-up is
 * already showing.
 */
package com.ixneren.textpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPickerActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Moves the main looper's clock forward 400 ms and runs every task due by then, including
   * delayed posts; anything posted with a longer delay stays pending.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
  }

  /** Taps the icon at index i of a list of square icons. */
  static void tapIcon(HorizontalIconListView list, int i) {
    // Each icon is a square whose side is the list's height, so icon i spans x from h*i to
    // h*(i+1); with h = 48 and i = 2 the tap lands at x = 120, y = 24, in the list's own
    // coordinates and assuming it is not scrolled.
    float x = list.getHeight() * (i + 0.5f);
    float y = list.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // The UP follows the DOWN by only 20 ms, so the gesture reads as a tap and not a long press.
    list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  /**
   * Returns the first TextView whose whole text equals the argument, and throws an AssertionError
   * naming the text so that a missing row fails the test with a readable message.
   */
  static TextView row(View list, String text) {
    for (TextView t : Views.findAll(list, TextView.class)) {
      if (text.equals(t.getText().toString())) {
        return t;
      }
    }
    throw new AssertionError("no row " + text);
  }

  private TextPickerActivity start(Intent intent) {
    TextPickerActivity activity = Robolectric.buildActivity(TextPickerActivity.class, intent).setup().get();
    idle();
    return activity;
  }

  /**
   * Robolectric tracks the dialog shown most recently in the process; this returns null when none
   * has been shown.
   */
  private static AlertDialog textDialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void type(AlertDialog dialog, String text) {
    EditText input = dialog.findViewById(com.ixneren.slideshow.R.id.text_input);
    input.setText(text);
  }

  @Test
  public void typedTextWithFontColourAndStyleComesBackAsTheSpec() {
    TextPickerActivity.IntentBuilder builder = new TextPickerActivity.IntentBuilder(context);
    builder.setOpenEditor();
    TextPickerActivity activity = start(builder.build());

    AlertDialog dialog = textDialog();
    // With an empty input the confirm button starts out disabled.
    assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    // The leading and trailing spaces are expected to be trimmed, giving "Hello\nthere" in the
    // result.
    type(dialog, "  Hello\nthere ");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    // Two lines: the icon bar grows the align icons; the preview shows the rendered text.
    HorizontalIconListView tools = activity.findViewById(com.ixneren.slideshow.R.id.tool_icons);
    // Seven icons, against four for the one-line text in the bubble test; the three extra icons
    // are the align icons that only multi-line text gets.
    assertEquals(7, tools.getNumberOfIcons());
    ImageView preview = activity.findViewById(com.ixneren.slideshow.R.id.preview);
    Bitmap rendered = ((BitmapDrawable) preview.getDrawable()).getBitmap();
    assertTrue(rendered.getWidth() > 0);

    // Font: the font panel lists the families; pick serif.
    tapIcon(tools, 1);
    View panel = activity.findViewById(com.ixneren.slideshow.R.id.font_panel);
    assertEquals(View.VISIBLE, panel.getVisibility());
    row(panel, "serif").performClick();
    idle();
    activity.onBackPressed();                               // closes the panel, not the picker
    idle();
    assertFalse(activity.isFinishing());

    // Colour and style: red text, a thicker outline, aligned left.
    tapIcon(tools, 2);
    // Preset 7 is the one expected to produce the text colour 0xFFFF4444 checked below.
    tapIcon((HorizontalIconListView) activity.findViewById(com.ixneren.slideshow.R.id.text_color_presets), 7);
    SeekBar stroke = activity.findViewById(com.ixneren.slideshow.R.id.stroke_width);
    // Calls the listener directly with fromUser true; progress 10 is expected to come back as a
    // relative stroke width of 0.10.
    shadowOf(stroke).getOnSeekBarChangeListener().onProgressChanged(stroke, 10, true);
    // Icon 4 is one of the align icons present only because the text has two lines; it is expected
    // to set the alignment to 0.
    tapIcon(tools, 4);

    // The floating button confirms the text and finishes the activity with RESULT_OK.
    activity.findViewById(com.ixneren.slideshow.R.id.floating_button).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    TextSpec spec = result.getParcelableExtra("ixneren_textpicker_text_result");
    assertEquals("Hello\nthere", spec.getText());
    assertEquals("serif", spec.getFontName());
    assertEquals(FontModifier.REGULAR, spec.getFontModifier());
    assertEquals(0xFFFF4444, spec.getTextColor());
    assertEquals(Color.BLACK, spec.getStrokeColor());
    assertEquals(0.10f, spec.getRelativeStrokeWidth(), 1e-6f);
    assertEquals(0, spec.getTextAlign());
    // A new text: no edit flag, no index.
    assertFalse(TextPickerActivity.hasEditTextExtra(result));
    // A text that was not given an index comes back with -1.
    assertEquals(-1, TextPickerActivity.getTextIndex(result));
  }

  @Test
  public void editingAnExistingTextReturnsTheEditFlagAndItsIndex() {
    TextSpec spec = new TextSpec();
    spec.setText("Old");
    spec.setFontName("default");
    TextPickerActivity.IntentBuilder builder = new TextPickerActivity.IntentBuilder(context);
    builder.setTextSpec(spec);
    builder.setTextIndex(3);
    TextPickerActivity activity = start(builder.build());
    assertNull(ShadowDialog.getLatestDialog());             // no editor for an existing text

    HorizontalIconListView tools = activity.findViewById(com.ixneren.slideshow.R.id.tool_icons);
    // For an existing text the editor opens only when icon 0 is tapped.
    tapIcon(tools, 0);
    AlertDialog dialog = textDialog();
    type(dialog, "New");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    activity.findViewById(com.ixneren.slideshow.R.id.floating_button).performClick();
    Intent result = shadowOf(activity).getResultIntent();
    TextSpec out = result.getParcelableExtra("ixneren_textpicker_text_result");
    assertEquals("New", out.getText());
    assertTrue(TextPickerActivity.hasEditTextExtra(result));
    assertEquals(3, TextPickerActivity.getTextIndex(result));
  }

  @Test
  public void anEmptyFirstTextCannotBeConfirmedAndCancellingLeavesWithoutAResult() {
    // A builder with nothing set still opens the editor at start-up, since there is no text yet.
    TextPickerActivity activity = start(new TextPickerActivity.IntentBuilder(context).build());
    AlertDialog dialog = textDialog();
    type(dialog, "x");
    assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    // Clearing the input disables the button again, so it is rechecked on every change and not
    // only once.
    type(dialog, "");
    assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

    // Cancelling the editor for the first text finishes the activity with RESULT_CANCELED, since
    // there is no text to return.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void theBubbleDialogShowsTheStylePreviewsAndAPickedBubbleIsApplied() {
    TextSpec spec = new TextSpec();
    spec.setText("Hi");
    spec.setFontName("default");
    spec.setTextColor(Color.WHITE);
    spec.setBubbleColor(Color.TRANSPARENT);
    TextPickerActivity.IntentBuilder builder = new TextPickerActivity.IntentBuilder(context);
    builder.setTextSpec(spec);
    TextPickerActivity activity = start(builder.build());
    HorizontalIconListView tools = activity.findViewById(com.ixneren.slideshow.R.id.tool_icons);
    // One-line text with no bubble gives four icons, with no align icons.
    assertEquals(4, tools.getNumberOfIcons());
    // The bubble colour row stays hidden while the bubble colour is transparent.
    assertEquals(View.GONE, activity.findViewById(com.ixneren.slideshow.R.id.bubble_color_row).getVisibility());

    // Cancelling changes nothing.
    tapIcon(tools, 3);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(dialog.isShowing());
    assertEquals(4, tools.getNumberOfIcons());

    tapIcon(tools, 3);
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    GridView grid = dialog.findViewById(com.ixneren.slideshow.R.id.style_grid);
    // The grid offers three bubble styles.
    assertEquals(3, grid.getAdapter().getCount());
    for (int i = 0; i < 3; i++) {
      ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
      Bitmap b = ((BitmapDrawable) cell.getDrawable()).getBitmap();
      // Samples the pixel at half the width and a third of the height, where each style preview
      // draws the bubble's body; for a 90 by 90 cell that is pixel (45, 30).
      assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 2, b.getHeight() / 3));  // the bubble's body
    }
    // Grid position 1 is expected to come back below as bubble id 2.
    shadowOf(grid).performItemClick(1);
    idle();
    assertFalse(dialog.isShowing());

    // The oval bubble, with the light bubble colour that replaces "none"; the row to recolour it
    // shows, and the align icons come.
    assertEquals(7, tools.getNumberOfIcons());
    assertEquals(View.VISIBLE, activity.findViewById(com.ixneren.slideshow.R.id.bubble_color_row).getVisibility());
    activity.findViewById(com.ixneren.slideshow.R.id.floating_button).performClick();
    TextSpec out = shadowOf(activity).getResultIntent().getParcelableExtra("ixneren_textpicker_text_result");
    assertEquals(2, out.getBubbleId());
    // The transparent bubble colour is replaced by 0xffe0e0e0 once a bubble is picked.
    assertEquals(0xffe0e0e0, out.getBubbleColor());
    assertNotNull(out.getText());
  }
}
