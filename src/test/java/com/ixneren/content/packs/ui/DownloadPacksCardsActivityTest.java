/*
 * Runs the download packs screen against a local stub server that serves files from a temporary
 * folder: one pack archive and one preview image. Before each test, two freshly named packs, one
 * unlocked and one locked, are added to the app's catalog, and the pack registry is pointed at the
 * server's base URL and the app's packs folder. Loading and installing finish through background
 * work and the main looper, so the checks wait with runUntil on visible state. The last test
 * checks that the rate-app prompt is started once and not again after its activity has been set
 * up.
 */
package com.ixneren.content.packs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.RateAppDialogActivity;
import com.ixneren.content.catalog.PackFixtures;
import com.ixneren.stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.content.ContentPackRegistry;
import res.Ids;

/**
 * The download packs screen, as a content notification opens it: it lists the unlocked packs, the
 * notified one first with its preview, and installs a pack from the pack server when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPacksCardsActivityTest {
  /**
   * Files written into this folder are what StubServer serves; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder serverFolder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private StubServer server;
  /**
   * Fresh ids keep these packs apart from packs added by earlier tests, because the catalog lasts
   * as long as the JVM.
   */
  private final String packId = PackFixtures.uniqueId("confetti");
  private final String lockedId = PackFixtures.uniqueId("locked");

  @Before
  public void servePack() throws Exception {
    PackFixtures.addToCatalog(context, PackFixtures.pack(packId, "Confetti " + packId, ""),
        PackFixtures.pack(lockedId, "Locked " + lockedId, "\"isLocked\":true,"));
    // The archive holds one entry, stickers/<id>.png with bytes 7, 7, 7, which the install test
    // later reads back from the packs folder.
    Files.write(new File(serverFolder.getRoot(), packId + ".czip").toPath(),
        PackFixtures.czip(Map.of("stickers/" + packId + ".png", new byte[] {7, 7, 7})));
    // A blank 16 by 16 JPEG named <id>_preview.jpg is the pack's preview image.
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg",
        new File(serverFolder.getRoot(), packId + "_preview.jpg"));
    server = StubServer.start(serverFolder.getRoot(), 0);
    // From here on, the registry downloads from this server's base URL into the app's packs
    // folder.
    ContentPackRegistry.getInstance().init(context, server.getBaseUrl(), AppStoragePaths.getPacksDir(context), null);
  }

  @After
  public void stopServer() {
    // Stops the server started in servePack, so each test uses its own.
    server.stop();
  }

  /**
   * Searches only the rows the list has created as children, so a missing pack and a row not yet
   * built both give null.
   */
  private static View findRow(ListView list, String title) {
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView titleView = list.getChildAt(i).findViewById(Ids.title);
      if (titleView != null && title.contentEquals(titleView.getText())) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  @Test
  public void showsThePreselectedPackWithItsPreviewAndInstallsItFromTheServer() throws Exception {
    DownloadPacksCardsActivity.DownloadPacksIntentBuilder builder =
        new DownloadPacksCardsActivity.DownloadPacksIntentBuilder(context);
    builder.putPreselectedPack(packId);
    Intent intent = builder.build();
    DownloadPacksCardsActivity screen = Robolectric.buildActivity(DownloadPacksCardsActivity.class, intent)
        .setup().get();
    ListView list = screen.findViewById(Ids.packList);
    // The preselected pack's preview is shown as a dialog by the time setup returns.
    Dialog preview = ShadowDialog.getLatestDialog();
    // Waits until the pack's row exists and the preview's progress view is gone, which the test
    // takes to mean the preview has finished loading.
    PackFixtures.runUntil(() -> findRow(list, "Confetti " + packId) != null
        && preview.findViewById(Ids.previewProgress).getVisibility() == View.GONE);

    // The preselected pack comes first, with its preview from the server.
    assertEquals("Confetti " + packId, ((TextView) preview.findViewById(Ids.previewTitle)).getText().toString());
    assertNotNull(((ImageView) preview.findViewById(Ids.previewImage)).getDrawable());
    View row = list.getChildAt(0);
    assertEquals("Confetti " + packId, ((TextView) row.findViewById(Ids.title)).getText().toString());
    // The locked pack gets no row.
    assertNull(findRow(list, "Locked " + lockedId));
    TextView install = row.findViewById(Ids.actionButton);
    assertEquals("INSTALL", install.getText().toString());

    preview.findViewById(Ids.installButton).performClick();
    // The wait covers both the installer recording the pack and the row's label changing to
    // INSTALLED, since these can happen at different times.
    PackFixtures.runUntil(() -> ContentPackRegistry.getInstance().getInstaller().isInstalled(packId)
        && "INSTALLED".contentEquals(((TextView) findRow(list, "Confetti " + packId)
            .findViewById(Ids.actionButton)).getText()));

    assertFalse(preview.isShowing());
    TextView installed = findRow(list, "Confetti " + packId).findViewById(Ids.actionButton);
    assertEquals("INSTALLED", installed.getText().toString());
    // After installing, the preview is dismissed and the row's button is disabled.
    assertFalse(installed.isEnabled());
    // The unpacked entry keeps its archive path under the packs folder and its exact bytes.
    assertArrayEquals(new byte[] {7, 7, 7}, Files.readAllBytes(
        new File(AppStoragePaths.getPackFile(context, "stickers/" + packId + ".png")).toPath()));
  }

  @Test
  public void installsTheNotifiedPackFromItsPreviewThoughTheListLeavesItOut() throws Exception {
    // A notification for a sticker pack opens the music and help video list, with that pack's
    // preview.
    DownloadPacksCardsActivity.DownloadPacksIntentBuilder builder =
        new DownloadPacksCardsActivity.DownloadPacksIntentBuilder(context);
    builder.putPreselectedPack(packId);
    // Listing only the music and help_video tags leaves the sticker pack out of the list, while
    // its preview is still shown.
    builder.putIncludeTags(new String[] {"music", "help_video"});
    DownloadPacksCardsActivity screen = Robolectric.buildActivity(DownloadPacksCardsActivity.class, builder.build())
        .setup().get();
    ListView list = screen.findViewById(Ids.packList);
    Dialog preview = ShadowDialog.getLatestDialog();
    // Waits for the loading view to stop being visible, so that an empty result is the list's
    // final state rather than one still loading.
    PackFixtures.runUntil(() -> screen.findViewById(Ids.loading).getVisibility() != View.VISIBLE);
    assertNull(findRow(list, "Confetti " + packId));

    preview.findViewById(Ids.installButton).performClick();
    // Installing from the preview works even though the list has no row for the pack.
    PackFixtures.runUntil(() -> ContentPackRegistry.getInstance().getInstaller().isInstalled(packId));
    assertTrue(ContentPackRegistry.getInstance().getInstaller().isInstalled(packId));
  }

  @Test
  public void asksToRateTheAppOnlyUntilTheUserWasAsked() {
    DownloadPacksCardsActivity screen = Robolectric.buildActivity(DownloadPacksCardsActivity.class).setup().get();
    // Launched with no extras, the screen starts the rate-app activity; setting that activity up
    // is what records that the user was asked.
    Intent rate = shadowOf(screen).getNextStartedActivity();
    assertEquals(RateAppDialogActivity.class.getName(), rate.getComponent().getClassName());
    Robolectric.buildActivity(RateAppDialogActivity.class, rate).setup();

    DownloadPacksCardsActivity again = Robolectric.buildActivity(DownloadPacksCardsActivity.class).setup().get();
    // A second screen launched afterwards starts no activity at all.
    assertNull(shadowOf(again).getNextStartedActivity());
  }
}
