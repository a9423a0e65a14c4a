/*
 * Picks a fixed number of items from a photoshoot, splitting the count between videos and images
 * and ranking each kind its own way. selectMedia sizes the split so videos make up about a fifth
 * of the total, then passes the videos to selectVideos, which ranks them by duration, and the
 * images to selectPhotos, which ranks them by a weight built from faces, eye scores and time gaps.
 * The two picks are merged and placed into a copy of the photoshoot, so the input is left as it
 * was. Both helpers throw if asked for more items than exist, so selectMedia checks supply first.
 */
package com.ixneren.common.android.photoshoot;

import app.util.TimingLog;

import androidx.recyclerview.widget.SortedList;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.common.android.video.VideoInfoCache;
import image.loader.MediaInfo;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects the best media of a photoshoot, keeping about 20% videos.
 */
public abstract class BestMediaSelector {
    private static final String TAG = "BestMediaSelector";

    /**
     * Parses a face rectangle's extras JSON into a map of named floats; the caller skips the face
     * when the result is null.
     */
    private static Map<String, Float> parseFloatMap(Gson gson, String str) {
        Type stringFloatMap = new TypeToken<Map<String, Float>>(){}.getType();
        return gson.fromJson(str, stringFloatMap);
    }

    /**
     * Ranks images by a multiplicative weight and returns the heaviest numFitmInfoList of them. A
     * count of zero returns an empty list, and an exact match returns the input as is without
     * scoring.
     */
    private static List<PhotoshootMediaInfo> selectPhotos(List<PhotoshootMediaInfo> mediaList, int numFitmInfoList) {
        List<PhotoshootMediaInfo> photos = filterByType(mediaList, MediaInfo.MediaType.IMAGE);

        if (photos.size() < numFitmInfoList) {
            throw new IllegalStateException(String.format("Not enough photos exist. found: %d, need: %d", photos.size(), numFitmInfoList));
        }

        if (numFitmInfoList == 0) {
            return new ArrayList<>();
        }

        if (photos.size() == numFitmInfoList) {
            return mediaList;
        }

        Gson gson = new Gson();
        long lastTimestamp = 0;
        // Each weight starts at 1 and is only multiplied by factors of at least 1, so every weight
        // ends up at least 1.
        Map<PhotoshootMediaInfo, Double> mediaWeightMap = new HashMap<>();
        for(PhotoshootMediaInfo p : mediaList) {

            double weight = 1;
            List<ImageAreaOfInterest2> faceRects = p.getFaceRects();
            if (faceRects != null && faceRects.size() > 0) {
                // Fewer faces give a larger boost: one face gives 2.0, two give 1.5 and four give
                // 1.25.
                double numFacesBoost = 1.0/faceRects.size() + 1;
                weight *= numFacesBoost;

                float maxEyeScore = 1f;
                for(ImageAreaOfInterest2 faceRect : faceRects) {
                    Map<String, Float> extras = parseFloatMap(gson, faceRect.getExtras());
                    // Only extras with exactly three entries are scored; other faces leave the eye
                    // factor as it is.
                    if (extras == null || extras.size() != 3){
                        continue;
                    }
                    // Averages the three values, each floored at 0, and adds 1; for 0.6, 0.9 and
                    // 0.6 that is 0.7 + 1 = 1.7. Only the best-scoring face in the image counts.
                    float faceEyeScore = (Math.max(0, extras.get("lep")) + Math.max(0, extras.get("rep")) + Math.max(0, extras.get("sp")))/3 + 1;
                    if (faceEyeScore > maxEyeScore){
                        maxEyeScore = faceEyeScore;
                    }
                }
                weight *= maxEyeScore;
            }

            long currentTimestamp = p.getDateTaken();
            long differenceMillis = currentTimestamp - lastTimestamp;
            // The gap to the previous image, in units of 3 seconds, is capped at 4 and floored at
            // 1: a 6000 ms gap gives 2.0, a 1500 ms gap gives 1.0, and any gap over 12000 ms gives
            // 4.0. The first image is measured against 0, so any capture time over 12000 ms gives
            // it the full 4.0. Images arrive from selectMedia in ascending date order, so these
            // gaps are not negative.
            weight *= Math.max(Math.abs(Math.min(4.0, differenceMillis / 3000.0)), 1.0);
            lastTimestamp = currentTimestamp;

            mediaWeightMap.put(p, weight);
        }

        // sorted by weight, highest first
        SortedList<PhotoshootMediaInfo> sortedList = new SortedList<>(PhotoshootMediaInfo.class, new SortedList.Callback<PhotoshootMediaInfo>() {

            @Override
            public int compare(PhotoshootMediaInfo o1, PhotoshootMediaInfo o2) {
                // Compares o2 against o1 so that higher weights come first; every item added below
                // has a weight in the map.
                return mediaWeightMap.get(o2).compareTo(mediaWeightMap.get(o1));
            }

            @Override
            public boolean areContentsTheSame(PhotoshootMediaInfo oldItem, PhotoshootMediaInfo newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(PhotoshootMediaInfo item1, PhotoshootMediaInfo item2) {
                return item1.equals(item2);
            }

            // The change callbacks do nothing because the list only orders the items and nothing
            // observes it.
            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public void onInserted(int position, int count) {

            }

            @Override
            public void onRemoved(int position, int count) {

            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {

            }
        });

        sortedList.addAll(mediaList);

        List<PhotoshootMediaInfo> selectedImages = new ArrayList<>(numFitmInfoList);
        // Takes the first numFitmInfoList positions, which hold the heaviest images; the earlier
        // checks ensured there are more images than that.
        for(int i=0; i<numFitmInfoList; i++){
            selectedImages.add(sortedList.get(i));
        }

        return selectedImages;
    }

    /**
     * Keeps the items of the given type in their input order, so the date order of the photoshoot
     * carries through.
     */
    private static List<PhotoshootMediaInfo> filterByType(List<PhotoshootMediaInfo> mediaList, MediaInfo.MediaType mediaType) {
        List<PhotoshootMediaInfo> resultList = new ArrayList<>(mediaList.size());
        for(PhotoshootMediaInfo mediaInfo : mediaList){
            if (mediaInfo.getMediaType() == mediaType){
                resultList.add(mediaInfo);
            }
        }
        return resultList;
    }

    /**
     * Returns the numVideosToPick longest videos, with the same zero and exact-match shortcuts as
     * selectPhotos.
     */
    private static List<PhotoshootMediaInfo> selectVideos(List<PhotoshootMediaInfo> mediaList, int numVideosToPick) {
        List<PhotoshootMediaInfo> videos = filterByType(mediaList, MediaInfo.MediaType.VIDEO);

        if (videos.size() < numVideosToPick) {
            throw new IllegalStateException(String.format("Not enough videos exist. found: %d, need: %d", videos.size(), numVideosToPick));
        }

        if (numVideosToPick == 0) {
            return new ArrayList<>();
        }

        if (videos.size() == numVideosToPick) {
            return mediaList;
        }

        // choose based on duration, longest first
        Collections.sort(videos, new Comparator<PhotoshootMediaInfo>() {
            @Override
            public int compare(PhotoshootMediaInfo o1, PhotoshootMediaInfo o2) {
                // A failed duration lookup is logged and counts as 0 ms, so that video sorts after
                // the readable ones. Durations are fetched again on every comparison, not once per
                // video.
                long duration1 = 0;
                try {
                    duration1 = VideoInfoCache.getInstance().getDurationMs(o1.getFullMediaUri());
                } catch (IOException e) {
                    Logger2.error(TAG, "Error getting duration: " + o1.getFullMediaUri());
                }
                long duration2 = 0;
                try {
                    duration2 = VideoInfoCache.getInstance().getDurationMs(o2.getFullMediaUri());
                } catch (IOException e) {
                    Logger2.error(TAG, "Error getting duration: " + o2.getFullMediaUri());
                }

                // Returns -1 when o1 is longer, so longer videos come first.
                return duration2 < duration1 ? -1 : (duration1 == duration2 ? 0 : 1);
            }
        });

        // The result is a view onto the sorted local list.
        return videos.subList(0, numVideosToPick);
    }


    /**
     * Returns a new photoshoot of exactly numberOfFinalMediaItems items drawn only from the
     * allowed types, or null when those types hold too few items.
     */
    public static Photoshoot selectMedia(Photoshoot photoshoot, int numberOfFinalMediaItems, EnumSet<MediaInfo.MediaType> allowedMediaTypes) {
        TimingLog timingLog = new TimingLog("selectMedia");

        List<PhotoshootMediaInfo> videoOrImageMediaList = photoshoot.getImageInfoList();
        
        timingLog.mark("selection");

        List<PhotoshootMediaInfo> videos = filterByType(videoOrImageMediaList, MediaInfo.MediaType.VIDEO);
        List<PhotoshootMediaInfo> images = filterByType(videoOrImageMediaList, MediaInfo.MediaType.IMAGE);

        // Counts only the allowed types, so media of a disallowed type never counts toward the
        // supply.
        int availableFinalItems = 0;
        if (allowedMediaTypes.contains(MediaInfo.MediaType.IMAGE)){
            availableFinalItems += images.size();
        }
        if (allowedMediaTypes.contains(MediaInfo.MediaType.VIDEO)){
            availableFinalItems += videos.size();
        }

        if (availableFinalItems < numberOfFinalMediaItems){
            Logger2.warn(TAG, String.format("Not enough media: needs: %d got: %d", numberOfFinalMediaItems, videoOrImageMediaList.size()));
            return null;
        }

        // The video target is 20% of the total, rounded and capped by the number of videos, and 0
        // when videos are not allowed.
        int videosToPick = allowedMediaTypes.contains(MediaInfo.MediaType.VIDEO) ? Math.min(videos.size(), Math.round(numberOfFinalMediaItems * 0.2f)) : 0;
        int photosToPick = numberOfFinalMediaItems - videosToPick;

        // Any shortfall of images moves onto videos. With 10 wanted, 5 videos and 20 images, this
        // gives 2 videos and 8 photos; with only 6 images it gives 6 photos and 4 videos, which
        // still fits because the supply check ensured 5 + 6 ≥ 10, so the helpers below do not
        // throw.
        int actualPhotosToPick = allowedMediaTypes.contains(MediaInfo.MediaType.IMAGE) ? Math.min(photosToPick, images.size()) : 0;
        int actualVideosToPick = numberOfFinalMediaItems - actualPhotosToPick;

        String.format("Choosing %d videos [have: %d] and %d photos [have: %d]", actualVideosToPick, videos.size(), actualPhotosToPick, images.size());
        
        timingLog.mark("selectVideos");
        List<PhotoshootMediaInfo> selectedVideos = selectVideos(videos, actualVideosToPick);

        timingLog.mark("selectPhotos");
        List<PhotoshootMediaInfo> selectedPhotos = selectPhotos(images, actualPhotosToPick);

        timingLog.mark("merge");
        // Ends up holding exactly numberOfFinalMediaItems items, since the two counts add up to
        // that number.
        List<PhotoshootMediaInfo> selectedMedia = new ArrayList<>(photoshoot.size());
        selectedMedia.addAll(selectedPhotos);
        selectedMedia.addAll(selectedVideos);

        // re-sort
        Collections.sort(selectedMedia, new Comparator<PhotoshootMediaInfo>() {
            @Override
            public int compare(PhotoshootMediaInfo o1, PhotoshootMediaInfo o2) {
                // Reading o2's time first orders the merged list newest first.
                long time1 = o2.getDateTaken();
                long time2 = o1.getDateTaken();

                return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
            }
        });

        try {
            // clone gives a new Photoshoot with its own list and the same title, so replacing its
            // items leaves the input photoshoot unchanged.
            Photoshoot result = (Photoshoot) photoshoot.clone();
            // setImageInfoList copies this sublist and sorts it by ascending date taken.
            result.setImageInfoList(selectedMedia.subList(0, numberOfFinalMediaItems));
            return result;
        } catch (CloneNotSupportedException e) {
            //won't happen
            return null;
        } finally {

            String.format("took: %s", timingLog.end().toString());
        }
    }
}
