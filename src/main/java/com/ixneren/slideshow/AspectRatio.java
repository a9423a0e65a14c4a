/*
 * Maps each supported frame shape to its id string, its width-to-height ratio and one video
 * profile per quality level. The constructor fills an EnumMap keyed by quality, so getProfile is a
 * direct lookup. fromId turns a stored id back into its constant.
 */
package com.ixneren.slideshow;

import com.ixneren.common.android.ReporterHolder;
import com.ixneren.video.rendering.VideoProfile;

import com.ixneren.slideshow.VideoQuality;

import java.util.EnumMap;

public enum AspectRatio {

    /**
     * Profiles follow the id and ratio in the order high, standard, small. For example, RATIO_16x9
     * maps STANDARD_QUALITY to the 1280x720 profile.
     */
    RATIO_1x1("1x1", 1f, VideoProfile.V1080x1080_10Mbps, VideoProfile.V800x800_4Mbps, VideoProfile.V640x640_2Mbps),
    RATIO_4x3("4x3", 4f/3f, VideoProfile.V1024x768_8Mbps, VideoProfile.V800x600_4Mbps, VideoProfile.V480x360_2Mbps),
    RATIO_16x9("16x9", 16f/9f, VideoProfile.V1920x1080_17Mbps, VideoProfile.V1280x720_8Mbps, VideoProfile.V640x360_2Mbps),
    RATIO_3x4("3x4", 3f/4f, VideoProfile.V768x1024_8Mbps, VideoProfile.V600x800_4Mbps, VideoProfile.V360x480_2Mbps),
    RATIO_9x16("9x16", 9f/16f, VideoProfile.V1080x1920_17Mbps, VideoProfile.V720x1280_8Mbps, VideoProfile.V360x640_2Mbps);

    private String ratioId;
    /**
     * Width over height, for example 9x16 gives 0.5625.
     */
    private float ratio;
    private EnumMap<VideoQuality, VideoProfile> profiles = new EnumMap<VideoQuality, VideoProfile>(VideoQuality.class);

    AspectRatio(String ratioId, float ratio, VideoProfile highQuality, VideoProfile standardQuality, VideoProfile smallSize) {
        this.ratioId = ratioId;
        this.ratio = ratio;
        this.profiles.put(VideoQuality.HIGH_QUALITY, highQuality);
        this.profiles.put(VideoQuality.STANDARD_QUALITY, standardQuality);
        this.profiles.put(VideoQuality.SMALL_SIZE, smallSize);
    }

    /**
     * A null id falls back to 1:1, but an unknown non-null id is reported and yields null, so
     * callers must handle a null result.
     */
    public static AspectRatio fromId(String ratioId) {
        if (ratioId == null) {
            return AspectRatio.RATIO_1x1; // if we don't have any information default to 1:1
        }

        for (AspectRatio ratio : AspectRatio.values()) {
            if (ratio.ratioId.equals(ratioId)) {
                return ratio;
            }
        }

        ReporterHolder.getReporter().reportError("Didn't find aspect ratio for id [" + ratioId + "]");
        return null;
    }

    public String getRatioId() {
        return ratioId;
    }

    public float getRatio() {
        return ratio;
    }

    public VideoProfile getProfile(VideoQuality quality) {
        return profiles.get(quality);
    }

}
