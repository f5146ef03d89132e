// Stand-in for Play Billing's ProductDetails (com.android.billingclient:billing; the billing service is
// not rebuilt here): describes a product by its id. A one-time product costs $0.99; a subscription
// has two offers, the base plans "yearly" at $14.99 and "monthly" at $1.99 (in that order).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        // The id doubles as the name, whereas Play Billing gives the name set for the product in
        // the Play Console.
        return productId;
    }

    /** Null for a subscription, as in the real API. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(productType)) return null;
        return new OneTimePurchaseOfferDetails("$0.99");
    }

    /** Null for a one-time product, as in the real API. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(productType)) return null;
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        // Tokens here are the id plus ":yearly" or ":monthly", whereas Play Billing hands out
        // opaque token strings.
        offers.add(new SubscriptionOfferDetails("yearly", productId + ":yearly",
                new PricingPhases(Collections.singletonList(new PricingPhase(14990000L, "$14.99")))));
        offers.add(new SubscriptionOfferDetails("monthly", productId + ":monthly",
                new PricingPhases(Collections.singletonList(new PricingPhase(1990000L, "$1.99")))));
        return offers;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** Null: the base plan carries no special offer. */
        public String getOfferId() {
            return null;
        }

        public List<String> getOfferTags() {
            return new ArrayList<>();
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {
        private final long priceAmountMicros;
        private final String formattedPrice;

        PricingPhase(long priceAmountMicros, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
