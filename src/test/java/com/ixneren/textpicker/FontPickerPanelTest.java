/*
 * Robolectric tests of FontPickerPanel, each placing the panel in a bare Activity whose content is
 * a LinearLayout container. The panel helper gives it a listener that appends every reported font
 * name to selected and supplies a fixed FontModifier. The first test registers an extra family in
 * the shared TypefaceCache before showing the panel, then checks row order, the checked row, the
 * typeface used for names and what a row click reports. The second test checks that the add-fonts
 * button starts DynamicFontPickerActivity for a result while online, and only shows a toast once
 * the network is gone.
 */
package com.ixneren.textpicker;

import static com.ixneren.textpicker.TextPickerActivityTest.idle;
import static com.ixneren.textpicker.TextPickerActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;
import com.ixneren.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FontPickerPanelTest {
  /**
   * Collects the font names the listener receives, in call order; JUnit builds a new instance for
   * each test method, so every test starts with it empty.
   */
  private final List<String> selected = new ArrayList<>();

  private FontPickerPanel panel(Activity activity, ViewGroup container, FontModifier modifier) {
    // The third argument comes back as the request code of the download picker, which the second
    // test expects to be exactly 10.
    FontPickerPanel panel = new FontPickerPanel(activity, container, 10);
    panel.setListener(new FontPickerPanel.FontSelectionListener() {
      @Override
      public void onFontSelected(String fontName) {
        selected.add(fontName);
      }

      @Override
      public FontModifier getFontModifier() {
        return modifier;
      }
    });
    return panel;
  }

  /**
   * RadioButton extends TextView, so Views.findAll also returns the radio buttons; skipping them
   * leaves only the name labels, in the order findAll yields them.
   */
  private static List<String> shownNames(View list) {
    List<String> names = new ArrayList<>();
    for (TextView t : Views.findAll(list, TextView.class)) {
      if (!(t instanceof RadioButton)) {
        names.add(t.getText().toString());
      }
    }
    return names;
  }

  /**
   * Assumes each row is a ViewGroup whose first child is the radio button and which also holds the
   * name label; any other layout makes this cast throw.
   */
  private static RadioButton radioOf(TextView name) {
    return (RadioButton) ((ViewGroup) name.getParent()).getChildAt(0);
  }

  @Test
  public void listsDefaultFirstThenByNameAndReportsThePickedFont() {
    Map<FontModifier, Typeface> family = new EnumMap<>(FontModifier.class);
    family.put(FontModifier.REGULAR, Typeface.SERIF);
    // Registering "Zeta Panel" in the process-wide cache is what makes it one of the families the
    // panel lists.
    TypefaceCache.getInstance().registerFont("Zeta Panel", family);

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout container = new LinearLayout(activity);
    activity.setContentView(container);
    FontPickerPanel panel = panel(activity, container, FontModifier.BOLD);
    // The first argument is the current font, which the test expects to find as the checked row.
    panel.show("serif", 600, false);
    idle();
    assertTrue(panel.isShowing());

    View list = activity.findViewById(com.ixneren.slideshow.R.id.font_list);
    List<String> names = shownNames(list);
    assertEquals("default", names.get(0));
    // In code point order 'Z' (0x5A) comes before 'm' (0x6D), so the uppercase name sorts ahead of
    // every lowercase one; a case-insensitive order would put it last.
    assertTrue(names.indexOf("Zeta Panel") < names.indexOf("monospace"));   // by code point
    assertTrue(names.indexOf("monospace") < names.indexOf("sans serif"));
    assertTrue(names.indexOf("sans serif") < names.indexOf("serif"));

    // The checked row is the given font; names are drawn in the listener's modifier.
    assertTrue(radioOf(row(list, "serif")).isChecked());
    assertEquals(Typeface.DEFAULT_BOLD, row(list, "default").getTypeface());

    // Clicking the name label is expected both to report the font to the listener and to move the
    // check from serif to this row.
    row(list, "monospace").performClick();
    idle();
    assertEquals("[monospace]", selected.toString());
    assertTrue(radioOf(row(list, "monospace")).isChecked());
    assertTrue(!radioOf(row(list, "serif")).isChecked());
  }

  @Test
  public void addFontsOpensTheDownloadPickerOnlyWhenOnline() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout container = new LinearLayout(activity);
    activity.setContentView(container);
    // A null current font: the test only needs the panel shown so the add button exists.
    panel(activity, container, FontModifier.REGULAR).show(null, 600, false);
    View add = activity.findViewById(com.ixneren.slideshow.R.id.add_fonts_button);

    add.performClick();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(DynamicFontPickerActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(10, started.requestCode);

    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the device look offline to code that checks connectivity.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    add.performClick();
    // The first started activity was already taken off the queue by the earlier call, so null here
    // means the second click started nothing.
    assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(activity.getString(com.ixneren.slideshow.R.string.textpicker_no_connection), ShadowToast.getTextOfLatestToast());
  }
}
