// Stand-in for Google Analytics' Tracker: keeps sent hits and the screen name in memory, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    String screenName;

    Tracker() {
    }

    /** Send: stores a copy of the hit, tagged with the current screen name if one is set. */
    public synchronized void a(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        if (screenName != null) {
            copy.put("&cd", screenName);
        }
        hits.add(copy);
    }

    /** Sets the screen name for later hits. */
    public synchronized void a(String name) {
        screenName = name;
    }
}
