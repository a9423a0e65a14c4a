/*
 * Walks an image cursor and a video cursor together as one stream of media items, always yielding
 * whichever pending item has the later date taken, with images winning ties. It holds one
 * look-ahead item per cursor: loadFirst fills both, peekNext shows the winner, and advance
 * replaces the winner with the next row from that winner's own cursor. The combined stream is
 * newest first when each cursor is itself sorted newest first. A count of consumed items, compared
 * with the total row count, tells callers where they are. loadFirst must run before peeking or
 * advancing, and close releases both cursors.
 */
package com.ixneren.common.android.photoshoot;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ixneren.common.android.video.VideoInfoCache;
import image.loader.MediaInfo;

import java.io.IOException;

class MediaCursorMerger {
    /**
     * Index into the per-column arrays below for the image cursor; VIDEO_SLOT is the index for the
     * video cursor.
     */
    private final int IMAGE_SLOT=0;
    private final int VIDEO_SLOT=1;

    private final Context appContext;
    private final Cursor imageCursor;
    private final Cursor videoCursor;

    /**
     * Column indexes for each cursor, looked up once in the constructor so that reading a row
     * needs no name lookups; orientation has only an image entry.
     */
    private int[] dataColumns = new int[2];
    private int[] orientationColumns = new int[2];
    private int[] bucketColumns = new int[2];
    private int[] dateColumns = new int[2];
    private int[] longitudeColumns = new int[2];
    private int[] latitudeColumns = new int[2];

    /**
     * Number of items advanced past since loadFirst; stays -1 until loadFirst finds at least one
     * row.
     */
    private int consumed = -1;
    /**
     * Row counts as of construction; isFinished and isAtLast compare against this total.
     */
    private final int totalCount;

    /**
     * Look-ahead items, null before loadFirst and once their cursor runs out.
     */
    private PhotoshootMediaInfo nextVideo = null;
    private PhotoshootMediaInfo nextImage = null;

    MediaCursorMerger(Context context, Cursor imageCursor, Cursor videoCursor) {
        this.appContext = context.getApplicationContext();
        this.imageCursor = imageCursor;
        this.videoCursor = videoCursor;

        // getColumnIndexOrThrow makes construction fail with IllegalArgumentException if a
        // required column is missing from a cursor's projection.
        dataColumns[IMAGE_SLOT] = imageCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        orientationColumns[IMAGE_SLOT] = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
        bucketColumns[IMAGE_SLOT] = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        dateColumns[IMAGE_SLOT] = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
        longitudeColumns[IMAGE_SLOT] = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE);
        latitudeColumns[IMAGE_SLOT] = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE);

        dataColumns[VIDEO_SLOT] = videoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        bucketColumns[VIDEO_SLOT] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
        dateColumns[VIDEO_SLOT] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN);
        longitudeColumns[VIDEO_SLOT] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LONGITUDE);
        latitudeColumns[VIDEO_SLOT] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LATITUDE);

        totalCount = imageCursor.getCount() + videoCursor.getCount();
    }

    /**
     * Moves the cursor one row forward and builds an item from it, returning null past the last
     * row. Images take orientation from their cursor column; videos read their rotation through
     * VideoInfoCache and fall back to 0 when that fails.
     */
    private PhotoshootMediaInfo readItem(Cursor cursor, int mediaSourceSlot) {
        if (!cursor.moveToNext()){
            return null;
        }

        String path = cursor.getString(dataColumns[mediaSourceSlot]);
        String name = cursor.getString(bucketColumns[mediaSourceSlot]);
        long dateTaken = cursor.getLong(dateColumns[mediaSourceSlot]);
        double longitude = cursor.getDouble(longitudeColumns[mediaSourceSlot]);
        double latitude = cursor.getDouble(latitudeColumns[mediaSourceSlot]);

        int orientation;
        if (mediaSourceSlot == IMAGE_SLOT) {
            orientation = cursor.getInt(orientationColumns[mediaSourceSlot]);
        } else {
            // for video read actual rotation
            try {
                orientation = VideoInfoCache.getInstance().getRotation(path);
            } catch (IOException ex) {
                orientation = 0;
            }
        }

        MediaInfo.MediaType mediaType = (mediaSourceSlot == VIDEO_SLOT) ? MediaInfo.MediaType.VIDEO : MediaInfo.MediaType.IMAGE;

        PhotoshootMediaInfo mediaInfo = new PhotoshootMediaInfo(path, null, dateTaken, name, longitude, latitude, orientation, mediaType);

        return mediaInfo;
    }

    public void close() {
        if (imageCursor != null) {
            imageCursor.close();
        }
        if (videoCursor != null) {
            videoCursor.close();
        }
    }

    /**
     * Returns the item that advance would consume next, or null when both look-aheads are empty.
     * The >= test must match the one in advance so that both pick the same source.
     */
    PhotoshootMediaInfo peekNext(){
        if (nextImage == null){
            return nextVideo;
        }

        if (nextVideo == null){
            return nextImage;
        }

        return (nextImage.getDateTaken() >= nextVideo.getDateTaken()) ? nextImage : nextVideo;
    }

    /**
     * True once every row of both cursors has been advanced past.
     */
    boolean isFinished(){
        return consumed == totalCount;
    }

    boolean isAtStart() {
        return consumed == 0;
    }

    boolean isAtLast() {
        return consumed == totalCount - 1;
    }

    /**
     * Steps each cursor back one row after moveToFirst so that readItem's moveToNext lands on the
     * first row. Returns false and leaves consumed unchanged when both cursors are empty.
     */
    boolean loadFirst(){
        boolean loaded = imageCursor.moveToFirst();
        if (loaded) {
            imageCursor.moveToPrevious();
            nextImage = readItem(imageCursor, IMAGE_SLOT);
        } else {
            nextImage = null;
        }

        boolean loadedV = videoCursor.moveToFirst();
        if (loadedV) {
            videoCursor.moveToPrevious();
            nextVideo = readItem(videoCursor, VIDEO_SLOT);
        } else {
            nextVideo = null;
        }

        if (loaded || loadedV) {
            consumed = 0;
        }

        // true if at least one item loaded
        return loaded || loadedV;
    }

    /**
     * Replaces the item that peekNext returns with the next row from its cursor and counts it as
     * consumed; does nothing once both look-aheads are null.
     */
    void advance() {
        if ((nextImage == null) && (nextVideo == null)) {
            return;
        }

        if (nextVideo == null){
            nextImage = readItem(imageCursor, IMAGE_SLOT);
        } else if (nextImage == null){
            nextVideo = readItem(videoCursor, VIDEO_SLOT);
        } else {
            if (nextImage.getDateTaken() >= nextVideo.getDateTaken()) {
                nextImage = readItem(imageCursor, IMAGE_SLOT);
            } else {
                nextVideo = readItem(videoCursor, VIDEO_SLOT);
            }
        }

        consumed++;
    }
}
