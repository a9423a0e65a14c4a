/*
 * Splits the install referrer into utm key/value pairs, accepting "&" or "%26" as separators and
 * "=" or "%3D" inside a pair. It then forwards campaign, content and medium as analytics events.
 */
package com.ixneren.ads.lib;

import app.util.StringUtils;

import android.content.Context;
import android.content.Intent;

import com.ixneren.common.android.AnalyticsTracker;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.OnInstallReceiver;
import com.ixneren.common.android.ReporterHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * On each install broadcast, reports an install event, then reads the referrer and sends campaign
 * and conversion events only when its utm_source starts with "IxnerenAds".
 */
public class IxnerenAdsInstallReceiver extends OnInstallReceiver {
  private static final String TAG = "IxnerenAdsInstallReceiver";
  
  private AnalyticsTracker analytics;
  
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    
    try {
      String source = AppInfo.getInstallSource(context);
      analytics = AnalyticsTracker.getInstance(context);
      analytics.sendEvent("ApplicationInstall", source, context.getResources().getConfiguration().locale.getCountry(), null);
      
      if (intent == null) {
        return;
      }
      
      String referrer = intent.getStringExtra("referrer");
      analytics.sendReferrer(referrer);
      
      Map<String,String> extractedVars = new HashMap<String,String>();
      
      if (referrer != null) {
        // Turns HTML-escaped ampersands back into separators before splitting.
        String unescaped = referrer.replaceAll("&amp;", "&");
        
        // The referrer may arrive either URL-encoded or plain.
        String[] vars = unescaped.split("%26|&");
        for (String var : vars) {
          String[] parts = var.split("%3D|=");
          // Parsing stops at the first malformed pair. For "utm_source=X&foo&utm_campaign=c" only
          // utm_source is kept.
          if (parts.length != 2) {
            break;
          }
          // Only "%20" is decoded; other escapes remain in the value.
          extractedVars.put(parts[0], parts[1].replaceAll("%20", " "));
        }
      }
      
      String utmSource = extractedVars.get("utm_source");
      if (StringUtils.isEmpty(utmSource)) {
        return;
      }
      
      if (!utmSource.startsWith("IxnerenAds")) {
        return;
      }
      
      Long contentId = null;
      try {
        // A missing utm_content passes null, which throws NumberFormatException, so contentId
        // stays null.
        contentId = Long.parseLong(extractedVars.get("utm_content"));
      } catch (NumberFormatException e) {
        // leave contentId null
      }

      String category = extractedVars.get("utm_campaign");
      analytics.sendEvent(category, "Installed", source,  contentId);
      
      
      String medium = extractedVars.get("utm_medium");
      analytics.sendEvent("Convertion", medium, source, null);
      
    } catch (Throwable t) {
      ReporterHolder.getReporter().report(t);
    Logger2.error("Ads_install", "error:", t);
    }
  }
}
