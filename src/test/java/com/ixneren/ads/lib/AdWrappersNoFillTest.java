/*
 * Drives the banner, interstitial and native ad wrappers inside a live activity and checks that
 * each one reports a failed load and shows nothing. Each test starts the load, idles the main
 * looper so the failure callbacks queued there run, then checks the wrapper's state.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The banner, interstitial and native ad wrappers: this build serves no ads, and each wrapper hears
 * so through its failure callback and shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AdWrappersNoFillTest {
  private Activity activity;

  @Before
  public void createActivity() {
    // setup() takes the activity through create, start and resume, so it can host views and have
    // its content set.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void bannerFailsToLoadAndStaysEmpty() {
    // A host screen's banner area: the container inside its parent.
    LinearLayout root = new LinearLayout(activity);
    FrameLayout container = new FrameLayout(activity);
    container.setId(IdRes.AD_CONTAINER);
    // The container starts GONE, so the next assertion can show that creating the banner made it
    // visible.
    container.setVisibility(View.GONE);
    root.addView(container);
    activity.setContentView(root);

    BannerManager banner = BannerManager.create(activity);
    assertEquals(View.VISIBLE, container.getVisibility());
    // BannerManager.create adds the banner view as the root's second child, after the container.
    ViewGroup bannerView = (ViewGroup) root.getChildAt(1);
    assertTrue(bannerView instanceof BannerView);

    shadowOf(Looper.getMainLooper()).idle();

    // The no-fill failure is visible only in the log, so the test matches it by message prefix.
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Failed to load banner: No fill")));
    assertEquals(0, bannerView.getChildCount());
    // Hiding the banner sets the container back to GONE.
    banner.hideBanner(activity);
    assertEquals(View.GONE, container.getVisibility());
  }

  @Test
  public void interstitialReportsNoFillAndDoesNotShow() {
    Interstitial interstitial = new Interstitial(activity, "unit");
    // A one-element array lets the anonymous callback record the error it receives.
    LoadAdError[] failure = {null};
    interstitial.setListener(new InterstitialAdLoadCallback() {
      @Override
      public void onAdLoaded(InterstitialAd ad) {
      }

      @Override
      public void onAdFailedToLoad(LoadAdError error) {
        failure[0] = error;
      }
    });

    interstitial.loadAd();
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(failure[0]);
    assertFalse(interstitial.isReady());
    // With nothing loaded, isReady stays false and show returns false instead of displaying
    // anything.
    assertFalse(interstitial.show());
  }

  @Test
  public void nativeAdReportsNoFillAndHasNoContent() {
    NativeAd nativeAd = NativeAd.create(activity, "downloadpacks");
    LoadAdError[] failure = {null};
    nativeAd.setListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(LoadAdError error) {
        failure[0] = error;
      }
    });

    nativeAd.loadAd();
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(failure[0]);
    assertFalse(nativeAd.isReady());
    // After a failed load the native ad offers no title and no image.
    assertNull(nativeAd.getTitle());
    assertNull(nativeAd.getImage());
  }
}
