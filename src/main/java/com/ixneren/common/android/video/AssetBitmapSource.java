/*
 * Provides the full image for a tiled bitmap provider by resolving an animated sticker file path
 * from an asset reference with AppStoragePaths and decoding it at full size with BitmapFactory.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.media.model.AssetUri;

public class AssetBitmapSource extends TilesBitmapProvider {

    private AssetUri assetUri;

    public AssetBitmapSource(AssetUri assetUri, String name, int width, int height, int maxPowerTwoSize) {
        super(name, width, height, maxPowerTwoSize);
        this.assetUri = assetUri;
    }

    @Override
    public Bitmap createFullImage(Context context, int maxWidth, int maxHeight) {
        String path;
        if (assetUri.isExternal()) {
           path = AppStoragePaths.getAnimatedStickerFile(context, assetUri);
        } else {
            path = AppStoragePaths.getAnimatedStickerFile(context, assetUri);
        }

        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // callers of createFullImage must handle a null result.
        Bitmap b = BitmapFactory.decodeFile(path);
        return b;
    }
}
