package nativeads;

import android.app.Activity;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.gallerygrid.GridRow;

import app.gallery.NativeAdItem;

import java.util.List;

/**
 * One native ad row for a grid list (the document list). The ad is requested at construction;
 * addRows adds its row once an ad has loaded.
 */
public class AdManager {
  private static final String TAG = "AdManager";

  private final NativeAdsLoader loader;
  private final int margin;
  private NativeAdItem adItem;

  /**
   * Told about the ad; it has no callbacks of its own yet.
   */
  public interface Listener {
  }

  /**
   * margin is the top margin of the ad row.
   */
  public AdManager(Activity activity, String placementId, int margin, Listener listener) {
    this.margin = margin;
    this.loader = new NativeAdsLoader(activity, placementId, 1, new NativeAdsManager.Listener() {
      @Override
      public void onAdsLoaded() {
      }

      @Override
      public void onAdError(AdError error) {
        Logger2.warn(TAG, "Native ad failed: " + error.getErrorMessage());
      }
    });
    loader.load();
  }

  public boolean isReady() {
    return adItem != null || loader.isLoaded();
  }

  /**
   * Adds the ad row at the end of rows; nothing while no ad has loaded. The same row (and ad) is
   * reused on later calls.
   */
  public void addRows(List<GridRow> rows) {
    if (adItem == null) {
      NativeAd ad = loader.nextNativeAd();
      if (ad == null) {
        return;
      }
      adItem = new NativeAdItem(null);
      adItem.setMargin(margin);
      adItem.setAd(ad);
    }
    rows.add(adItem);
  }
}
