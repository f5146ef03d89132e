// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing; the Play Store's
// billing service is not rebuilt here). It connects, describes every product it is asked for, and
// answers unpaid: a purchase flow ends as cancelled and queries return no purchase, except a purchase
// that a test hands it through handPurchaseForTest. Results come on the main thread, as from the real
// client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** Values as in the real API. */
    public @interface BillingResponseCode {
        /**
         * Only these codes exist here; Play Billing also has FEATURE_NOT_SUPPORTED (-2) and
         * ITEM_NOT_OWNED (8), among others.
         */
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds even with no listener set, whereas Play Billing's build throws without a
         * purchases-updated listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** A purchase handed over by a test, with its product type. */
    private static class HandedPurchase {
        final String productType;
        final Purchase purchase;

        HandedPurchase(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    private static final List<HandedPurchase> handedPurchases = Collections.synchronizedList(new ArrayList<HandedPurchase>());

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: hands the billing service a purchase of the given product type ("inapp" or
     * "subs"), as if it had been paid. Queries of that type return it, and a purchase flow for one of
     * its products delivers it, until it is consumed.
     */
    public static void handPurchaseForTest(String productType, Purchase purchase) {
        handedPurchases.add(new HandedPurchase(productType, purchase));
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK and onBillingServiceDisconnected is never called, unlike
                // Play Billing, whose connection to the Play Store can fail or drop.
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature reports OK, unlike Play Billing, which answers FEATURE_NOT_SUPPORTED where
        // the device lacks the feature.
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (handedPurchases) {
            for (HandedPurchase handed : handedPurchases) {
                if (handed.productType.equals(params.getProductType())) purchases.add(handed.purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    /** No payment can be taken here: the flow ends as cancelled unless a test handed a purchase of the product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase delivered = null;
        synchronized (handedPurchases) {
            for (HandedPurchase handed : handedPurchases) {
                for (BillingFlowParams.ProductDetailsParams productParams : params.getProductDetailsParamsList()) {
                    if (handed.purchase.getProducts().contains(productParams.getProductDetails().getProductId())) {
                        delivered = handed.purchase;
                    }
                }
            }
        }
        final List<Purchase> purchases = delivered == null ? null : Collections.singletonList(delivered);
        final BillingResult result = delivered == null
                ? new BillingResult(BillingResponseCode.USER_CANCELED, "No payment is taken here.")
                : new BillingResult(BillingResponseCode.OK, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This reports OK but changes no handed purchase, so later queries still show that
                // purchase's own acknowledged flag; Play Billing records the acknowledgement.
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        synchronized (handedPurchases) {
            for (int i = handedPurchases.size() - 1; i >= 0; i--) {
                if (token.equals(handedPurchases.get(i).purchase.getPurchaseToken())) handedPurchases.remove(i);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The result is OK even when no handed purchase has this token, where Play Billing
                // reports the item as not owned.
                listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token);
            }
        });
    }
}
