// Stand-in for Play Billing's AcknowledgePurchaseParams (com.android.billingclient:billing; the billing
// service is not rebuilt here): every acknowledgement succeeds, so the purchase named is not needed.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        /**
         * This builds even with no token set, whereas Play Billing's build throws without one.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
