/*
 * Turns a sticker reference string into a Bitmap. References with a "sticker:" or
 * "animated_sticker:" prefix are parsed as AssetUri values and decoded from app resources or from
 * the matching sticker file. Any other string is treated as an image path, with a "file:" prefix
 * resolved against assetsRoot. Path images are decoded with a sample size and kept in a one-entry
 * static cache that all callers share.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.FileUtils;
import app.imaging.ImageLoadResult;
import app.imaging.ImageLoader;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.media.model.AssetUri;

import java.io.File;

public abstract class StickerBitmaps {
	// Last decoded file bitmap, reused while its key stays the same
	private static String cacheKey = "";
	private static Bitmap cachedBitmap = null;
	private static long cachedTimestamp = 0l;

	public static boolean isStaticSticker(String sticker) {
		return sticker.startsWith("sticker:");
	}

	public static boolean isAnimatedSticker(String sticker) {
		return sticker.startsWith("animated_sticker:");
	}

	private static int computeSize(String imagePath, int maxDim, float downScale) {
		return ImageLoader.calculateSampleSize(imagePath, maxDim, downScale);
	}

	/**
	 * Prefixed stickers skip the cache and are decoded at full size on each call; maxDim and
	 * downScale affect only path images.
	 */
	public static Bitmap loadStickerBitmap(Context context, String sticker,
										   int maxDim, float downScale, String assetsRoot) {

		if (isStaticSticker(sticker)) {
			AssetUri assetUri = AssetUri.fromString(sticker.substring("sticker:".length()));
			if (assetUri.isFromResources()) {
				return BitmapFactory.decodeResource(context.getResources(), assetUri.getResourceId(context));
			}
			String stickerFile = AppStoragePaths.getStickerFile(
					context, assetUri);
			return BitmapFactory.decodeFile(stickerFile);
		} else if (isAnimatedSticker(sticker)) {
			AssetUri assetUri = AssetUri.fromString(sticker.substring("animated_sticker:".length()));
			if (assetUri.isFromResources()) {
				return BitmapFactory.decodeResource(context.getResources(), assetUri.getResourceId(context));
			}
			String stickerFile = AppStoragePaths.getAnimatedStickerFile(
					context, assetUri);
			return BitmapFactory.decodeFile(stickerFile);
		}

		if (sticker.startsWith("file:")) {
			sticker = FileUtils.joinPaths(assetsRoot,
					sticker.substring("file:".length()));
		}

		int size = computeSize(sticker, maxDim, downScale);
		// The key joins path, sample size and modification time, as in "/a/b.png:2:<mtime>", so a
		// different requested size or a touched file forces a new decode.
		String key = sticker + ":" + size + ":" + new File(sticker).lastModified();
		
		if (key.equals(cacheKey)) {
			// A cached bitmap that has been recycled is not returned; it is decoded again.
			if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
				return cachedBitmap;
			}
		}
		
		// The old entry is dropped before decoding, so a decode that returns null leaves the cache
		// empty.
		if (cachedBitmap != null) {
			cachedBitmap = null;
			cacheKey = "";
			cachedTimestamp = 0l;
		}
		
		Bitmap bitmap = BitmapUtils.decodeScaled(sticker, size, 4);
		if (bitmap != null) {
			cacheKey = key;
			cachedBitmap = bitmap;
			cachedTimestamp = new File(sticker).lastModified();
		}
		
		return bitmap;

	}

	/**
	 * Only the "file:" prefix is resolved here; "sticker:" and "animated_sticker:" strings are
	 * passed to ImageLoader unchanged.
	 */
	public static ImageLoadResult getStickerInfo(Context context,
												 String sticker, int maxDim, String assetsRoot) {
		if (sticker.startsWith("file:")) {
			sticker = FileUtils.joinPaths(assetsRoot,
					sticker.substring("file:".length()));
		}

		ImageLoadResult result = ImageLoader.loadImage(context, sticker,
				maxDim);

		return result;
	}
}
