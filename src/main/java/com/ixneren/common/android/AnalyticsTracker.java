/*
 * Wraps Google Analytics in a lazily created singleton with two trackers. The primary tracker is
 * made in the constructor from the resource tracking id and serves sendEvent and sendScreen. The
 * sampled tracker exists only after startSampledTracker and serves every other send method; those
 * methods do nothing before that call. All sends go through the static helpers or through try
 * blocks of their own, which log any Throwable instead of rethrowing it.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    private static final String TAG = "P";

    /**
     * Created by the first getInstance call and never replaced, so any context passed to later
     * calls is ignored.
     */
    private static AnalyticsTracker instance;

    private Tracker tracker;
    private Tracker sampleTracker;
    /**
     * Holds the application context, so a singleton created from an activity does not keep that
     * activity.
     */
    private Context appContext;

    private AnalyticsTracker(Context context) {
        appContext = context.getApplicationContext();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Limits the SDK's own logging to warnings and above.
        analytics.getLogger().setLogLevel(Logger.LogLevel.WARNING);
        try {
            tracker = analytics.newTracker(ResourceIds.AnalyticsResourceIds.trackingId);
            tracker.enableAdvertisingIdCollection(true);
        } catch (Throwable t) {
            ReporterHolder.getReporter().logException(t);
        }
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

    /**
     * Builds and sends one event hit, or drops it when the tracker is null. A null action, label
     * or value is left unset rather than sent. NON_USER_EVENT hits are flagged as non-interaction.
     */
    private static void sendTrackerEvent(Context context, Analytics.EventType eventType, Tracker tracker, String category, String action, String label, Long value) {
        if (tracker != null) {
            try {
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                eventBuilder.setCategory(category);

                if (action != null) {
                    eventBuilder.setAction(action);
                }

                if (label != null) {
                    eventBuilder.setLabel(label);
                }

                if (value != null) {
                    eventBuilder.setValue(value);
                }

                if (eventType == Analytics.EventType.NON_USER_EVENT) {
                    eventBuilder.setNonInteraction(true);
                }

                tracker.send(eventBuilder.build());
            } catch (Throwable t) {
                Logger2.logError(TAG, "GA throw exception ", t);
            }
        }
    }

    /**
     * The screen name is set on the tracker before the hit is sent, because the screen-view
     * builder carries no name of its own.
     */
    private static void sendTrackerScreen(Context context, Tracker tracker, String name) {
        if (tracker != null) {
            try {
                tracker.setScreenName(name);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Throwable t) {
                Logger2.logError(TAG, "GA throw exception ", t);
            }
        }
    }

    /**
     * Creates the sampled tracker, or replaces an earlier one. Unlike the constructor this has no
     * try block, so a failure here reaches the caller.
     */
    public void startSampledTracker(String sampleTrackingId, double sampleRate) {
        sampleTracker = GoogleAnalytics.getInstance(appContext).newTracker(sampleTrackingId);
        sampleTracker.setSampleRate(sampleRate);
        sampleTracker.enableAdvertisingIdCollection(true);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (tracker != null) {
            sendTrackerEvent(appContext, Analytics.EventType.USER_EVENT, tracker, category, action, label, value);
        }
    }

    public void sendScreen(String name) {
        if (tracker != null) {
            sendTrackerScreen(appContext, tracker, name);
        }
    }

    /**
     * Sends an event to the sampled tracker with category experiment_event and action
     * memberId_category. For example, member 7 and category "B" give the action "7_B". memberId is
     * also used as the custom dimension index, with category as its value.
     */
    public void sendExperiment(int memberId, String category) {
        try {
            if (sampleTracker != null) {
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder("experiment_event", String.valueOf(memberId) + "_" + category);
                eventBuilder.setCustomDimension(memberId, category);

                sampleTracker.send(eventBuilder.build());
            }
        } catch (Throwable t) {
            Logger2.logError(TAG, "GA throw exception ", t);
        }

    }

    /**
     * The sendUserEvent overloads pass null for missing arguments, so those fields are left out of
     * the hit. All of them send to the sampled tracker.
     */
    public void sendUserEvent(Analytics.EventType eventType, String category) {
        sendTrackerEvent(appContext, eventType, sampleTracker, category, null, null, null);
    }

    public void sendUserEvent(Analytics.EventType eventType, String category, String action) {
        sendTrackerEvent(appContext, eventType, sampleTracker, category, action, null, null);
    }

    public void sendUserEvent(Analytics.EventType eventType, String category, String action, String label) {
        sendTrackerEvent(appContext, eventType, sampleTracker, category, action, label, null);
    }

    public void sendUserEvent(Analytics.EventType eventType, String category, String action, String label, Long value) {
        sendTrackerEvent(appContext, eventType, sampleTracker, category, action, label, value);
    }

    /**
     * The action string becomes the event category, and no action, label or value is set.
     */
    public void sendUserAction(String action) {
        sendTrackerEvent(appContext, Analytics.EventType.USER_EVENT, sampleTracker, action, null, null, null);
    }

    /**
     * Sets the referrer on the sampled tracker, then sends a screen view whose campaign parameters
     * are parsed from the same referrer URL.
     */
    public void sendReferrer(String referrer) {
        try {
            if (sampleTracker != null) {
                sampleTracker.setReferrer(referrer);
                sampleTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referrer).build());
            }
        } catch (Throwable t) {
            Logger2.logError(TAG, "GA throw exception ", t);
        }
    }

    /**
     * Unlike sendScreen, this reports the screen on the sampled tracker.
     */
    public void trackScreen(String name) {
        sendTrackerScreen(appContext, sampleTracker, name);
    }


}
