/*
 * Stand-in for Google Mobile Ads' banner sizes (the ad service is not rebuilt here): the two sizes
 * the app asks for, as plain markers.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
