/*
 * Routes thumbnail loading by file extension. Paths with a listed video extension go through
 * VideoThumbnailCache and get the image's color filter drawn onto a copy; all others go to
 * StickerBitmaps. Small helpers built on the same extension test give a default duration, an
 * aspect ratio, and whether a slide background is a video.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import app.imaging.ImageLoadResult;
import app.util.FileUtils;
import app.util.ListUtils;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.VideoFilters;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.slideshow.model.Slide;

import java.io.IOException;

abstract public class VideoThumbnails {
    /**
     * Matched case-insensitively, so "clip.MP4" counts as video.
     */
    private static String[] videoExtensions = {"mp4", "3gp", "webm", "mpeg"};


    /**
     * Returns the input bitmap itself when the filter id is null or has no matrix. Otherwise it
     * draws the input through the color matrix into a new bitmap of the same size and config,
     * leaving the input untouched.
     */
    private static Bitmap applyColorFilter(Bitmap bitmap, String filterId) {
        if(filterId == null) {
            return bitmap;
        }

        ColorMatrix filterMatrix = VideoFilters.getFilterMatrix(filterId);
        if(filterMatrix == null) {
            return bitmap;
        }

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(filterMatrix);
        Paint paint = new Paint();
        paint.setColorFilter(filter);

        Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(filtered);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return filtered;
    }

    static int getDefaultDuration(String imagePath) {
        // Videos get 0; other paths take the BitmapUtils default.
        return isVideoPath(imagePath) ? 0 : BitmapUtils.getDefaultDuration(imagePath);
    }

    static float getAspectRatio(String pathOrUrl) {
        try {
            return VideoInfoCache.getInstance().getAspectRatio(pathOrUrl);
        } catch (IOException e) {
            ReporterHolder.getReporter().reportException(e);
            // On a read failure the exception is reported and 3:4 (0.75) is assumed.
            return 3f/4f;
        }
    }

    static boolean isVideoBackground(Slide slide) {
        return isVideoPath(slide.getBackground().getEffectivePath());
    }

    public static boolean isVideoPath(String imagePath) {
        // A null path is never treated as video.
        return imagePath != null && ListUtils.containsIgnoreCase(videoExtensions, FileUtils.getExtension(imagePath));
    }

    // loads the thumbnail (either loading from video or from saved sticker)
    static ImageLoadResult loadThumbnail(Context context, Image image, int size, String filterId) {
        if (isVideoPath(image.getEffectivePath())) {
            return loadFilteredThumbnail(context, image);
        } else {
            return StickerBitmaps.getStickerInfo(context, image.getEffectivePath(), size, filterId);
        }
    }

    static ImageLoadResult loadFilteredThumbnail(Context context, Image image) {
        ImageLoadResult imageLoadResult = VideoThumbnailCache.loadThumbnail(context, image);
        // Errors from the cache are returned as they are, with no filtering.
        if (imageLoadResult.isError()) {
            return imageLoadResult;
        }

        Bitmap thumbnail = imageLoadResult.getBitmap();
        // The filter is applied on every load to the unfiltered cached frame. That is why the
        // cache key does not include the filter id, and changing the filter needs no cache
        // removal.
        Bitmap coloredThumbnail = applyColorFilter(thumbnail, image.getFilterId());
        return new ImageLoadResult(coloredThumbnail);
    }

    static void clearThumbnailCache(Context context, Image image) {
        VideoThumbnailCache.removeThumbnail(context, image);
    }

}
