// Stand-in for Google Analytics' HitBuilders: builds a hit as a map of its fields (the stand-in
// Tracker sends none).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder() {
            // Fields are keyed here by plain names such as type and category; the library's
            // builders key them by Measurement Protocol parameters, such as &t for the hit type.
            fields.put("type", "event");
        }

        public EventBuilder(String category, String action) {
            this();
            setCategory(category);
            setAction(action);
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        public EventBuilder setNonInteraction(boolean nonInteraction) {
            fields.put("nonInteraction", nonInteraction ? "1" : "0");
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            fields.put("dimension" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public ScreenViewBuilder() {
            fields.put("type", "screenview");
        }

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            fields.put("campaignUrl", url);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
