package com.ixneren.slideshow;

/**
 * Drawables of the duration slider's markers.
 */
public final class ShapeType {
    public static final int musicMarker = R.drawable.music_marker;
    public static final int paywallMarker = R.drawable.paywall_marker;
}
