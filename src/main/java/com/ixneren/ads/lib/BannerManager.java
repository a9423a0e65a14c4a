/*
 * Shows a single BannerView inside the activity's layout, added as a sibling of the ad container
 * view. The constructor, reached through create, either hides the ad views when the banner type is
 * switched off or shows a new banner. setAdUnitId should be called before create, because the
 * static id is read when the banner is built. The pause, resume, loadAd and destroy calls are
 * forwarded to the banner. Hiding or destroying sets a flag that stops showBanner from running
 * again on this instance.
 */
package com.ixneren.ads.lib;

import app.util.AdTypeSwitches;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class BannerManager {
  /**
   * Static, so it is shared by every BannerManager.
   */
  private static String bannerAdUnitId;

  private View adContainer;
  private View adPlaceholder;
  
  private boolean destroyed = false;
  
  private BannerView bannerView;
  
  private BannerManager(Activity activity) {
    adContainer = activity.findViewById(IdRes.AD_CONTAINER);
    adPlaceholder = activity.findViewById(IdRes.AD_PLACEHOLDER);
    
    boolean adsAllowed = AdTypeSwitches.isTypeEnabled(AdTypeSwitches.AdType.BANNER);
    if (!adsAllowed) {
      hideBanners(activity);
    } else {
      showBanner(activity);
    }
  }
  
  private void showBanner(Activity activity) {
    if (destroyed) {
      return;
    }
    // Requires AD_CONTAINER to be present in the layout; a null container throws here.
    final ViewGroup parent = (ViewGroup) adContainer.getParent();
    
    // Replaces any earlier banner so that only one stays attached.
    if (bannerView != null) {
      bannerView.pause();
      bannerView.destroy();
      parent.removeView(bannerView);
    }
    
    BannerView banner = new BannerView(activity.getApplicationContext(), bannerAdUnitId);
    banner.loadAd(activity);
    parent.addView(banner);
    bannerView = banner;
    
    adContainer.setVisibility(View.VISIBLE);
    if (adPlaceholder != null) {
      adPlaceholder.setVisibility(View.VISIBLE);
    }
  }
  
  public static BannerManager create(Activity activity) {
    return new BannerManager(activity);
  }
  
  public static void hideBanners(Activity activity) {
    View adContainer = activity.findViewById(IdRes.AD_CONTAINER);
    View adPlaceholder = activity.findViewById(IdRes.AD_PLACEHOLDER);
    if (adContainer != null) {
      adContainer.setVisibility(View.GONE);
    }

    if (adPlaceholder != null) {
      adPlaceholder.setVisibility(View.GONE);
    }
  }
  
  public static void setAdUnitId(String adUnitId) {
    bannerAdUnitId = adUnitId;
  }  
  
  public void destroy() {
    destroyed = true;
    if (bannerView != null) {
      bannerView.destroy();
    }
  }

  public void pause() {
    if (bannerView != null) {
      bannerView.pause();
    }
  }

  public void loadAd(Activity activity) {
    if (bannerView != null) {
      bannerView.loadAd(activity);
    }
  }

  public void hideBanner(Activity activity) {
    hideBannerKeepSpace(activity, false);
  }
  
  public void hideBannerKeepSpace(Activity activity, boolean keepScreenSpace) {
    // Like destroy, this prevents showBanner from adding a banner again.
    destroyed = true;
    if (bannerView != null) {
      bannerView.pause();
      bannerView.destroy();
    }
    if (keepScreenSpace) {
      if (bannerView != null) {
        // Pin the placeholder to its current height so the layout does not shift.
        if (adPlaceholder != null) {
          adPlaceholder.getLayoutParams().height = adPlaceholder.getHeight();          
        }
        bannerView.setVisibility(View.GONE);
        if (adContainer != null) {
          adContainer.setVisibility(View.GONE);
        }
      }
    } else {
      hideBanners(activity);
      if (bannerView != null) {
        bannerView.setVisibility(View.GONE);
      }
    }    
  }
  
  public void resume() {
    if (bannerView != null) {
      bannerView.resume();
    }
  }

}
