/*
 * Holds the working copy of a slideshow being edited, applies each editing change to it, and tells
 * the attached SlideListView when to redraw or reload thumbnails. Every mutator records changes
 * through markDirty, which keeps two flags: one for the slideshow data and one for its thumbnail.
 * save later consumes these flags by writing the JSON and rendering thumbnails. Changes to the
 * first slide, the background, the overlay, the aspect ratio or the slide order also flag the
 * thumbnail; most other edits only flag the data. autoFitDurations spreads a total running time
 * across all slides, weighted by slide type and by any durations the user chose.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.ixneren.common.android.MediaDates;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class that knows about Slideshow and view state and how to modify them.
 */
public class SlideshowEditorState {

    /**
     * The view that renders the slide list; it is registered with this editor in the constructor
     * and is told to invalidate or reload thumbnails after edits.
     */
    private SlideListView listView;
    /**
     * All edits act on this object, the result of cloning the slideshow passed in, not on the
     * caller's instance.
     */
    private Slideshow slideshow;
    private String fileName;
    /**
     * True while there are data changes that save has not yet written; save resets it to false.
     */
    private boolean dirty = false;
    /**
     * Set alongside dirty when a change affects the thumbnail; it stays set until save produces a
     * non-null square thumbnail.
     */
    private boolean thumbnailDirty = false;

    /**
     * Passing newSlideshow as true starts the editor dirty, so the first save writes the file even
     * if nothing was edited.
     */
    public SlideshowEditorState(SlideListView listView, Slideshow s, String fileName, boolean newSlideshow) {
        this.listView = listView;
        this.slideshow = s.clone();
        this.fileName = fileName;
        this.dirty = newSlideshow;

        listView.setEditor(this);
    }

    /**
     * Controls how setSlideDurationMs treats a duration: as an explicit user choice, or as a value
     * set after the user's preferred time is cleared.
     */
    enum DurationMode {
        SET_BY_USER,
        RESET_USER_TIME,
    }

    public int getSlideCount() {
        return slideshow.size();
    }

    Slideshow getSlideshow() {
        return slideshow;
    }

    /**
     * A slideshow with no stored ratio is reported as 1x1. setAspectRatioId compares against this
     * effective value.
     */
    String getAspectRatioId() {
        String s = slideshow.getAspectRatioId();
        return s == null? AspectRatio.RATIO_1x1.getRatioId() : s;
    }

    String getDecoratorId() {
        return slideshow.getDecoratorId();
    }

    /**
     * Does nothing unless the title was added, removed or replaced by one that is not equal to the
     * old one.
     */
    void setSlideTitle(int i, SlideTitle title) {
        Slide s = getSlide(i);
        SlideTitle oldTitle = s.getTitle();
        boolean removedTitle = oldTitle != null && title == null;
        boolean addedTitle = oldTitle == null && title != null;
        boolean changedTitle = oldTitle != null && title != null && !title.equals(oldTitle);

        if(removedTitle || addedTitle || changedTitle) {
            int prefUserTime = s.getUserPreferredDurationMs();

            // -1 means the user never chose a duration, so the automatic default for the new slide
            // type is applied. User-chosen durations and video slides keep their current time.
            if(prefUserTime == -1) {
                if(s.getType() != Slide.SlideType.VIDEO) {
                    if(oldTitle == null && title != null) {
                        // we added a title, looking at the slideshow's prefs to find the default slide time with title
                        int durationByPrefs = this.getSlideshow().getAutoPhotoSlideDurationMs(Slide.SlideType.PHOTO_WITH_TITLE);
                        s.setDurationMs(durationByPrefs, false);
                    } else if(oldTitle != null && title == null) {
                        // we removed the title, looking at the slideshow's prefs to find the default slide time without title
                        int durationByPrefs = this.getSlideshow().getAutoPhotoSlideDurationMs(Slide.SlideType.PHOTO);
                        s.setDurationMs(durationByPrefs, false);
                    }
                }
            }

            s.setTitle(title);
            // The title is drawn into the slide's thumbnail, so only this row is reloaded before
            // the list is redrawn.
            listView.reloadThumbnail(i);
            listView.invalidate();
            markDirty(false);
        }

    }

    void setDecoratorId(String decoratorId) {
        if(!decoratorId.equals(getDecoratorId())) {
            slideshow.setDecoratorId(decoratorId);
            markDirty(false);
        }
    }

