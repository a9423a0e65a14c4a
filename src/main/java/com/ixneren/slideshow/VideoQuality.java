package com.ixneren.slideshow;

/**
 * The export quality the user picked. Its id is kept in the preferences, its code in the render
 * config string of an exported slideshow.
 */
public enum VideoQuality {
    HIGH_QUALITY("high", 1),
    STANDARD_QUALITY("standard", 2),
    SMALL_SIZE("small", 3);

    private final String id;
    private final int code;

    VideoQuality(String id, int code) {
        this.id = id;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown id gives STANDARD_QUALITY.
     */
    public static VideoQuality fromId(String id) {
        for (VideoQuality quality : values()) {
            if (quality.id.equals(id)) {
                return quality;
            }
        }
        return STANDARD_QUALITY;
    }
}
