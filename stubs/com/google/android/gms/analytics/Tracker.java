// Stand-in for Google Analytics' Tracker: accepts every hit and sends nothing; like the SDK's
// dry run, it logs each hit (tag "GAv4", verbose).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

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
        Log.v("GAv4", "Hit: " + new TreeMap<>(hit));
    }
}
