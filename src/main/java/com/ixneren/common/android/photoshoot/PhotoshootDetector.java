/*
 * Finds bursts of photos and videos taken close together in time in the device media store, and
 * hands them to a registered listener that turns them into a notification. There are two entry
 * points that share one pipeline. findNewPhotoshoots looks forward from a saved "last seen"
 * timestamp, and findHistoricPhotoshoots walks backwards in 90-day windows from a saved historic
 * timestamp. Each entry point queries images (and, for the slideshow app, videos), lets
 * collectPhotoshoots group the merged cursors, then has addFaceRects add a title and face
 * rectangles to each group. Progress is kept in default SharedPreferences so that each run resumes
 * where the last one stopped. The listener is static, and both entry points return null until
 * setListener has been given one.
 */
package com.ixneren.common.android.photoshoot;

import app.util.StringUtils;
import app.util.TimeUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.facebook.device.yearclass.YearClass;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.DateLabels;
import com.ixneren.common.android.FaceRectCache;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.OverlayLayers;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.facedetection.FaceDetector2;
import com.ixneren.facedetection.FaceDetectorFactory;
import geometry.Interpolation;
import app.imaging.ImageLoader;
import location.PlaceNameResolver;
import image.loader.MediaInfo;
import notifications.NotificationContent;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PhotoshootDetector {
    private static final String logTag = "c";
    /**
     * Public storage folders that count as camera folders when selectionSettings.enabled restricts
     * the queries by path prefix.
     */
    private static final String[] galleryDirectories = new String[]{
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
    };
    /**
     * One shared empty list returned by every early exit, so a caller that added to a returned
     * list would change what later empty results contain.
     */
    private static final List noPhotoshoots = new ArrayList<Photoshoot>();
    private static final FaceDetector2.FaceDetectorFeature faceDetectionMode = FaceDetector2.FaceDetectorFeature.FACE_RECTS_WITH_EXTRA_INFO;
    /**
     * Static, so it is shared by the singleton; canDetect refuses to run while it is null.
     */
    private static PhotoshootListener listener;
    private static PhotoshootDetector instance;
    /**
     * Lower bound for the first-install time used as the starting point of the first historic
     * scan.
     */
    private static final Calendar fallbackInstallCalendar;

    /**
     * Output of one grouping pass: the accepted groups plus the date range the pass walked, which
     * callers store as their resume points.
     */
    private static class DetectorResult {
        List<Photoshoot> photoshoots = new ArrayList<>();
        /**
         * Date taken of the first item the merger yields; detectNewPhotoshoots saves it so the
         * next forward query starts after it.
         */
        long mostRecentTs;
        /**
         * Date taken of the last item advanced past; detectHistoricPhotoshoots saves it as the
         * upper bound of its next window.
         */
        long leastRecentTs;

        @Override
        public String toString() {
            return "DetectorResult{" +
                    "photoshoots=" + photoshoots.size() +
                    ", mostRecentTsSeen=" + formatDate(mostRecentTs) +
                    ", leastRecentTsSeen=" + formatDate(leastRecentTs) +
                    '}';
        }
    }

    static {
        // Calendar month numbers start at zero, so the month argument here is one less than the
        // calendar month it selects.
        fallbackInstallCalendar = Calendar.getInstance();
        fallbackInstallCalendar.set(2016, 7, 17);
    }

    static {
        instance = new PhotoshootDetector();
    }

    /**
     * Walks the merged image and video cursors item by item and cuts them into groups wherever the
     * gap to the group's start time reaches selectionSettings.timeWindowMillis. A group is kept
     * only if it has at least selectionSettings.maxBurstSize items and shouldNotify accepts it.
     * Example: with a 30-minute window and a minimum of 5, six valid photos within 20 minutes
     * followed by one taken two hours away close a six-item group and start a new one. Screenshots
     * (by path) are never grouped, and invalid files are skipped; both still count toward the date
     * range.
     */
    private DetectorResult collectPhotoshoots(Context context, SelectionSettings selectionSettings, Cursor imagecursor, Cursor videocursor, Integer maxPhotoshoots) throws IOException {
        if (null == videocursor) {
            videocursor = queryDefaultVideos(context);
        }
        DetectorResult detectorResult = new DetectorResult();
        int countOfMediaProcessed = 0;
        MediaCursorMerger mediaCursorMerger = new MediaCursorMerger(context, imagecursor, videocursor);
        try {
            // With no media at all this throws, so detectNewPhotoshoots never reaches
            // saveLastSeenDate and the stored timestamp stays where it was.
            if (!mediaCursorMerger.loadFirst()) {
                throw new IOException("no media found");
            }

            Photoshoot current = new Photoshoot();
            boolean lastEvaluated = false;
            if (!mediaCursorMerger.isFinished()) {
                detectorResult.mostRecentTs = mediaCursorMerger.peekNext().getDateTaken();
            }

            while (!mediaCursorMerger.isFinished()) {

                PhotoshootMediaInfo current_info = mediaCursorMerger.peekNext();
                // Only the first item is checked. If the newest media is younger than one time
                // window, the burst may still be growing, so the whole pass aborts; the callers
                // catch the IOException and save no progress, so the same media is scanned again
                // next run.
                if (mediaCursorMerger.isAtStart() && System.currentTimeMillis() - current_info.getDateTaken() < selectionSettings.timeWindowMillis) {
                    // user is currently in a middle of a photoshoot.
                    String message = "User is currently in a middle of a photoshoot. aborting. Recent media is [" + current_info.getFullMediaUri() + "]";
                    throw new IOException(message);
                }

                if (isUsable(context, current_info)) {
                    if (!current_info.getFullMediaUri().toLowerCase().contains("screenshot")) {
                        // group media taken close in time into one photoshoot
                        boolean startNew = false;
                        if (current.isEmpty()) {
                            current.add(current_info);
                        } else {
                            // Math.abs lets the gap count in either direction from the start time,
                            // whichever order the merger yields items in.
                            long dt = current_info.getDateTaken() - current.getStartTime();
                            if (Math.abs(dt) < selectionSettings.timeWindowMillis) {
                                current.add(current_info);
                            } else {
                                startNew = true;
                            }

                            // On the final item the open group has to be judged now, because no
                            // later item will arrive to close it; lastEvaluated then stops the
                            // check after the loop from judging it a second time.
                            if (mediaCursorMerger.isAtLast()) {
                                // reached the list end. Add this photoshoot
                                startNew = true;
                                lastEvaluated = true;
                            }
                        }

                        if (startNew) {
                            // maxBurstSize works as the minimum group size: smaller groups are
                            // dropped silently, and the item that ended them begins the next
                            // candidate.
                            if (current.size() >= selectionSettings.maxBurstSize) {
                                // found big enough set of images
                                if (shouldNotify(context, current)) {

                                    detectorResult.photoshoots.add(current);
                                    // A null limit means no limit. When the limit is hit, the
                                    // return comes before advance(), so leastRecentTs still holds
                                    // the previous item's date, and a historic resume below that
                                    // date still covers the item that closed this group.
                                    if (maxPhotoshoots != null && detectorResult.photoshoots.size() == maxPhotoshoots) {
                                        // reached the requested number of photoshoots
                                        return detectorResult;
                                    }
                                }
                            }

                            // start a new possible photoshoot with the item that did not fit
                            current = new Photoshoot();
                            // The item that ended the previous group is the first item of the next
                            // candidate group, so it is never lost between groups.
                            current.add(current_info);
                        }
                    }
                } else {
                    Logger2.debug(logTag, "Skipping bad image: " + current_info.getFullMediaUri());
                }

                mediaCursorMerger.advance();
                // Updated after every item, valid or not, so a long run of unusable files still
                // moves the historic resume point.
                detectorResult.leastRecentTs = current_info.getDateTaken();
                countOfMediaProcessed++;
            }
            // The last item may have been skipped, so the pending group is evaluated here.
            if (!lastEvaluated && !current.isEmpty() && current.size() >= selectionSettings.maxBurstSize && shouldNotify(context, current)) {
                detectorResult.photoshoots.add(current);
            }
        } finally {
            // The merger is closed on every path, including the early return and the exceptions
            // above.
            mediaCursorMerger.close();
            String message = "Done.\n media processed: " + countOfMediaProcessed + "\n result: " + detectorResult.toString();
        }

        return detectorResult;
    }

    private static String formatDate(long millisecond) {
        return DateFormat.getInstance().format(new Date(millisecond));
    }

    /**
     * Builds a title from the first item of the group: a capitalised day label and time label,
     * followed by ", " and the place name when PlaceNameResolver can name the item's coordinates.
     */
    private String buildTitle(Context context, Photoshoot p) {
        PhotoshootMediaInfo photoShootMediaInfo = (PhotoshootMediaInfo) p.getImageInfoList().get(0);
        String timeLabel = StringUtils.capitalizeWords(DateLabels.dayLabel(photoShootMediaInfo.getDateTaken())) + " " + StringUtils.capitalizeWords(DateLabels.timeLabel(context, photoShootMediaInfo.getDateTaken()));
        PlaceNameResolver placeNameResolver = PlaceNameResolver.getInstance();
        String placeName = placeNameResolver.resolve(context, photoShootMediaInfo.getLatitude(), photoShootMediaInfo.getLongitude());
        if (placeName != null) {
            timeLabel = timeLabel + ", " + StringUtils.capitalizeWords(placeName);
        }
        return timeLabel;
    }

    private static List getGalleryDirs() {
        List<File> res = new ArrayList<>();
        for (String dir : galleryDirectories) {
            res.add(Environment.getExternalStoragePublicDirectory(dir));
        }
        return res;
    }

    /**
     * Builds a parameterised MediaStore query for images taken strictly between fromTs and toTs
     * (default now), newest first and capped at itemsLimit rows. With camera folders only and two
     * gallery folders, the selection becomes "datetaken > ? and datetaken < ? and (_data like ? or
     * _data like ?)" and the four arguments are the two timestamps and each folder path followed
     * by "%".
     */
    private static Cursor queryImages(Context context, long fromTs, boolean useCameraFoldersOnly, int itemsLimit, Long toTs) {
        if (toTs == null) {
            toTs = System.currentTimeMillis();
        }

        String[] fields = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.ImageColumns.LATITUDE};

        List<File> galleryDirs = getGalleryDirs();
        // Two slots for the timestamps, plus one for each folder prefix that the camera-folder
        // filter may fill.
        String[] selectionArgs = new String[2 + galleryDirs.size()];
        selectionArgs[0] = String.valueOf(fromTs);
        selectionArgs[1] = String.valueOf(toTs);
        String whereClause = String.format("%s > ? and %s < ?", MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_TAKEN);
        StringBuilder whereBuilder = new StringBuilder(whereClause);
        if (useCameraFoldersOnly) {
            whereBuilder.append(" and (");
            int counter = 0;
            for (File galDir : galleryDirs) {
                whereBuilder.append(MediaStore.Images.Media.DATA).append(" like ?");
                if (counter < galleryDirs.size() - 1) {
                    whereBuilder.append(" or ");
                }

                selectionArgs[2 + counter++] = galDir.getAbsolutePath() + "%";
            }
            whereBuilder.append(")");
        }

        // From API 30 the limit and sort go through ContentResolver query-argument Bundles; older
        // releases take the limit appended to the sort-order string instead.
        if (Build.VERSION.SDK_INT > 29)
        {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, whereBuilder.toString());
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_TAKEN});
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, itemsLimit);
            return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    fields, queryArgs, null);
        }
        else {

            return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    fields, whereBuilder.toString(),
                    selectionArgs,
                    MediaStore.Images.Media.DATE_TAKEN + " desc limit " + String.valueOf(itemsLimit));
        }
    }

    /**
     * Same query shape as queryImages, with the video table as source and an extra condition that
     * DURATION, in milliseconds, exceed minDurationLimit; the callers pass 3000, so clips of three
     * seconds or less are left out.
     */
    private static Cursor queryVideos(Context context, long fromTs, boolean useCameraFoldersOnly, int itemsLimit, Long toTs, int minDurationLimit) {
        if (toTs == null) {
            toTs = System.currentTimeMillis();
        }

        String[] fields = {MediaStore.Video.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.ImageColumns.LATITUDE};

        List<File> galleryDirs = getGalleryDirs();
        String[] selectionArgs = new String[3 + galleryDirs.size()];
        selectionArgs[0] = String.valueOf(fromTs);
        selectionArgs[1] = String.valueOf(toTs);
        // Third fixed argument, so the folder prefixes start at index 3 instead of 2.
        selectionArgs[2] = String.valueOf(minDurationLimit);
        String whereClause = String.format("%s > ? and %s < ? and %s > ? ", MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION);
        StringBuilder whereBuilder = new StringBuilder(whereClause);
        if (useCameraFoldersOnly) {
            whereBuilder.append(" and (");
            int counter = 0;
            for (File galDir : galleryDirs) {
                whereBuilder.append(MediaStore.Images.Media.DATA).append(" like ?");
                if (counter < galleryDirs.size() - 1) {
                    whereBuilder.append(" or ");
                }

                selectionArgs[3 + counter++] = galDir.getAbsolutePath() + "%";
            }
            whereBuilder.append(")");
        }

        if (Build.VERSION.SDK_INT > 29)
        {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, whereBuilder.toString());
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_TAKEN});
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, itemsLimit);
            return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    fields, queryArgs, null);
        }
        else {

            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fields, whereBuilder.toString(), selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " desc limit " + String.valueOf(itemsLimit));
            return cursor;
        }
    }

    // empty time range and no limit: a cursor with no videos
    private Cursor queryDefaultVideos(Context context) {
        return queryVideos(context, 0, true, 0, 0L, 0);
    }

    /**
     * Returns face rectangles relative to the image size for one image and caches them in
     * FaceRectCache under its path. It returns null when the detector lacks the
     * FACE_RECTS_WITH_EXTRA_INFO feature, when no bitmap loads, or on any Throwable, which is
     * logged rather than thrown so one bad image cannot stop the scan.
     */
    private List detectFaces(Context context, String faceUri) {
        List res = null;
        try {
            FaceDetector2 faceDetector = FaceDetectorFactory.create(context);
            if (!faceDetector.supportsFeature(faceDetectionMode)) {
                return null;
            }
            Bitmap bitmap = ImageLoader.loadImage(context, faceUri, faceDetector.getMaxFaces()).getBitmap();
            if (bitmap != null) {
                List<ImageAreaOfInterest2> rects = ImageAreaOfInterest2.toRelative(faceDetector.detectFaces(bitmap, 3, faceDetectionMode), bitmap.getWidth(), bitmap.getHeight());
                res = rects;
                FaceRectCache.save(faceUri, rects);
            }
        } catch (Throwable error) {
            Logger2.error(logTag, "can't detect face: ", error);
        }
        return res;
    }

    /**
     * Returns the install time, raised to the fallback calendar's time when earlier; a zero result
     * is reported and replaced by the current time.
     */
    private long getFirstInstallTime(Context context) {
        long firstInstallTime = AppInfo.getInstallTime(context);
        firstInstallTime = Math.max(firstInstallTime, fallbackInstallCalendar.getTimeInMillis());

        if (firstInstallTime == 0) {
            ReporterHolder.getReporter().logException(new IllegalStateException("error getting app first install time"));
            firstInstallTime = System.currentTimeMillis();
        }
        return firstInstallTime;
    }

    /**
     * Scans one window that ends at the stored historic timestamp (or the first-install time on
     * the first run) and starts 90 days earlier, returning at most maxPhotoshoots groups. The
     * stored timestamp then moves down to the oldest item walked, so repeated runs work their way
     * backwards through the gallery.
     */
    private List detectHistoricPhotoshoots(Context context, SelectionSettings selectionSettings, Integer maxPhotoshoots) throws IOException {
        Cursor imagesCursor = null;
        Cursor videosCursor = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastDateSeen = prefs.getLong("photoshoot_lastHistoricDateChecked", -1);
            if (lastDateSeen == -1) {
                // first time execution!
                lastDateSeen = getFirstInstallTime(context);
            }


            long fromDate = lastDateSeen - TimeUnit.DAYS.toMillis(90);
            String message = String.format(
                    "Searching for historic photoshoot: from: %s to %s",
                    formatDate(lastDateSeen), formatDate(fromDate)
            );
            try {
                imagesCursor = queryImages(context, fromDate, selectionSettings.enabled, computeMaxImages(context, selectionSettings), lastDateSeen);
            } catch (Exception e) {
                Logger2.error(logTag, "Could not get images cursor: ", e);
            }
            if (imagesCursor == null) {
                return noPhotoshoots;
            }

            // Videos join the historic scan only in the slideshow app, and only once
            // VideoSupportVerifier has passed.
            if (IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER && VideoSupportVerifier.getInstance().isPassedVerification()) {
                videosCursor = queryVideos(context, fromDate, selectionSettings.enabled, computeMaxImages(context, selectionSettings), lastDateSeen, 3000);
            }
            // An empty window has nothing to walk, so the next run starts below it.
            if (imagesCursor.getCount() == 0 && (videosCursor == null || videosCursor.getCount() == 0)) {
                prefs.edit().putLong("photoshoot_lastHistoricDateChecked", fromDate).apply();
                return noPhotoshoots;
            }
            DetectorResult detectorResult = collectPhotoshoots(context, selectionSettings, imagesCursor, videosCursor, maxPhotoshoots);
            message = "updating historic last timestamp checked: " + formatDate(detectorResult.leastRecentTs);
            SharedPreferences.Editor editor = prefs.edit();
            // Storing leastRecentTs rather than fromDate means that a pass stopped early by
            // maxPhotoshoots resumes just below the last item it reached.
            editor.putLong("photoshoot_lastHistoricDateChecked", detectorResult.leastRecentTs);
            editor.apply();
            return detectorResult.photoshoots;
        } finally {
            if (imagesCursor != null) {
                imagesCursor.close();
            }
            if (videosCursor != null) {
                videosCursor.close();
            }
        }
    }

    public static PhotoshootDetector getInstance() {
        return instance;
    }

    /**
     * Picks how many rows each query may return, based on the device year class (2012 when
     * unknown). The year, the range 2008 to 2014, and half of and all of
     * selectionSettings.minDurationMillis go to Interpolation.remap, whose result is rounded and
     * used as the limit by both scans.
     */
    private int computeMaxImages(Context context, SelectionSettings selectionSettings) {
        float year = YearClass.get(context);
        if (year == -1) { // year class unknown: assume a modern device
            year = 2012;
        }
        return Math.round(Interpolation.remap(2008, 2014, year, selectionSettings.minDurationMillis / 2, selectionSettings.minDurationMillis));
    }

    /**
     * Scans media taken after the stored "last seen" timestamp up to now. On the very first run it
     * only stores the app's last update time and returns nothing, so media from before that time
     * is never reported as new. After a successful pass the timestamp moves to the newest item
     * seen.
     */
    private List detectNewPhotoshoots(Context context, SelectionSettings selectionSettings) throws IOException {
        String message = "MIN_IMAGES_IN_PHOTOSHOOT=" + selectionSettings.maxBurstSize +
                "\nMAX_TIME_BETWEEN_IMAGES=" + selectionSettings.timeWindowMillis +
                "\nSHOULD_ONLY_USE_CAMERA_FOLDERS " + selectionSettings.enabled +
                "\nMAX_IMAGES_TO_PROCESS=" + selectionSettings.minDurationMillis +
                "\n";

        Cursor imagesCursor = null, videosCursor = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastDateSeen = prefs.getLong("photoshoot_lastSeenImageDateTaken", -1);
            if (lastDateSeen == -1) {
                // first time execution! don't have new yet.
                long updateDate = AppInfo.getLastUpdateTime(context);
                message = "First run, don't have new photoshoots. Updated date for next time to: " + formatDate(updateDate);

                saveLastSeenDate(prefs, updateDate);

                return noPhotoshoots;
            } else {
                message = "Querying images taken after: " + formatDate(lastDateSeen);

                int maxImgs = computeMaxImages(context, selectionSettings);
                message = "processing up to: " + maxImgs;

                try {
                    // The lower bound here is exclusive, so the item whose date was saved last
                    // time is not read again.
                    imagesCursor = queryImages(context, lastDateSeen, selectionSettings.enabled, maxImgs, null);
                } catch (Exception e) {
                    Logger2.error(logTag, "Could not get images cursor: ", e);
                }
                if (imagesCursor == null) {
                    return noPhotoshoots;
                }

                // Unlike the historic scan, new videos are queried in the slideshow app without
                // checking VideoSupportVerifier.
                if (IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER) {
                    videosCursor = queryVideos(context, lastDateSeen, selectionSettings.enabled, maxImgs, null, 3000);
                }
                DetectorResult detectorResult = collectPhotoshoots(context, selectionSettings, imagesCursor, videosCursor, null);

                saveLastSeenDate(prefs, detectorResult.mostRecentTs);

                return detectorResult.photoshoots;
            }
        } finally {
            if (imagesCursor != null) {
                imagesCursor.close();
            }
            if (videosCursor != null) {
                videosCursor.close();
            }
        }
    }

    /**
     * Runs after grouping. For each group it sets the title, then runs face detection on every
     * non-video item and stores any non-empty result by the item's index in the group, so the list
     * order must not change in between.
     */
    private void addFaceRects(Context context, List photoshoots) {
        Iterator psIterator = photoshoots.iterator();
        while (psIterator.hasNext()) {
            Photoshoot p = (Photoshoot) psIterator.next();
            p.setTitle(buildTitle(context, p));
            List<PhotoshootMediaInfo> imgs = p.getImageInfoList();
            int totalImages = imgs.size();
            for (int i = 0; i < totalImages; i++) {
                PhotoshootMediaInfo imgInfo = imgs.get(i);
                if (imgInfo.getMediaType() != MediaInfo.MediaType.VIDEO) {
                    String message = "scanning: " + imgInfo.getFullMediaUri();
                    List faceRects = detectFaces(context, imgInfo.getFullMediaUri());
                    if (faceRects != null && !faceRects.isEmpty()) {
                        p.setImageInfoFaceRects(i, faceRects);
                    }
                }
            }
        }
    }

    /**
     * Detection runs only when the epp setting is on, AppInfo reports ready, and a listener is
     * registered.
     */
    private boolean canDetect(Context context) {
        if (!PhotoshootSettings.getInstance(context).isEppEnabled()) {
            return false;
        }
        if (!AppInfo.isReady(context)) {
            return false;
        }

        if (listener == null) {
            return false;
        }
        return true;
    }

    /**
     * First scan means the historic timestamp has never been written; both entry points use this
     * key, so the forward scan still counts as a first scan until a historic pass saves progress.
     */
    private boolean isFirstScan(Context context) {
        boolean isFirstScan = PreferenceManager.getDefaultSharedPreferences(context).getLong("photoshoot_lastHistoricDateChecked", -1) == -1;
        return isFirstScan;
    }

    /**
     * A file counts as valid when it exists, holds at least 32 bytes, and decoding only its bounds
     * gives a width; BitmapFactory sets outWidth to -1 when it cannot decode the file.
     */
    private boolean isValidImage(String imagePath) {
        File imageFile = new File(imagePath);
        if (imageFile.exists() && imageFile.length() >= 32) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            return options.outWidth != -1;
        }
        return false;
    }

    /**
     * Dispatches on media type; any type other than image or video throws IllegalStateException,
     * which is not caught inside collectPhotoshoots.
     */
    private boolean isUsable(Context context, PhotoshootMediaInfo fileInfo) {
        switch (fileInfo.getMediaType()) {
            case IMAGE:
                return isValidImage(fileInfo.getFullMediaUri());
            case VIDEO:
                return isValidVideo(context, fileInfo.getFullMediaUri());
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * A video counts as usable when VideoInfoCache can read its size without an IOException.
     */
    private boolean isValidVideo(Context context, String videoPath) {
        try {
            VideoInfoCache.getInstance().getSize(videoPath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Decides whether this app should show the photoshoot, given the other installed apps
    private boolean shouldNotify(Context context, Photoshoot photoshoot) {
        // The installed-app checks decide which app shows a group. For example, in the collage
        // maker with the slideshow maker installed, a 12-item group is refused and left to the
        // slideshow maker, while an 8-item group is accepted.
        boolean hasFreeApp = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.SLIDESHOW_MAKER);
        boolean hasXapps = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.COLLAGE_MAKER);
        boolean hasVze = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.VIDEO_COLLAGE_MAKER);

        IxnerenAppInfo currentApp = IxnerenAppInfo.getCurrentApp(context);
        // Ten items marks a group as full size; the slideshow maker accepts only those.
        boolean fullSize = photoshoot.size() >= 10;
        switch (currentApp) {
            case SLIDESHOW_MAKER:
                return fullSize;
            case COLLAGE_MAKER:
                return !hasFreeApp || !fullSize;
            case VIDEO_COLLAGE_MAKER:
                if (hasXapps) {
                    return false;
                }
                return !hasFreeApp || !fullSize;

            case XAPPS_COLLAGE_MAKER:
                // This app defers whenever either of the other two collage apps is installed.
                if (hasXapps || hasVze) {
                    return false;
                }
                return !hasFreeApp || !fullSize;
            default:
                return false;
        }
    }

    /**
     * Saves the forward-scan resume point with apply(), so the write reaches disk asynchronously.
     */
    private void saveLastSeenDate(SharedPreferences prefs, long lastDateSeen) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("photoshoot_lastSeenImageDateTaken", lastDateSeen);
        String message = "Updating last processed to: " + formatDate(lastDateSeen);
        editor.apply();
    }

    /**
     * Runs the historic scan and face pass, reports runs longer than five minutes (300000 ms), and
     * returns the listener's notification for a non-empty result. It returns null when detection
     * is disabled, nothing was found, or an IOException stopped the scan; an empty first scan is
     * recorded as an analytics event.
     */
    public NotificationContent findHistoricPhotoshoots(Context context, SelectionSettings selectionSettings) {
        if (!canDetect(context)) {
            return null;
        }
        long start = System.currentTimeMillis();
        try {
            boolean isFirstScan = isFirstScan(context);
            // A first scan or a low-end device may return up to 5 groups from one window; other
            // scans stop after 1.
            Integer maxPhotoshoots = isFirstScan || OverlayLayers.isLowEndDevice() ? 5 : 1;
            List photoshoots = detectHistoricPhotoshoots(context, selectionSettings, maxPhotoshoots);
            long afterDetection = System.currentTimeMillis();
            addFaceRects(context, photoshoots);
            long afterFaceScan = System.currentTimeMillis();
            long durationMillis = afterFaceScan - start;
            if (durationMillis > 300000L) {
                ReporterHolder.getReporter().logMessage(
                        "Photoshoot ((historic) time: detect: " +
                                TimeUtils.formatDuration(Locale.ENGLISH, afterDetection - start) + " instrument:" +
                                TimeUtils.formatDuration(Locale.ENGLISH, afterFaceScan - afterDetection)
                );
                ReporterHolder.getReporter().logMessage("Photoshoot (historic) detected:" + photoshoots.size() + " isFirst:" + isFirstScan);
                ReporterHolder.getReporter().logException(new Exception("Photoshoot (historic) running for too long"));
                String message = "Photoshoot (historic) running for too long: " + durationMillis;
            }
            if (!photoshoots.isEmpty()) {
                boolean isHistoric = true;
                String message = "Notifying listener. isFirstTimeScan: " + isFirstScan + " isHistoric: " + isHistoric;
                return listener.onPhotoshootsFound(photoshoots, isFirstScan, isHistoric);
            } else if (isFirstScan) {
                AnalyticsHolder.getInstance().trackNonUserEvent("photoshoot_first_scan_detected_nothing");
            }
        } catch (IOException e) {
            Logger2.error(logTag, "Could not get historic photoshoots: ", e);
        }
        return null;
    }

    /**
     * Forward counterpart of findHistoricPhotoshoots, with the same timing report and listener
     * hand-off; it returns null when detection is disabled, when nothing new was grouped, or when
     * an IOException aborted the scan.
     */
    public NotificationContent findNewPhotoshoots(Context context, SelectionSettings selectionSettings) {
        if (!canDetect(context)) {
            return null;
        }
        // Read before detection, because the historic key decides whether this counts as a first
        // scan.
        boolean isFirstScan = isFirstScan(context);

        long start = System.currentTimeMillis();
        NotificationContent notification = null;
        try {
            List photoshoots = detectNewPhotoshoots(context, selectionSettings);
            long afterDetection = System.currentTimeMillis();
            addFaceRects(context, photoshoots);
            long afterFaceScan = System.currentTimeMillis();
            int size = photoshoots.size();
            long durationMillis = afterFaceScan - start;
            if (durationMillis > 300000L) {
                ReporterHolder.getReporter().logMessage(
                        "Photoshoot time: detect: " +
                                TimeUtils.formatDuration(Locale.ENGLISH, afterDetection - start) + " instrument:" +
                                TimeUtils.formatDuration(Locale.ENGLISH, afterFaceScan - afterDetection)
                );
                ReporterHolder.getReporter().logMessage("Photoshoot detected:" + size + " isFirst:" + isFirstScan);
                ReporterHolder.getReporter().logException(new Exception("Photoshoot running for too long"));
                String message = "Photoshoot running for too long: " + durationMillis;
            }
            if (size > 0) {
                boolean isHistoric = false;
                String message = "Notifying listener. isFirstTimeScan: " + isFirstScan + " isHistoric: " + isHistoric;
                notification = listener.onPhotoshootsFound(photoshoots, isFirstScan, isHistoric);
            }
        } catch (IOException e) {
            Logger2.error(logTag, "Could not get new photoshoots: ", e);
        }
        return notification;
    }

    public boolean hasListener() {
        return listener != null;
    }

    /**
     * Replaces the shared static listener; passing null turns detection off through canDetect.
     */
    public void setListener(PhotoshootListener photoshootListener) {
        listener = photoshootListener;
    }
}
