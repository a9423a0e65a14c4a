/*
 * Chooses a power-of-two downsampling factor for an image file from its dimensions, the device
 * memory scale and a 2048-pixel texture limit. It returns 1 at once for files that
 * BitmapFile.exists accepts, and only logs an IOException from that check.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.graphics.Point;

import bitmapcache.BitmapFile;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.Logger2;

import geometry.FloatMath;

import java.io.IOException;

/**
 * Calculates a BitmapFactory inSampleSize for the image at the given path.
 */
public abstract class SampleSizeCalculator {

    private static final String TAG = "h";
    
    public static int calculateSampleSize(final Context context, final String path) {

        try {
            if (BitmapFile.exists(path)) {
                return 1;
            }
        } catch (IOException e) {
            Logger2.logWarning(TAG, "Could not determine file type: " + path, e);
        }
        final int maxTextureSize = 2048;
        final int memoryDependentResFactor = (int) (AppInfo.getMemoryScale() * maxTextureSize);

        Point size = BitmapUtils.getImageSize(path);
        // E.g. memory scale 1 and a 5000x3000 image: 5000/2048 rounds to 2, which is already a
        // power of two; the loop then doubles it to 4, because 5000/2 still exceeds 2048.
        int sampleSize = Math.max(1, FloatMath.round(FloatMath.largerOf(size.x / (float) memoryDependentResFactor,
                size.y / (float) memoryDependentResFactor)));
        sampleSize = Integer.highestOneBit(sampleSize);

        while (size.x / sampleSize > maxTextureSize || size.y / sampleSize > maxTextureSize) {
            sampleSize *= 2;
        }

        return sampleSize;
    }
}
