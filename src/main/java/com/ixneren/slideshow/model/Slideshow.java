/*
 * Holds one slideshow: its ordered slides and its sound, animation, decorator, background, aspect
 * ratio, overlay slide, voice-over and playback settings, all as plain fields that Gson can fill
 * by reflection. Instances are created only by the two factory methods or by deserialization.
 * createSlideshow stamps the current model version, while createCompatibilitySlideshow takes an
 * older version that SlideshowJson later upgrades. The legacy duration fields feed
 * getLegacySlideDurationMs during that upgrade. clone copies the slides deeply, and equals and
 * hashCode cover every field.
 */
package com.ixneren.slideshow.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.media.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * A video slideshow.
 */
public class Slideshow implements Proguard.Keep {

    /**
     * Stamped by createSlideshow and by SlideshowJson once an upgrade finishes; a loaded slideshow
     * with a lower version goes through the upgrade steps first.
     */
    public static final int CURRENT_SLIDESHOW_MODEL_VERSION = 2;

    public static final int OVERLAY_SLIDE_INDEX = -1;

    /**
     * Also the lower bound that getLegacySlideDurationMs applies to each slide's share of a total
     * duration.
     */
    public static final int MIN_PHOTO_SLIDE_DURATION_MS = 250;
    public static final int MAX_PHOTO_SLIDE_DURATION_MS = 20000;
    /**
     * Also the initial durationValue, the fallback in getAutoPhotoSlideDurationMs and the base for
     * its scaling: 6000 / 3000 doubles a duration for title slides, and 9000 / 3000 triples it for
     * video slides.
     */
    public static final int DEFAULT_PHOTO_SLIDE_DURATION_MS = 3000;

    public static final int MIN_PHOTO_WITH_TITLE_SLIDE_DURATION_MS = 500;
    public static final int DEFAULT_PHOTO_WITH_TITLE_SLIDE_DURATION_MS = 6000;

    public static final int MIN_VIDEO_SLIDE_DURATION_MS = 750;
    public static final int DEFAULT_VIDEO_SLIDE_DURATION_MS = 9000;
    public static final int MAX_VIDEO_SLIDE_DURATION_MS = 60000;

    /**
     * A durationType of 0 means durationValue is the length of each slide; any other value makes
     * durationValue a total length that is split among slides with no duration of their own.
     */
    private static final int LEGACY_DURATION_PER_SLIDE = 0;

    private List<Slide> slides = new ArrayList<>();
    private String title;
    private String soundId;
    private String animationId;
    private String decoratorId;
    private Image customBackgroundImage;
    private int customBackgroundColor;
    private Slide overlaySlide;

    private String aspectRatioId;

    /**
     * Stays 0 when nothing sets it, so the upgrade treats such a slideshow as the oldest model and
     * runs every step.
     */
    private int version = 0;

    private boolean allowPanAndZoomOnImages = true;

    private boolean playSoundEffects = true;

    private int themeColor = -1;

    private String voiceOverFileName;
    private float voiceOverVolume = 0.8f;

    /**
     * Legacy pair read by getLegacySlideDurationMs and set by the legacy JSON parser through the
     * package-private setters.
     */
    private int durationType = LEGACY_DURATION_PER_SLIDE;
    private float durationValue = DEFAULT_PHOTO_SLIDE_DURATION_MS;

    /**
     * Private so that callers must go through a factory that sets the version.
     */
    private Slideshow() {
    }

    /**
     * Leaves every other field at its declared default, including playSoundEffects = true, unlike
     * createSlideshow.
     */
    public static Slideshow createCompatibilitySlideshow(int version) {
        Slideshow slideshow = new Slideshow();
        slideshow.version = version;
        return slideshow;
    }

    public static Slideshow createSlideshow() {
        Slideshow slideshow = new Slideshow();
        slideshow.version = CURRENT_SLIDESHOW_MODEL_VERSION;

        // New slideshows start with sound effects off, although the field itself defaults to on.
        slideshow.setPlaySoundEffects(false);
        return slideshow;
    }

    public void addSlide(Slide slide) {
        slides.add(slide);
    }

    /**
     * Each slide is cloned, but customBackgroundImage and overlaySlide are assigned as references,
     * so the copy and the original share those objects and changes to one show in the other.
     */
    @Override
    public Slideshow clone() {
        Slideshow c = new Slideshow();

        for (Slide slide : slides) {
            c.slides.add(slide.clone());
        }

        c.title = this.title;
        c.soundId = this.soundId;
        c.animationId = this.animationId;
        c.decoratorId = this.decoratorId;
        c.customBackgroundImage = this.customBackgroundImage;
        c.customBackgroundColor = this.customBackgroundColor;
        c.durationType = this.durationType;
        c.durationValue = this.durationValue;
        c.aspectRatioId = this.aspectRatioId;
        c.overlaySlide = this.overlaySlide;
        c.allowPanAndZoomOnImages = this.allowPanAndZoomOnImages;
        c.playSoundEffects = this.playSoundEffects;
        c.themeColor = this.themeColor;
        c.voiceOverFileName = this.voiceOverFileName;
        c.voiceOverVolume = this.voiceOverVolume;
        c.version = this.version;
        return c;
    }

