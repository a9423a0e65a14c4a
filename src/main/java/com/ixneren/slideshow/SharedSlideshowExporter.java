/*
 * Tracks whether the rendered video matches the current export settings, and finishes a render by
 * moving its output into place. isRenderUpToDate compares a per-slideshow config file with a
 * string built from the stored quality, hardware-encoding-tested and HEVC preferences. The
 * callback from createRenderCallback acts only on jobs whose id equals this slideshow id.
 * checkResult reports size and bitrate, replaces the destination with a copy of the rendered file,
 * deletes the rendered file and writes the config file only on success. onJobFinished cancels the
 * notification and deletes the rendered file.
 */
package com.ixneren.slideshow;

import android.content.Context;

import com.ixneren.common.android.Analytics;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DebugFlags;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.video.rendering.RenderingManager;
import com.ixneren.video.rendering.VideoRenderingService;

import com.ixneren.slideshow.VideoQuality;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;

/**
* Handles video rendering, and video file copying when the rendering is completed.
*/
class SharedSlideshowExporter {
    private static final String logTag = SlideshowEditorFragment.class.getSimpleName();
    private String slideshowId;
    private SlideshowEditorState slideshowSource;
    private RenderingManager renderingManager;

    SharedSlideshowExporter(String s, SlideshowEditorState c1, RenderingManager b1)
    {
        slideshowId = s;
        slideshowSource = c1;
        renderingManager = b1;
    }

    VideoRenderingService.RenderCallbacks createRenderCallback(Context context)
    {
        return new ExportCompletionCallback(context);
    }

    boolean isRenderUpToDate(Context context)
    {
        String configPath = SlideshowFiles.getConfigPath(context, slideshowId);
        // With no config file, no finished export is recorded, so the render counts as stale; a
        // read error is reported and also counts as stale.
        if (!(new File(configPath)).exists()) {
            return false;
        }
        String configStr = (new ExportSettings(context)).toConfigString();
        try {
            return StringUtils.equalsNullSafe(configStr, FileUtils.readTextFile(configPath));
        } catch (IOException e) {
            ReporterHolder.getReporter().logException(e);
            return false;
        }
    }

    private class ExportCompletionCallback implements VideoRenderingService.RenderCallbacks {
        private Context appContext;
        private ExportSettings config;

        private ExportCompletionCallback(Context context)
        {
            appContext = context;
            // Settings are captured when the callback is created, so the config written after a
            // successful render reflects the preferences at render start, not at completion.
            config = new ExportSettings(context);
        }

        /**
         * A write failure is swallowed and any existing config file is deleted, so the next
         * up-to-date check treats the render as out of date.
         */
        private void saveRenderConfig(Context context)
        {
            String configPath = SlideshowFiles.getConfigPath(context, slideshowId);
            String configStr = config.toConfigString();
            try {
                FileUtils.writeStringToFile(configPath, configStr);
            } catch (IOException e) {
                new StringBuilder("Failed to write video config file: ").append(configPath);
                FileUtils.deleteFile(configPath);
            }
        }

        private void reportBitrate(Context context)
        {
            try {
                Analytics analytics = AnalyticsHolder.getInstance();
                String[] values = new String[1];
                Slideshow slideshow = slideshowSource.getSlideshow();
                SlideshowFiles.getRenderedVideoPath(context, slideshowId);
                // Bits per second divided by one million. For a 15,000,000-byte file and a 20000
                // ms slideshow, 120,000,000 bits over 20 s gives 6.0, sent as "6" after the int
                // cast drops the fraction. Any exception is only reported.
                values[0] = String.valueOf((int) (new File(SlideshowFiles.getRenderedVideoPath(context, slideshowId)).length() * 8L
                        / (SlideRenderer.getTotalDurationMs(slideshow) / 1000.0F) / 1E06));
                analytics.trackUserEventWithParams("sharedSlideshowMbps", values);
            } catch (Throwable e) {
                ReporterHolder.getReporter().logException(e);
            }
        }

        @Override
        public void onJobFinished(String s)
        {
            if (s.equals(slideshowId)) {
                renderingManager.getNotifier().cancel();
                FileUtils.deleteFile(SlideshowFiles.getRenderedVideoPath(appContext, slideshowId));
            }
        }

        @Override
        public IOException checkResult(String s)
        {
            // Only this slideshow's job is handled; for any other id, null is returned, so this
            // callback reports no error for it.
            if (s.equals(slideshowId)) {
                renderingManager.getNotifier().cancel();
            } else {
                return null;
            }

            String renderedPath = SlideshowFiles.getRenderedVideoPath(appContext, slideshowId);
            MessageLogger q_ = ReporterHolder.getReporter();
            try {
                String fileSize = FileUtils.formatFileSize((new File(renderedPath)).length());
                AnalyticsHolder.getInstance().trackUserEventWithParams("sharedSlideshowFileSize", fileSize);
                new StringBuilder("Rendered file size: ").append(fileSize);
                reportBitrate(appContext);
                String destPath = SlideshowFiles.getVideoPath(appContext, slideshowId);
                q_.setValue("Output file path", destPath);
                File file = new File(destPath);
                // A directory at the destination is deleted and reported; a plain file is deleted
                // too, so createNewFile and the copy start from an empty file.
                if (file.isDirectory()) {
                    q_.logException(new IllegalStateException("Found dest slideshow which is a folder, deleted it"));
                    FileUtils.deleteDirectoryByPath(destPath);
                } else {
                    q_.logMessage("Deleted an existing file!");
                    if (file.exists()) {
                        file.delete();
                    }
                }
                StringBuilder stringBuilder = new StringBuilder();
                boolean createNewFile = file.createNewFile();
                q_.logMessage(stringBuilder.append(createNewFile ? "Output file created " : "Output file already existing ").append(file.getPath()).toString());
                FileUtils.copyFile(new File(renderedPath), file);
            } catch (IOException e) {
                // On failure, free storage and the permission state are attached to the report,
                // and the exception is returned as the job's result; the config file is not
                // rewritten.
                Logger2.error(SharedSlideshowExporter.logTag, "Failed to copy rendered video file to gallery.", e);
                q_.setValue("Free External Storage", String.valueOf(AppInfo.getFreeExternalStorage()));
                q_.setValue("Has storage permission", String.valueOf(AppInfo.hasStoragePermission(appContext)));
                q_.logException(e);
                return e;
            } finally {
                // The rendered file is deleted after both success and failure, unless debug flags
                // are enabled.
                if (!DebugFlags.isEnabled()) {
                    new StringBuilder("Deleting: ").append(renderedPath);
                    FileUtils.deleteFile(renderedPath);
                }
            }
            // Written last, so a config file is saved only after the copy has finished.
            saveRenderConfig(appContext);
            return null;
        }
    }

    private class ExportSettings {
        private VideoQuality settings;
        private boolean hwEncodingTested;
        private boolean hevcUser;

        private ExportSettings(Context context){
            AppPreferences prefs = AppPreferences.getInstance(context);
            settings = prefs.getVideoQuality();
            hwEncodingTested = prefs.isHwEncodingTested();
            hevcUser = prefs.getHevcUser();
        }

        private String toConfigString(){
            // Joins the quality code with one digit per flag, 0 when the flag is true and 1 when
            // false; a code of 2 with hardware encoding tested and no HEVC gives "201". Changing
            // any of these preferences changes the string, so isRenderUpToDate then treats the old
            // render as stale.
            return (new StringBuilder(String.valueOf(settings.getCode()))).append(hwEncodingTested?"0":"1").append(hevcUser?"0":"1").toString();
        }
    }
}
