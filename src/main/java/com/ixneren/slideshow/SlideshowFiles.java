/*
 * Maps each slideshow id (uid) to a directory under the app's external storage directory, and
 * reads, writes, lists, renames and deletes that slideshow's files. Saving first moves the current
 * "def" document to a ".1" backup. Loading falls back to that backup when the main document fails,
 * and then copies the backup over the main file. The uid's prefix encodes the slideshow type, so
 * moving to another type renames the directory, and listing filters directories by that prefix.
 * Saving, deleting and moving to a different type send a broadcast restricted to this package, and
 * the choice of video location is computed once and cached in a static field.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import app.slideshow.effects.Transitions;
import app.slideshow.effects.Transitions.Transition;
import app.slideshow.effects.Transitions.TransitionType;
import app.util.FileUtils;
import app.util.RandomStringGenerator;
import app.util.RandomStringGenerator.Alphabet;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.Logger2;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handles various slideshow provider, loading, saving and file management functions
 */
@SuppressWarnings("WeakerAccess")
public abstract class SlideshowFiles extends AppStoragePaths {
  private static final String TAG = "m";

  /**
   * Cached decision on whether videos go under app storage. It stays null until the first
   * getVideoPath call probes storage, and that result is then reused for the life of the process.
   */
  private static Boolean useAppStorage = null;


  /**
   * The type is stored as a prefix on the uid. USER_GENERATED has the empty prefix, which every
   * name starts with, so getTypeFromName skips it and uses it only as the fallback.
   */
  public enum SlideshowType {
    USER_GENERATED(""),
    PHOTOSHOOT("_ps_"),
    DELETED("_x_"); 
    
    private SlideshowType(String prefix) {
      this.prefix = prefix;
    }

    private String prefix;
    
    String getPrefix() {
      return prefix;
    }
  }

  /**
   * Returns 0 when there is no external directory; File.lastModified also yields 0 when the "def"
   * file does not exist.
   */
  static public long getLastModified(Context context, String uid) {
    String defaultPath = getDefaultPath(context, uid);
    if (defaultPath == null) {
      return 0L;
    }
    return new File(defaultPath).lastModified();
  }


  /**
   * Path of the main serialized document. Like every path helper built on getSlideshowDir, it
   * returns null when there is no external directory.
   */
  static String getDefaultPath(Context context, String uid) {
    return getFilePath(context, uid, "def");
  }

  private enum LoadSource {
    CURRENT,
    BACKUP,
  }
  /**
   * A directory name is this prefix followed directly by the uid: uid "_ps_abc" gives
   * "slideshows_ps_abc". listSlideshows strips the prefix to get the uid back.
   */
  private static String slideshowDirPrefix = "slideshows";
  
  /**
   * Example: ".../def" becomes ".../def.1". saveSlideshowData moves the old document here,
   * loadSlideshow reads it as a fallback, and deleteUnusedFiles keeps it.
   */
  private static String backupPath(String filePath) {    
    return filePath + ".1";    
  }