    int getThemeColor() {
        return slideshow.getThemeColor();
    }

    /**
     * A color change clears every cached thumbnail in the list, but it does not mark the saved
     * thumbnail dirty.
     */
    void setThemeColor(int c) {
        if(c != getThemeColor()) {
            slideshow.setThemeColor(c);
            markDirty(false);
            listView.clearThumbnailCache();
        }
    }

    void setCustomBackgroundImage(Image i) {
        // A null image is always applied, which clears the background. A non-null image is applied
        // only when it differs from the current one.
        if(i == null || !i.equals(slideshow.getCustomBackgroundImage())) {
            slideshow.setCustomBackgroundImage(i);
            markDirty(true);
        }
    }

    void setCustomBackgroundColor(int color) {
        slideshow.setCustomBackgroundColor(color);
        markDirty(true);
    }

    /**
     * Valid indexes are -1 and 0 to size-1. Any other index makes List.get throw
     * IndexOutOfBoundsException.
     */
    Slide getSlide(int index) {
        // -1 stands for the overlay slide
        if(index == -1) {
            return this.getSlideshow().getOverlaySlide();
        } else {
            return this.getSlideshow().getSlides().get(index);
        }
    }

    String getFileName() {
        return fileName;
    }

    boolean isDirty() {
        return dirty;
    }

    /**
     * The OR keeps a pending thumbnail flag set when a later change passes false.
     */
    void markDirty(boolean withDirtyThumbnail) {
        dirty = true;
        thumbnailDirty |= withDirtyThumbnail;
    }

    /**
     * The change is skipped when the id is unchanged. soundId must not be null because equals is
     * called on it, and autoMode is not read.
     */
    void setSoundId(String soundId, boolean autoMode) {
        if(!soundId.equals(getSoundId())) {
            slideshow.setSoundId(soundId);
            markDirty(false);
        }
    }

    /**
     * The transition is applied to every slide and the id is then stored. There is no equality
     * check, so calling this always marks the data dirty.
     */
    void setAnimationId(String id) {
        app.slideshow.effects.Transitions.Transition t = app.slideshow.effects.Transitions.findTransition(id);
        t.applyToAll(slideshow);
        slideshow.setAnimationId(id);
        markDirty(false);
    }

    void setSlideDurationMs(int index, int durationMs, DurationMode mode) {
        Slide s = getSlide(index);
        // Only SET_BY_USER passes true as the second argument. With RESET_USER_TIME the given
        // duration is kept but the user's preferred duration is then cleared.
        s.setDurationMs(durationMs, mode == DurationMode.SET_BY_USER);
        if(mode == DurationMode.RESET_USER_TIME) {
            s.resetUserPreferredDurationMs();
        }
        markDirty(false);
    }

    boolean isPlaySoundEffects() {
        return slideshow.isPlaySoundEffects();
    }

    void setPlaySoundEffects(boolean play) {
        if(play != slideshow.isPlaySoundEffects()) {
            slideshow.setPlaySoundEffects(play);
            markDirty(false);
        }
    }

    void setOverlaySlide(Slide s) {
        slideshow.setOverlaySlide(s);
        markDirty(true);
    }

    String getSoundId() {
        return slideshow.getSoundId();
    }

    void setAllowPanAndZoomOnImages(boolean allow) {
        if(allow != slideshow.isAllowPanAndZoomOnImages()) {
            slideshow.setAllowPanAndZoomOnImages(allow);
            markDirty(false);
        }
    }

    /**
     * Overrides pan and zoom for one slide; index -1 addresses the overlay slide.
     */
    void setAllowPanAndZoom(int index, boolean allow) {
        Slide s = getSlide(index);
        if(allow != s.isAllowPanAndZoom()) {
            s.setAllowPanAndZoom(allow);
            markDirty(false);
        }
    }

    boolean isAllowPanAndZoomOnImages() {
        return slideshow.isAllowPanAndZoomOnImages();
    }
    String getAnimationId() {
        return slideshow.getAnimationId();
    }

