/*
 * Serves video frame bitmaps through two cache levels: an in-memory MemoryBitmapCache created with
 * fraction 0.05, then JPEG files in a "vtc" folder under the external cache directory. Only when
 * both miss is a fresh full-size frame extracted. Both levels share the key built by getCacheKey,
 * and a newly extracted frame is written to both. The static caches are created lazily on the
 * first load, so loadThumbnail needs a Context whose external cache directory is available.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;

import app.imaging.ImageLoadResult;
import app.util.FileUtils;

import bitmapcache.MemoryBitmapCache;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.media.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class VideoThumbnailCache {
    private static final String TAG = "L";

    private static MemoryBitmapCache memoryCache;
    private static String diskCacheDir;

    /**
     * The key is the path's hashCode plus the offset in whole seconds. For example, 2500 ms gives
     * "hash:2", so offsets from 2000 to 2999 ms share one entry even though extraction uses the
     * exact millisecond offset.
     */
    private static String getCacheKey(Image image) {
        String path = image.getEffectivePath();
        int offsetInSec = image.getVideoOffsetMs() / 1000;

        return path.hashCode() + ":" + offsetInSec;
    }

    /**
     * Synchronized, and it creates both levels together, making the directory if needed.
     */
    private static synchronized void initCache(Context context) {
        memoryCache = MemoryBitmapCache.createWithFraction(0.05);

        diskCacheDir = FileUtils.joinPaths(context.getExternalCacheDir().getAbsolutePath(), "vtc");
        FileUtils.createDirectory(diskCacheDir, true);
    }

    static ImageLoadResult loadThumbnail(Context context, Image image) {
        if (memoryCache == null) {
            initCache(context);
        }

        String path = image.getEffectivePath();
        String cacheKey = getCacheKey(image);

        String filename = FileUtils.getFileName(path);

        // try memory cache
        Bitmap thumbnail = memoryCache.get(cacheKey);
        if (thumbnail != null) {
            return new ImageLoadResult(thumbnail);
        }

        // try disk cache
        File diskCacheFile = new File(diskCacheDir, cacheKey);
        if (diskCacheFile.exists()) {
            // A file that exists but decodes to null is deleted and the frame is extracted again.
            thumbnail = BitmapUtils.loadBitmap(diskCacheFile.getAbsolutePath(), 1);
            if (thumbnail != null) {
                memoryCache.putIfAbsent(cacheKey, thumbnail);
                return new ImageLoadResult(thumbnail);
            } else {
                Logger2.warn(TAG, "Error loading thumbnail: Got null bitmap when trying to load from disk:" + filename + " name: "+ diskCacheFile.getAbsolutePath());
                diskCacheFile.delete();
            }
        }

        // vidOffsetInSec is used only in the failure log message below.
        int vidOffsetInSec = image.getVideoOffsetMs() / 1000;
        String vidPath = image.getEffectivePath();
        // 2: the frame is kept at its full size
        thumbnail = VideoFrameExtractor.extractFrame(vidPath, 2, image.getVideoOffsetMs());

        if (thumbnail == null) {
            File vidFile = new File(vidPath);
            // A null frame from a file that exists is reported as outOfMemory. A missing path, or
            // one that is a directory, gives fileNotFound.
            ImageLoadResult error = (vidFile.exists() && vidFile.isFile()) ? ImageLoadResult.outOfMemory : ImageLoadResult.fileNotFound;
            return error;
        }

        // putIfAbsent keeps any entry another caller stored in the meantime.
        memoryCache.putIfAbsent(cacheKey, thumbnail);
        try {
           FileOutputStream out = new FileOutputStream(diskCacheFile);
            try {
                // Saved as JPEG at quality 70. A write failure is only logged, and the bitmap is
                // still returned and kept in memory.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger2.warn(TAG, "Failed to save the video thumbnail  " + diskCacheFile + " " + vidPath + ":" + vidOffsetInSec + "  Reason:" + e);
        }
        return new ImageLoadResult(thumbnail);
    }

    /**
     * The whole memory cache is cleared whatever the level; disk files stay.
     */
    static void trimMemory(int level) {
        if (memoryCache != null) {
            memoryCache.clear();
        }
    }

    /**
     * Drops the memory entry and the disk file for this key, so the next load extracts the frame
     * again.
     */
    static void removeThumbnail(Context context, Image image) {
        String cacheKey = getCacheKey(image);

        initCache(context);

        if (memoryCache != null) {
            memoryCache.remove(cacheKey);
            FileUtils.deleteFile(FileUtils.joinPaths(diskCacheDir, cacheKey));
        }
    }
}
