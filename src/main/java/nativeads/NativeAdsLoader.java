package nativeads;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

/**
 * Loads a few Audience Network native ads for one placement and hands them out one at a time.
 */
public class NativeAdsLoader {
  private final NativeAdsManager manager;
  private final NativeAdsManager.Listener listener;

  public NativeAdsLoader(Context context, String placementId, int count, NativeAdsManager.Listener listener) {
    this.manager = new NativeAdsManager(context.getApplicationContext(), placementId, count);
    this.listener = listener;
  }

  /**
   * The listener hears onAdsLoaded or onAdError once the request is answered.
   */
  public void load() {
    manager.setListener(listener);
    manager.loadAds();
  }

  public boolean isLoaded() {
    return manager.isLoaded();
  }

  /**
   * The next loaded ad, or null when none has loaded.
   */
  public NativeAd nextNativeAd() {
    return manager.isLoaded() ? manager.nextNativeAd() : null;
  }
}