    /**
     * Two null fields count as equal. Floats are compared by bit pattern, so NaN equals NaN while
     * 0.0f and -0.0f differ. Slides are compared with List.equals, so order matters.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Slideshow))
            return false;
        Slideshow other = (Slideshow) obj;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;

        if (animationId == null) {
            if (other.animationId != null)
                return false;
        } else if (!animationId.equals(other.animationId))
            return false;

        if (decoratorId == null) {
            if (other.decoratorId != null)
                return false;
        } else if (!decoratorId.equals(other.decoratorId))
            return false;

        if (customBackgroundImage == null) {
            if (other.customBackgroundImage != null)
                return false;
        } else if (!customBackgroundImage.equals(other.customBackgroundImage))
            return false;

        if (durationType != other.durationType) {
            return false;
        }

        if (customBackgroundColor != other.customBackgroundColor)
            return false;

        if (Float.floatToIntBits(durationValue) != Float.floatToIntBits(other.durationValue))
            return false;

        if (slides == null) {
            if (other.slides != null)
                return false;
        } else if (!slides.equals(other.slides))
            return false;

        if (soundId == null) {
            if (other.soundId != null)
                return false;
        } else if (!soundId.equals(other.soundId))
            return false;

        if (aspectRatioId == null) {
            if (other.aspectRatioId != null)
                return false;
        } else if (!aspectRatioId.equals(other.aspectRatioId))
            return false;

        if (overlaySlide == null) {
            if (other.overlaySlide != null)
                return false;
        } else if (!overlaySlide.equals(other.overlaySlide))
            return false;

        if (this.allowPanAndZoomOnImages != other.allowPanAndZoomOnImages) {
            return false;
        }

        if (this.playSoundEffects != other.playSoundEffects) {
            return false;
        }

        if (this.themeColor !=other.themeColor) {
            return false;
        }

        if (voiceOverFileName == null) {
            if (other.voiceOverFileName != null)
                return false;
        } else if (!voiceOverFileName.equals(other.voiceOverFileName))
            return false;

        if (Float.floatToIntBits(voiceOverVolume) != Float.floatToIntBits(other.voiceOverVolume))
            return false;

        if (version != other.version) {
            return false;
        }
        return true;
    }

    public String getAnimationId() {
        return animationId;
    }

    public String getAspectRatioId() {
        return aspectRatioId;
    }

    /**
     * Takes the duration of the first slide with no user-preferred duration (-1) whose background
     * type is not 3. A title slide's duration is first converted to a plain-photo duration. If no
     * slide qualifies, the photo default is used, and the result is then scaled to the requested
     * type. Example: a qualifying PHOTO_WITH_TITLE slide of 9000 ms gives 9000 / 6000 * 3000 =
     * 4500, and a VIDEO request turns that into 4500 * 9000 / 3000 = 13500.
     */
    public int getAutoPhotoSlideDurationMs(Slide.SlideType preferredSlideType) {
        float slideDuration = 0;

        // The loop stops only on a nonzero duration, so a qualifying slide with a duration of 0 is
        // passed over.
        for (int i = 0; i < slides.size() && slideDuration == 0; i++) {
            Slide s = slides.get(i);
            if (s.getUserPreferredDurationMs() == -1 &&
                    s.getBackground().getType() != 3) {
                if (s.getType() ==  Slide.SlideType.PHOTO_WITH_TITLE) {
                    slideDuration = (s.getDurationMs() / 6000f) * DEFAULT_PHOTO_SLIDE_DURATION_MS;
                } else {
                    slideDuration = s.getDurationMs();
                }
            }
        }

        if (slideDuration == 0) {
            slideDuration = DEFAULT_PHOTO_SLIDE_DURATION_MS;
        }

        if (preferredSlideType == Slide.SlideType.PHOTO_WITH_TITLE) {
            slideDuration = (slideDuration * (float) DEFAULT_PHOTO_WITH_TITLE_SLIDE_DURATION_MS) / (float) DEFAULT_PHOTO_SLIDE_DURATION_MS;
        } else if (preferredSlideType == Slide.SlideType.VIDEO) {
            slideDuration = (slideDuration * (float) DEFAULT_VIDEO_SLIDE_DURATION_MS) / (float) DEFAULT_PHOTO_SLIDE_DURATION_MS;
        }
        // The cast truncates any fractional milliseconds.
        return (int)slideDuration;
    }

    public int getCustomBackgroundColor() {
        return customBackgroundColor;
    }

    public Image getCustomBackgroundImage() {
        return customBackgroundImage;
    }

    public String getDecoratorId() {
        return decoratorId;
    }

