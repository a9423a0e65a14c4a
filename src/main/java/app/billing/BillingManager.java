/*
 * Wraps one shared BillingClient behind blocking and callback methods. connect sets the client up
 * on a single-thread executor and answers through SetupListener. The static instance and the
 * static setupSuccessful flag are shared by all callers. The query, purchase, acknowledge and
 * consume methods check that flag first, so they need a successful setup before them.
 * queryPurchases and queryProducts block their caller on a CountDownLatch for up to 60 seconds
 * while the asynchronous callbacks fill a PurchaseHistory or ProductDetailsMap. Purchase updates
 * arrive at onPurchasesUpdated, which forwards each one to the single listener stored by
 * launchPurchaseFlow.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import billingapi.AcknowledgeParams;
import billingapi.AcknowledgeResponseListener;
import billingapi.BillingSetupStateListener;
import billingapi.ConsumeParams;
import billingapi.ConsumeResponseListener;
import billingapi.PurchasesResponseListener;
import billingapi.PurchasesUpdatedListener;
import billingapi.QueryPurchasesParams;
import billingapi.SkuDetailsResponseListener;

/**
 * A wrapper around the Google Play billing client.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * A single thread runs connect requests one after another, so instance is created only once.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    private PurchasesUpdatedListener pendingListener;
    /**
     * Shared by all connect callers and created lazily on the executor thread.
     */
    private static BillingManager instance;
    private BillingClient billingClient;
    /**
     * Static and overwritten by every setup callback. One failed reconnect therefore blocks all
     * checked operations until a later setup succeeds.
     */
    private static boolean setupSuccessful = false;

    /**
     * Maps response codes to their constant names. For example, 7 gives "ITEM_ALREADY_OWNED", and
     * any code outside -3..8 gives "UNKNOWN".
     */
    private static String responseCodeToString(int responseCode) {
        switch(responseCode) {
            case -3: return "SERVICE_TIMEOUT";
            case -2: return "FEATURE_NOT_SUPPORTED";
            case -1: return "SERVICE_DISCONNECTED";
            case 0: return "OK";
            case 1: return "USER_CANCELED";
            case 2: return "SERVICE_UNAVAILABLE";
            case 3: return "BILLING_UNAVAILABLE";
            case 4: return "ITEM_UNAVAILABLE";
            case 5: return "DEVELOPER_ERROR";
            case 6: return "ERROR";
            case 7: return "ITEM_ALREADY_OWNED";
            case 8: return "ITEM_NOT_OWNED";
            default: return "UNKNOWN";
        }
    }

    /**
     * Example: code 0 with debug message "done" gives "OK done"; a null result gives "null".
     */
    public static String describeResult(BillingResult result) {
        if (result == null) {
            return "null";
        }

        return responseCodeToString(result.getResponseCode()) + " " + result.getDebugMessage();
    }

    /**
     * Connect to the billing service.
     *
     * @param context application context
     * @param listener listener to be called when setup is finished
     */
    public static void connect(final Context context, final SetupListener listener) {
        // Runs on the executor, so connect returns at once. The listener is called later: from the
        // executor thread when the client is already set up, otherwise from the client's setup
        // callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (instance == null) {
                    instance = new BillingManager();
                }

                // Both checks are needed. A ready client whose last setup failed is set up again,
                // and so is a client that is not ready even though the flag is true.
                if (instance.isReady() && setupSuccessful) {
                    listener.onSetupFinished(instance, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
                } else {
                    instance.setUp(context, listener);
                }
            }
        });

    }

    /**
     * Called when the setup of the billing client has finished, regardless of result.
     */
    public interface SetupListener {
        void onSetupFinished(BillingManager billingManager, BillingResult result);
    }

    private void setUp(Context context, final SetupListener listener) {

        // The client is built once, with this object as its purchase-update listener. Later calls
        // only restart its connection.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        billingClient.startConnection(new BillingSetupStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                boolean isResultOk = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // Overwrites the shared flag on every setup result, including reconnects.
                setupSuccessful = isResultOk;
                if (!isResultOk) {
                    // Oh noes, there was a problem.
                    Logger2.error("IAP", "Problem setting up in-app billing: " + result);
                }
                // Passes the shared instance, which is this object because setUp is only called on
                // instance.
                listener.onSetupFinished(instance, result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; setupSuccessful keeps its last value and no reconnect is started
                // here.
                Logger2.warning("IAP", "billing service disconnected.");
            }
        });
    }

    /**
     * Shows an error dialog.
     *
     * @param activity will host the dialog
     * @param listener called when the return button is tapped
     */
    public static void showErrorDialog(Activity activity, BillingResult billingResult, DialogInterface.OnClickListener listener) {
        // Used when no result is given; responseCodeToString maps 6 to "ERROR".
        int errorCode = 6;   // a generic error code
        if (billingResult != null) errorCode = billingResult.getResponseCode();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the dialog closes only through the OK button, which also runs
        // listener.
        builder.setTitle(commonresources.StringIds.BILLING_ERROR_TITLE)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(responseCodeToString(errorCode))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener);
        builder.show();
    }

    /**
     * @param result final outcome of the purchase
     * @param purchases the purchases of the update, may be null
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        new StringBuilder().append(describeResult(result)).append(", purchase: ")
                .append(purchases != null && purchases.size() > 0 ? purchases.get(0).getProducts().get(0) : "unknown");

        // Logs the debug message of every update under "billing", whether or not a listener is
        // waiting.
        AnalyticsHolder.getInstance().logEvent("billing", result.getDebugMessage());

        // The stored listener gets exactly one update and is then cleared. A later update with no
        // new launch is only logged.
        if (pendingListener != null) {
            pendingListener.onPurchasesUpdated(result, purchases);
            pendingListener = null;
        } else {
            String productId = "empty or null";
            // Each step is guarded, so a null or empty list, a null first purchase or a purchase
            // with no products all log "empty or null".
            if (purchases != null && purchases.size() > 0 &&
                purchases.get(0) != null && purchases.get(0).getProducts().size() > 0) {
                productId = purchases.get(0).getProducts().get(0);
            }

            Logger2.warning("IAP", "Called while null listener: "
                    + result.getDebugMessage() + " purchase: "
                    + productId);
        }
    }

    public interface AcknowledgeListener {
        void onAcknowledged(BillingResult result);
    }

    /**
     * Sends an acknowledge request only for a purchase that is not yet acknowledged, and passes
     * the client's result on to listener.
     */
    public void acknowledgePurchase(Purchase purchase, AcknowledgeListener listener) {
        if (!setupSuccessful) {
            // Without a successful setup, the listener is answered at once with DEVELOPER_ERROR
            // and no request is sent.
            listener.onAcknowledged(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                    .setDebugMessage("consume called, but setup unsuccessful").build());
            return;
        }

        if (!purchase.isAcknowledged()) {
            AcknowledgeParams params = AcknowledgeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, new AcknowledgeResponseListener() {
                @Override
                public void onAcknowledgeResponse(BillingResult result) {
                    listener.onAcknowledged(result);
                }
            });
        }
    }

    /**
     * Receives the result of a consume request.
     */
    public interface ConsumeListener {
        void onConsumed(BillingResult result, Purchase purchase);
    }
    public void consumePurchase(Purchase purchase, ConsumeListener listener) {

        if (!setupSuccessful) {
            // Without a successful setup, the listener gets DEVELOPER_ERROR and a null purchase
            // instead of the given one.
            listener.onConsumed(BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                            .setDebugMessage("consume called, but setup unsuccessful").build(),
                    null);
            return;
        }

        AnalyticsHolder.getInstance().logEvent("billing", "consumeRequest");

        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    AnalyticsHolder.getInstance().logEvent("billing", "consumeSuccess");
                }
                else {
                    Logger2.error("IAP", "Error while consuming: " + describeResult(result));
                    AnalyticsHolder.getInstance().logEvent("billing", "consumeFail");
                }

                // Called for success and failure alike, with the purchase passed in rather than
                // the returned token.
                listener.onConsumed(result, purchase);
            }
        };

        billingClient.consumeAsync(params, consumeListener);
    }

    /**
     * Holds the product details queried from the Play Billing service, by product type.
     */
    public static class ProductDetailsMap {
        /**
         * Keyed by "inapp" or "subs". It is concurrent because the query callbacks fill it while
         * the caller waits.
         */
        private final ConcurrentHashMap<String,List<ProductDetails>> productsByType;
        public ProductDetailsMap() {
            productsByType = new ConcurrentHashMap<>();
        }

        /**
         * Scans every type and returns the first exact id match. Returns null when nothing matches
         * or nothing was loaded.
         */
        public ProductDetails findProduct(String productId) {
            for (Map.Entry<String, List<ProductDetails>> sd : productsByType.entrySet()) {
                for (ProductDetails productDetail : sd.getValue()) {
                    if (productDetail.getProductId().equals(productId)) {
                        return productDetail;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Queries the list of available products from Google Play.
     *
     * @param inAppProductIds list of the one-time purchases.
     * @param inAppSubscriptionIds list of the subscriptions.
     * @return {@link ProductDetailsMap} with the product details for each product type
     * @throws BillingException when setup was unsuccessful or none of the queries succeeded
     */
    public ProductDetailsMap queryProducts(List<String> inAppProductIds, List<String> inAppSubscriptionIds) throws BillingException {
        if (!setupSuccessful) {
            throw new BillingException("prior call to setup failed");
        }

        try {
            final ProductDetailsMap result = new ProductDetailsMap();
            // One count per product type. A type with no ids counts down at once, so the wait ends
            // when both types are settled.
            final CountDownLatch latch = new CountDownLatch(2);
            final Map<String, BillingResult> statuses = new HashMap<>(2);

            for (final String skuType : new String[] { "inapp", "subs" }) {
                List<String> ids = skuType.equals("inapp") ? inAppProductIds : inAppSubscriptionIds;
                if (ids.isEmpty()) {
                    latch.countDown();
                    continue;
                }
                querySkuDetails(ids, skuType, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> details) {
                        try {
                            // Every response is recorded, OK or not, so the error text can list
                            // them all.
                            statuses.put(skuType, billingResult);
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                result.productsByType.put(skuType, details);
                            }
                        } finally {
                            // In finally, so the latch is counted down even if storing the result
                            // throws.
                            latch.countDown();
                        }
                    }
                });
            }

            // Blocks the calling thread for at most 60 seconds; false means at least one callback
            // had not arrived.
            boolean allReceived = latch.await(60, TimeUnit.SECONDS);

            BillingResult inApp = statuses.get("inapp");
            BillingResult subs = statuses.get("subs");

            // Throws only if both types failed. A type fails when it had no ids, no recorded
            // status or a non-OK code, and a timeout also fails the in-app side. Example:
            // BillingActivity passes one in-app id and no subscription ids. The second half is
            // then always true, so the call throws exactly when the in-app query timed out or was
            // not OK.
            if (    (     !allReceived
                    || inAppProductIds.isEmpty()
                    || !statuses.containsKey("inapp")
                    || (inApp == null)
                    || (inApp.getResponseCode() != BillingClient.BillingResponseCode.OK))
                    &&
                    (     inAppSubscriptionIds.isEmpty()
                    || !statuses.containsKey("subs")
                    || (subs == null)
                    || (subs.getResponseCode() != BillingClient.BillingResponseCode.OK))) {
                // Gives a message such as "finished in time. inapp 6 msg", built from each
                // recorded status.
                StringBuilder error = new StringBuilder(allReceived ? "finished in time. " : "timed-out! ");
                statuses.forEach(new BiConsumer<String, BillingResult>() {
                    @Override
                    public void accept(String key, BillingResult value) {
                        appendResult(error, key, value);
                    }
                });
                throw new BillingException("Could not get products. " + error.toString());
            }
            return result;
        }
        catch (Throwable t) {
            // Also wraps the BillingException thrown above and any InterruptedException from the
            // wait, keeping only the message.
            throw new BillingException(t.getMessage());
        }
    }

    public static class PurchaseHistory {
        /**
         * Keyed by product type; holds only the types whose query succeeded.
         */
        private final Map<String, List<Purchase>> purchasesByType;
        public PurchaseHistory() {
            purchasesByType = new HashMap<>();
        }

        /**
         * Returns the first purchase whose product list contains the id. With several matches,
         * HashMap iteration order decides which one comes first.
         */
        public Purchase findPurchase(String productId) {
            for (Map.Entry<String, List<Purchase>> purchasesByType : purchasesByType.entrySet()) {
                for (Purchase purchase : purchasesByType.getValue()) {
                    if (purchase.getProducts().contains(productId)) {
                        return purchase;
                    }
                }
            }

            return null;
        }

        public boolean containsProduct(String productId) {
            return findPurchase(productId) != null;
        }

        /**
         * Counts the stored product types, not purchases. For example, it gives 2 after both
         * queries succeed, even when there are no purchases.
         */
        public int size2() {
            return purchasesByType.size();
        }

        /**
         * Builds a new list on each call, combining the purchases of all stored types.
         */
        public List<Purchase> getPurchases() {
            List<Purchase> all = new ArrayList<>();
            for (List<Purchase> purchases : purchasesByType.values()) {
                all.addAll(purchases);
            }
            return all;
        }
    }

    public PurchaseHistory queryPurchases() throws BillingException {
        if (!setupSuccessful) {
            throw new BillingException("prior call to setup failed");
        }

        try {
            final PurchaseHistory history = new PurchaseHistory();
            // Both types are always queried, so the latch needs two responses.
            final CountDownLatch latch = new CountDownLatch(2);
            final StringBuilder errors = new StringBuilder();

            for (final String skuType : new String[] { "inapp", "subs" }) {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // A failed type leaves no entry in the history and adds its reason to
                            // errors.
                            errors.append("Could not get purchases for: ").append(skuType).append(" reason: ").append(billingResult.getDebugMessage());
                        } else {
                            history.purchasesByType.put(skuType, purchases);
                        }
                        latch.countDown();
                    }
                });
            }

            boolean completed;
            try {
                completed = latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new BillingException("Interrupted while waiting for purchases. " + e.getMessage());
            }

            // Succeeds only when both responses arrived within 60 seconds and neither one was an
            // error.
            if (completed && errors.length()<=0) {
                // all is well!
            } else {
                throw new BillingException("Could not get purchases. Timeout waiting for purchase list, error: " + errors.toString());
            }
            return history;
        }
        catch (Throwable t) {
            // Also catches the BillingExceptions thrown above and rewraps them with the same
            // message.
            throw new BillingException(t.getMessage());
        }
    }

    /**
     * Queries the product details of the given product IDs of one product type.
     */
    private void querySkuDetails(List<String> ids, String type, SkuDetailsResponseListener listener) {
        // Builds one Product entry per id, all with the same type. Callers skip empty id lists.
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (String id : ids) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(type)
                    .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build();

        // Forwards the client's response unchanged to the caller's listener.
        billingClient.queryProductDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
            }
        });
    }

    /**
     * Appends "type code message", for example "inapp 6 msg", with no separator between successive
     * entries.
     */
    private static void appendResult(StringBuilder buffer, String skuType, BillingResult billingResult) {
        buffer.append(skuType).append(" ").append(billingResult.getResponseCode())
                .append(" ").append(billingResult.getDebugMessage());
    }

    public boolean isReady() {
        // False before the first setUp, when no client exists yet.
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Launches the purchase flow.
     *
     * @param activity
     * @param productDetails
     * @param purchasesUpdatedListener
     * @throws BillingException
     */
    public void launchPurchaseFlow(Activity activity, ProductDetails productDetails, PurchasesUpdatedListener purchasesUpdatedListener) throws BillingException {
        if (!setupSuccessful) {
            throw new BillingException("prior call to setup failed");
        }

        // Stored before the launch so the update from this flow reaches the caller's listener
        // through onPurchasesUpdated. A later launch replaces it.
        pendingListener = purchasesUpdatedListener;

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

        // The offer token for subscriptions.
        if (productDetails.getProductType().equals("subs")) {
            // Subscriptions need an offer token; the token of the first offer is used.
            productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Arrays.asList(
                        productDetailsParamsBuilder.build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Cleared when the launch is refused, so no later update is routed to this caller.
            pendingListener = null;
            throw new BillingException(result.getDebugMessage());
        }
    }
}
