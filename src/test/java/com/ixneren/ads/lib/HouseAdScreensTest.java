/*
 * Starts the ads library from a cached offer set written straight to its cache file, with a last
 * refresh time of now so no download is due, then drives the house-ad screens. The full-screen
 * offer and the offer wall must open the store page of the chosen app, with a referrer naming the
 * screen, and run the click callback. The more-apps prompt must open the wall only on yes. The
 * static setup is shared with other tests in the package.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.common.android.AppInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The house-ad screens over the cached offers: the full-screen offer, the offer wall and the "more
 * apps?" prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseAdScreensTest {
  /**
   * Store details prefix; the tests append the package id and the encoded referrer.
   */
  private static final String STORE = "https://play.google.com/store/apps/details?id=";

  private final Context context = RuntimeEnvironment.getApplication();
  private Activity host;

  @Before
  public void startWithCachedOffers() throws Exception {
    // Runs before the host activity is built, so the library already holds offers when a screen is
    // requested.
    startWithCachedOffers(context);
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Starts the library on a cached set of offers (what an earlier refresh left). */
  public static void startWithCachedOffers(Context context) throws Exception {
    // The image paths in the JSON are local files, so the screens load them without any download.
    File images = new File(context.getFilesDir(), "offer_images");
    images.mkdirs();
    String full = image(new File(images, "fe_full.png"));
    String icon = image(new File(images, "fe.png"));
    String gameIcon = image(new File(images, "game.png"));
    // Both offers are on the wall but only the first is full-screen; the game has no isFree and no
    // fullScreenUrl.
    String json = "{\"offerwallName\":\"main\",\"offerwallOfferIds\":[\".faceeditor\",\"com.example.game\"],"
        + "\"fullScreenOfferIds\":[\".faceeditor\"],\"offers\":["
        + "{\"id\":\".faceeditor\",\"title\":\"Face Editor\",\"description\":\"Edit faces\",\"isFree\":true,"
        + "\"imageUrl\":\"" + icon + "\",\"fullScreenUrl\":\"" + full + "\"},"
        + "{\"id\":\"com.example.game\",\"title\":\"Game\",\"description\":\"Play\",\"imageUrl\":\"" + gameIcon + "\"}]}";
    // Written under the same cache file name that the loading test sees appear after a download.
    Files.write(new File(AppInfo.getCacheFile(context), "sav8").toPath(), json.getBytes(StandardCharsets.UTF_8));
    // Refreshed just now, so no download is due.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("last_refresh_time", System.currentTimeMillis()).commit();

    // initApp reads the cache asynchronously, so runUntil drives the looper until the wall becomes
    // available.
    IxnerenAds.initApp(context);
    AdsConfigLoadingTest.runUntil(() -> IxnerenAds.get().hasOfferWall());
  }

  private static String image(File file) throws Exception {
    // A real 8x8 PNG, so the image views can decode a drawable from it.
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
    return file.getPath();
  }

  @Test
  public void fullScreenOfferOpensTheStoreWithTrackingAndRunsTheCallback() {
    boolean[] clicked = {false};
    // Returns true when a full-screen offer exists; it only records the start of the activity,
    // which the test then builds itself.
    assertTrue(IxnerenAds.get().showFullScreenOffer(host, () -> clicked[0] = true));
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(FullScreenOfferActivity.class.getName(), started.getComponent().getClassName());

    // Built from the recorded intent, so the activity receives whatever extras the library put in
    // it.
    FullScreenOfferActivity screen = Robolectric.buildActivity(FullScreenOfferActivity.class, started).setup().get();
    ImageView image = screen.findViewById(IdRes.IMAGE);
    assertNotNull(image.getDrawable());
    image.performClick();

    Intent store = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The cached relative id .faceeditor appears in the URL with a package prefix; the URL-encoded
    // referrer carries the screen as utm_source, the library version as utm_medium and this app as
    // utm_campaign.
    assertEquals(STORE + "com.ixneren.faceeditor&referrer=utm_source%3DIxnerenAds_full_screen_offer"
        + "%26utm_medium%3DIxnerenAds_v8%26utm_campaign%3Dcom.ixneren.slideshow", store.getDataString());
    assertTrue(clicked[0]);
    // The offer screen finishes itself after the click.
    assertTrue(screen.isFinishing());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void offerWallListsTheOffersAndOpensTheClickedOne() {
    boolean[] clicked = {false};
    assertTrue(IxnerenAds.get().showOfferWall(host, () -> clicked[0] = true));
    Intent started = shadowOf(host).getNextStartedActivity();
    OfferWallActivity wall = Robolectric.buildActivity(OfferWallActivity.class, started).setup().get();

    ListView list = wall.getListView();
    // Both ids from offerwallOfferIds are listed, in that order.
    assertEquals(2, list.getAdapter().getCount());
    android.view.View row = list.getAdapter().getView(1, null, list);
    assertEquals("Game", ((TextView) row.findViewById(IdRes.offer_title)).getText().toString());
    // The game has no isFree, so its free badge is INVISIBLE, which keeps its space in the row.
    assertEquals(android.view.View.INVISIBLE, row.findViewById(IdRes.offer_free).getVisibility());

    shadowOf(list).performItemClick(1);

    // A loading dialog is shown when the row is clicked.
    Dialog loading = ShadowDialog.getLatestDialog();
    assertTrue(loading.isShowing());
    Intent store = shadowOf(wall).getNextStartedActivity();
    // Compared with the full-screen URL, this one adds utm_content=1, the position of the clicked
    // row.
    assertEquals(STORE + "com.example.game&referrer=utm_source%3DIxnerenAds_offer_wall"
        + "%26utm_medium%3DIxnerenAds_v8%26utm_campaign%3Dcom.ixneren.slideshow%26utm_content%3D1",
        store.getDataString());
    assertTrue(clicked[0]);

    // A row reused for an offer whose picture is gone shows no picture, not the last offer's.
    android.view.View reused = list.getAdapter().getView(0, null, list);
    assertNotNull(((ImageView) reused.findViewById(IdRes.offer_image)).getDrawable());
    new File(context.getFilesDir(), "offer_images/game.png").delete();
    // The row is passed back as convertView for an offer whose image file is now gone, and the
    // adapter must clear the old drawable.
    list.getAdapter().getView(1, reused, list);
    assertNull(((ImageView) reused.findViewById(IdRes.offer_image)).getDrawable());
  }

  @Test
  public void moreAppsPromptOpensTheOfferWallOnYesOnly() {
    MoreAppsDialogActivity prompt = Robolectric.buildActivity(MoreAppsDialogActivity.class).setup().get();
    // Yes starts the offer wall and finishes the prompt.
    prompt.findViewById(IdRes.yes_button).performClick();
    assertEquals(OfferWallActivity.class.getName(),
        shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
    assertTrue(prompt.isFinishing());

    MoreAppsDialogActivity declined = Robolectric.buildActivity(MoreAppsDialogActivity.class).setup().get();
    declined.findViewById(IdRes.not_now_button).performClick();
    // Not now starts nothing but still finishes the prompt.
    assertNull(shadowOf(declined).getNextStartedActivity());
    assertTrue(declined.isFinishing());
  }
}
