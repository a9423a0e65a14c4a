// Stand-in for Play Billing's ConsumeResponseListener (the tree's moved copy in package billingapi).
package billingapi;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
