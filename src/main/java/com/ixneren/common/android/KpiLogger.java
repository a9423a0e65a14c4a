/*
 * Declares the KPI events an implementation must handle. Its default methods map other call names
 * onto those events, so implementers write only the six abstract methods.
 */
package com.ixneren.common.android;

import android.content.Context;

public interface KpiLogger {
  public void logPurchase(Context context, String itemId, String itemName, double price, String currency);
  public void logLogin(Context context, String method);
  public void logContentView(Context context, String id, String name, String type);
  public void logShare(String type, String method);
  public void logQuery(Context context, String query);
  public void logRating(Context context, int rating, String message);

  // Other names the callers use: the share method (a package name) comes first in these.
  default void trackShare(String method, String type) { logShare(type, method); }
  /**
   * This overload and the one below share a name and differ only in parameter types. Two strings
   * route to logShare with the arguments swapped, while a context, an int and a string route to
   * logRating.
   */
  default void logEvent(String method, String type) { logShare(type, method); }
  default void logSearch(Context context, String query) { logQuery(context, query); }
  default void logEvent(Context context, int rating, String message) { logRating(context, rating, message); }
}
