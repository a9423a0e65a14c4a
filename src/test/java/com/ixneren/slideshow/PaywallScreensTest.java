/*
 * Exercises the paywall screens against test billing products, with no purchase made. Before each
 * test the store is filled with two subscription plans and a 30-day one-time product, and after
 * each it is emptied again. One test shows the restriction dialog in its one-click variant and for
 * two named restrictions, checking which feature rows it hides. The other checks the plan screen's
 * prices, its failed purchase and the round trip to the plan comparison screen.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.ixneren.slideshow.paywall.PurchaseManager;
import com.ixneren.slideshow.paywall.RestrictionDialog;
import com.ixneren.testing.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import products.Sku;

@RunWith(RobolectricTestRunner.class)
public class PaywallScreensTest {

  /**
   * Runs before each test, so both tests see the same three products.
   */
  @Before
  public void addStoreProducts() {
    // The store lists the plans with prices; nothing is bought.
    subscription(Sku.SUBSCRIPTION_ANNUAL_BILLING, "Annual", 23990000L);
    subscription(Sku.SUBSCRIPTION_MONTHLY_BILLING, "Monthly", 3990000L);
    // A one-time ("inapp") product: a one-time price of $5.99, which is 5990000 micros, and no
    // subscription offers.
    BillingClient.addTestProduct(new ProductDetails(Sku._30_DAYS_PERIOD.getId(), "inapp", "30 days (Slideshow)",
        "30 days of everything", new ProductDetails.OneTimePurchaseOfferDetails("$5.99", 5990000L, "USD"), null));
  }

  @After
  public void clearStore() {
    // Empties the test store, so the products added here don't carry into other tests.
    BillingClient.clearTestData();
  }

  private static void subscription(Sku sku, String title, long micros) {
    // The label divides micros by one million: 23990000 gives "$23.99" and 3990000 gives "$3.99";
    // the micros value is passed on unchanged.
    ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase("$" + micros / 1e6, micros, "USD");
    ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails("token-" + sku.getId(),
        new ProductDetails.PricingPhases(Collections.singletonList(phase)));
    // A subscription ("subs") product with a single offer of one pricing phase and no one-time
    // price.
    BillingClient.addTestProduct(new ProductDetails(sku.getId(), "subs", title, title + " plan", null,
        Collections.singletonList(offer)));
  }

  /**
   * commit() writes the experiment setting synchronously, before the activity is built, so it is
   * already stored when the dialog starts.
   */
  @Test
  public void restrictionsShowTheOneClickPaywallToAFreeUser() {
    // The one-click dialog of the restriction experiment.
    RuntimeEnvironment.getApplication().getSharedPreferences("remotePrefs", 0).edit()
        .putString("ex_defs", "{\"RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS\":\"one_click_buy\"}").commit();
    Activity activity = Robolectric.buildActivity(ShowRestrictionDialogActivity.class).setup().get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof RestrictionDialog);
    assertTrue(dialog.isShowing());
    // The dialog names the annual plan's monthly price once the plans are loaded.
    TextView price = dialog.findViewById(R.id.annual_plan_price);
    // The price text is filled in only once the plans are loaded, so the test waits until it is
    // non-empty.
    Waits.waitFor(() -> price.getText().length() > 0);
    // The annual price spread over twelve months, 23.99 / 12 ≈ 1.999, is expected to appear as
    // 2.00.
    assertTrue(price.getText().toString().contains("2.00"));
    assertEquals(View.GONE, dialog.findViewById(R.id.feature_unlimited).getVisibility());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.feature_no_watermark).getVisibility());

    dialog.findViewById(R.id.dismiss_button).performClick();
    Waits.waitFor(activity::isFinishing);
    // Dismissing the dialog finishes its activity with RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

    // The editor's length limit and the settings' watermark raise the same dialog, each without
    // the feature it names in its list.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // Each showRestriction call raises a new dialog, so getLatestDialog reads the one for that
    // restriction; the unlimited-length restriction hides the unlimited row.
    PurchaseManager.getInstance().showRestriction(host, RestrictionDialog.Restriction.UNLIMITED_LENGTH);
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.feature_unlimited).getVisibility());
    PurchaseManager.getInstance().showRestriction(host, RestrictionDialog.Restriction.REMOVE_WATERMARK_AND_TRAILER);
    Dialog watermark = ShadowDialog.getLatestDialog();
    assertEquals(View.GONE, watermark.findViewById(R.id.feature_no_watermark).getVisibility());
    assertEquals(View.VISIBLE, watermark.findViewById(R.id.feature_unlimited).getVisibility());
  }

  @Test
  public void purchasePlanShowsPricesAndReportsUnavailableBilling() {
    Activity activity = Robolectric.buildActivity(PurchasePlanActivity.class).setup().get();
    TextView annualPrice = activity.findViewById(R.id.annual_price);
    Waits.waitFor(() -> annualPrice.getText().length() > 0);
    // "23.99" comes from the "$23.99" label built in subscription().
    assertTrue(annualPrice.getText().toString().contains("23.99"));
    // Twelve monthly payments make 12 × 3.99 = 47.88, and the annual 23.99 saves about 49.9%
    // against that; the screen is expected to show 49%.
    assertTrue(((TextView) activity.findViewById(R.id.annual_discount)).getText().toString().contains("49%"));

    // The store stand-in can't take payments: the purchase fails and the screen stays.
    activity.findViewById(R.id.annual_button).performClick();
    // The failure is reported asynchronously as a toast, so the test waits for one before reading
    // its text.
    Waits.waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals(activity.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    assertFalse(PurchaseManager.getInstance().isPayingUser());

    activity.findViewById(R.id.compare_plans_button).performClick();
    Intent compare = shadowOf(activity).getNextStartedActivity();
    assertEquals(PlanComparisonActivity.class.getName(), compare.getComponent().getClassName());

    // The comparison screen is built with the very intent the plan screen started.
    Activity comparison = Robolectric.buildActivity(PlanComparisonActivity.class, compare).setup().get();
    comparison.findViewById(R.id.purchaseButton).performClick();
    Intent back = shadowOf(comparison).getNextStartedActivity();
    assertNotNull(back);
    assertEquals(PurchasePlanActivity.class.getName(), back.getComponent().getClassName());
    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing plan screen to the front rather than
    // starting another one, and the comparison screen finishes itself.
    assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    assertTrue(comparison.isFinishing());
  }
}
