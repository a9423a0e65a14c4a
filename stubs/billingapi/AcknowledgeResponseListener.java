// Stand-in for Play Billing's AcknowledgeResponseListener (the tree's moved copy in package billingapi).
package billingapi;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgeResponseListener {
    void onAcknowledgeResponse(BillingResult result);
}
