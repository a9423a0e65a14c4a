/*
 * Keeps slideshow storage tidy: it removes slideshows that are marked deleted or have no default
 * file, builds thumbnails that are missing, removes zip files, and deletes content files that no
 * slide still references. cleanUpStorage works in a fixed order, and each pass reads the slideshow
 * list again so that it sees the deletions of the passes before it. For each remaining slideshow,
 * addFilePaths gathers the file names to keep, while cacheExternalImage copies images from outside
 * the slideshow folder into it. doWork runs the whole routine as a WorkManager job.
 */
package com.ixneren.slideshow;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

import app.imaging.LocalFileCache;
import app.content.ContentPackInstaller;
import app.content.ContentPackRegistry;
import app.util.Stopwatch;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanUpJobService extends Worker {
  private static final String TAG = CleanUpJobService.class.getSimpleName();

  public CleanUpJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * Adds to files the image path from the image's paths that is in contentDir.
   */
  private static void addFilePaths(Set<String> files, Image image, String contentDir) {
    String path = image.getPath();

    // A "file:" path keeps everything after its five-character prefix, so "file:a.jpg" adds
    // "a.jpg". A path under contentDir adds only the name after its last slash. A path that
    // matches neither adds nothing, and the filtered path below follows the same rules.
    if (path != null && path.startsWith("file:")) {
      String fileName = path.substring(5);
      files.add(fileName);
    } else if (path != null && path.startsWith(contentDir)) {
      String fileName = path.substring(path.lastIndexOf('/') + 1);
      files.add(fileName);
    }

    path = image.getFilteredPath();
    if (path != null) {
      if (path.startsWith("file:")) {
        String fileName = path.substring(5);
        files.add(fileName);
      } else if (path.startsWith(contentDir)) {
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        files.add(fileName);
      }
    }
  }

  /**
   * The method is static and synchronized, so it locks on the class: a second call, from the
   * worker or from anywhere else, waits until the current run finishes.
   */
  public synchronized static void cleanUpStorage(Context context) {
    ReporterHolder.getReporter().log("Started clean up task");
    Stopwatch stopwatch = Stopwatch.start("clean up");
    SlideshowFiles.createNoMediaFile(context.getExternalFilesDir(null));

    // Slideshows of the DELETED type are removed first, so the listings further down no longer
    // include them.
    for (String slideshowDir : SlideshowFiles.listSlideshows(context, SlideshowFiles.SlideshowType.DELETED)) {
      SlideshowFiles.deleteSlideshow(context, slideshowDir);
    }

    // A slideshow without a default file is removed. Otherwise a missing thumbnail is rendered and
    // saved, and a render failure is only reported, so the loop goes on to the next slideshow.
    for (String slideshowDir : SlideshowFiles.listSlideshows(context, null)) {
      if (!SlideshowFiles.hasDefaultFile(context, slideshowDir)) {
        SlideshowFiles.deleteSlideshow(context, slideshowDir);
      } else if (!SlideshowFiles.hasThumb(context, slideshowDir)) {
        try {
          SlideshowFiles.saveThumb(
              context,
              slideshowDir,
              SlideRenderer.createSquareThumbnail(
                  context, SlideshowFiles.loadSlideshow(context, slideshowDir), slideshowDir));
        } catch (Throwable e) {
          ReporterHolder.getReporter().reportException(e);
        }
      }
    }

    //remove any zip file
    try {
      File externalFilesDir = context.getExternalFilesDir(null);
      if (externalFilesDir != null) {
        // The filter matches any name that ends in "zip", not only names with a ".zip" extension.
        String[] zipFiles = externalFilesDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File file, String path) {
            return path.endsWith("zip");
          }
        });

        if (zipFiles != null) {
          for (String zipFile : zipFiles) {
            ReporterHolder.getReporter().log(TAG + ": deleting zip file: " + zipFile);
            new File(externalFilesDir, zipFile).delete();
          }
        }
      }
    } catch (Throwable e) {
      ReporterHolder.getReporter().reportException(e);
    }

    // Each slideshow has its own try block, so a failure while loading or pruning one slideshow
    // does not stop the others.
    for (String slideshowDir : SlideshowFiles.listSlideshows(context, null)) {
      try {
        String contentDir = SlideshowFiles.getSlideshowDir(context, slideshowDir);

        Slideshow slideshow = SlideshowFiles.loadSlideshow(context, slideshowDir);
        // A null result from loadSlideshow counts as corrupt: the folder is deleted and an
        // exception is reported, but nothing is thrown.
        if (slideshow == null) {
          SlideshowFiles.deleteSlideshow(context, slideshowDir);
          ReporterHolder.getReporter().reportException(new IllegalStateException("Deleted corrupted slideshow: " + slideshowDir));
          continue;
        }
        // Collects the names of every file the slideshow still refers to: its voice-over, each
        // slide's background and top images, and the custom background.
        Set<String> files = new HashSet<String>();

        if (slideshow.getVoiceOverFileName() != null) {
          files.add(slideshow.getVoiceOverFileName());
        }

        for (Slide slide : slideshow.getSlides()) {
          Image background = slide.getBackground();

          if (background != null) {
            addFilePaths(files, background, contentDir);
            cacheExternalImage(context, contentDir, background);
          }

          List<Image> topImages = slide.getTopImages();

          for (Image image : topImages) {
            cacheExternalImage(context, contentDir, image);
            addFilePaths(files, image, contentDir);
          }
        }

        Image image = slideshow.getCustomBackgroundImage();
        if (image != null) {
          addFilePaths(files, image, contentDir);
          cacheExternalImage(context, contentDir, image);
        }
        // Uses the collected names as the keep set, so a file whose name was never added here gets
        // removed.
        SlideshowFiles.deleteUnusedFiles(context, slideshowDir, files);
      } catch (Throwable e) {
        ReporterHolder.getReporter().reportException(e);
      }
    }

    // Runs only after all pruning, so any content-pack files removed above can be put back; with
    // no installer registered, this step is skipped.
    ContentPackInstaller installer = ContentPackRegistry.getInstance().getInstaller();
    if (installer != null) {
      installer.reinstallMissingContent(context);
    }
    stopwatch.stop();
    stopwatch.toString();
  }

  private static void cacheExternalImage(Context context, String contentDir, Image image) {
    // Images of type 3, null paths, "file:", "sticker:" and "animated_sticker:" paths, and paths
    // already inside contentDir are left as they are; only other paths are copied.
    if (image.getType() == 3) {
      return;
    }
    String path = image.getPath();

    if (path == null) {
      return;
    }
    if (path.startsWith("file:")) {
      return;
    }
    if (path.startsWith("sticker:")) {
      return;
    }
    if (path.startsWith("animated_sticker:")) {
      return;
    }
    if (path.startsWith(contentDir)) {
      return;
    }
    // The source path, the slideshow's content folder and a temp path from AppStoragePaths are all
    // passed to the cache copy.
    LocalFileCache.copyToCache(path, contentDir, AppStoragePaths.createTempPath(context));
  }

  @Override
  public Result doWork() {
    // Uses the application context. The job reports success once cleanUpStorage returns, because
    // the failures caught inside that method are reported, not returned.
    cleanUpStorage(this.getApplicationContext());
    return Result.success();
  }
}
