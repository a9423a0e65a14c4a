/*
 * Robolectric tests of the settings screen. Each test seeds the shared preferences that the video
 * verifier and the remote experiment definitions read, builds the activity, then clicks rows and
 * checks both the views and the preference singletons behind them. Whether video export passed
 * verification decides which purchase the screen offers: a subscription account row, or a
 * remove-ads banner. Billing products and purchases are registered through static calls on
 * BillingClient, so they are cleared after every test.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ixneren.common.android.photoshoot.PhotoshootSettings;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.testing.Waits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.content.ContentPackStore;
import products.ProductCatalog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  /**
   * Test products and purchases sit in static BillingClient state; without this, a purchase added
   * in one test would be seen by every later test.
   */
  @After
  public void clearStore() {
    BillingClient.clearTestData();
  }

  @Test
  public void switchesChangeTheirSettingsAndAFreeUserKeepsTheWatermark() {
    Context context = RuntimeEnvironment.getApplication();
    // A device that encodes HEVC, as found by the video check.
    context.getSharedPreferences("VideoSupportVerifier", Context.MODE_PRIVATE).edit()
        .putBoolean("PassedVideoVerification", true).putBoolean("SupportsH265VideoFormat", true)
        .putBoolean("SupportsAvc5VideoFormat", true).putBoolean("SupportsMpeg64VideoFormat", true).commit();
    VideoSupportVerifier.initialize(context);
    // Polls until the verifier reports HEVC support, so the activity built below sees the seeded
    // values rather than a check still in progress.
    Waits.waitFor(() -> VideoSupportVerifier.getInstance().isH265Supported());
    // The simple dialog of the restriction experiment.
    context.getSharedPreferences("remotePrefs", 0).edit()
        .putString("ex_defs", "{\"RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS\":\"simple_dialog\"}").commit();
    // Robolectric's setup() runs create, start, resume and makes the window visible, so the layout
    // is inflated and the listeners are set before any click.
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    AppPreferences prefs = AppPreferences.getInstance(context);

    // Video export works here, so the app sells subscriptions: account row, no remove-ads banner.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.account_details).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.remove_ads_banner).getVisibility());

    // Each toggle check reads the current value first and expects its negation, so it holds
    // whatever the default is.
    boolean player = prefs.isUseDeviceMediaPlayer();
    activity.findViewById(R.id.use_device_player_row).performClick();
    assertEquals(!player, prefs.isUseDeviceMediaPlayer());
    assertEquals(!player, ((CompoundButton) activity.findViewById(R.id.use_device_player_switch)).isChecked());

    ContentPackStore store = ContentPackStore.getInstance(context);
    // The notifications row writes to ContentPackStore, not to AppPreferences.
    boolean notify = store.isShowNotifications();
    activity.findViewById(R.id.notifications_row).performClick();
    assertEquals(!notify, store.isShowNotifications());

    PhotoshootSettings photoshoot = PhotoshootSettings.getInstance(context);
    boolean spn = photoshoot.isSpnEnabled();
    activity.findViewById(R.id.spn_row).performClick();
    assertEquals(!spn, photoshoot.isSpnEnabled());
    boolean epp = photoshoot.isEppEnabled();
    activity.findViewById(R.id.epp_row).performClick();
    assertEquals(!epp, photoshoot.isEppEnabled());

    boolean hevc = prefs.getHevcUser();
    activity.findViewById(R.id.hevc_row).performClick();
    assertEquals(!hevc, prefs.getHevcUser());

    // A free user can't turn off the watermark: the switch stays on and the paywall shows.
    CompoundButton watermark = activity.findViewById(R.id.watermark_switch);
    assertTrue(watermark.isChecked());
    activity.findViewById(R.id.watermark_row).performClick();
    assertTrue(watermark.isChecked());
    // The watermark click also leaves the hardware-encoding-tested flag set.
    assertTrue(prefs.isHwEncodingTested());
    // The latest dialog is the restriction paywall; its title is the old remove-watermark title
    // because remotePrefs above selects the simple_dialog variant.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    TextView title = dialog.findViewById(R.id.restrictionTitle);
    assertEquals(activity.getString(R.string.remove_watermark_old_title), title.getText().toString());
  }

  @Test
  public void removeAdsBannerRestoresAnEarlierPurchase() {
    Context context = RuntimeEnvironment.getApplication();
    // A device without video export: the app sells the removal of ads instead. The start-up's own
    // verification runs in the background and stores its results last; let it finish first, or
    // its results overwrite these.
    SharedPreferences verifierPrefs = context.getSharedPreferences("VideoSupportVerifier", Context.MODE_PRIVATE);
    Waits.waitFor(() -> verifierPrefs.contains("SupportsMpeg64VideoFormat"));
    verifierPrefs.edit()
        .putBoolean("PassedVideoVerification", false).putBoolean("SupportsH265VideoFormat", false)
        .putBoolean("SupportsAvc5VideoFormat", false).putBoolean("SupportsMpeg64VideoFormat", false).commit();
    VideoSupportVerifier.initialize(context);
    // Polls until the verifier has re-read the seeded false values, so the activity below takes
    // the ads branch.
    Waits.waitFor(() -> !VideoSupportVerifier.getInstance().isPassedVerification());

    // With no purchase registered yet, this first screen still shows the banner.
    SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals(View.VISIBLE, first.findViewById(R.id.remove_ads_banner).getVisibility());
    assertEquals(View.GONE, first.findViewById(R.id.account_details).getVisibility());

    // The price is given in micros: 1990000 micros is 1.99 USD.
    String removeAds = ProductCatalog.getInstance().getProductId();
    BillingClient.addTestProduct(new ProductDetails(removeAds, "inapp", "Remove ads", "No more ads",
        new ProductDetails.OneTimePurchaseOfferDetails("$1.99", 1990000L, "USD"), null));
    BillingClient.addTestPurchase("inapp", new Purchase(Collections.singletonList(removeAds), "token-ads",
        Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true));

    // A second activity is built because the purchase was registered after the first one loaded
    // its state. The banner hides only once the purchase has been processed, so the test polls for
    // that before checking its other effects: the rating flag, the thank-you toast and the
    // watermark switch turned off.
    SettingsActivity second = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    Waits.waitFor(() -> second.findViewById(R.id.remove_ads_banner).getVisibility() == View.GONE);
    assertTrue(AppPreferences.getInstance(context).isRatingShown());
    assertEquals(second.getString(R.string.ads_removed_thanks), ShadowToast.getTextOfLatestToast());
    assertFalse(((CompoundButton) second.findViewById(R.id.watermark_switch)).isChecked());
  }
}
