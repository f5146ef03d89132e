// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient:billing; the billing service is
// not rebuilt here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
