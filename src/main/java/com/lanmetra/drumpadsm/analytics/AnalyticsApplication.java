/*
 * Sets up process-wide services once at startup: OneSignal push, the PRDownloader download manager
 * and vector drawables from resources. It also builds a single Google Analytics tracker lazily, on
 * the first call to getTracker, and reuses it afterwards.
 */
package com.lanmetra.drumpadsm.analytics;

import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.downloader.PRDownloader;
import com.lanmetra.drumpadsm.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

public class AnalyticsApplication extends MultiDexApplication {

    private Tracker tracker;

    /**
     * Synchronized so that two threads calling this for the first time cannot both see null and
     * build two trackers; the tracker is configured from the global_tracker XML resource.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.startInit(this).init();

        PRDownloader.initialize(getApplicationContext());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
