// Stand-in for Google Play services analytics (not served here): only what the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Builds an event hit under the measurement keys &ec, &ea, &el and &ev. */
    public static class EventBuilder {

        private final Map<String, String> mMap = new HashMap<String, String>();

        public EventBuilder() {
            mMap.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mMap.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mMap.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mMap.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mMap.put("&ev", Long.toString(value));
            return this;
        }

        /** Returns a new mutable map of the hit; the callers reuse and overwrite it. */
        public Map<String, String> build() {
            return new HashMap<String, String>(mMap);
        }
    }
}
