// Stand-in for Google Analytics' GoogleAnalytics: hands out Trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        // Fresh object each call, unlike the SDK's singleton.
        return new GoogleAnalytics();
    }

    /** The tracker config resource is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
