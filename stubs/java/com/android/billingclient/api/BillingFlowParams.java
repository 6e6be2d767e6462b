/* Stand-in for Google Play's billing library: what a purchase flow is to buy. */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku, type;

    public String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        /**
         * Kept but never read here; the library exposes it through getSkuType.
         */
        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
