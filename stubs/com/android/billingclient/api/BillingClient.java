// Stand-in for Play Billing's BillingClient. There is no Play store here, so it answers unpaid:
// the connection is set up OK, purchases are queried as an empty list, product details with
// BILLING_UNAVAILABLE (the store lists no products here, so the app's own "billing unavailable"
// paths run), and launchBillingFlow fails with BILLING_UNAVAILABLE. Acknowledge and consume answer
// ITEM_NOT_OWNED. Results are given on the calling thread (BillingManager waits on its own
// thread for them).
// Only a test's own call can put products or a purchase in: addTestProduct / addTestPurchase /
// clearTestData, for tests only; nothing in the app calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import billingapi.AcknowledgeParams;
import billingapi.AcknowledgeResponseListener;
import billingapi.BillingSetupStateListener;
import billingapi.ConsumeParams;
import billingapi.ConsumeResponseListener;
import billingapi.PurchasesResponseListener;
import billingapi.PurchasesUpdatedListener;
import billingapi.QueryPurchasesParams;
import billingapi.SkuDetailsResponseListener;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    // Test data, set only by tests: products and owned purchases, by product type.
    private static final List<ProductDetails> testProducts = new CopyOnWriteArrayList<>();
    private static final Map<String, List<Purchase>> testPurchases = new ConcurrentHashMap<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: makes queryProductDetailsAsync answer this product when it is asked for. */
    public static void addTestProduct(ProductDetails productDetails) {
        testProducts.add(productDetails);
    }

    /**
     * For tests only: makes queryPurchasesAsync report this purchase as owned (productType "inapp"
     * or "subs"), and launchBillingFlow for one of its products complete with it.
     */
    public static void addTestPurchase(String productType, Purchase purchase) {
        testPurchases.computeIfAbsent(productType, k -> new CopyOnWriteArrayList<>()).add(purchase);
    }

    /** For tests only: removes what addTestProduct and addTestPurchase put in. */
    public static void clearTestData() {
        testProducts.clear();
        testPurchases.clear();
    }

    public void startConnection(BillingSetupStateListener setupListener) {
        connected = true;
        setupListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return connected;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
            Purchase purchase = findPurchaseOf(p.getProductDetails().getProductId());
            if (purchase != null) {
                if (listener != null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                            Collections.singletonList(purchase));
                }
                return result(BillingResponseCode.OK, "");
            }
        }
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device");
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgeResponseListener responseListener) {
        Purchase purchase = findPurchaseByToken(params.getPurchaseToken());
        if (purchase == null) {
            responseListener.onAcknowledgeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user"));
            return;
        }
        purchase.setAcknowledged();
        responseListener.onAcknowledgeResponse(result(BillingResponseCode.OK, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = findPurchaseByToken(params.getPurchaseToken());
        if (purchase == null) {
            responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user"),
                    params.getPurchaseToken());
            return;
        }
        for (List<Purchase> purchases : testPurchases.values()) {
            purchases.remove(purchase);
        }
        responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = testPurchases.get(params.getProductType());
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""),
                owned == null ? new ArrayList<Purchase>() : new ArrayList<>(owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            for (ProductDetails details : testProducts) {
                if (details.getProductId().equals(product.getProductId())
                        && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(testProducts.isEmpty()
                ? result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device")
                : result(BillingResponseCode.OK, ""), found);
    }

    private static Purchase findPurchaseOf(String productId) {
        for (List<Purchase> purchases : testPurchases.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(productId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static Purchase findPurchaseByToken(String purchaseToken) {
        for (List<Purchase> purchases : testPurchases.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
