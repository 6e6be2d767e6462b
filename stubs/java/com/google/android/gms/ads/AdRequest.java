/*
 * Stand-in for Google Mobile Ads' ad request (the ad service is not rebuilt here): a builder that
 * takes the test devices and gender the app gives; nothing is sent anywhere.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int GENDER_FEMALE = 2;

    public static class Builder {
        public Builder addTestDevice(String device) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
