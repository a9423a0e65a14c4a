/*
 * Grabs one video frame at a millisecond offset and can shrink it: PREVIEW caps the longer side at
 * 512 px, THUMBNAIL center-crops to 96 by 96, and any other quality value returns the frame as
 * decoded. A failed read is reported and yields null.
 */
package com.ixneren.slideshow;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.ixneren.common.android.ReporterHolder;

import java.io.IOException;

abstract public class VideoFrameExtractor {
    public static Bitmap extractFrame(String vidPath, int quality, int vidOffsetMs) {
        Bitmap thumbnail = null;

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            mediaMetadataRetriever.setDataSource(vidPath);

            // The offset becomes microseconds as a long, so an offset of 3,000,000 ms gives
            // 3,000,000,000 without overflowing int.
            thumbnail = mediaMetadataRetriever.getFrameAtTime(vidOffsetMs * 1000L);
        } catch (RuntimeException e) {
            // A bad path or unreadable source ends up here and leaves thumbnail null.
            ReporterHolder.getReporter().reportException(e);
        } finally {
            try {
                // The retriever is released in finally on both paths, and errors from release are
                // ignored.
                mediaMetadataRetriever.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }

        if (thumbnail == null) {
            return null;
        }

        if(quality == PREVIEW) {
            int origWidth = thumbnail.getWidth();
            int origHeight = thumbnail.getHeight();
            int maxDimension = Math.max(origWidth, origHeight);
            if(maxDimension > 512) {
                // For example, 1920x1080 gives a scale of 512/1920, so the result is 512x288.
                // Frames whose longer side is already 512 or less stay as they are.
                float scale = 512f / maxDimension;

                int scaledWidth = Math.round(origWidth * scale);
                int scaledHeight = Math.round(origHeight * scale);

                thumbnail = Bitmap.createScaledBitmap(thumbnail, scaledWidth, scaledHeight, true);
            }
        }

        if(quality == THUMBNAIL) {
            // The recycle option frees the full-size frame once the 96x96 crop is made.
            thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        return thumbnail;
    }

    public static final int PREVIEW = 1;
    public static final int THUMBNAIL = 3;
}
