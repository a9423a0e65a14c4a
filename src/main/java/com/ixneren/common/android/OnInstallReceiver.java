package com.ixneren.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's install broadcast (INSTALL_REFERRER) and reports its "referrer" extra to
 * the analytics.
 */
public class OnInstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String referrer = intent != null ? intent.getStringExtra("referrer") : null;
    AnalyticsHolder.getInstance().trackReferrer(context, referrer);
  }
}
