/*
 * Drives DynamicFontPickerActivity against a StubServer on port 8089 that serves files from a
 * temporary folder. It checks subset and search filtering, downloading every style, sample images,
 * a failed download, and re-registering saved fonts at start. serve copies the shipped
 * montserrat-eb.ttf as family/variant.ttf under fonts/, so the requested files exist. waitFor
 * drains the looper and sleeps in turns, so results posted from background work arrive. Each test
 * then checks TypefaceCache, the font prefs and the files under font_provider.
 */
package com.ixneren.textpicker;

import static com.ixneren.textpicker.TextPickerActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.PreferencesProvider;

import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;
import com.ixneren.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DynamicFontPickerActivityTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private StubServer server;
  private File fonts;

  /** Serves family/variant.ttf files, each a copy of the font the app ships. */
  private void serve(String family, String... variants) throws Exception {
    for (String variant : variants) {
      File file = new File(fonts, family + "/" + variant + ".ttf");
      file.getParentFile().mkdirs();
      // Every variant gets the same bytes, because the tests check files and registration, not
      // glyph shapes.
      try (InputStream in = context.getAssets().open("montserrat-eb.ttf")) {
        Files.copy(in, file.toPath());
      }
    }
  }

  @Before
  public void setUp() throws Exception {
    // The fonts folder sits under the temporary root that the server serves.
    fonts = tmp.newFolder("fonts");
    // The font server's default: the local stand-in server, serving <folder>/fonts/.
    server = StubServer.start(tmp.getRoot(), 8089);
  }

  @After
  public void tearDown() {
    // Stopping the server frees port 8089 for the next test's setUp.
    server.stop();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 200 rounds of draining plus a 25 ms sleep give about 5 s of waiting. The assert after
    // the loop then fails a condition that never became true.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      idle();
      Thread.sleep(25);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static void tapRow(RecyclerView list, int index) {
    // Clicking a row's sample image picks that font.
    list.getChildAt(index).findViewById(com.ixneren.slideshow.R.id.sample_image).performClick();
  }

  @Test
  public void aFilteredCatalogFontIsDownloadedInAllItsStylesAndKeptInTheFontPrefs() throws Exception {
    serve("Kanit", "regular", "700", "italic", "700italic");
    DynamicFontPickerActivity activity = Robolectric.buildActivity(DynamicFontPickerActivity.class).setup().get();
    RecyclerView list = activity.findViewById(com.ixneren.slideshow.R.id.recycler_view);
    // The unfiltered row count, used below to show that the filter shrank the list.
    int all = list.getChildCount();

    // Thai fonts only (the choice is kept), then the ones whose name or a word of it starts "ka".
    Spinner subsets = activity.findViewById(com.ixneren.slideshow.R.id.subset_spinner);
    // Spinner position 0 is all subsets, so each subset sits one past its ordinal.
    subsets.setSelection(DynamicFontFamily.Subset.THAI.ordinal() + 1);
    idle();
    assertEquals(2, list.getChildCount());                  // Kanit, Sarabun
    assertTrue(all > 2);
    // The chosen subset is kept as the enum name under this key.
    assertEquals("THAI", PreferencesProvider.get(context).getString("com.ixneren.textpicker.lss", null));
    EditText search = activity.findViewById(com.ixneren.slideshow.R.id.search_text);
    search.setText("ka");
    idle();
    // Of the two Thai fonts, only Kanit matches "ka".
    assertEquals(1, list.getChildCount());

    tapRow(list, 0);
    // The activity finishes only after the download, so polling isFinishing waits for it.
    waitFor(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("Kanit", shadowOf(activity).getResultIntent().getStringExtra("esfn"));

    TypefaceCache cache = TypefaceCache.getInstance();
    assertTrue(cache.getFontNames().contains("Kanit"));
    // Every FontModifier value must have a Kanit typeface, which is why all four variants are
    // served.
    for (FontModifier modifier : FontModifier.values()) {
      assertTrue(modifier.name(), cache.hasTypefaceModifier("Kanit", modifier));
    }
    assertTrue(PreferencesProvider.get(context).getStringSet("com.ixneren.textpicker.dfn", Collections.<String>emptySet())
        .contains("Kanit"));
    // The downloaded styles are on this device now.
    assertTrue(new File(context.getFilesDir(), "font_provider/Kanit/700italic.ttf").isFile());
  }

  @Test
  public void eachRowShowsItsSampleImageFromTheServer() throws Exception {
    // The sample sits at sample_fonts/latin/Kanit.png under the served root. Its 40 px width is
    // checked later to prove the drawable came from this file.
    File sample = new File(tmp.getRoot(), "sample_fonts/latin/Kanit.png");
    sample.getParentFile().mkdirs();
    ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", sample);
    // The setting that points the samples at the server (a remote config value).
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString("fontSamplesUrl", server.getBaseUrl() + "sample_fonts/").commit();

    DynamicFontPickerActivity activity = Robolectric.buildActivity(DynamicFontPickerActivity.class).setup().get();
    ((Spinner) activity.findViewById(com.ixneren.slideshow.R.id.subset_spinner)).setSelection(0);   // all: Latin samples
    idle();
    ((EditText) activity.findViewById(com.ixneren.slideshow.R.id.search_text)).setText("kanit");
    idle();
    View kanit = ((RecyclerView) activity.findViewById(com.ixneren.slideshow.R.id.recycler_view)).getChildAt(0);
    // The progress view going GONE marks the end of the load, and the width check then tells a
    // served image from any other.
    waitFor(() -> kanit.findViewById(com.ixneren.slideshow.R.id.sample_progress).getVisibility() == View.GONE);
    ImageView image = kanit.findViewById(com.ixneren.slideshow.R.id.sample_image);
    assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
  }

  @Test
  public void aFontTheServerLacksIsReportedAndNothingIsRegistered() throws Exception {
    DynamicFontPickerActivity activity = Robolectric.buildActivity(DynamicFontPickerActivity.class).setup().get();
    ((Spinner) activity.findViewById(com.ixneren.slideshow.R.id.subset_spinner)).setSelection(0);   // all
    idle();
    EditText search = activity.findViewById(com.ixneren.slideshow.R.id.search_text);
    // No Pacifico files are served, so its download gets "not found".
    search.setText("pacifico");
    idle();
    RecyclerView list = activity.findViewById(com.ixneren.slideshow.R.id.recycler_view);
    assertEquals(1, list.getChildCount());

    tapRow(list, 0);
    String failed = context.getString(com.ixneren.slideshow.R.string.font_download_failed);
    // The failure shows up as a toast with the font_download_failed text.
    waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(TypefaceCache.getInstance().getFontNames().contains("Pacifico"));
    assertFalse(PreferencesProvider.get(context).getStringSet("com.ixneren.textpicker.dfn", Collections.<String>emptySet())
        .contains("Pacifico"));
  }

  @Test
  public void fontsInstalledEarlierAreRegisteredAgainAtStart() throws Exception {
    serve("Lobster", "regular");
    FontPrefs prefs = FontPrefs.getInstance(context);
    // The font is saved to the prefs as an earlier session would have left it.
    prefs.addFont("Lobster");
    prefs.save(context);

    // Called without any activity, this reads the saved names and registers each font again,
    // downloading its file into font_provider under the app's files folder.
    DynamicFontCatalog.installPreviouslyInstalledDynamicFonts(context);
    assertTrue(TypefaceCache.getInstance().getFontNames().contains("Lobster"));
    assertTrue(new File(context.getFilesDir(), "font_provider/Lobster/regular.ttf").isFile());
  }
}
