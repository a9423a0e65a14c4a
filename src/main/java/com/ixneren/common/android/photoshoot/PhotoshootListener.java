/*
 * Callback that receives the groups found by PhotoshootDetector, along with whether this is the
 * first scan and whether the groups come from the historic walk, and returns the notification to
 * show (or null).
 */
package com.ixneren.common.android.photoshoot;

import notifications.NotificationContent;

import java.util.List;

public interface PhotoshootListener {
    NotificationContent onPhotoshootsFound(List photoshoots, boolean isFirstTimeScan, boolean isHistoric);
}
