// Stand-in for Play Billing's Purchase: the products bought, the purchase token, state, time and
// whether it was acknowledged. d() is the obfuscated name the code calls for getProducts(); b() is
// printed by the code as the purchase "status" and gives the state's name; c() (result unused by
// the code) gives the purchase as JSON text.
// The stand-in client reports no purchases; only a test builds one (public constructor, for tests
// only) and registers it with BillingClient.addTestPurchase.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private volatile boolean acknowledged;

    /** For tests only: nothing in the app creates a purchase. */
    public Purchase(List<String> products, String purchaseToken, int purchaseState, long purchaseTime,
            boolean acknowledged) {
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
    }

    public List<String> d() {
        return getProducts();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String b() {
        switch (purchaseState) {
            case PurchaseState.PURCHASED: return "PURCHASED";
            case PurchaseState.PENDING: return "PENDING";
            default: return "UNSPECIFIED_STATE";
        }
    }

    public String c() {
        try {
            return new JSONObject()
                    .put("productIds", new JSONArray(products))
                    .put("purchaseToken", purchaseToken)
                    .put("purchaseState", purchaseState)
                    .put("purchaseTime", purchaseTime)
                    .put("acknowledged", acknowledged)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + c();
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
