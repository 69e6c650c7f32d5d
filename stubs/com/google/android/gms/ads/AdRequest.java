// Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request; test device ids are accepted and dropped.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        /** Adds a test device id. */
        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
