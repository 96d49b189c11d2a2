// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient.api, 3.x API):
// the product to buy and, for a subscription change, the old purchase and the proration mode.
package com.android.billingclient.api;

/**
 * Builders fill one shared params object, and build() hands back that same object, so setters
 * called after build() also change params already built.
 */
public class BillingFlowParams {
    private SkuDetails skuDetails;
    private SubscriptionUpdateParams subscriptionUpdateParams;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public SubscriptionUpdateParams getSubscriptionUpdateParams() {
        return subscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams updateParams) {
            params.subscriptionUpdateParams = updateParams;
            return this;
        }

        /**
         * Nothing is checked here: params without SkuDetails build fine, where Play Billing's
         * build() throws IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    public static class SubscriptionUpdateParams {
        private String oldSkuPurchaseToken;
        private int replaceSkusProrationMode;

        public String getOldSkuPurchaseToken() {
            return oldSkuPurchaseToken;
        }

        public int getReplaceSkusProrationMode() {
            return replaceSkusProrationMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            public Builder setOldSkuPurchaseToken(String token) {
                params.oldSkuPurchaseToken = token;
                return this;
            }

            public Builder setReplaceSkusProrationMode(int mode) {
                params.replaceSkusProrationMode = mode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return params;
            }
        }
    }
}
