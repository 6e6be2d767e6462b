/*
 * Stand-in for Google Mobile Ads' ad listener: the two callbacks the app overrides, doing nothing
 * by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
