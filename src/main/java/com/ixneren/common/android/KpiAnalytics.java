/*
 * Supplies the KPI logger through which callers record purchases, logins, content views, shares,
 * queries and ratings.
 */
package com.ixneren.common.android;

import android.content.Context;

public abstract class KpiAnalytics {

  // Default logger used while no KPI analytics is set; it drops every event.
  private static KpiLogger logger = new KpiLogger() {

    @Override
    public void logPurchase(Context context, String itemId, String itemName, double price, String currency) {
    }

    @Override
    public void logLogin(Context context, String method) {
    }

    @Override
    public void logContentView(Context context, String id, String name, String type) {
    }

    @Override
    public void logShare(String type, String method) {
    }

    @Override
    public void logQuery(Context context, String query) {
    }

    @Override
    public void logRating(Context context, int rating, String message) {
    }
  };

  /**
   * Both getters return the same logger. Every call on the one set here does nothing, so callers
   * can log without null checks or setup.
   */
  public static KpiLogger getLogger() {
    return logger;
  }

  public static KpiLogger getInstance() {
    return logger;
  }
}
