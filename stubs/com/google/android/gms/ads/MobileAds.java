// Stand-in for the Google Mobile Ads SDK's MobileAds: initialize only remembers the app id.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    static volatile String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
