/*
 * Lists device media from MediaStore in the inherited picker grid, under one of three tabs: the
 * whole gallery, videos only, or images that contain faces. The factory methods store a tab key
 * ("GTT"), file paths ("IF") and a flag ("EV") in the arguments, and onCreate reads them back.
 * Unless the grid already has items, onViewCreated starts a GalleryLoadTask on the thread pool.
 * The task queries the "Camera" bucket first and all other buckets second. It turns rows into
 * PickerItems and publishes them in batches of up to 50 to the UI thread, which appends them and
 * refreshes the grid. In the faces tab it also creates a face detector, consults and fills the
 * shared FaceDb, saves it at the end and releases the detector.
 */
package com.ixneren.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.facedetection.FaceDbScanner;
import com.ixneren.facedetection.FaceDetector2;

import facedb.FaceDb;
import com.ixneren.facedetection.FaceDetectorFactory;
import image.loader.MediaInfo;
import res.Layouts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryFragment extends PhotoGridFragment {
    private static final String TAG = "e";

    /**
     * @param showVideos show videos alongside photos
     * @param filePaths  paths looked up while loading
     * @return a new instance of gallery fragment
     */
    public static GalleryFragment newFragment(boolean showVideos, String[] filePaths) {
        GalleryFragment f = new GalleryFragment();

        // No tab key is stored, so onCreate keeps GALLERY_TAB. The Bundle capacity is only a
        // sizing hint.
        Bundle args = new Bundle(2);
        args.putStringArray("IF", filePaths);
        // "EV" is read back as separateCameraFolder. When it is true, images and videos in each
        // bucket group are merged into one stream.
        args.putBoolean("EV", showVideos);
        f.setArguments(args);

        return f;
    }

    /**
     * @param filePaths paths looked up while loading
     * @return a new instance of gallery fragment that just shows videos
     */
    public static GalleryFragment newVideosFragment(String[] filePaths) {
        GalleryFragment f = new GalleryFragment();

        Bundle args = new Bundle(4);
        // doInBackground checks for the videos tab before the "EV" flag, so this tab loads only
        // video cursors.
        args.putString("GTT", GalleryTab.VIDEOS_TAB.key);
        args.putStringArray("IF", filePaths);
        args.putBoolean("EV", true);
        f.setArguments(args);

        return f;
    }

    /**
     * @param filePaths          paths looked up while loading
     * @param contentDescription for the faces tab
     * @return a new instance of gallery fragment that just shows faces
     */
    public static GalleryFragment newFacesFragment(String contentDescription, String[] filePaths) {
        GalleryFragment f = new GalleryFragment();

        Bundle args = new Bundle(4);
        args.putString("GTT", GalleryTab.FACES_TAB.key);
        args.putString("fdp", contentDescription);
        args.putStringArray("IF", filePaths);
        // With "EV" false, the faces tab loads images only.
        args.putBoolean("EV", false);
        f.setArguments(args);

        return f;
    }

    /**
     * Holds the running task; building a new view cancels the previous task before starting
     * another.
     */
    private GalleryLoadTask loader;
    private GalleryTab tab = GalleryTab.GALLERY_TAB;
    /**
     * Set from "EV". It selects merged image-and-video loading per bucket group instead of images
     * alone.
     */
    private boolean separateCameraFolder = false;

    private View customView = null;

    private String[] filePaths = null;

    @Override
    public View getContentView(View parent) {
        if (customView != null) {
            return customView;
        }

        return super.getContentView(parent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "GTT" key makes fromKey return null, which keeps the default GALLERY_TAB.
        GalleryTab t = GalleryTab.fromKey(getArguments().getString("GTT"));
        if (t != null) {
            tab = t;
        }

        separateCameraFolder = getArguments().getBoolean("EV");
        filePaths = getArguments().getStringArray("IF");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.galleryFragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Items kept from an earlier view are shown again instead of being queried again.
        if (hasItems()) {
            refreshGrid();
        } else {
            if (loader != null) {
                // cancel(false) only sets the cancelled flag. The row loops check it and stop
                // after publishing what they have.
                loader.cancel(false);
            }
            loader = new GalleryLoadTask();
            // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of
            // queueing behind them.
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePaths);
        }
    }


    /**
     * doInBackground runs the cursor queries off the UI thread. onPreExecute, onProgressUpdate and
     * onPostExecute change the grid on the UI thread. Each progress value is one batch of
     * PickerItems.
     */
    private class GalleryLoadTask extends AsyncTask<String, List<PickerItem>, Void> {
        /**
         * Both cursors are closed in finally, even if the merge throws.
         */
        private void loadCameraMedia(FaceDetector2 faceDetector) {
            Cursor cameraPhotoCursor = null;
            Cursor cameraVideoCursor = null;
            try {
                cameraVideoCursor = openCameraVideosCursor();
                cameraPhotoCursor = openCameraImagesCursor();
                mergeCursors(cameraVideoCursor, cameraPhotoCursor, faceDetector);
            } finally {
                if (cameraVideoCursor != null) {
                    cameraVideoCursor.close();
                }
                if (cameraPhotoCursor != null) {
                    cameraPhotoCursor.close();
                }
            }
        }

        private void loadOtherMedia(FaceDetector2 faceDetector) {
            Cursor otherPhotoCursor = null;
            Cursor otherVideoCursor = null;
            try {
                otherVideoCursor = openOtherVideosCursor();
                otherPhotoCursor = openOtherImagesCursor();
                mergeCursors(otherVideoCursor, otherPhotoCursor, faceDetector);
            } finally {
                if (otherVideoCursor != null) {
                    otherVideoCursor.close();
                }
                if (otherPhotoCursor != null) {
                    otherPhotoCursor.close();
                }
            }
        }

        /**
         * Turns each row into a PickerItem and skips rows for which createMediaItem returns null.
         * A batch is handed off whenever its size reaches a multiple of 50: after the 50th kept
         * item the list is published and a fresh one is started. The remainder is published after
         * the last row. An IllegalArgumentException from a missing column is reported and ends
         * this cursor.
         */
        private void addMediaItems(Cursor cursor, FaceDetector2 faceDetector,
                                   MediaInfo.MediaType mediaType) {
            if (cursor == null) {
                return;
            }

            try {
                final int itemsToAddOnEachUpdate = 50;
                List<PickerItem> items = new ArrayList<>(itemsToAddOnEachUpdate);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // On cancellation or detachment, the partial batch is still published before
                    // stopping.
                    if (isCancelled() || getActivity() == null) {
                        publishProgress(items);
                        return;
                    }

                    PickerItem item = createMediaItem(faceDetector, cursor, mediaType);
                    if (item != null) {
                        items.add(item);
                    }
                    cursor.moveToNext();

                    if (items.size() % itemsToAddOnEachUpdate == 0) {
                        publishProgress(items);
                        // A fresh list is needed because the published one now belongs to the
                        // pending onProgressUpdate.
                        items = new ArrayList<>(itemsToAddOnEachUpdate);
                    }
                }

                publishProgress(items);
            } catch (IllegalArgumentException e) {
                ReporterHolder.getReporter().reportException(e);
            }
        }

        private void queryCameraImages(FaceDetector2 faceDetector) {
            Cursor cameraPhotoCursor = null;
            try {
                cameraPhotoCursor = openCameraImagesCursor();
                addMediaItems(cameraPhotoCursor, faceDetector, MediaInfo.MediaType.IMAGE);
            } finally {
                if (cameraPhotoCursor != null) {
                    cameraPhotoCursor.close();
                }
            }
        }

        private void queryOtherImages(FaceDetector2 faceDetector) {
            Cursor otherPhotoCursor = null;
            try {
                otherPhotoCursor = openOtherImagesCursor();
                addMediaItems(otherPhotoCursor, faceDetector, MediaInfo.MediaType.IMAGE);
            } finally {
                if (otherPhotoCursor != null) {
                    otherPhotoCursor.close();
                }
            }
        }

        private void queryCameraVideos() {
            Cursor cameraVideoCursor = null;
            try {
                cameraVideoCursor = openCameraVideosCursor();
                // Videos get no detector, and createMediaItem runs face checks only for images.
                addMediaItems(cameraVideoCursor, null, MediaInfo.MediaType.VIDEO);
            } finally {
                if (cameraVideoCursor != null) {
                    cameraVideoCursor.close();
                }
            }
        }

        private void queryOtherVideos() {
            Cursor otherVideoCursor = null;
            try {
                otherVideoCursor = openOtherVideosCursor();
                addMediaItems(otherVideoCursor, null, MediaInfo.MediaType.VIDEO);
            } finally {
                if (otherVideoCursor != null) {
                    otherVideoCursor.close();
                }
            }
        }

        /**
         * Returns null when detached; every caller treats a null cursor as nothing to load. Camera
         * images are sorted newest first.
         */
        private Cursor openCameraImagesCursor() {
            if (!isAttached()) {
                return null;
            }

            String[] proj = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.Media.DATE_TAKEN,
            };

            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
            String[] selectionArgs = {"Camera"};
            Cursor cursor = getActivity().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, sortOrder);
            return cursor;
        }

        private Cursor openOtherImagesCursor() {
            if (!isAttached()) {
                return null;
            }

            String[] proj = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.Media.DATE_TAKEN,
            };

            // Sorting by bucket and then by date, newest first, keeps each folder's rows together.
            String sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "," + MediaStore.Images.Media.DATE_TAKEN + " desc";
            // An exact comparison with "Camera" splits this from the camera query. Rows with a
            // NULL bucket match neither query.
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "!=?";
            String[] selectionArgs = {"Camera"};
            Cursor cursor = getActivity().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, sortOrder);
            return cursor;
        }

        private Cursor openCameraVideosCursor() {
            if (!isAttached()) {
                return null;
            }

            // Video projections have no orientation column, so video items keep orientation 0.
            String[] proj = {MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN,
            };
            String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " desc";
            String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?";
            String[] selectionArgs = {"Camera"};
            Cursor cursor = getActivity().getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, sortOrder);

            return cursor;
        }

        private Cursor openOtherVideosCursor() {
            if (!isAttached()) {
                return null;
            }

            String[] proj = {MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN,
            };
            String sortOrder = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "," + MediaStore.Video.Media.DATE_TAKEN + " desc";
            String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "!=?";
            String[] selectionArgs = {"Camera"};
            Cursor cursor = getActivity().getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, sortOrder);

            return cursor;
        }

        /**
         * Returns null when the row has no file path. In the faces tab it also returns null when
         * the detector lacks face-rect support or the image has no faces. getColumnIndexOrThrow
         * throws IllegalArgumentException for a missing column, and the calling loop catches it.
         */
        private PickerItem createMediaItem(FaceDetector2 faceDetector, Cursor cursor,
                                           MediaInfo.MediaType mediaType) {
            boolean includeItem = true;
            String title = "";
            String filePath = null;
            int orientation = 0;
            long imageId = -1;
            int orientationColumn = -1;
            long dateTaken = -1;

            if (mediaType == MediaInfo.MediaType.VIDEO) {
                imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                filePath = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                title = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
            } else {
                imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                filePath = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                orientationColumn = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                title = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
            }

            // Only image rows set orientationColumn, so video rows skip this read.
            if (orientationColumn >= 0) {
                orientation = cursor.getInt(orientationColumn);
            }

            if (filePath == null) {
                return null;
            }

            if (tab == GalleryTab.FACES_TAB && mediaType != MediaInfo.MediaType.VIDEO) {
                if (faceDetector != null) {
                    faceDetector.supportsFeature(FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY);
                }

                if (faceDetector == null
                        || !faceDetector.supportsFeature(FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY)) {
                    Logger2.warn(TAG, "Face detector not operational");
                    return null;
                }

                // FaceDb is a shared instance, loaded on first need; doInBackground saves it after
                // both query phases.
                FaceDb faceDb = FaceDb.getInstance();
                if (!faceDb.isLoaded()) {
                    faceDb.load(getContext());
                }
                // A null answer is treated as unknown, and only then is the image scanned with the
                // detector.
                Boolean containsFaces = faceDb.hasFaces(filePath);

                if (containsFaces == null) {
                    containsFaces = FaceDbScanner
                            .scanImage(getActivity(),
                                    imageId, filePath, orientation,
                                    faceDb, faceDetector);
                }
                includeItem = containsFaces;
            }

            PickerItem pickerItem = null;
            if (includeItem) {
                // The item's source follows the tab, not the media type: a video in the gallery
                // tab is still GALLERY.
                PhotoSource source = PhotoSource.GALLERY;
                if (tab == GalleryTab.VIDEOS_TAB) {
                    source = PhotoSource.VIDEOS;
                } else if (tab == GalleryTab.FACES_TAB) {
                    source = PhotoSource.FACES;
                }
                pickerItem = new PickerItem(source, title, imageId, filePath,
                        mediaType, dateTaken);
                pickerItem.setNaturalOrientation(orientation);
            }

            return pickerItem;
        }

        /**
         * Interleaves two sorted cursors, like the merge step of merge sort. Each pass holds at
         * most one pending item per cursor, skips rows that yield null, and then emits one item.
         * If only one item is pending, that one goes. Otherwise the smaller section name goes
         * first, and within a section the later dateTaken, with ties going to the image. So image
         * ("Camera", 200) beats video ("Camera", 150), and video "Camera" beats image "Downloads".
         * If either cursor is null, nothing is loaded.
         */
        private void mergeCursors(Cursor videoCursor, Cursor imageCursor, FaceDetector2 faceDetector) {
            if (videoCursor == null || imageCursor == null) {
                return;
            }

            try {
                final int itemsToAddOnEachUpdate = 50;
                List<PickerItem> items = new ArrayList<>(itemsToAddOnEachUpdate);
                PickerItem videoItem = null;
                PickerItem imageItem = null;
                videoCursor.moveToFirst();
                imageCursor.moveToFirst();
                // A pending item is kept across passes until it is emitted, and only then is its
                // cursor advanced, so each row is converted once.
                while (!videoCursor.isAfterLast() || !imageCursor.isAfterLast()) {
                    if (isCancelled() || getActivity() == null) {
                        publishProgress(items);
                        return;
                    }

                    if (imageItem == null && !imageCursor.isAfterLast()) {
                        imageItem = createMediaItem(faceDetector, imageCursor, MediaInfo.MediaType.IMAGE);

                        // skip invalid items
                        while (imageItem == null
                                && !imageCursor.isAfterLast()) {
                            imageCursor.moveToNext();
                            if (!imageCursor.isAfterLast()) {
                                imageItem = createMediaItem(faceDetector, imageCursor, MediaInfo.MediaType.IMAGE);
                            }
                        }
                    }

                    if (videoItem == null && !videoCursor.isAfterLast()) {
                        videoItem = createMediaItem(faceDetector, videoCursor, MediaInfo.MediaType.VIDEO);

                        // skip invalid items
                        while (videoItem == null
                                && !videoCursor.isAfterLast()) {
                            videoCursor.moveToNext();
                            if (!videoCursor.isAfterLast()) {
                                videoItem = createMediaItem(faceDetector, videoCursor, MediaInfo.MediaType.VIDEO);
                            }
                        }
                    }

                    if (imageItem != null && videoItem == null) {
                        items.add(imageItem);
                        imageCursor.moveToNext();
                        imageItem = null;
                    } else if (videoItem != null && imageItem == null) {
                        items.add(videoItem);
                        videoCursor.moveToNext();
                        videoItem = null;
                    } else if (imageItem != null && videoItem != null) {
                        if (imageItem.getSectionName().equals(videoItem.getSectionName())) {

                            // Add the latest item.
                            if (imageItem.getDateTaken() >= videoItem.getDateTaken()) {
                                items.add(imageItem);
                                imageCursor.moveToNext();
                                imageItem = null;
                            } else {
                                items.add(videoItem);
                                videoCursor.moveToNext();
                                videoItem = null;
                            }
                        } else if (imageItem.getSectionName().compareTo(
                                videoItem.getSectionName()) < 0) {
                            items.add(imageItem);
                            imageCursor.moveToNext();
                            imageItem = null;
                        } else {
                            items.add(videoItem);
                            videoCursor.moveToNext();
                            videoItem = null;
                        }
                    }

                    // Batches of 50 are handed off the same way as in addMediaItems.
                    if (items.size() % itemsToAddOnEachUpdate == 0) {
                        publishProgress(items);
                        items = new ArrayList<>(itemsToAddOnEachUpdate);
                    }

                }

                publishProgress(items);

            } catch (IllegalArgumentException e) {
                ReporterHolder.getReporter().reportException(e);
            }
        }

        @Override
        protected Void doInBackground(String... filePaths) {
            // The name makes this worker easy to spot in thread dumps.
            Thread.currentThread().setName("GalleryLoadTask");
            Context context = getContext();
            // The fragment may have detached before the task began; the abort is reported and
            // nothing is loaded.
            if (context == null || !isAttached()) {
                ReporterHolder.getReporter().reportException(new IllegalStateException("No context or activity, aborting!"));
                return null;
            }

            // Without storage access no query runs, but onPostExecute still hides the progress
            // indicator.
            if (!AppInfo.canAccessStorage(context)) {
                return null;
            }

            FaceDetector2 faceDetector = null;
            try {
                if (tab == GalleryTab.FACES_TAB) {
                    // Only the faces tab needs the detector; other tabs pass null down.
                    faceDetector = FaceDetectorFactory.create(getActivity());
                }
                if (tab == GalleryTab.VIDEOS_TAB) {
                    // Camera media is loaded before other buckets, so it comes first in the grid.
                    queryCameraVideos();
                } else if (separateCameraFolder) {
                    loadCameraMedia(faceDetector);
                } else {
                    queryCameraImages(faceDetector);
                }

                if (filePaths != null) {
                    for (String filePath : filePaths) {
                        // Each passed path is looked up between the camera phase and the
                        // other-bucket phase; the returned value is not kept.
                        ListenerRegistry.lookup(filePath);
                    }
                }

                if (tab == GalleryTab.VIDEOS_TAB) {
                    queryOtherVideos();
                } else if (separateCameraFolder) {
                    loadOtherMedia(faceDetector);
                } else {
                    queryOtherImages(faceDetector);
                }

                try {
                    // Saving is skipped when FaceDb never loaded, for example when the detector
                    // lacks face-rect support and every image is dropped before reaching the
                    // database.
                    if (tab == GalleryTab.FACES_TAB && FaceDb.getInstance().isLoaded()) {
                        FaceDb.getInstance().save();
                    }
                } catch (IOException e) {
                    // A failed save is only logged; the items already shown stay in the grid.
                    Logger2.error(TAG, "error saving faceDb", e);
                }
            } finally {
                if (faceDetector != null) {
                    // It is released in finally, so an exception in any query still frees the
                    // detector.
                    faceDetector.release();
                }
            }

            return null;
        }

        protected void onLoadFinished(Void v) {
            // Runs on the UI thread after the background work, so progress is hidden even when
            // nothing was published.
            hideProgress();
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Old items are cleared on the UI thread before any background batch can arrive.
            clearItems();
            refreshGrid();
            showProgress();
        }

        @Override
        protected void onProgressUpdate(List<PickerItem>... values) {
            publishItems(values);
        }

        protected void publishItems(List<PickerItem>... values) {
            // The first batch replaces the progress indicator.
            hideProgress();
            // Each publishProgress call passes one list, so only values[0] carries items.
            List<PickerItem> newItems = values[0];
            addItems(newItems);
            refreshGrid();
        }
    }

    /**
     * A static map keyed by file path.
     */
    public abstract static class ListenerRegistry {
        private static final Map<String, Object> galleryListeners = new HashMap<>();

        /**
         * Passes the entry stored for semanticLocation, or null when there is none, to b_2.a, and
         * always returns null.
         */
        static GalleryListener lookup(String semanticLocation) {
            android.support.v4.media.session.b_2.a(galleryListeners.get(semanticLocation));
            return null;
        }
    }

    public interface GalleryListener {

    }

    private enum GalleryTab {
        FACES_TAB("FACES"), VIDEOS_TAB("VIDEOS"), GALLERY_TAB("GALLERY");

        /**
         * Filled by the static block once every constant exists, mapping "FACES", "VIDEOS" and
         * "GALLERY" to their tabs.
         */
        private static Map<String, GalleryTab> tabsByKey;

        private String key;

        GalleryTab(String key) {
            this.key = key;
        }

        public static GalleryTab fromKey(String key) {
            // A null or unknown key returns null, since HashMap accepts a null key in get.
            return tabsByKey.get(key);
        }

        static {
            GalleryTab[] values = GalleryTab.values();
            tabsByKey = new HashMap<>(values.length);
            for (GalleryTab t : values) {
                tabsByKey.put(t.key, t);
            }
        }
    }
}
