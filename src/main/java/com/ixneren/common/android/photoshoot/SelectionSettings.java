/*
 * Holds mutable public defaults for selection: a one-hour time window, bursts of up to four, on by
 * default, and a five-second minimum duration.
 */
package com.ixneren.common.android.photoshoot;

import java.util.concurrent.TimeUnit;

/**
 * Selection settings for results photoshoot
 */
public class SelectionSettings {
    public long timeWindowMillis = TimeUnit.HOURS.toMillis(1);
    public int maxBurstSize = 4;
    public boolean enabled = true;
    public int minDurationMillis = 5 * 1000;
}
