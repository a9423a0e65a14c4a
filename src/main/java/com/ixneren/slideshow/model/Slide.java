package com.ixneren.slideshow.model;

import com.google.gson.Gson;
import com.ixneren.common.android.media.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * One slide of a {@link Slideshow}: a background image or video, the images on top of it, an
 * optional title, its duration and its entry transition. Saved with Gson; the field names are the
 * JSON keys.
 */
public class Slide {

    public enum SlideType {
        PHOTO,
        PHOTO_WITH_TITLE,
        VIDEO
    }

    private Image background;
    private List<Image> topImages = new ArrayList<>();
    private SlideTitle title;
    /** -1 means unset. */
    private int durationMs = -1;
    /** The duration the user chose, or -1 when the duration is automatic. */
    private int userPreferredDurationMs = -1;
    private String entryTransitionId;
    private boolean allowPanAndZoom = true;
    /** Relative pan-and-zoom centre; -1 means unset. */
    private float panAndZoomCenterX = -1;
    private float panAndZoomCenterY = -1;

    public Slide() {
    }

    /**
     * A deep copy: background, top images and title are copied too.
     */
    @Override
    public Slide clone() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), Slide.class);
    }

    public Image getBackground() {
        return background;
    }

    public void setBackground(Image background) {
        this.background = background;
    }

    /**
     * Returns the live list; changes to it change this slide.
     */
    public List<Image> getTopImages() {
        return topImages;
    }

    public void addTopImage(Image image) {
        topImages.add(image);
    }

    public void removeTopImage(Image image) {
        topImages.remove(image);
    }

    public void clearTopImages() {
        topImages.clear();
    }

    public int getDurationMs() {
        return durationMs;
    }

    /**
     * @param userSet true when the user chose this duration; it is then also kept as the user's
     *                preferred duration.
     */
    public void setDurationMs(int durationMs, boolean userSet) {
        this.durationMs = durationMs;
        if (userSet) {
            this.userPreferredDurationMs = durationMs;
        }
    }

    /**
     * Sets the duration to 0, before the durations are fitted again.
     */
    public void clearDuration() {
        durationMs = 0;
    }

    public int getUserPreferredDurationMs() {
        return userPreferredDurationMs;
    }

    public void resetUserPreferredDurationMs() {
        userPreferredDurationMs = -1;
    }

    /**
     * VIDEO when the background is a video (type 3), PHOTO_WITH_TITLE when the slide has a title,
     * else PHOTO.
     */
    public SlideType getType() {
        if (background != null && background.getType() == 3) {
            return SlideType.VIDEO;
        }
        return title != null ? SlideType.PHOTO_WITH_TITLE : SlideType.PHOTO;
    }

    public SlideTitle getTitle() {
        return title;
    }

    public void setTitle(SlideTitle title) {
        this.title = title;
    }

    public String getEntryTransitionId() {
        return entryTransitionId;
    }

    public void setEntryTransitionId(String entryTransitionId) {
        this.entryTransitionId = entryTransitionId;
    }

    public boolean isAllowPanAndZoom() {
        return allowPanAndZoom;
    }

    public void setAllowPanAndZoom(boolean allowPanAndZoom) {
        this.allowPanAndZoom = allowPanAndZoom;
    }

    public float getPanAndZoomCenterX() {
        return panAndZoomCenterX;
    }

    public float getPanAndZoomCenterY() {
        return panAndZoomCenterY;
    }

    public void setPanAndZoomCenter(float x, float y) {
        panAndZoomCenterX = x;
        panAndZoomCenterY = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Slide)) {
            return false;
        }
        Slide other = (Slide) obj;
        return durationMs == other.durationMs
                && userPreferredDurationMs == other.userPreferredDurationMs
                && allowPanAndZoom == other.allowPanAndZoom
                && panAndZoomCenterX == other.panAndZoomCenterX
                && panAndZoomCenterY == other.panAndZoomCenterY
                && java.util.Objects.equals(background, other.background)
                && java.util.Objects.equals(topImages, other.topImages)
                && java.util.Objects.equals(title, other.title)
                && java.util.Objects.equals(entryTransitionId, other.entryTransitionId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(background, topImages, title, durationMs, userPreferredDurationMs,
                entryTransitionId, allowPanAndZoom, panAndZoomCenterX, panAndZoomCenterY);
    }
}
