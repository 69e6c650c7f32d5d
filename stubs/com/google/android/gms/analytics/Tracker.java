// Stand-in for Google Analytics' Tracker: hits and screen names are accepted and dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /** Sends a hit. */
    public void send(Map<String, String> hit) {
    }

    /** Sets the screen name for later hits. */
    public void setScreenName(String name) {
    }
}
