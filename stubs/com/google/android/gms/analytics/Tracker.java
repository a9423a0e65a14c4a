// Stand-in for Google Analytics' Tracker: accepts every hit and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void setSampleRate(double sampleRate) {
    }

    public void setReferrer(String referrer) {
    }

    public void send(Map<String, String> hit) {
    }
}