    /**
     * Sorts the live slide list in place by each slide's media date key and reports whether the
     * order actually changed.
     */
    boolean sortSlides(final boolean ascending) {
        List<Slide> originalSlides = new ArrayList<Slide>();
        // A copy of the old order is taken first, because the sort rearranges the list that
        // getSlides returns and the two are compared afterwards.
        originalSlides.addAll(this.slideshow.getSlides());
        Collections.sort(this.slideshow.getSlides(), new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSlides((Slide)lhs, (Slide)rhs);
            }

            public int compareSlides(Slide lhs, Slide rhs) {
                String lhsKey = getSortKey(lhs);
                String rhsKey = getSortKey(rhs);
                // Negating the comparison gives descending order. Collections.sort is stable, so
                // slides with equal keys keep their relative order in both directions.
                return String.CASE_INSENSITIVE_ORDER.compare(lhsKey, rhsKey) * (ascending ? 1 : -1);
            }
        });
        List<Slide> newSlides = slideshow.getSlides();
        // List.equals compares element by element, so a sort that moves nothing leaves the
        // slideshow clean and returns false.
        boolean changed = !originalSlides.equals(newSlides);
        if(changed) {
            markDirty(true);
        }
        return changed;
    }

    /**
     * A slide counts as blank when it has no top images, or exactly one text image whose text
     * equals the blank_slide_text string resource. A null slide or null image list is never blank.
     */
    public static boolean isBlankSlide(Context context, Slide s) {
        if(s != null && s.getTopImages() != null &&  s.getTopImages().size() == 0) {
            return true;
        } else if(s != null && s.getTopImages() != null && s.getTopImages().size() == 1){
            Image i = s.getTopImages().get(0);
            // type 2 is a text image
            if(i.getType() == 2) {

                // The text image stores its TextSpec as JSON in the image's extra properties, and
                // the text is read from it here.
                TextSpec ts = new Gson().fromJson(i.getExtraProperties(), TextSpec.class);
                if(ts.getText().equals(context.getString(R.string.blank_slide_text))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sorting uses the date that MediaDates reports for the background file's path, compared as a
     * case-insensitive string.
     */
    private static String getSortKey(Slide s) {
        String backgroundPath = s.getBackground().getPath();
        String date = MediaDates.getMediaDate(backgroundPath);

        return date;
    }

    void swapSlides(int i1, int i2) {
        Slide s1 = slideshow.getSlides().get(i1);
        Slide s2 = slideshow.getSlides().get(i2);
        slideshow.getSlides().set(i1, s2);
        slideshow.getSlides().set(i2, s1);
        // The thumbnail is flagged only when the first slide moves; swapping 2 and 3, for example,
        // marks only the data dirty.
        markDirty(i1 == 0 || i2 == 0);
    }

    void replaceSlide(Context context, int index, Slide newSlide) {
        // Index -1 targets the overlay. A blank replacement is stored as a null overlay rather
        // than as an empty slide.
        if(index == -1) {
            this.setOverlaySlide(isBlankSlide(context, newSlide) ? null : newSlide);
        } else {
            this.slideshow.getSlides().set(index, newSlide);
        }
        listView.invalidate();
        markDirty(index == 0);

    }

    void removeSlide(int index) {
        this.slideshow.getSlides().remove(index);
        listView.invalidate();
        boolean firstSlide = index == 0;
        markDirty(firstSlide);
    }


    /**
     * List.add shifts the slide at index and all later slides up by one. An index equal to the
     * slide count appends.
     */
    void insertSlide(Slide slide, int index) {
        this.slideshow.getSlides().add(index, slide);
        markDirty(index == 0);
    }

    void appendSlides(List<Slide> slideList) {
        // An empty list returns here, so nothing is redrawn or marked dirty.
        if(slideList.isEmpty()) {
            return;
        }
        app.slideshow.effects.Transitions.Transition transition = app.slideshow.effects.Transitions.findTransition(getAnimationId());
        // This is checked before adding, so the thumbnail is flagged only when the slideshow was
        // empty and the first appended slide becomes slide 0.
        boolean firstSlideAdded = this.slideshow.isEmpty();
        for(Slide s : slideList) {
            this.slideshow.getSlides().add(s);
            // The current transition is applied to each new slide at its final index, which is
            // always the last position just after it is added.
            transition.applyToSlide(slideshow, slideshow.getSlides().size() - 1);
        }

        listView.invalidate();
        markDirty(firstSlideAdded);
    }

    void duplicateSlide(int index) {
        // The clone is inserted directly after the original. Since index 0 itself is unchanged,
        // the thumbnail is not flagged.
        Slide s = this.slideshow.getSlides().get(index).clone();
        this.slideshow.getSlides().add(index + 1, s);
        listView.invalidate();
        markDirty(false);
    }

    /**
     * Rewrites every slide's duration so the total fills maxDurationMs. Slides without a user time
     * are grown first in weighted units, then the reserved user-timed photo, titled and video
     * pools are each shared out in proportion to their preferred durations.
     */
    void autoFitDurations(int maxDurationMs) {
        List<Slide> timeLessVideoSlides = new ArrayList<>();
        List<Slide> userTimedPhotoSlides = new ArrayList<>();
        List<Slide> titleSlides = new ArrayList<>();
        List<Slide> userTimedVideoSlides = new ArrayList<>();

        int userTimedPhotoTotal = 0;
        int userTimedTitleTotal = 0;
        int userTimedVideoTotal = 0;

        int timelessVideosCount = 0;
        int timelessPhotoSlidesWithTitlesCount = 0;

        // Durations are cleared first. User-timed slides are split by type, and their preferred
        // times are summed and reserved. Every slide without a user time, of any type, goes into
        // timeLessVideoSlides.
        for(Slide s : slideshow.getSlides()) {
            s.clearDuration();
            int userPrefDurationMs = s.getUserPreferredDurationMs();
            if(userPrefDurationMs != -1) {
                if(s.getType() == Slide.SlideType.VIDEO) {
                    userTimedVideoSlides.add(s);
                    userTimedVideoTotal += userPrefDurationMs;
                } else if(s.getType() == Slide.SlideType.PHOTO_WITH_TITLE) {
                    titleSlides.add(s);
                    userTimedTitleTotal += userPrefDurationMs;
                } else {
                    userTimedPhotoSlides.add(s);
                    userTimedPhotoTotal += userPrefDurationMs;
                }
            } else {
                timeLessVideoSlides.add(s);
                if(s.getType() == Slide.SlideType.VIDEO) {
                    timelessVideosCount++;
                } else if(s.getType() == Slide.SlideType.PHOTO_WITH_TITLE) {
                    timelessPhotoSlidesWithTitlesCount++;
                }
            }
        }

        // Example: with maxDurationMs 20000 and user times totalling 3000 for photos and 0 for the
        // others, 17000 ms is left for the slides without a user time.
        int remainingTimeMs = maxDurationMs - userTimedPhotoTotal - userTimedTitleTotal - userTimedVideoTotal;

        // Starting at 1 lets each pool loop run at least once. A pass that adds no time sets it to
        // 0 and ends the loop.
        int runningTotal = 1;
        // first the slides without a user preferred duration
        while(timeLessVideoSlides.size() > 0 && remainingTimeMs > 10 && runningTotal > 0) {
            // The unit is recomputed each pass because the slides removed in the previous pass no
            // longer share the time.
            int timePerSlide = computeSlideDurationUnit(timelessVideosCount, timelessPhotoSlidesWithTitlesCount, timeLessVideoSlides, remainingTimeMs);
            Iterator<Slide> it = timeLessVideoSlides.iterator();
            runningTotal = 0;
            while(it.hasNext() && timePerSlide > 10) {

                Slide s = it.next();

                if(s.getType() == Slide.SlideType.VIDEO) {
                    // We don't have a specific time allocated to the slide because it's video
                    // first, figuring out what it's inherent duration is:
                    int videoDurationMs = Integer.MAX_VALUE;
                    try {
                        VideoInfoCache cache = VideoInfoCache.getInstance();
                        long durationMs = cache.getDurationMs(s.getBackground().getPath());
                        videoDurationMs = (int)durationMs;
                    } catch (IOException e) {
                        // duration unknown, leave it unbounded
                    }

                    int prevDurationMs = s.getDurationMs();
                    // A video gets three units per pass, never less than 750 ms in total, and
                    // never more than the clip length. Example: with a unit of 1428 ms and a 3000
                    // ms clip, 4284 is capped to 3000 and the slide leaves the pool.
                    int desiredDuration = Math.max(750, timePerSlide * 9000 / 3000 + prevDurationMs);
                    int newDurationMs = Math.min(videoDurationMs, desiredDuration);
                    s.setDurationMs(newDurationMs, false);
                    runningTotal += newDurationMs - prevDurationMs;
                    // A slide leaves the pool once it reaches its clip length or sits at the 750
                    // ms floor, and the video count is reduced so later units are weighted
                    // correctly.
                    if(newDurationMs == videoDurationMs || newDurationMs == 750) {
                        it.remove();
                        timelessVideosCount--;
                    }
                } else if(s.getType() == Slide.SlideType.PHOTO_WITH_TITLE) {
                    int prevDurationMs = s.getDurationMs();
                    // Titled photos gain two units per pass, with a floor of 500 ms.
                    int newDurationMs = Math.max(500, timePerSlide * 6000 / 3000 + prevDurationMs);
                    s.setDurationMs(newDurationMs, false);
                    runningTotal += newDurationMs - prevDurationMs;
                    if(newDurationMs == 500) {
                        it.remove();
                        timelessPhotoSlidesWithTitlesCount--;
                    }
                } else {
                    int durationMs = s.getDurationMs();
                    // Plain photos gain one unit per pass, with a floor of 250 ms.
                    int newDurationMs = Math.max(250, (int)(durationMs + timePerSlide));
                    s.setDurationMs(newDurationMs, false);
                    runningTotal += newDurationMs - durationMs;
                    if(newDurationMs == 250) {
                        it.remove();
                    }
                }
            }
            // Example: 10000 ms over one video, one titled slide and two photos gives a unit of
            // 10000/7 = 1428. After the video is capped at 3000, 8712 ms is used and 1288 remains.
            // The next pass splits that into four units of 322.
            remainingTimeMs -= runningTotal;
        }

        // The reserved user photo time is added back and then split in proportion to each slide's
        // preferred time. For example, 3000 ms between preferences of 1000 and 2000 gives them
        // 1000 and 2000.
        remainingTimeMs += userTimedPhotoTotal;

        runningTotal = 1;
        // then photo slides with a user preferred duration
        while(userTimedPhotoSlides.size() > 0 && userTimedPhotoTotal > 0 && remainingTimeMs > 10 && runningTotal > 0) {
            Iterator<Slide> it = userTimedPhotoSlides.iterator();
            runningTotal = 0;
            while(it.hasNext()) {

                Slide s = it.next();
                int newDurationMs = Math.max(250, (int)(remainingTimeMs * (s.getUserPreferredDurationMs() / (float)userTimedPhotoTotal)));
                s.setDurationMs(s.getDurationMs() + newDurationMs, false);
                runningTotal += newDurationMs;

                if(newDurationMs == 250) {
                    it.remove();
                }
            }
            remainingTimeMs -= runningTotal;
        }

        // The reserved titled-slide time is released the same way. Slides that only reach the 500
        // ms floor drop out of later passes.
        remainingTimeMs += userTimedTitleTotal;

        runningTotal = 1;
        // then titled slides with a user preferred duration
        while(titleSlides.size() > 0 && userTimedTitleTotal > 0 && remainingTimeMs > 10 && runningTotal > 0) {
            Iterator<Slide> it = titleSlides.iterator();
            runningTotal = 0;
            while(it.hasNext()) {

                Slide s = it.next();
                int newDurationMs = Math.max(500, (int)(remainingTimeMs * (s.getUserPreferredDurationMs() / (float)userTimedTitleTotal)));
                s.setDurationMs(s.getDurationMs() + newDurationMs, false);
                runningTotal += newDurationMs;

                if(newDurationMs == 500) {
                    it.remove();
                }
            }
            remainingTimeMs -= runningTotal;
        }


        // The reserved video time is released last, again in proportion to each slide's preferred
        // time.
        remainingTimeMs += userTimedVideoTotal;

        runningTotal = 1;
        // finally dole out the remaining video times
        while(userTimedVideoSlides.size() > 0 && userTimedVideoTotal > 0 && remainingTimeMs > 10 && runningTotal > 0) {
            Iterator<Slide> it = userTimedVideoSlides.iterator();
            runningTotal = 0;
            while(it.hasNext()) {

                Slide s = it.next();
                float timeRatio = s.getUserPreferredDurationMs() / (float)userTimedVideoTotal;

                int videoDurationMs = Integer.MAX_VALUE;
                try {
                    VideoInfoCache cache = VideoInfoCache.getInstance();
                    videoDurationMs = (int)cache.getDurationMs(s.getBackground().getPath());
                    videoDurationMs -= s.getBackground().getVideoOffsetMs();
                    // The usable length is the clip length minus the start offset, divided by the
                    // speed factor. Example: a 10000 ms clip starting at 2000 played at 2.0 gives
                    // 4000 ms.
                    videoDurationMs = (int)(videoDurationMs / s.getBackground().getVideoSpeedFactor());
                } catch (IOException e) {
                    // duration unknown, leave it unbounded
                }
                // videos also don't grow beyond a certain size
                videoDurationMs = (int)Math.min(videoDurationMs, s.getUserPreferredDurationMs() * 1.1F);

                int newDurationMs = Math.min(videoDurationMs, Math.max(750, (int)(remainingTimeMs * timeRatio)));
                s.setDurationMs(s.getDurationMs() + newDurationMs, false);
                runningTotal += newDurationMs;

                if(newDurationMs == videoDurationMs || newDurationMs == 750) {
                    it.remove();
                }
            }
            remainingTimeMs -= runningTotal;
        }

        // Any slide still below its floor (750 ms for video, 250 ms for others) is raised to it,
        // and that extra time is taken from what remains.
        for(Slide s : slideshow.getSlides()) {
            int minDuration = s.getType() == Slide.SlideType.VIDEO ? 750 : 250;
            if(s.getDurationMs() < minDuration) {
                remainingTimeMs -= minDuration - s.getDurationMs();
                s.setDurationMs(minDuration, false);
            }
        }

        // Leftover time goes entirely to the last slide so the durations add up to the requested
        // total.
        if(remainingTimeMs > 0) {
            new StringBuilder().append("Ended up with excess time, adding it to last slide duration. Excess time in ms was: ").append(remainingTimeMs);
            Slide lastSlide = this.slideshow.getSlide(this.slideshow.getSlides().size() - 1);
            lastSlide.setDurationMs(lastSlide.getDurationMs() + remainingTimeMs, false);
        }
        markDirty(false);
    }

    // videos weigh three units and titled slides two units, other slides one
    private int computeSlideDurationUnit(int timelessVideosCount, int timelessPhotoSlidesWithTitlesCount, List<Slide> timeLessVideoSlides, float remainingTimeMs) {
        // Example: 2 videos, 1 titled slide and 4 slides in the pool in total gives 6 + 2 + 1 = 9
        // units, so 9000 ms left yields 1000 ms per unit.
        float sum = (float)(timelessVideosCount * 9000 / 3000) + timelessPhotoSlidesWithTitlesCount * 6000 / 3000 + (timeLessVideoSlides.size() - timelessPhotoSlidesWithTitlesCount - timelessVideosCount);
        return (int)(remainingTimeMs / sum);
    }

    /**
     * Returns true only when slideshow data was written during this call. A thumbnail-only save
     * returns false.
     */
    boolean save(Context context) {
        boolean firstSave = false;
        if(dirty) {
            firstSave = true;

            new StringBuilder().append("Saving slideshow: ").append(fileName);

            // The rendered-video configuration file is deleted before the new data is written.
            if(app.util.FileUtils.deleteFile(SlideshowFiles.getConfigPath(context, fileName))) {
                new StringBuilder().append("Deleted rendered video configuration file of: ").append(fileName);
            }

            SlideshowFiles.saveSlideshowData(context, fileName, SlideshowJson.slideshowToJson(slideshow));
            dirty = false;
        }

        if(thumbnailDirty) {

            // save sync first (be it blocking)
            Bitmap oldThumb = SlideRenderer.createSquareThumbnail(context, slideshow, fileName);
            // The flag is cleared only after a non-null thumbnail is stored, so a failed render is
            // tried again on the next save. The asynchronous render below is started in either
            // case.
            if(oldThumb != null) {
                SlideshowFiles.saveThumb(context, fileName, oldThumb);
                thumbnailDirty = false;
            }

            // save the rendered thumb
            SlideRenderer.saveThumbnailAsync(context, slideshow, fileName);
        }


        return firstSave;
    }

    /**
     * Returns false and changes nothing when the effective id already matches. For example,
     * requesting 1x1 when no ratio is stored is treated as no change.
     */
    boolean setAspectRatioId(String aspectRatioId) {
        if(!aspectRatioId.equals(getAspectRatioId())) {
            slideshow.setAspectRatioId(aspectRatioId);
            AspectRatio ratio = AspectRatio.fromId(aspectRatioId);
            for(Slide s : slideshow.getSlides()) {
                // Each slide's background image is reloaded for the new ratio before the data and
                // thumbnail are flagged dirty.
                SlideRenderer.refreshImageFromFile(s.getBackground(), ratio);
            }
            markDirty(true);
            return true;
        }
        return false;
    }

}
