// Stand-in for Google Analytics' HitBuilders: builds hits as plain parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        /** Sets the event category. */
        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        /** Sets the event action. */
        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> build() {
            params.put("&t", "event");
            // Returns the builder's own map, so later setter calls change it; the library returns
            // a copy.
            return params;
        }
    }

    public static class ScreenViewBuilder {
        /** Builds the hit. */
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
