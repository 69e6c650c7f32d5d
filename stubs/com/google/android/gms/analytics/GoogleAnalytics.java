// Stand-in for Google Analytics' GoogleAnalytics: a process-wide singleton that hands out in-memory Trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker config resource is not read; every tracker starts empty. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