  /**
   * FileWriter truncates any existing content. If opening throws FileNotFoundException, the error
   * is reported and the file is created explicitly and reopened. If createNewFile returns false,
   * an IOException ends the save. The caller must close the writer.
   */
  private static BufferedWriter openWriter(String filePath) throws IOException {
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(filePath));
    } catch (FileNotFoundException e) {
      ReporterHolder.getReporter().logMessage("Attempting to explicitly create the file");
      ReporterHolder.getReporter().logException(e);
      
      File file = new File(filePath);
      boolean fileCreated = file.createNewFile();
      if (fileCreated) {
        writer = new BufferedWriter(new FileWriter(file));
      } else {
        // We can't create the file. Something is wrong and we have to stop.
        throw new IOException("Couldn't manulally create file: " + filePath);
      }
    }
    return writer;
  }
  
  /**
   * Public Movies directory, used only when getVideoPath finds that app storage cannot be
   * prepared.
   */
  private static String getLegacyVideoPath(String uid) {
      return FileUtils.joinPaths(
              Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(),
              getVideoFileName(uid));
    }

  /**
   * Joins with "/" and passes null through when there is no external directory, so callers must
   * check for null before building a File.
   */
  static String getFilePath(Context context, String uid, String fileName) {
    String dirPath = getSlideshowDir(context, uid);
    if (dirPath == null) {
      return null;
    }
    
    return dirPath + "/" + fileName;
  }

  /**
   * The voice-over file lies in the slideshow's directory, so the clean-up keeps it.
   */
  static String getVoiceOverPath(Context context, String uid, String fileName) {
    return getFilePath(context, uid, fileName);
  }

  private static void notifySlideshowsChanged(Context context) {
    context.sendBroadcast(new Intent(ACTION_SLIDESHOWS_UPDATED).setPackage(context.getPackageName()));
  }
  
  /**
   * Example: uid "abc" gives "slideshow_abc.mp4", used by both video locations.
   */
  private static String getVideoFileName(String uid) {
    return "slideshow_" + uid + ".mp4";
  }
  
  static String getConfigPath(Context context, String uid) {
    return getFilePath(context, uid, "slideshow_config.txt");
  }
  
  /**
   * On the first call, storage is probed by making sure a directory exists at the app path for
   * "dummy.mp4". If it already exists as a directory, or mkdirs succeeds, app storage is used;
   * otherwise the legacy Movies path is used. Later calls skip the probe and reuse the cached
   * flag.
   */
  static String getVideoPath(Context context, String uid) throws IOException {

    if (useAppStorage == null) {
      String tempFile = AppInfo.getFilePath(context, "dummy.mp4");
      File tempFileFile = new File(tempFile);
      useAppStorage = (tempFileFile.exists() && tempFileFile.isDirectory()) || tempFileFile.mkdirs();
    }

    if (useAppStorage) {
      return AppInfo.getVideoFilePath(context, getVideoFileName(uid));
    } else {
      return getLegacyVideoPath(uid);
    }
  }

  static String getRenderedVideoPath(Context context, String uid) {
    return getFilePath(context, uid, "tmp_rendered.mp4");
  }

  static String getLargeThumbPath(Context context, String uid) {
    return getFilePath(context, uid, "thumb_large.png");
  }

  public static String getCustomFilePath(Context context, String uid, String fileName) {
    return getFilePath(context, uid, fileName);
  }
  
  /**
   * Same create-on-FileNotFoundException fallback as openWriter, but it returns a raw byte stream
   * for bitmap output. The caller must close it.
   */
  private static OutputStream openOutputStream(String filePath) throws IOException {
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(filePath);
    } catch (FileNotFoundException e) {
      ReporterHolder.getReporter().logMessage("Attempting to explicitly create the file");
      ReporterHolder.getReporter().logException(e);

      File file = new File(filePath);
      boolean fileCreated = file.createNewFile();
      if (fileCreated) {
        os = new FileOutputStream(file);
      } else {
        // We can't create the file. Something is wrong and we have to stop.
        throw new IOException("Couldn't manulally create file: " + filePath);
      }
    }
    return os;
  }
  
  /**
   * Returns null when AppStoragePaths has no external directory; every per-slideshow path helper
   * inherits this null.
   */
  public static String getSlideshowDir(Context context, String uid) {
    String externalDir = AppStoragePaths.getExternalDir(context);
    if (externalDir == null) {
      return null;
    }
        
    return externalDir + "/" + slideshowDirPrefix + uid;
  }

  public static String getDefaultPathInDir(String dir) {
    return dir + "/def";
  }

  /**
   * Tries each non-empty prefix in turn: "_ps_a" gives PHOTOSHOOT, "_x_a" gives DELETED, and a
   * generated user id such as "_42_..." matches neither and falls through to USER_GENERATED.
   */
  static SlideshowType getTypeFromName(String name) {
    for (SlideshowType type : SlideshowType.values()) {
      if (type != SlideshowType.USER_GENERATED && name.startsWith(type.getPrefix())) {
        return type;
      }
    }
    
    return SlideshowType.USER_GENERATED;
  }
  
  public static String getThumbPath(Context context, String uid) {
    return getFilePath(context, uid, "thumb.png");
  }

  /**
   * Builds the full filtered and sorted list just to count it, so it costs as much as
   * listSlideshows.
   */
  public static int countSlideshows(Context context, SlideshowType type) {
    return listSlideshows(context, type).size();
  }

  static boolean hasDefaultFile(Context context, String uid) {
    String defaultPath = getDefaultPath(context, uid);
    if (defaultPath == null) {
      return false;      
    }
    
    return new File(defaultPath).exists();    
  }

  static boolean hasLargeThumb(Context context, String uid) {
    String largeThumbPath = getLargeThumbPath(context, uid);
    if (largeThumbPath == null) {
      return false;
    }

    return new File(largeThumbPath).exists();    
  }

  static boolean hasThumb(Context context, String uid) {
    String thumbPath = getThumbPath(context, uid);
    if (thumbPath == null) {
      return false;
    }

    return new File(thumbPath).exists();    
  }

  /**
   * Returns uids, newest first, of directories that start with the prefix and contain a "def"
   * document. A null type includes every type. Returns an empty list when the external directory
   * is missing or cannot be listed.
   */
  static public List<String> listSlideshows(Context context, SlideshowType slideshowType) {
    List<String> result = new ArrayList<String>();

    String externalDir = AppStoragePaths.getExternalDir(context);
    if (externalDir == null) {
      return result;
    }
    File slideshowsDir = new File(externalDir);
    File[] slideshowDirs = slideshowsDir.listFiles();
    if (slideshowDirs == null) {
      return result;
    }

    List<File> filteredSlideshowDirs = new ArrayList<File>();
    for (File slideshowDir : slideshowDirs) {
      if (slideshowDir.getName().startsWith(slideshowDirPrefix) && slideshowDir.isDirectory()){
        boolean addDir = true;
        if (slideshowType != null) {
          // The type is read from the uid part after the directory prefix, in the same way
          // getTypeFromName reads a uid.
          SlideshowType type = getTypeFromName(slideshowDir.getName().substring(slideshowDirPrefix.length()));
          if (slideshowType != type) {
            addDir = false;
          }
        }
        if (addDir) {
          filteredSlideshowDirs.add(slideshowDir);
        }
      }
    }

    // Timestamps are read once, so the sort compares stable values. Each id added to result also
    // gets an entry here, so the comparator's lookups always find one.
    final Map<String, Long> lastModifiedById = new HashMap<>(filteredSlideshowDirs.size());

    for (File slideshowDir : filteredSlideshowDirs) {
      String slideshowId = slideshowDir.getName().substring(slideshowDirPrefix.length());
      String defaultPath = getDefaultPath(context, slideshowId);
      File defaultFile = new File(defaultPath);
      // A directory without a main document, such as one made by ensureSlideshowDir but never
      // saved, is left out of the list.
      if (defaultFile.exists()) {
        result.add(slideshowId);
        lastModifiedById.put(slideshowId, defaultFile.lastModified());
      }
    }

    // Most recently modified first
    Collections.sort(result, new Comparator<String>() {
      @Override
      public int compare(String s1, String s2) {
        long last2 = lastModifiedById.get(s2);
        long last1 = lastModifiedById.get(s1);
        return Long.compare(last2, last1);
      }
    });
    return result;
  }

  /**
   * Returns null only when both the main and the backup document fail to load. After a load, a
   * CLEAR_FADE transition is swapped out, and if the first slide has no entry transition, the
   * slideshow's transition is applied to all slides.
   */
  static Slideshow loadSlideshow(Context context, String uid) {
    MessageLogger reporter = ReporterHolder.getReporter();

    // Fall back to the backup file when the main file can't be loaded.
    reporter.logMessage("Loading main slideshow file for document: " + uid);
    Slideshow slideshow = loadSlideshowFile(context, uid, LoadSource.CURRENT);
    if (slideshow == null) {
      reporter.logMessage("Main slideshow file load failed. Loading backup slideshow file for document: " + uid);
      slideshow = loadSlideshowFile(context, uid, LoadSource.BACKUP);
      if (slideshow != null) {
        String dir = getSlideshowDir(context, uid);
        if (dir != null) {
          String filePath = getDefaultPathInDir(dir);
          // The backup is copied over the main file only when the main file exists; a missing main
          // file is left alone.
          if (FileUtils.pathExists(filePath)) {
            // Main slideshow file is corrupted. Overwrite it with the backup.
            String sample = null;
            try {
              sample = FileUtils.readTextFile(filePath);
              if (sample != null) {
                int len = sample.length();
                // Only the last 100 characters are kept for the report: a 250-character file gives
                // substring(150).
                if (len > 100) {
                  sample = sample.substring(len - 100);
                }
              }
            } catch (Exception e) {
              sample = "failed to read file.";
            }
            try {
              FileUtils.copyFileByPath(backupPath(filePath), filePath);
            } catch (IOException e) {
              reporter.logException(e);
            }

            reporter.logException(new Exception("Deleted corrupted document file. end of file: " + sample));
          }
        }
      }
    }

    if (slideshow != null) {
      // A slideshow stored with CLEAR_FADE gets DISSLOVE both in the local id and on the model, so
      // the lookup below uses the replacement.
      String transitionId = slideshow.getAnimationId();
      // Replace the retired CLEAR_FADE transition.
      if (transitionId.equals(TransitionType.CLEAR_FADE.name())) {
        transitionId = TransitionType.DISSLOVE.name();
        slideshow.setAnimationId(transitionId);
      }

      Transition trans = Transitions.findTransition(transitionId);
      new StringBuilder().append(transitionId).append(" has no director info!");

      Slide firstSlide = slideshow.getSlide(0);
      if (firstSlide != null) {
        // Only the first slide is checked. When its entry transition id is null, applyToAll sets
        // the slideshow transition on every slide.
        if (firstSlide.getEntryTransitionId() == null) {
          // Fill in the transitions info for slides that lack it.
          trans.applyToAll(slideshow);
        }
      } else {
        IllegalStateException ise = new IllegalStateException(
                "Found slideshow with null first slide. # Slides: " + slideshow.getSlides().size());
        reporter.logException(ise);
      }
    }

    return slideshow;
  }

  /**
   * A missing directory returns null without a report. A null read is logged, and any exception
   * from reading or parsing is logged and reported. Either way null is returned, which makes
   * loadSlideshow try the backup.
   */
  private static Slideshow loadSlideshowFile(Context context, String uid, LoadSource source) {
    if (!slideshowDirExists(context, uid)) {
      // Do not report error.
      return null;
    }

    String dir = getSlideshowDir(context, uid);
    if (dir == null) {
      return null;
    }

    String serialized = null;
    try {

      String filePath = getDefaultPathInDir(dir);
      if (source == LoadSource.BACKUP) {
        filePath = backupPath(filePath);
      }

      serialized = FileUtils.readTextFile(filePath);
      if (serialized == null) {
        ReporterHolder.getReporter().logMessage(uid + " serialization returned null. File Type: " + source);
        return null;
      }

      Slideshow slideshow = SlideshowJson.loadSlideshow(serialized);
      
      return slideshow;
    } catch (Exception e) {
      Logger2.error(TAG, "Error: ", e);
      ReporterHolder.getReporter().logException(e);
    }    

    return null;
  }

  static void saveLargeThumb(Context context, String uid, Bitmap image) {
    writeThumbnail(context, uid, image, "thumb_large.png");
  }

  /**
   * Order matters: any old backup is deleted so the rename target is free, the current "def"
   * becomes "def.1", and then the new content is written. If writing fails, the previous document
   * is still in "def.1" for loadSlideshow's fallback. An IOException is logged and reported, and
   * no broadcast is sent.
   */
  static void saveSlideshowData(Context context, String uid, String serialization) {
    String dir = ensureSlideshowDir(context, uid);
    if (dir == null) {
      return;
    }

    try {
      String filePath = getDefaultPathInDir(dir);

      if (FileUtils.pathExists(filePath)) {
        // backup
        String backupPath = backupPath(filePath);
        FileUtils.deleteFile(backupPath);
        FileUtils.renameFile(filePath, backupPath);
      }

      BufferedWriter writer = openWriter(filePath);
      try {
        writer.write(serialization);
        writer.flush();
      } finally {
        // Closing in finally releases the file even when write or flush throws.
        writer.close();
      }
      notifySlideshowsChanged(context);
    } catch (IOException e) {
      Logger2.error(TAG, "Error: ", e);
      ReporterHolder.getReporter().logException(e);
    }
  }
  
  static void saveThumb(Context context, String uid, Bitmap image) {
    writeThumbnail(context, uid, image, "thumb.png");
  }

  /**
   * Android ignores the quality value of 90 for lossless PNG. On IOException the partly written
   * file is deleted, so hasThumb and hasLargeThumb do not report a broken image.
   */
  private static void writeThumbnail(Context context, String uid, Bitmap image, String fileName) {
    String dir = ensureSlideshowDir(context, uid);
    if (dir == null) {
      return;
    }

    String thumbPath = FileUtils.joinPaths(dir, fileName);

    try {
      OutputStream os = openOutputStream(thumbPath);
      image.compress(Bitmap.CompressFormat.PNG, 90, os);
      os.close();
    } catch (IOException e) {
      Logger2.error(TAG, "Error: ", e);
      ReporterHolder.getReporter().logException(e);
      FileUtils.deleteFile(thumbPath);
    }
  }

  /**
   * Returns the uid that matches the requested type: the current prefix is replaced, so "_ps_abc"
   * moved to DELETED gives "_x_abc". The uid comes back unchanged when there is no external
   * directory, the directory is missing, or the type is already the same.
   */
  public static String moveToType(Context context, String uid, SlideshowType type) {
    String srcDirPath = getSlideshowDir(context, uid);
    if (srcDirPath == null) {
      return uid;
    }
    File srcDir = new File(srcDirPath);
    if (srcDir.exists()) {
      // try to move.
      SlideshowType currentType = getTypeFromName(uid);
      if (currentType != type) {
        String suffix = uid.substring(currentType.getPrefix().length());
        uid = type.getPrefix() + suffix;
        String destDirPath = getSlideshowDir(context, uid);
        File destDir = new File(destDirPath);
        srcDir.renameTo(destDir);
        notifySlideshowsChanged(context);
      }
    }
    
    return uid;
  }

  /**
   * A ".nomedia" file tells Android's media scanner to skip this directory's images. A failure to
   * create it is ignored.
   */
  static void createNoMediaFile(File dir) {
    File noMediaFile = new File(dir, ".nomedia");
    if (!noMediaFile.exists()) {
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
            // ignored
        }
    }
  }
  
  /**
   * Creates only the last directory level, and writes the .nomedia marker only when it creates the
   * directory. Returns null when there is no external directory.
   */
  static String ensureSlideshowDir(Context context, String uid) {
    String dirPath = getSlideshowDir(context, uid);
    if (dirPath == null) {
      return null;
    }
    
    File dir = new File(dirPath);
    if (!dir.exists()) {
      dir.mkdir();
      createNoMediaFile(dir);
    }
    
    return dirPath;    
  }
  
  public static void deleteSlideshow(Context context, String uid) {
    String dirPath = getSlideshowDir(context, uid);
    if (dirPath == null) {
      return;
    }

    FileUtils.deleteDirectoryByPath(dirPath);    
    notifySlideshowsChanged(context);
  }
  
  /**
   * The files argument holds bare file names to keep, in addition to the fixed document, backup,
   * thumbnail and config files. All other entries are deleted unless they are newer than one day.
   */
  static void deleteUnusedFiles(Context context, String uid, Set<String> files) {
    String dirPath = getSlideshowDir(context, uid);
    if (dirPath == null) {
      return;
    }
    
    File dir = new File(dirPath);
    String[] namesOfFilesToKeep = dir.list();
    if (namesOfFilesToKeep == null) {
      return; //an error has occurred
    }

    for (String name : namesOfFilesToKeep) {
      if (   name.equals(".nomedia")
          || name.equals("def") 
          || name.equals(backupPath("def")) 
          || name.equals("thumb.png") 
          || name.equals("thumb_large.png")
          || name.equals("slideshow_config.txt")
          || files.contains(name)) {
        continue;
      }
      
      File file = new File(dir, name);
      // Only delete files older than a day
      boolean ignored = file.lastModified() >= System.currentTimeMillis() - 24 * 3600L * 1000;
      if (!ignored) {
        new StringBuilder().append("Deleting unused file: ").append(file.getAbsolutePath());
        file.delete();
      }
    }
  }
  
  static boolean slideshowDirExists(Context context, String uid) {
    String slideshowDir = getSlideshowDir(context, uid);
    if (slideshowDir == null) {
      return false;
    }
    return new File(slideshowDir).exists();
  }
  
  /**
   * An IOException while resolving the path is treated as no video.
   */
  static boolean videoExists(Context context, String uid) {
    String path;
    try {
      path = getVideoPath(context, uid);
    } catch (IOException e) {
      return false;
    }

    return new File(path).exists();
  }
  
  /**
   * Creates a directory for name if needed, as a side effect, then returns 16 random digits
   * unrelated to that name. Returns null when there is no external directory.
   */
  static String createDigitsId(Context context, String name) {
    String dirPath = ensureSlideshowDir(context, name);
    if (dirPath == null) {
      return null;
    }

    String id = RandomStringGenerator.randomString(Alphabet.DIGITS, 16);

    return id;
  }
  
  /**
   * Builds "_" + version code + "_" + yyyyMMdd (Locale.US keeps the digits ASCII) + "_" + 6 random
   * alphanumerics, then adds the type prefix. It loops until no directory exists for that id under
   * any type prefix, so a later moveToType cannot collide with an existing directory.
   */
  static String generateSlideshowId(Context context, SlideshowType type) {
    RandomStringGenerator rsg = new RandomStringGenerator(Alphabet.ALPHANUMERIC);

    String dateStr   = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    String versioned = "_" + AppInfo.getVersionCode(context) + "_" + dateStr + "_";

    while (true) {
      String uid = versioned + rsg.generate(6);

      // make sure no slideshow of any type already uses this name
      boolean exists = false;
      for (SlideshowType st : SlideshowType.values()) {
        exists |= SlideshowFiles.slideshowDirExists(context, st.getPrefix() + uid);
      }
      
      if (!exists) {
        return type.getPrefix() + uid;
      }
    }
  }
}