    /**
     * Returns the slide's own duration when it is set (not -1). Otherwise, in per-slide mode, it
     * returns durationValue truncated to an int. In total mode it splits what is left of the
     * total, after subtracting the set durations, evenly among the unset slides.
     */
    int getLegacySlideDurationMs(int slideIndex) {
        int slideDuration = slides.get(slideIndex).getDurationMs();
        if (slideDuration != -1) {
            return slideDuration;
        }

        if (durationType == LEGACY_DURATION_PER_SLIDE) {
            return (int)durationValue;
        }

        // calculate the slide duration from a given total duration:
        int totalDuration = (int)durationValue;

        int numUnset = 0;
        float durationLeft = 0;
        for (Slide s:slides) {
            if (s.getDurationMs() == -1) {
                numUnset++;
            } else {
                durationLeft+=s.getDurationMs();
            }
        }
        durationLeft = totalDuration-durationLeft;
        if (numUnset == 0) {
            return Integer.MAX_VALUE;
        }
        // The cast applies before the division, so integer division truncates (8000 / 3 gives
        // 2666). When the set durations exceed the total, the negative share is raised to the 250
        // ms minimum.
        return Math.max((int)durationLeft/numUnset, MIN_PHOTO_SLIDE_DURATION_MS);
    }

    public Slide getOverlaySlide() {
        return overlaySlide;
    }

    public Slide getSlide(int slideIndex) {
        return slides.get(slideIndex);
    }

    /**
     * Returns the stored value without legacy resolution, so it may be -1 for a slide that has no
     * duration of its own.
     */
    public int getSlideDurationMs(int slideIndex) {
        return getSlide(slideIndex).getDurationMs();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it, such as those the
     * upgrade makes, change this slideshow.
     */
    public List<Slide> getSlides() {
        return slides;
    }

    public String getSoundId() {
        return soundId;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public String getVoiceOverFileName() {
        return voiceOverFileName;
    }

    public float getVoiceOverVolume() {
        return voiceOverVolume;
    }

    /**
     * The two flags multiply the running value by 11 or 7 instead of being added. The background
     * image is hashed by its path only.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((animationId == null) ? 0 : animationId.hashCode());
        result = prime * result + ((decoratorId == null) ? 0 : decoratorId.hashCode());
        result = prime * result + ((customBackgroundImage == null) ? 0 : customBackgroundImage.getPath().hashCode());
        result = prime * result + customBackgroundColor;
        result = prime * result + durationType;
        result = prime * result + Float.floatToIntBits(durationValue);
        result = prime * result + ((slides == null) ? 0 : slides.hashCode());
        result = prime * result + ((soundId == null) ? 0 : soundId.hashCode());
        result = prime * result + ((aspectRatioId == null) ? 0 : aspectRatioId.hashCode());
        result = prime * result + ((overlaySlide == null) ? 0 : overlaySlide.hashCode());
        result = result * (allowPanAndZoomOnImages ? 11 : 1);
        result = result * (playSoundEffects ? 7 : 1);
        result = prime * result + version;
        result = prime * result + themeColor;
        result = prime * result + ((voiceOverFileName == null) ? 0 : voiceOverFileName.hashCode());
        result = prime * result + Float.floatToIntBits(voiceOverVolume);
        return result;
    }

    public boolean isAllowPanAndZoomOnImages() {
        return allowPanAndZoomOnImages;
    }

    /**
     * Looks only at the slides list; the overlay slide does not count.
     */
    public boolean isEmpty() {
        return slides.size() == 0;
    }

    public boolean isPlaySoundEffects() {
        return playSoundEffects;
    }

    public void setAllowPanAndZoomOnImages(boolean b) {
        this.allowPanAndZoomOnImages = b;
    }

    public void setAnimationId(String animationId) {
        this.animationId = animationId;
    }

    public void setAspectRatioId(String aspectRatioId) {
        this.aspectRatioId = aspectRatioId;
    }

    public void setCustomBackgroundColor(int customBackgroundColor) {
        this.customBackgroundColor = customBackgroundColor;
    }

    public void setCustomBackgroundImage(Image customBackgroundImage) {
        this.customBackgroundImage = customBackgroundImage;
    }

    public void setDecoratorId(String decoratorId) {
        this.decoratorId = decoratorId;
    }

    /**
     * Package-private and used only by the legacy JSON parser.
     */
    void setLegacyDurationType(int durationType) {
        this.durationType = durationType;
    }

    void setLegacyDurationValue(float durationValue) {
        this.durationValue = durationValue;
    }

    public void setOverlaySlide(Slide overlaySlide) {
        this.overlaySlide = overlaySlide;
    }

    public void setPlaySoundEffects(boolean playSoundEffects) {
        this.playSoundEffects = playSoundEffects;
    }

    public void setSoundId(String soundId) {
        this.soundId = soundId;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Package-private so that only the upgrade in this package can restamp a slideshow.
     */
    void setVersion(int version) {
        this.version = version;
    }

    public void setVoiceOverFileName(String voiceOverFileName) {
        this.voiceOverFileName = voiceOverFileName;
    }

    public void setVoiceOverVolume(float voiceOverVolume) {
        this.voiceOverVolume = voiceOverVolume;
    }

    /**
     * Counts the regular slides only, not the overlay slide.
     */
    public int size() {
        return slides.size();
    }
}
