// Stand-in for Play Billing's PurchasesResponseListener (the tree's moved copy in package billingapi).
package billingapi;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
