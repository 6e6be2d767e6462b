/*
 * More's last row: offers the purchase that removes the ads (Helper.ITEM_ONE_ID) through Google
 * Play's billing client. Only an owned purchase, found when the screen opens or bought here, sets
 * the RemAds preference that Rss, Pin and ForumMessage read; its token is kept under
 * Helper.PURCHASE_TOKEN.
 */
package com.sellevan.pregnancy;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * The activity is both the screen and the billing client's purchase listener, so new purchases and
 * the owned purchases found at startup reach the same handler.
 */
public class Premium extends AppCompatActivity implements PurchasesUpdatedListener {
    public Toolbar toolbar;
    public BillingClient billingClient;
    public TextView status;
    public View buy;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.prem_upd));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        status = (TextView) findViewById(R.id.status);
        buy = findViewById(R.id.buy);
        // The listener reads billingClient only when clicked, which can only happen after onCreate
        // has assigned it further down.
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingClient.launchBillingFlow(Premium.this, BillingFlowParams.newBuilder()
                        .setSku(Helper.ITEM_ONE_ID).setType(BillingClient.SkuType.INAPP).build());
            }
        });
        // Runs before the billing connection, so the screen first reflects the stored preference
        // and is refreshed after every purchase update.
        show();

        // setListener(this) sends the results of launchBillingFlow to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Owned in-app purchases go through the same handler, so a purchase made
                    // earlier sets RemAds just like one made here.
                    Purchase.PurchasesResult owned = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    onPurchasesUpdated(owned.getResponseCode(), owned.getPurchasesList());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Example: OK with a list holding only some other SKU writes nothing, and show() keeps the
        // offer.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Every matching purchase overwrites the stored token, so the last one in the list
                // wins.
                if (Helper.ITEM_ONE_ID.equals(purchase.getSku())) {
                    // RemAds goes to the default preferences, while the token goes to the separate
                    // Helper.SHARED_PREF file.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("RemAds", 1).apply();
                    getSharedPreferences(Helper.SHARED_PREF, MODE_PRIVATE).edit()
                            .putString(Helper.PURCHASE_TOKEN, purchase.getPurchaseToken()).apply();
                }
            }
        } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED) {
            Helper.displayMessage(this, getString(R.string.prem_unavailable));
        }
        // Reached on every path, so the button and text always match RemAds after an update.
        show();
    }

    /** Ads removed: a thank-you and no buy button; otherwise the offer. */
    public void show() {
        // Any non-zero value counts as paid, and a missing key reads as 0.
        boolean paid = PreferenceManager.getDefaultSharedPreferences(this).getInt("RemAds", 0) != 0;
        status.setText(paid ? R.string.prem_done : R.string.prem_offer);
        buy.setVisibility(paid ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection opened in onCreate when the screen is destroyed.
        billingClient.endConnection();
    }
}
