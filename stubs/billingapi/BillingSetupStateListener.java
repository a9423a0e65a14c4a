// Stand-in for Play Billing's BillingClientStateListener (the tree's moved copy in package billingapi).
package billingapi;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
