/*
 * Stand-in for Google Mobile Ads' AdRequest: the request a banner loads, with its test devices
 * and the targeted gender kept.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final List<String> testDevices;
    final int gender;

    AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        gender = builder.gender;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private int gender;

        public Builder addTestDevice(String device) {
            testDevices.add(device);
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
