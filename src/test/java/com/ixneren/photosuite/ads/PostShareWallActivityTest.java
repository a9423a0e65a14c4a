/*
 * Robolectric test of PostShareWallActivity on a tall 360 dp screen. Before each test, the ads
 * library is given a cached offer list holding one offer whose image is a local PNG, plus a fresh
 * last-refresh time, and is then initialised. Setup waits until the library has an offer wall,
 * adds a pack to the content catalog and loads native ads. The test opens the wall through its
 * IntentBuilder and waits for the offer card. It checks that the title and ads header appear once,
 * clicks the offer and then an extension cell and checks the intents they start, and finally
 * checks that pausing finishes the wall.
 */
package com.ixneren.photosuite.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AppInfo;
import com.ixneren.content.catalog.PackFixtures;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.slideshow.R;
import com.ixneren.testing.Views;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The post-share wall: a title, the (unfilled) ads section, the extensions to get and a house-ad
 * promotion, each opening what it offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PostShareWallActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void startWithAnOfferAndAPack() throws Exception {
    File image = new File(context.getFilesDir(), "promo.png");
    // ImageIO writes from the JVM side, outside Android's graphics, giving an 8 by 8 black PNG for
    // the offer's imageUrl.
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
    String cache = "{\"offerwallName\":\"main\",\"offerwallOfferIds\":[\".faceeditor\"],\"fullScreenOfferIds\":[],"
        + "\"offers\":[{\"id\":\".faceeditor\",\"title\":\"Face Editor\",\"description\":\"Edit faces\","
        + "\"imageUrl\":\"" + image.getPath() + "\"}]}";
    // The offer's id, title and image path here match what the test later looks for and clicks.
    // Both this file and the preference are in place before initApp is called.
    Files.write(new File(AppInfo.getCacheFile(context), "sav8").toPath(), cache.getBytes(StandardCharsets.UTF_8));
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("last_refresh_time", System.currentTimeMillis()).commit();
    IxnerenAds.initApp(context);
    // Blocks until the library reports an offer wall, so the activity built in the test has one to
    // show.
    PackFixtures.runUntil(() -> IxnerenAds.get().hasOfferWall());
    PackFixtures.addToCatalog(context, PackFixtures.pack(PackFixtures.uniqueId("wall"), "Wall pack", ""));
    PostShareWallActivity.loadNativeAds(context);
  }

  private static List<View> withText(View root, String text) {
    // contentEquals compares any CharSequence, so styled text matches too.
    return Views.findAll(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
  }

  /** The nearest ancestor of view (or view) that handles clicks, or null. */
  private static View clickable(View view) {
    // Climbs parents until it reaches a view with a click listener. A parent that is not a View,
    // such as the top of the hierarchy, ends the walk with null.
    while (view != null && !view.hasOnClickListeners()) {
      view = view.getParent() instanceof View ? (View) view.getParent() : null;
    }
    return view;
  }

  @Test
  public void showsTheWallAndOpensWhatItOffers() throws Exception {
    Intent extensions = new DownloadPacksCardsActivity.DownloadPacksIntentBuilder(context).build();
    PostShareWallActivity.IntentBuilder builder = new PostShareWallActivity.IntentBuilder(context);
    builder.withTitleResId(R.string.packs_unlocked_title);
    // Request code 7 is checked below, when the extension cell starts its activity for result.
    builder.withExtensionsIntent(extensions, 7);
    builder.withRemoveAdsIntent(new Intent("remove.ads"), 8);
    ActivityController<PostShareWallActivity> controller =
        Robolectric.buildActivity(PostShareWallActivity.class, builder.getIntent()).setup();
    PostShareWallActivity wall = controller.get();
    View content = wall.findViewById(android.R.id.content);
    // The offer card appears after setup, so runUntil waits for it; promotion then holds at least
    // one view.
    PackFixtures.runUntil(() -> !withText(content, "Face Editor").isEmpty());
    List<View> promotion = withText(content, "Face Editor");

    List<View> titles = withText(content, context.getString(R.string.packs_unlocked_title));
    assertEquals(1, titles.size());
    List<View> adsHeader = withText(content, "Sponsored");
    assertEquals(1, adsHeader.size());

    ShadowActivity shadow = shadowOf(wall);
    // The offer title is a child view, so the click goes to its nearest clickable ancestor.
    clickable(promotion.get(0)).performClick();
    Intent store = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The referrer is percent-encoded: %3D is = and %26 is &. It decodes to utm_source, utm_medium
    // and utm_campaign pairs naming the wall card, the ads version tag and the app package.
    assertEquals("https://play.google.com/store/apps/details?id=com.ixneren.faceeditor&referrer="
        + "utm_source%3DIxnerenAds_post_share_wall_card%26utm_medium%3DIxnerenAds_v8"
        + "%26utm_campaign%3Dcom.ixneren.slideshow", store.getDataString());

    // The extension cells: captioned images that open the extensions.
    List<View> captions = Views.findAll(content, R.id.text);
    // Views with the id text may also open nothing, so only captions with a clickable ancestor
    // count.
    captions.removeIf(caption -> clickable(caption) == null);
    assertFalse(captions.isEmpty());
    clickable(captions.get(0)).performClick();
    ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
    assertNotNull(forResult);
    assertEquals(7, forResult.requestCode);
    assertEquals(DownloadPacksCardsActivity.class.getName(), forResult.intent.getComponent().getClassName());

    // Pausing alone is enough to finish the wall.
    controller.pause();
    assertTrue(wall.isFinishing());
  }
}
