/*
 * Fetches the JSON descriptor for a named set of custom images, serving it from a cache directory
 * and downloading it there first when absent. loadCustomImages maps the key to a file name through
 * mapFileName, downloads through a Track when needed, then reads the file and accepts it only if
 * it holds the "_eof" marker. Any failed read or check deletes the cached file and returns null,
 * so the next call downloads again.
 */
package com.ixneren.photopicker;

import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.StringUtils;

import android.content.Context;

import com.ixneren.common.android.OverlayTrack;
import com.ixneren.common.android.Track;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.HttpUtils;
import com.ixneren.common.android.RemoteConfig;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Loads custom image descriptors, downloading them from the server when they are not cached
 */
public abstract class CustomImageLoader {
    private static final String TAG = "c";

    /**
     * Uses the remote-config JSON object stored under "customImagesDescriptorFileNames". With no
     * config or no entry, the name comes back unchanged; {"hearts":"hearts_big"} turns "hearts"
     * into "hearts_big". A non-string value fails the cast.
     */
    private static String mapFileName(String fileName) {
        String fileNamesJson = RemoteConfig.getInstance().getString("customImagesDescriptorFileNames");
        if (StringUtils.isEmpty(fileNamesJson)) {
            return fileName;
        }

        Map<?, ?> fileNames = JsonUtils.parseMap(fileNamesJson);
        String mapped = (String) fileNames.get(fileName);
        if (mapped == null) {
            return fileName;
        }

        return mapped;
    }

    public static String loadCustomImages(final Context context, String repositoryPath, final String cachePath, final String imagesKey) {
        final String imagesJson = toJsonFileName(imagesKey);
        final String localPath = FileUtils.joinPaths(cachePath, imagesJson);
        if (!FileUtils.exists(localPath)) {
            // The folder uses the raw key and the file uses the mapped name: "hearts" mapped to
            // "hearts_big" gives repositoryPath/custom_images/hearts/hearts_big.json.
            final String remotePath = FileUtils.joinPaths(repositoryPath, "custom_images", imagesKey, imagesJson);
            if (!HttpUtils.isNetworkAvailable(context)) {
                return null;
            }

            new Track(remotePath, localPath, null,
                    true, new OverlayTrack() {
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onData(Object data) {
                    onDownloaded((String) data);
                }

                @Override
                public void onStatus(int status) {

                }

                public void onDownloaded(String data) {

                }

                @Override
                public void onError(Throwable throwable) {
                    Logger2.error(TAG, "download Error: ", throwable);
                    ReporterHolder.getReporter().reportException(throwable);
                    // Removing the partial file makes the existence check below fail.
                    FileUtils.deleteFile(localPath);
                }
            }).run();
        }

        String collageJson = null;
        try {
            // Checked again because a failed download deletes the file.
            if (!FileUtils.exists(localPath)) {
                throw (new IOException(localPath + ": File not found. Probably download error."));
            }
            collageJson = FileUtils.readTextFile(localPath);
            // DOTALL lets the wildcards span newlines, and matches() covers the whole text, so the
            // marker may sit anywhere with any text after it.
            Pattern eofPattern = Pattern.compile(".*\"_eof\":\"eof\"\\}.*", Pattern.DOTALL);
            if (!eofPattern.matcher(collageJson).matches()) {
                throw (new IOException("Invalid file magic, expected: " + eofPattern.toString()));
            }
        } catch (Throwable t) {
            Logger2.error(TAG, "Couldn't read custom image json:", t);
            ReporterHolder.getReporter().reportException(t);
            FileUtils.deleteFile(localPath);
            return null;
        }

        return collageJson;
    }

    private static String toJsonFileName(String collageName) {
        return mapFileName(collageName) + ".json";
    }


    /**
     * Same path/custom_images/name layout as the remote descriptor folder.
     */
    public static String buildCustomImagesPath(String path, String customImageName) {
        return FileUtils.joinPaths(path, "custom_images", customImageName);
    }
}
