/*
 * Sends purchase analytics events through the shared AnalyticsHolder. purchase and purchaseExpired
 * carry the value that ListUtils.join builds from purchase.d(). purchaseCancelled carries the
 * product id, and iapRestored has no parameters.
 */
package reporting;

import com.android.billingclient.api.Purchase;
import com.ixneren.common.android.AnalyticsHolder;

import app.util.ListUtils;

/**
 * Reports purchase events to analytics.
 */
public class PurchaseReporter {
  /**
   * One shared reporter, created eagerly when the class loads; it keeps no state of its own.
   */
  private static final PurchaseReporter INSTANCE = new PurchaseReporter();

  public static PurchaseReporter getInstance() {
    return INSTANCE;
  }

  public void reportPurchase(Purchase purchase) {
    AnalyticsHolder.getInstance().trackUserEventWithParams("purchase", ListUtils.join(purchase.d()));
  }

  public void reportExpiredPurchase(Purchase purchase) {
    AnalyticsHolder.getInstance().trackUserEventWithParams("purchaseExpired", ListUtils.join(purchase.d()));
  }

  public void reportCancelled(String skuId) {
    AnalyticsHolder.getInstance().trackUserEventWithParams("purchaseCancelled", skuId);
  }

  public void reportIapRestore() {
    AnalyticsHolder.getInstance().trackUserEvent("iapRestored");
  }
}
