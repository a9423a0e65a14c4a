/*
 * Builds absolute paths for the app's media under the external files directory: a "packs" folder
 * holding stickers, animated stickers, photos and sounds, plus "custom_images" and "tmp" folders
 * beside it. The directory getters all derive from getExternalDir, which keeps the first absolute
 * path it obtains in a static field, and they return null when that path is unavailable. The
 * per-asset getters join one of these folders with the asset's name. copySoundFromResources copies
 * a raw resource into the sounds folder, and getFileUri turns a file into a shareable content URI.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.util.FileUtils;
import app.util.RandomStringGenerator;

/**
 * Paths of the app's files: packs, sounds, stickers, photos, temp files etc.
 */
public abstract class AppStoragePaths {
  /**
   * Broadcast inside the app whenever a slideshow is saved, moved to another type or deleted.
   */
  public static final String ACTION_SLIDESHOWS_UPDATED = "com.ixneren.slideshow.SLIDESHOWS_UPDATED";

  /**
   * Set on the first successful lookup and then returned for every later call, whatever context is
   * passed; stays null while storage is unavailable, so each call retries.
   */
  private static String cachedExternalDir;

  /**
   * Copies raw resource soundId to packs/sounds/soundName+suffix, creating the folder first, and
   * returns that path; for example soundName "bell" with suffix ".mp3" ends in sounds/bell.mp3.
   * Any Throwable along the way, such as a missing resource, reaches the caller wrapped in an
   * IOException.
   */
  public static String copySoundFromResources(Context context, int soundId, String soundName, String suffix, boolean overwrite) throws IOException {
    try {
      String soundsDir = getSoundsDir(context);
      FileUtils.createDirectory(soundsDir, true);
      String outputPath = FileUtils.joinPaths(soundsDir, soundName + suffix);
      MessageLogger reporter = ReporterHolder.getReporter();
      // With overwrite false an existing file is kept and its path returned, so repeated calls
      // copy only once.
      if (!overwrite & FileUtils.pathExists(outputPath)) {
        new StringBuilder().append("Not copying sound file from resources. already exists: ").append(outputPath);
        return outputPath;
      }
      reporter.logMessage("Copying sound. filename: " + soundName + suffix + " to: " + outputPath);
      InputStream musicInputStream = context.getResources().openRawResource(soundId);

      FileUtils.copyStreamToPath(musicInputStream, outputPath);
      new File(outputPath).exists();
      return outputPath;
    } catch (Throwable e) {
      throw new IOException(e);
    }
  }

  public static String getAnimatedStickerFile(Context context, AssetUri assetUri) {
    return FileUtils.joinPaths(getAnimatedStickersDir(context), assetUri.getName());
  }
  
  public static String getAnimatedStickersDir(Context context) {
    String packsDir = getPacksDir(context);
    return packsDir != null ? FileUtils.joinPaths(packsDir, "animated_stickers") : null;
  }

  public static String getPackFile(Context context, String pack) {
    String packsDir = getPacksDir(context);
    return packsDir != null ? FileUtils.joinPaths(packsDir, pack) : null;
  }

  public static String getCustomImagesDir(Context context) {
    String directory = getExternalDir(context);
    return directory != null ? FileUtils.joinPaths(directory, "custom_images") : null;
  }

  /**
   * The authority is the package name plus ".provider", so it has to match a FileProvider declared
   * in the manifest whose paths cover the file, or getUriForFile throws IllegalArgumentException.
   */
  public static Uri getFileUri(Context context, File file) {
    return FileProvider.getUriForFile(context, AppInfo.getPackageName(context) + ".provider", file);
  }

  public static String getCustomImageFile(Context context, String name) {
    String directory = getCustomImagesDir(context);
    return directory != null ? FileUtils.joinPaths(directory, name) : null;
  }

  public static String getPacksDir(Context context) {
    String dirPath = getExternalDir(context);
    return dirPath != null ? FileUtils.joinPaths(dirPath, "packs") : null;
  }

  public static String getPhotoFile(Context context, AssetUri assetUri) {
    return FileUtils.joinPaths(getPhotosDir(context), assetUri.getName());
  }

  public static String getPhotosDir(Context context) {
    String directory = getPacksDir(context);
    return directory != null ? FileUtils.joinPaths(directory, "photos") : null;
  }

  /**
   * Returns null for a null context or when the system reports no external files dir; in the
   * latter case the storage state and the internal files dir are recorded on the reporter to help
   * explain the failure.
   */
  public static String getExternalDir(Context context) {
    if (context == null) {
      return null;
    }

    if (cachedExternalDir != null) {
      return cachedExternalDir;
    }
    File filesDir = context.getExternalFilesDir(null);
    if (filesDir == null) {
      MessageLogger reporter = ReporterHolder.getReporter();
      reporter.setValue("ExternalStorageState", Environment.getExternalStorageState());
      reporter.setValue("FilesDir", String.valueOf(context.getFilesDir()));
      return null;
    } else {
      cachedExternalDir = filesDir.getAbsolutePath();
      return cachedExternalDir;
    }
  }

  public static String getSoundFileForItem(Context context, Sound sound) {
    return getSoundFile(context, sound.getUri().getName());
  }

  public static String getSoundFile(Context context, String sound) {
    return FileUtils.joinPaths(getSoundsDir(context), sound);
  }

  public static String getSoundsDir(Context context) {
    String directory = getPacksDir(context);
    return directory != null ? FileUtils.joinPaths(directory, "sounds") : null;
  }

  public static String getStickerFile(Context context, AssetUri assetUri) {
    return FileUtils.joinPaths(getStickersDir(context), assetUri.getName());
  }

  private static String getStickersDir(Context context) {
    String directory = getPacksDir(context);
    return directory != null ? FileUtils.joinPaths(directory, "stickers") : null;
  }

  /**
   * return a path for a temp file with a random name inside the "tmp" directory
   * of the external files dir.
   * The file is NOT created and is not guaranteed to be available.
   *
   * @param context
   * @return an absolute path, or null if external storage is not available
   */
  public static String createTempPath(Context context) {
    // Asks the context directly instead of using the cached path, and creates the tmp folder on
    // every call so the caller can write to the returned path at once.
    File externalFiles = context.getExternalFilesDir(null);
    if (externalFiles == null) return null;
    String externalFilesDir = externalFiles.getAbsolutePath();
    String dirPath = FileUtils.joinPaths(externalFilesDir, "tmp");
    FileUtils.createDirectory(dirPath, true);
    // The file name is eight random alphanumeric characters with no extension.
    return FileUtils.joinPaths(dirPath, RandomStringGenerator.randomString(RandomStringGenerator.Alphabet.ALPHANUMERIC, 8));
  }
}
