/*
 * Stand-in for Google Play's billing library (a billing service is not rebuilt here): the client
 * connects, knows of no purchase and ends every purchase flow unpaid (ITEM_UNAVAILABLE). Only the
 * members the app calls, under their real names.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public abstract class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void endConnection();

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new Unpaid(listener);
        }
    }

    /** The store as it stands here: nothing is owned and nothing can be bought. */
    private static final class Unpaid extends BillingClient {
        private final PurchasesUpdatedListener listener;

        Unpaid(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
            return BillingResponse.ITEM_UNAVAILABLE;
        }

        @Override
        public void endConnection() {
        }
    }
}
