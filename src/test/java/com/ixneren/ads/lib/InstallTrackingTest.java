/*
 * Checks install attribution. After an offer is tapped, the next initApp registers the library as
 * a broadcast receiver, and that receiver reports the install of the tapped package by setting a
 * preference flag and sending an analytics hit. An INSTALL_REFERRER broadcast always yields an
 * install hit, and offer and conversion hits only when the referrer comes from the house ads. Hits
 * are read back from the log under tag GAv4.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Installs the house ads brought: an offered app being installed (package-added broadcast) and
 * this app's own install referrer (the store's INSTALL_REFERRER broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {
  /**
   * Receivers registered on this application are visible through its shadow.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** The analytics hits sent so far (the analytics stand-in logs them). */
  private static List<String> hits() {
    // Each log message is one hit, and the assertions match its key=value fragments.
    return ShadowLog.getLogsForTag("GAv4").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  /** Whether the library listens for package installs. */
  private boolean watchesInstalls() {
    // Compares by identity: the library singleton is itself the registered receiver.
    return shadowOf(app).getRegisteredReceivers().stream()
        .anyMatch(wrapper -> wrapper.broadcastReceiver == IxnerenAds.get());
  }

  @Test
  public void reportsTheInstallOfAnAppTappedOnTheOfferWallOnce() throws Exception {
    HouseAdScreensTest.startWithCachedOffers(app);
    OfferWallActivity wall = Robolectric.buildActivity(OfferWallActivity.class).setup().get();
    // Position 1 in the cached wall order is com.example.game.
    shadowOf(wall.getListView()).performItemClick(1);   // the game

    // The next start of the app listens for the install of the offered app.
    IxnerenAds.initApp(app);
    // Registration happens after the asynchronous start, so the test polls for it.
    AdsConfigLoadingTest.runUntil(this::watchesInstalls);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
    shadowOf(Looper.getMainLooper()).idle();
    // A package that was not tapped gets no reported flag.
    assertFalse(prefs.getBoolean("reported_com.example.other", false));

    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
    shadowOf(Looper.getMainLooper()).idle();
    // The flag key is "reported_" plus the package name, so the report is recorded per package.
    assertTrue(prefs.getBoolean("reported_com.example.game", false));
    // The installed package appears as the hit's label.
    assertTrue(hits().stream().anyMatch(hit -> hit.contains("category=IncentivizedOffer")
        && hit.contains("action=Installed") && hit.contains("label=com.example.game")));
  }

  @Test
  public void anAppTappedOnTheFullScreenOfferIsWatchedForAfterTheNextStart() throws Exception {
    HouseAdScreensTest.startWithCachedOffers(app);
    FullScreenOfferActivity offer = Robolectric.buildActivity(FullScreenOfferActivity.class).setup().get();
    // Tapping the full-screen image records the offer just as a wall tap does.
    offer.findViewById(IdRes.IMAGE).performClick();

    IxnerenAds.initApp(app);
    AdsConfigLoadingTest.runUntil(this::watchesInstalls);
    // runUntil also returns on timeout, so the condition is asserted again.
    assertTrue(watchesInstalls());
  }

  @Test
  public void attributesInstallsFromHouseAdsByTheReferrer() {
    // The referrer is a URL-encoded query string; its utm_campaign becomes the hit's category and
    // utm_content 3 becomes value=3.
    Intent referrerBroadcast = new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source%3DIxnerenAds_offer_wall%26utm_medium%3DIxnerenAds_v8"
            + "%26utm_campaign%3Dcom.ixneren.faceeditor%26utm_content%3D3");
    app.sendBroadcast(referrerBroadcast);
    shadowOf(Looper.getMainLooper()).idle();

    List<String> hits = hits();
    assertTrue(hits.stream().anyMatch(hit -> hit.contains("category=ApplicationInstall")
        && hit.contains("action=com.ixneren.slideshow")));
    assertTrue(hits.stream().anyMatch(hit -> hit.contains("category=com.ixneren.faceeditor")
        && hit.contains("action=Installed") && hit.contains("value=3")));
    // The conversion hit's category must match this spelling exactly.
    assertTrue(hits.stream().anyMatch(hit -> hit.contains("category=Convertion")
        && hit.contains("action=IxnerenAds_v8")));
  }

  @Test
  public void otherReferrersOnlyCountTheInstall() {
    // A referrer whose source is not the house ads.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source%3Dgoogle%26utm_medium%3Dorganic"));
    shadowOf(Looper.getMainLooper()).idle();

    List<String> hits = hits();
    assertTrue(hits.stream().anyMatch(hit -> hit.contains("category=ApplicationInstall")));
    // Only the install hit is sent; without a house-ad source no conversion hit follows.
    assertFalse(hits.stream().anyMatch(hit -> hit.contains("category=Convertion")));
  }
}
