/*
 * Downloads a game's first image, or both of its images, into a "diffGame" folder under the
 * external cache. It resolves each image path through the shared DiffGameRepository and hands the
 * list to UrlCache.downloadAll. When the listener fires, deliverResult turns the result into local
 * file paths for the caller's callback. The index order of the URL list decides which path becomes
 * image1 and which image2.
 */
package com.ixneren.photosuite.games.diffgame;

import levels.RemoteRepository;

import app.util.FileUtils;

import android.content.Context;

import com.ixneren.common.android.UrlCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiffImageDownloader {

    public enum DownloadMode {
        ALL,
        FIRST_IMAGE_ONLY
    }

    public interface DownloadCallback {
        void onDownloaded(String image1Path, String image2Path);
        void onFailed(List failedUrls);
    }


    private final String cacheDir;
    private final Context appContext;

    public DiffImageDownloader(Context context) {
        cacheDir = prepareCacheDir(context);
        appContext = context.getApplicationContext();
    }

    /**
     * The folder is created when the downloader is constructed, before any download writes into
     * it.
     */
    private String prepareCacheDir(Context context) {
        File externalCache = context.getExternalCacheDir();
        String diffGameCacheDir = FileUtils.joinPaths(externalCache.getAbsolutePath(), "diffGame");
        FileUtils.createDirectory(diffGameCacheDir, false);
        return diffGameCacheDir;
    }

    /**
     * On failure only the failed list reaches the callback. On success the downloaded entries are
     * read by position: index 0 is image 1, and index 1 is image 2 only in ALL mode.
     */
    private void deliverResult(boolean success, DownloadCallback callback, List failed, List downloaded, DownloadMode mode) {
        if (!success) {
            callback.onFailed(failed);
        } else {
            UrlCache.DownloadResult firstImage = (UrlCache.DownloadResult) downloaded.get(0);
            // In FIRST_IMAGE_ONLY mode one URL was requested, so index 1 is not read and the
            // callback gets null for the second path.
            UrlCache.DownloadResult secondImage = mode == DownloadMode.ALL ? (UrlCache.DownloadResult) downloaded.get(1) : null;
            callback.onDownloaded(firstImage.getLocalPath(), secondImage != null ? secondImage.getLocalPath() : null);
        }
    }

    public void download(DiffGame diffGame, final DownloadMode mode, final DownloadCallback callback) {
        List urls = new ArrayList(2);

        RemoteRepository diffGameRepository = DiffGameRepository.getInstance(appContext);

        if (mode == DownloadMode.FIRST_IMAGE_ONLY) {
            // Both modes add image 0 first, which keeps it at index 0 of the downloaded list that
            // deliverResult reads.
            urls.add(diffGameRepository.resolveUrl(diffGame.getImageUrls()[0]));
        } else if (mode == DownloadMode.ALL) {
            urls.add(diffGameRepository.resolveUrl(diffGame.getImageUrls()[0]));
            urls.add(diffGameRepository.resolveUrl(diffGame.getImageUrls()[1]));
        }

        // The cache is rooted at the external cache directory, while the files themselves are
        // written to the diffGame subfolder passed below.
        UrlCache urlCache = new UrlCache(appContext.getExternalCacheDir());
        urlCache.downloadAll(appContext, urls, cacheDir, 2, 30000L, new UrlCache.DownloadListener() {
            @Override
            public void onComplete(boolean success, List downloaded, List failed) {
                deliverResult(success, callback, failed, downloaded, mode);
            }
        });
    }
}
