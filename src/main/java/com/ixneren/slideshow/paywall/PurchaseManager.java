/*
 * Keeps one process-wide billing state and drives store purchases through BillingManager. init
 * connects billing and, from the setup callback, stores the manager, releases the task queue that
 * refreshPlans and waitForSetup await, and on success runs refreshPlans on a single background
 * thread. refreshPlans rebuilds PurchaseState from queried products and owned purchases, then
 * reconciles it with preferences: it reports cancelled subscriptions, consumes an expired 30-day
 * pass, resets rating and encoding flags and persists the paying flag and owned sku. Getters
 * return null, 0 or false while the state is missing or holds a fetch error. purchasePlan reads
 * the fetched product map directly, so a refresh must have completed first.
 */
package com.ixneren.slideshow.paywall;

import resources.Ids;
import resources.Layouts;
import app.ids.ResourceIds;
import app.util.AdTypeSwitches;
import app.util.BitmapCallback;
import app.util.ListUtils;
import app.billing.BillingException;
import app.billing.BillingManager;
import products.Sku;
import tasks.TaskQueue;
import reporting.PurchaseReporter;
import com.ixneren.slideshow.VideoQuality;
import tracking.PaidUserTracker;
import billingapi.PurchasesUpdatedListener;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ixneren.common.android.Analytics.EventType;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DebugOverrides;
import com.ixneren.common.android.HttpUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.experiments.ExperimentList;
import com.ixneren.common.android.experiments.Experiments;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.slideshow.AppInitializer;
import com.ixneren.slideshow.AppPreferences;
import com.ixneren.slideshow.PurchasePlanActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PurchaseManager {
  private static final String TAG = "b";
  private static final PurchaseManager INSTANCE = new PurchaseManager();

  /**
   * Assigned only in the billing setup callback; until then purchasePlan and refreshPlans see null
   * and bail out.
   */
  private BillingManager billingHelper;
  private Context appContext;
  /**
   * Replaced wholesale by each refreshPlans. It is null before the first fetch or after a failed
   * setup, and carries an error after a failed fetch; hasValidState treats both as unusable.
   */
  private PurchaseState state = null;
  /**
   * Awaited by refreshPlans and waitForSetup and released in init's setup callback.
   */
  private final TaskQueue taskQueue = new TaskQueue();
  /**
   * Runs the post-setup refreshPlans off the thread that delivers the billing setup callback.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();

  public interface PaywallListener {
  }

  private PurchaseManager() {
  }

  public static PurchaseManager getInstance() {
    return INSTANCE;
  }

  /**
   * Starts the billing connection once, when the app start-up has not started it (it does so only
   * when video export is supported).
   */
  public static void initialize() {
    // Only init sets appContext, so a non-null value means a connection was already started.
    if (INSTANCE.appContext == null) {
      INSTANCE.init(AppInitializer.getAppContext(), null);
    }
  }

  /**
   * The paywall with subscriptions goes with video export; without it the app sells the removal
   * of ads.
   */
  public static boolean isSubscriptionModel() {
    return isVideoExportEnabled();
  }

  /**
   * Consumes the owned 30-day pass once the current time passes getExpiryTime. It then reports the
   * expiry and clears the in-memory plan and related preferences. It is called only from
   * refreshPlans after a valid fetch, so state is non-null here.
   */
  private void consumeExpired30DayPurchase(final Context context) {
    if (state.currentPlan == null) {
      return;
    }

    if (state.currentPlan.getSku() == Sku._30_DAYS_PERIOD) {
      if (DebugOverrides.getDebugPlan() == null) { // Don't consume in debug mode
        if (System.currentTimeMillis() > getExpiryTime()) {
          // The consume result arrives asynchronously and is only logged; the reporting and
          // clearing below run without waiting for it.
          billingHelper.consumePurchase(state.currentPurchase, new BillingManager.ConsumeListener() {
            @Override
            public void onConsumed(BillingResult billingResult, Purchase purchase) {
              BillingManager.describeResult(billingResult);
              String productId = purchase.d().get(0);
              if (billingResult.getResponseCode() == 0) {
                Logger2.info(TAG, "Product consumed successfully: " + productId);
              } else {
                Logger2.error(TAG, "Error consuming product: " + productId + " reason: " + BillingManager.describeResult(billingResult));
              }
            }
          });
          PurchaseReporter.getInstance().reportExpiredPurchase(state.currentPurchase);
          AnalyticsHolder.getInstance().logEventWithLabel(EventType.USER_EVENT, "end30Days", Sku._30_DAYS_PERIOD.getId());
          clearPurchaseState(context);
        }
      }
    }
  }

  /**
   * Compares the sku saved by the previous saveState with the fresh fetch. If a monthly or annual
   * subscription sku was saved but nothing is owned now, the subscription is reported as
   * cancelled. refreshPlans calls this before saveState, because saveState overwrites the saved
   * sku.
   */
  private void reportCancelledSubscription(final Context context) {
    AppPreferences appPrefs = AppPreferences.getInstance(context);
    String lastKnownSkuId = appPrefs.getSkuId();
    if (hasValidState() && lastKnownSkuId != null) {
      if ((state.currentPurchase == null) &&
          (lastKnownSkuId.equals(Sku.SUBSCRIPTION_ANNUAL_BILLING.getId()) ||
              lastKnownSkuId.equals(Sku.SUBSCRIPTION_MONTHLY_BILLING.getId()) ||
              lastKnownSkuId.equals(Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getId()))) {
        PurchaseReporter.getInstance().reportCancelled(lastKnownSkuId);
        AnalyticsHolder.getInstance().logEventWithLabel(EventType.NON_USER_EVENT, "subscriptionCancelled", lastKnownSkuId);
      }
    }
  }

  /**
   * For a user with a paid plan or ad-free access, this marks the rating as shown, clears the
   * hardware-encoding-tested flag and disables all ad types. The isRatingShown check makes this
   * happen once rather than on every refresh. clearPurchaseState undoes the rating mark for users
   * without ad-free access, so a later purchase triggers it again.
   */
  private void clearExpiredState(final Context context) {
    AppPreferences appPrefs = AppPreferences.getInstance(context);
    if (!hasValidState()) {
      return;
    }

    if (state.currentPlan != null || state.adFree) {
      if (!appPrefs.isRatingShown()) {
        appPrefs.markRatingShown();
        appPrefs.setHwEncodingTested(false);
        appPrefs.save();

        AdTypeSwitches.disableAll();
      }
    }
  }

  public static void openSubscriptionSettings(Activity context, int requestCode) {
    AnalyticsHolder.getInstance().logEvent(EventType.USER_EVENT, "cancelSubscriptionLinkClicked");

    Toast.makeText(context, ResourceIds.cancelSubscriptionHint, Toast.LENGTH_LONG).show();

    // Shows the cancellation hint toast first, then opens the store's subscription page with the
    // caller's request code.
    AppInfo.openUrlForResult(context, requestCode, "https://play.google.com/store/account/subscriptions");
  }

  /**
   * Persists isPayingUser and the first element of the current purchase's d() list, or null when
   * nothing is owned. reportCancelledSubscription reads that saved value on the next refresh.
   */
  private void saveState(Context context) {
    String ownedSkuId = null;
    if (state != null) {
      if (state.currentPurchase != null) {
        ownedSkuId = state.currentPurchase.d().get(0);
      }
    }

    new StringBuilder().append("setting: ").append(isPayingUser()).append(" ").append(ownedSkuId);
    AppPreferences appPrefs = AppPreferences.getInstance(context);
    appPrefs.setIapUsed(isPayingUser());
    appPrefs.setSkuId(ownedSkuId);
    appPrefs.save();
  }

  public static void showBillingErrorDialog(Activity activity, BillingResult result, DialogInterface.OnClickListener negativeButtonListener) {
    BillingManager.showErrorDialog(activity, result, negativeButtonListener);
  }

  /**
   * Picks the dialog by the user's variant in the restriction-dialog experiment: "simple_dialog"
   * builds an inline dialog, and any other variant falls back to RestrictionDialog.
   */
  private void showRestrictionDialog(final Activity activity, final RestrictionDialog.Restriction restriction, final BitmapCallback bitmapCallback) {
    if (Experiments.getVariantForUser(activity, ExperimentList.ExperimentId.RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS).equals("simple_dialog")) {
      final AlertDialog alertDialog = new AlertDialog.Builder(activity)
          .setView(Layouts.restrictionDialog2)
          .show();
      TextView restrictionTitle = (TextView) alertDialog.findViewById(Ids.restrictionTitle);
      restrictionTitle.setText(restriction.oldTitle);

      // Dismissing without buying passes a null bitmap to the callback. The positive button
      // removes this listener before dismissing, so choosing to buy does not fire it.
      if (bitmapCallback != null) {
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            bitmapCallback.onResult(null);
          }
        });
      }

      alertDialog.findViewById(Ids.positiveButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().logEventWithLabel(EventType.USER_EVENT, "restrictionDialog2Result_" + restriction.name(), "positive");
          // The plan screen's result comes back to the activity's onActivityResult under request
          // code 5007.
          activity.startActivityForResult(new Intent(activity, PurchasePlanActivity.class), 5007);
          alertDialog.setOnDismissListener(null);
          alertDialog.dismiss();
        }
      });

      alertDialog.findViewById(Ids.negativeButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().logEventWithLabel(EventType.USER_EVENT, "restrictionDialog2Result_" + restriction.name(), "negative");
          alertDialog.dismiss();
        }
      });

      AnalyticsHolder.getInstance().logEventWithLabel(EventType.USER_EVENT, "shownRestrictionDialog2", restriction.name());

    } else {
      RestrictionDialog.showWithDismissListener(activity, restriction, bitmapCallback);
    }
  }

  /**
   * Each result delivered by the purchase flow triggers exactly one of these two methods.
   */
  public interface PurchaseCallback {
    void onPurchased(Purchase purchase);

    void onPurchaseFailed(BillingResult result);
  }

  /**
   * Drops the owned plan and purchase from memory and reverts preferences tied to paid access.
   * Rating and encoding flags are reset only when ads were not removed, and a saved HIGH_QUALITY
   * setting falls back to STANDARD_QUALITY.
   */
  private void clearPurchaseState(final Context context) {
    this.state.currentPlan = null;
    this.state.currentPurchase = null;
    AppPreferences appPreferences = AppPreferences.getInstance(context);
    if (!state.adFree) { // Don't clear rating message if we have ads removed :-)
      appPreferences.clearRatingShown();
      appPreferences.setHwEncodingTested(true);
    }
    if (appPreferences.getVideoQuality() == VideoQuality.HIGH_QUALITY) {
      appPreferences.setVideoQuality(VideoQuality.STANDARD_QUALITY);
    }
    appPreferences.save();
  }

  /**
   * One fetch result. plansByType maps each store-known Sku to its display details, and plansBySku
   * maps product ids to the ProductDetails needed to launch a purchase. adFree marks an owned
   * remove-ads product, and currentPlan with currentPurchase hold the single chosen paid plan.
   * error is set when querying threw, and the maps may then be only partly filled.
   */
  private static class PurchaseState {
    Map<Sku, SkuDetails> plansByType = new HashMap<>();
    Map<String, ProductDetails> plansBySku = new HashMap<>();
    boolean adFree;
    SkuDetails currentPlan;
    Purchase currentPurchase;
    Exception error;
  }

  /**
   * Queries the one-time products (the 30-day pass plus this app's remove-ads product) and four
   * subscriptions, then walks every Sku. Each product the store returns is priced and stored, and
   * each owned one sets adFree or currentPlan. A debug plan override skips billing entirely, and
   * exceptions are reported and stored in state.error instead of thrown.
   */
  private static PurchaseState fetchPlans(Context context, BillingManager billingHelper) {
    if (DebugOverrides.getDebugPlan() != null) {
      return createDebugPlans();
    }

    List<String> inApps = new ArrayList<>(Collections.singletonList(Sku._30_DAYS_PERIOD.getId()));

    // Any other app adds no remove-ads product, so only the 30-day pass is queried as a one-time
    // product.
    switch (IxnerenAppInfo.getCurrentApp(context)) {
      case SLIDESHOW_MAKER:
        inApps.add(Sku.OLD_REMOVE_ADS.getId());
        break;
      case COLLAGE_MAKER:
        inApps.add(Sku.PCM_REMOVE_ADS.getId());
        break;
    }

    List<String> subscriptions = Arrays.asList(
        Sku.SUBSCRIPTION_ANNUAL_BILLING.getId(),
        Sku.SUBSCRIPTION_MONTHLY_BILLING.getId(),
        Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getId(),
        Sku.SUBSCRIPTION_ANNUAL_BILLING_OLD.getId()
    );

    PurchaseState state = new PurchaseState();

    try {
      BillingManager.ProductDetailsMap productsMap = billingHelper.queryProducts(inApps, subscriptions);

      BillingManager.PurchaseHistory purchaseHistory = billingHelper.queryPurchases();

      for (Sku sku : Sku.values()) {
        String skuId = sku.getId();
        ProductDetails productDetails = productsMap.findProduct(skuId);
        // Skus the store did not return are left out of both maps, so getSkuDetail and
        // purchasePlan find nothing for them.
        if (productDetails == null) {
          new StringBuilder().append("Skipping unknown sku: ").append(skuId);
          continue;
        }

        state.plansBySku.put(productDetails.getProductId(), productDetails);

        SkuDetails skuDetails;

        String formattedPrice = null;
        String priceCurrencyCode = null;
        double priceAmount = 0;
        // A one-time product has a single price, while a subscription uses the first pricing phase
        // of its first offer; either way 4,990,000 micros becomes 4.99.
        if (productDetails.getProductType().equals("inapp")) {
          ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
          formattedPrice = oneTimeOffer.getFormattedPrice();
          priceAmount = microsToPrice(oneTimeOffer.getPriceAmountMicros());
          priceCurrencyCode = oneTimeOffer.getPriceCurrencyCode();
        } else {
          ProductDetails.PricingPhase phase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
          formattedPrice = phase.getFormattedPrice();
          priceAmount = microsToPrice(phase.getPriceAmountMicros());
          priceCurrencyCode = phase.getPriceCurrencyCode();
        }

        String skuTitle = productDetails.getTitle();
        // Keeps only the text before the first '(', e.g. "Pro (X)" becomes "Pro " with its
        // trailing space.
        int pos = skuTitle.indexOf('(');
        if (pos != -1) {
          skuTitle = skuTitle.substring(0, pos);
        }

        skuDetails = new SkuDetails(
            productDetails.getProductId(),
            skuTitle,
            productDetails.getDescription(),
            formattedPrice,
            productDetails.getProductType(),
            priceAmount,
            priceCurrencyCode
        );
        state.plansByType.put(sku, skuDetails);

        // Check purchaseHistory
        Purchase purchase = purchaseHistory.findPurchase(skuId);
        boolean isPurchased = false;
        if (purchase != null) {
          // Only the billing library's PURCHASED state (1) counts, so pending purchases are
          // treated as not owned.
          isPurchased = purchase.getPurchaseState() == 1;
        }

        if (!isPurchased) {
          continue;
        }

        DateFormat df = DateFormat.getDateTimeInstance();
        String purchaseDetails = ListUtils.join(purchase.d());
        String purchaseDate = formatPurchaseDate(purchase, df);
        // Remove-ads products only set adFree and never become currentPlan, so on their own they
        // do not make isPayingUser true.
        if (purchase.d().contains(Sku.OLD_REMOVE_ADS.getId()) || purchase.d().contains(Sku.PCM_REMOVE_ADS.getId())) {
          new StringBuilder().append("user has removed ads: ").append(purchaseDetails).append(" on: ").append(purchaseDate);
          state.adFree = true;
        } else if (state.currentPlan == null) {
          new StringBuilder().append("user has purchased: ").append(skuDetails.getSku()).append(" on: ").append(purchaseDate);
          state.currentPlan = skuDetails;
          state.currentPurchase = purchase;

        } else {
          // User already bought a plan
          if (state.currentPlan != null) {
            // The duplicate plan is reported rather than thrown, so the fetch still completes.
            ReporterHolder.getReporter().reportException(new IllegalStateException(
                "User have more than one plan purchased: " +
                    "owns: " + state.currentPlan.getSku() +
                    " on: " + formatPurchaseDate(state.currentPurchase, df) +
                    " and " + purchaseDetails +
                    " on: " + formatPurchaseDate(purchase, df)));
            // Only a strictly later purchase time replaces the kept plan; on equal times the one
            // met first in Sku.values() order stays.
            if (purchase.getPurchaseTime() > state.currentPurchase.getPurchaseTime()) {
              new StringBuilder().append("Overriding purchase with newer purchase : ").append(skuDetails.getSku())
                  .append(" on: ").append(formatPurchaseDate(purchase, df));
              state.currentPlan = skuDetails;
              state.currentPurchase = purchase;
            } else {
              new StringBuilder().append("Not overriding purchased plan of : ").append(state.currentPlan.getSku())
                  .append(" with: ").append(purchaseDetails)
                  .append(" as the latter is earlier.");
            }
          }
        }
      }
    } catch (Exception error) {
      ReporterHolder.getReporter().reportException(error);
      state.error = error;
    }

    return state;
  }

  private static String formatPurchaseDate(Purchase purchase, DateFormat df) {
    return df.format(new Date(purchase.getPurchaseTime()));
  }

  /**
   * Returns fixed prices for four Skus and takes currentPlan from the debug plan id, so a Sku
   * outside those four leaves it null. plansBySku stays empty, so purchasePlan rejects every sku
   * in debug mode.
   */
  private static PurchaseState createDebugPlans() {
    String debugPlan = DebugOverrides.getDebugPlan();

    PurchaseState state = new PurchaseState();

    state.plansByType.put(
        Sku._30_DAYS_PERIOD,
        new SkuDetails(Sku._30_DAYS_PERIOD.getId(), "30 Days (debug)", "30 days access to all features. (debug)", "$8", "inapp", 8, "USD"));
    state.plansByType.put(
        Sku.OLD_REMOVE_ADS,
        new SkuDetails(Sku.OLD_REMOVE_ADS.getId(), "Pro (free upgrade) (debug)", "'Remove Ads' (debug)", "$1", "inapp", 1, "USD"));
    state.plansByType.put(
        Sku.SUBSCRIPTION_ANNUAL_BILLING,
        new SkuDetails(Sku.SUBSCRIPTION_ANNUAL_BILLING.getId(), "Pro (debug)", "Annual billing (debug)", "$3", "subs", 3, "USD"));
    state.plansByType.put(
        Sku.SUBSCRIPTION_MONTHLY_BILLING,
        new SkuDetails(Sku.SUBSCRIPTION_MONTHLY_BILLING.getId(), "Pro (debug)", "Monthly billing (debug)", "$5", "subs", 5, "USD"));

    Sku debugSku = Sku.fromId(debugPlan);
    state.currentPlan = state.plansByType.get(debugSku);

    if (DebugOverrides.isDebugAdFree()) {
      state.adFree = true;
    }

    return state;
  }

  private static double microsToPrice(long micros) {
    return micros / 1000000d;
  }

  /**
   * Returns 0 when the state is unusable or nothing is owned.
   */
  private long getPurchaseTime() {
    if (hasValidState() && state.currentPurchase != null) {
      return state.currentPurchase.getPurchaseTime();
    }

    return 0;
  }

  /**
   * Flat key/value pairs: each key is followed by its default value.
   */
  public static String[] getPricingInfoDefaults() {
    return new String[]{
        "smShowPricingInfo2", "false",
        "smShowPricingInfo", "false"
    };
  }

  public static boolean isVideoExportEnabled() {
    return VideoSupportVerifier.getInstance().isPassedVerification();
  }

  /**
   * The gate used by the getters below: a missing state and a failed fetch both count as unusable.
   */
  private boolean hasValidState() {
    return state != null && state.error == null;
  }

  /**
   * Launches the store flow for a product id from the last fetched plansBySku and reports the
   * outcome through callback. state must already be fetched, since it is dereferenced before any
   * check. An unknown sku or a missing billing connection throws BillingException before any flow
   * starts.
   */
  public void purchasePlan(Activity activity, int requestCode, String sku, final PurchaseCallback callback)
      throws BillingException {

    ProductDetails productDetails = state.plansBySku.get(sku);
    if (productDetails == null) {
      throw new BillingException("Unknown sku specified: " + sku);
    }

    if (billingHelper == null) {
      throw new BillingException("Purchase started but iap is null");
    }

    billingHelper.launchPurchaseFlow(activity, productDetails, new PurchasesUpdatedListener() {
      @Override
      public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        BillingManager.describeResult(billingResult);
        // Success needs response code 0 and at least one purchase; only the first purchase is
        // acted on, and any extras are just logged.
        if (billingResult.getResponseCode() == 0 && purchases != null && purchases.size() > 0) {
          if (purchases.size() != 1) {
            new StringBuilder().append("More than one purchase returned: ").append(purchases.size());
            ReporterHolder.getReporter().log("More than one purchases detected. " + purchases);
          }

          Purchase purchase = purchases.get(0);
          if (purchase.getPurchaseState() == 1) {
            String purchasedSkuId = purchase.d().get(0);

            // Acknowledge the purchase
            acknowledgePurchase(purchase, 0);
            PurchaseReporter.getInstance().reportPurchase(purchase);
            // The acknowledgement above completes asynchronously, with its own retries; state and
            // the saved sku are updated without waiting for it.
            state.currentPurchase = purchase;
            // Reuses the details from the last fetch; the result is null if the store did not
            // return that Sku.
            state.currentPlan = state.plansByType.get(Sku.fromId(purchasedSkuId));

            AppPreferences appPreferences = AppPreferences.getInstance(appContext);
            appPreferences.setSkuId(purchasedSkuId);
            appPreferences.save();

            callback.onPurchased(purchase);
          } else {
            // A purchase that is not yet PURCHASED, such as a pending one, reaches the caller as a
            // failure even though the billing result was OK.
            Logger2.error(TAG, "Result OK but Bad purchase status : " + purchase.b());
            ReporterHolder.getReporter().log("Got purchase with unexpected state: " + purchase.b());
            callback.onPurchaseFailed(billingResult);
          }
        } else {
          Logger2.error(TAG, "Purchase failed: " + BillingManager.describeResult(billingResult));
          callback.onPurchaseFailed(billingResult);
        }
      }
    });
  }

  /**
   * Waits on the setup queue, refetches everything and reconciles preferences, then returns
   * whether the new state is usable. Being synchronized, two refreshes, e.g. init's background run
   * and a caller's, never overlap.
   */
  public synchronized boolean refreshPlans() {
    taskQueue.await();

    if (billingHelper == null) {
      return false;
    }

    EccsChecker.updateEccsFlag(appContext);

    state = fetchPlans(appContext, billingHelper);

    // fetchPlans always returns a state, so this branch handles a stored fetch error. The error is
    // reported as an exception when the network is up and only logged when it is down.
    if (state == null || state.error != null) {
      if (HttpUtils.isNetworkAvailable(appContext)) {
        try {
          ReporterHolder.getReporter().reportException(state.error);
        } catch (Throwable e) {
          ReporterHolder.getReporter().reportException(e);
        }
      } else {
        try {
          ReporterHolder.getReporter().log("Couldn't fetch plans, probably due to network error. Message: " + state.error.getMessage());
        } catch (Throwable t) {
          ReporterHolder.getReporter().reportException(t);
        }
      }
    } else {
      // Order matters here. Cancellation is detected against the previously saved sku before
      // saveState overwrites it, and an expired 30-day pass is cleared before isPayingUser is
      // persisted.
      if (DebugOverrides.isDebugAdFree()) {
        state.adFree = true;
        PurchaseReporter.getInstance().reportIapRestore();
      }

      reportCancelledSubscription(appContext);
      consumeExpired30DayPurchase(appContext);
      clearExpiredState(appContext);
      PaywallTrialUtils.endTrialIfExpired(appContext);
      saveState(appContext);

      if (isPayingUser()) {
        ReporterHolder.getReporter().log("Is Paying User");
        PaidUserTracker.markPayingUser();
      }
    }

    return hasValidState();
  }

  /**
   * Stores the application context and connects billing. The setup callback stores the manager and
   * releases the queue whatever the result, so waiting callers proceed even when setup fails. Only
   * response code 0 schedules refreshPlans on the executor.
   */
  public void init(Context context, final PaywallListener listener) {
    this.appContext = context.getApplicationContext();

    BillingManager.connect(context, new BillingManager.SetupListener() {
      @Override
      public void onSetupFinished(BillingManager billingManager, BillingResult billingResult) {
        billingHelper = billingManager;
        taskQueue.release();

        if (billingResult.getResponseCode() == 0) {
          executor.execute(new Runnable() {
            @Override
            public void run() {
              refreshPlans();
            }
          });
        } else {
          // Leaves state null, so the getters treat it as unusable.
          state = null;
          ReporterHolder.getReporter().reportException(new IOException("Setup failed.\n" +
              BillingManager.describeResult(billingResult)));
        }
      }
    });
  }

  public void showRestriction(Activity activity, RestrictionDialog.Restriction restriction) {
    showRestrictionWithCallback(activity, restriction, null);
  }

  public void showRestrictionWithCallback(Activity activity, RestrictionDialog.Restriction restriction, BitmapCallback bitmapCallback) {
    showRestrictionDialog(activity, restriction, bitmapCallback);
  }

  /**
   * Callers pass 0. Attempts run with numRetries 0, 1 and 2, sleeping 1 s and then 2 s between
   * them; after a third failure a 3 s sleep precedes the call that stops at 3.
   */
  public void acknowledgePurchase(final Purchase purchase, final int numRetries) {
    if (numRetries >= 3) {
      Logger2.error(TAG, "Max retries reached for acknowledging purchase.");
      return;
    }

    billingHelper.acknowledgePurchase(purchase, new BillingManager.AcknowledgeListener() {
      @Override
      public void onAcknowledged(BillingResult billingResult) {
        BillingManager.describeResult(billingResult);
        String productId = purchase.d().get(0);

        if (billingResult.getResponseCode() == 0) {
          Logger2.info(TAG, "Product acknowledged successfully: " + productId);
        } else {
          Logger2.error(TAG, "Error acknowledging product purchase: " + productId + " reason: " + BillingManager.describeResult(billingResult) + " Retrying");
          try {
            // The sleep runs inside the acknowledge callback, on whatever thread delivers it.
            Thread.sleep((long) (1000 * (numRetries + 1)));
          } catch (InterruptedException e) {
            Logger2.errorWithThrowable(TAG, "Interrupted while waiting to retry: ", e);
          }
          // Retry with the retry count increased by one
          acknowledgePurchase(purchase, numRetries + 1);
        }
      }
    });
  }

  /**
   * Lets package callers wait on the same queue that refreshPlans awaits and init's setup callback
   * releases.
   */
  void waitForSetup() {
    taskQueue.await();
  }

  /**
   * Returns the state's own map, so a caller's changes affect later lookups until the next refresh
   * replaces the state.
   */
  public Map<Sku, SkuDetails> getSkuDetails() {
    return hasValidState() ? state.plansByType : null;
  }

  public SkuDetails getSkuDetail(String sku) {
    return hasValidState() ? state.plansByType.get(Sku.fromId(sku)) : null;
  }

  public long getExpiryTime() {
    if (hasValidState()) {
      SkuDetails skuDetails = state.currentPlan;
      if (skuDetails != null && skuDetails.getSku() == Sku._30_DAYS_PERIOD) {
        long purchaseTime = getPurchaseTime();
        // Nonzero only for an owned 30-day pass: a purchase at time T expires at T + 2,764,800,000
        // ms (32 days).
        return purchaseTime + TimeUnit.DAYS.toMillis(32);
      }
    }

    return 0;
  }

  public SkuDetails getCurrentPlan() {
    return hasValidState() ? state.currentPlan : null;
  }

  public boolean hasAdFreeAccess() {
    // The debug override grants ad-free access even when the state is missing or failed.
    return DebugOverrides.isDebugAdFree() || (hasValidState() && state.adFree);
  }

  public boolean isPayingUser() {
    // Only a current paid plan counts; ad-free access alone does not.
    return hasValidState() && getCurrentPlan() != null;
  }
}
