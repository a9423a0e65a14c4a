/*
 * Maps document ids to per-document directories under the app's external storage (doc_ plus the
 * id), and reads, writes and recovers the files kept there: the serialized document def2 with its
 * .1 backup, a square thumbnail, undo bitmaps and a mix subfolder. Path getters return null when
 * the external directory is unavailable, and callers pass that null on. loadDocument reads the
 * current file first and, if that fails, the backup, then copies the backup and a backup of the
 * edited image back over the broken files. Frame assets are resolved under a packs/frames
 * directory beside the documents.
 */
package com.ixneren.photosuite.editor;

import app.util.FileUtils;
import app.util.RandomStringGenerator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.editor.model.DocumentSerializer;

import bitmapcache.BitmapFile;

import resources.DimenIds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DocumentStorage extends AppStoragePaths {
    /**
     * Selects which serialized copy loadDocumentFile reads: CURRENT is def2, and BACKUP is def2
     * plus the .1 suffix from getBackupPath.
     */
    private enum FileVersion {
        CURRENT, BACKUP
    }

    private static final String TAG = "e";
    /**
     * Static map shared by all callers and keyed by file path; getCachedBitmap returns null for
     * any path it lacks.
     */
    private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * Prefix of every document directory name; listDocumentIds strips it to recover the id, so
     * both sides depend on this one value.
     */
    private static String docPrefix = "doc_";

    /**
     * Both frame paths keep only the file name of the frame's URI and resolve it in the frames
     * directory; a null frames directory is passed to joinPaths as is.
     */
    public static String getFrameIconPath(Context context, Frame frame) {
        return FileUtils.joinPaths(DocumentStorage.getFramesDir(context), frame.getIconUri().getName());
    }

    public static String getFrameImagePath(Context context, Frame frame) {
        return FileUtils.joinPaths(DocumentStorage.getFramesDir(context), frame.getImageUri().getName());
    }

    public static String getFramesDir(Context context) {
        String packsDir = getPacksDir(context);
        if (packsDir != null) {
            return FileUtils.joinPaths(packsDir, "frames");
        } else {
            return null;
        }
    }

    public static Bitmap getCachedBitmap(String path) {
        return bitmapCache.get(path);
    }

    /**
     * Synchronized on the class. It loads and deserializes the whole document just to read its
     * edited image path, so it can trigger the same backup recovery as loadDocument.
     */
    public synchronized static String getEditedImagePath(Context context, String docId) {
        Document doc = loadDocument(context, docId);
        if (doc != null) {
            return doc.getEditedImagePath();
        } else {
            return null;
        }
    }

    /**
     * The directory is created only on request, so cleanupMixFiles can compute the path without
     * leaving an empty folder behind.
     */
    private static String getMixDir(Context context, String docId, boolean createIfNecessary) {
        String dir = FileUtils.joinPaths(getDocDir(context, docId), "mix");
        if (createIfNecessary) {
            if (!FileUtils.pathExists(dir)) {
                FileUtils.createDirectory(dir, false);
            }
        }
        return dir;
    }

    public static String getDocDir(Context context, String docId) {
        String externalDir = AppStoragePaths.getExternalDir(context);

        if (externalDir == null)
            return null;
        // Built by plain concatenation, e.g. external dir /x and id 42 give /x/doc_42.
        return externalDir + "/" + docPrefix + docId;
    }

    /**
     * Each call makes a new folder under the external files dir's tmp folder, named with 8 random
     * alphanumeric characters.
     */
    public static String createTempDir(Context context) {
        String photoDir = FileUtils.joinPaths(context.getExternalFilesDir(null).getAbsolutePath(), "tmp");

        String dir = FileUtils.joinPaths(photoDir, RandomStringGenerator
                .randomString(RandomStringGenerator.Alphabet.ALPHANUMERIC, 8));
        FileUtils.createDirectory(dir, true);
        return dir;
    }

    public static String getThumbnailPath(Context context, String docId) {
        return getDocFilePath(context, docId, "thumb.png");
    }

    public static String getUndoBitmapsDir(Context context, String docId) {
        return FileUtils.joinPaths(getDocDir(context, docId), "undo_bitmaps");
    }

    /**
     * Checks for the def2 file itself, whereas documentExists only checks the directory, so a
     * directory without def2 passes that check but not this one.
     */
    public static boolean hasDocumentFile(Context context, String docId) {
        String path = getDocumentFilePath(context, docId);
        if (path == null)
            return false;
        else {
            File f = new File(path);
            return f.exists();
        }
    }

    public static boolean hasThumbnail(Context context, String docId) {
        String path = getThumbnailPath(context, docId);
        if (path == null)
            return false;
        else {
            File f = new File(path);
            return f.exists();
        }
    }

    /**
     * Returns ids newest first, skipping entries that are not doc_ directories or that lack a def2
     * file; an unavailable or unlistable external dir gives an empty list.
     */
    public static List<String> listDocumentIds(Context context) {
        List<String> documentIds = new ArrayList<String>();
        String externalDir = AppStoragePaths.getExternalDir(context);
        if (externalDir != null) {
            File appDir = new File(externalDir);
            File[] docFiles = appDir.listFiles();

            if (docFiles == null)
                return documentIds;

            ArrayList<File> fileList = new ArrayList<File>();

            for (File f : docFiles) {
                if (f.getName().startsWith(docPrefix) && f.isDirectory()) {
                    fileList.add(f);
                }
            }

            // Order by date descending
            Collections.sort(fileList, new Comparator() {
                public int compare(final Object o1, final Object o2) {
                    return compareByLastModified((File) o1, (File) o2);
                }

                public int compareByLastModified(File lhs, File rhs) {
                    // Comparing rhs to lhs reverses the natural order, so the directory modified
                    // most recently sorts first.
                    return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
                }
            });
            for (File f : fileList) {
                // Strips the prefix, e.g. doc_42 gives id 42.
                String id = f.getName().substring(docPrefix.length());
                String docFilePath = getDocumentFilePath(context, id);
                File docFile = new File(docFilePath);
                if (docFile.exists()) {
                    documentIds.add(id);
                }
            }

        }
        return documentIds;
    }

    /**
     * The order of recovery matters: the tail of the damaged def2 is read before the backup
     * overwrites it, so the report shows how the broken file ended. The method returns null, after
     * reporting, only when neither copy deserializes.
     */
    public static Document loadDocument(Context context, String docId) {

        Document document = loadDocumentFile(context, docId, FileVersion.CURRENT);
        if (document == null) {
            document = loadDocumentFile(context, docId, FileVersion.BACKUP);

            if (document != null) {
                String docDir = getDocDir(context, docId);
                if (docDir != null) {

                    // Same def2 path that loadDocumentFile reads; it is restored only while the
                    // broken file still exists.
                    String docFilePath = docDir + "/def2";
                    if (FileUtils.pathExists(docFilePath)) {
                        String fileTail = readFileTail(docFilePath);
                        try {
                            FileUtils.copyFileByPath(getBackupPath(docFilePath), docFilePath);
                        } catch (IOException e) {
                            Logger2.logError(TAG, e.getMessage(), e);
                            ReporterHolder.getReporter().logException(e);
                        }

                        // Reported whether or not the copy succeeded; the message carries the last
                        // 100 characters of the broken file.
                        Exception exception = new Exception("Deleted corrupted document file. end of file: " + fileTail);
                        Logger2.logError(TAG, exception.getMessage(), exception);
                        ReporterHolder.getReporter().logException(exception);
                    }
                }

                String editedImagePath = document.getEditedImagePath();
                // The edited image follows the same .1 backup convention. It is restored only if
                // that backup exists, and a failed copy is logged and reported without stopping
                // the load.
                String backupEditedImagePath = getBackupPath(editedImagePath);
                if (FileUtils.pathExists(backupEditedImagePath)) {
                    try {
                        FileUtils.copyFileByPath(backupEditedImagePath, editedImagePath);
                    } catch (Exception e) {
                        Logger2.logError(TAG, e.getMessage(), e);
                        ReporterHolder.getReporter().logException(e);
                    }
                }
            } else {
                ReporterHolder.getReporter().logException(new IllegalStateException("Couldn't load document even from backup file"));
            }
        }

        return document;
    }

    /**
     * Returns null in each failure case, reporting the id and the requested version: a missing
     * document directory, a null path, null file text, or any exception while reading or
     * deserializing.
     */
    private static Document loadDocumentFile(Context context, String docId, FileVersion fileVersionRequested) {
        if (!documentExists(context, docId)) {
            ReporterHolder.getReporter().logMessage((docId + " doesn't exist. File Type: " + fileVersionRequested));
            return null;
        }

        String docFilePath = getDocDir(context, docId);
        if (docFilePath != null) {
            try {
                docFilePath += "/def2";

                if (fileVersionRequested == FileVersion.BACKUP) {
                    docFilePath = getBackupPath(docFilePath);
                }

                String s = FileUtils.readTextFile(docFilePath);
                if (s != null) {
                    return DocumentSerializer.deserialize(s);
                } else {
                    ReporterHolder.getReporter().logMessage((docId + " serialization returned null. File Type: " + fileVersionRequested));
                }
            } catch (Exception e) {
                Logger2.logError(TAG, "Error: ", e);
                ReporterHolder.getReporter().logException(e);
            }
        } else {
            ReporterHolder.getReporter().logMessage((docId + " path is null. File Type: " + fileVersionRequested));
        }
        return null;
    }

    private static String getBackupPath(String docFilePath) {
        // e.g. /x/doc_42/def2 becomes /x/doc_42/def2.1.
        return docFilePath + ".1";
    }

    /**
     * Keeps at most the last 100 characters, not bytes, e.g. a 250-character file yields
     * characters 150 to 249. Null text is returned as null, and a read exception yields a fixed
     * message instead.
     */
    private static String readFileTail(String docFilePath) {
        final int bytesToRead = 100;
        try {
            String doc = FileUtils.readTextFile(docFilePath);
            if (doc != null) {
                int docsLen = doc.length();
                if (docsLen > bytesToRead) {
                    doc = doc.substring(docsLen - bytesToRead);
                }
            }

            return doc;
        } catch (Exception e) {

        }

        return "failed to read file.";
    }

    public static void saveMixBackgroundPath(Context context, String docId, String path) {
        // Overwrites the text file with only the path; a write failure is reported, and the close
        // in finally still runs.
        String fullPath = FileUtils.joinPaths(getMixDir(context, docId, true), "mix_background_path.txt");

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(fullPath));
            out.write(path);
            out.flush();
        } catch (IOException e) {
            ReporterHolder.getReporter().logException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // oh well..
                }
            }
        }
    }

    /**
     * Null bitmaps are ignored. Otherwise the mix folder is created if needed and the bitmap is
     * written in BitmapFile format, with a failure reported and logged rather than thrown.
     */
    public static void saveMixDrawing(Context context, String docId, Bitmap src) {
        if (src == null) {
            return;
        }

        String absImagePath = FileUtils.joinPaths(getMixDir(context, docId, true), "mix_drawing.rbf");
        try {
            BitmapFile.writeBitmap(absImagePath, src);
        } catch (IOException e) {
            ReporterHolder.getReporter().logMessage(e.getMessage());
            Logger2.logWarning(TAG, "Error saving mix restore drawing layer image to: " + absImagePath);
        }
    }

    /**
     * Same flow as saveMixDrawing, but it writes mix_patch.rbf.
     */
    public static void saveMixPatch(Context context, String docId, Bitmap src) {
        if (src == null) {
            return;
        }

        String absImagePath = FileUtils.joinPaths(getMixDir(context, docId, true), "mix_patch.rbf");
        try {
            BitmapFile.writeBitmap(absImagePath, src);
        } catch (IOException e) {
            ReporterHolder.getReporter().logMessage(e.getMessage());
            Logger2.logWarning(TAG, "Error saving mix restore patch image to: " + absImagePath);
        }
    }

    public static void saveThumbnail(Context context, String docId, Bitmap scaledPic) {
        // The thumbnail is a square of the thumbnailSize dimension, painted black first, so a null
        // picture still produces a plain black thumbnail.
        int dim = (int) context.getResources().getDimension(DimenIds.thumbnailSize);
        Bitmap dst = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        dst.eraseColor(Color.BLACK);

        Canvas dstCanvas = new Canvas(dst);

        if (scaledPic != null) {
            Matrix matrix = new Matrix();
            Paint dstPaint = new Paint();
            dstPaint.setFilterBitmap(true);

            // Moves the picture's center to the origin, scales it so its shorter side fills the
            // square, then moves it to the square's center, which gives a center crop. E.g. dim
            // 100 and a 400x200 picture give scale 0.5, so the 200x100 result loses 50 pixels on
            // each side.
            matrix.postTranslate(-scaledPic.getWidth() / 2, -scaledPic.getHeight() / 2);

            float scale = (float) dim / (float) Math.min(scaledPic.getWidth(), scaledPic.getHeight());
            matrix.postScale(scale, scale);
            matrix.postTranslate(dst.getWidth() / 2, dst.getHeight() / 2);
            dstCanvas.drawBitmap(scaledPic, matrix, dstPaint);
        }
        // The directory is created only after drawing, and a null directory skips the write
        // without any report.
        String docDir = getOrCreateDocDir(context, docId);

        if (docDir == null) {
            return;
        }

        FileOutputStream out;

        try {
            // Written to the same path that getThumbnailPath returns; the broadcast is sent only
            // after the file is closed and only if no IOException occurred.
            out = new FileOutputStream(docDir + "/thumb.png");
            dst.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            context.sendBroadcast(new Intent("com.ixneren.faceeditor.thumbnailchanged"));
        } catch (IOException e) {
            Logger2.logWarning(TAG, "Error saving thumbnail in: " + docDir);
        }
    }

    public static String getPacksDir(Context context) {
        String externalDir = AppStoragePaths.getExternalDir(context);
        if (externalDir != null) {
            return FileUtils.joinPaths(externalDir, "packs");
        } else {
            return null;
        }
    }

    public static String getDocFilePath(Context context, String docId, String filename) {
        String docDir = getDocDir(context, docId);
        if (docDir == null) {
            return null;
        }
        return docDir + "/" + filename;
    }

    /**
     * A .nomedia file makes Android's media scanner skip the directory's images. An existing file
     * is left alone, and a failure to create one is only reported.
     */
    public static void createNoMediaFile(File file) {
        File noMediaFile = new File(file, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                ReporterHolder.getReporter().logMessage(TAG + ":createNoMediaFile:" + e.getMessage());
            }
        }
    }

    /**
     * File.mkdir creates only the last path component, so this relies on the external dir already
     * existing. The .nomedia file is added only when the directory was just created.
     */
    public static String getOrCreateDocDir(Context context, String docId) {
        String docDir = getDocDir(context, docId);
        if (docDir == null)
            return null;
        File f = new File(docDir);
        if (!f.exists()) {
            f.mkdir();
            createNoMediaFile(f);
        }
        return docDir;
    }

    public static String getDocumentFilePath(Context context, String docId) {
        return getDocFilePath(context, docId, "def2");
    }

    /**
     * Removes the whole doc directory, including the backup, thumbnail, undo bitmaps and mix
     * files.
     */
    public static void deleteDocument(Context context, String docId) {
        String docDir = getDocDir(context, docId);
        if (docDir == null) {
            return;
        }
        FileUtils.deleteDirectoryByPath(docDir);
    }

    /**
     * Deletes the mix directory when its background path file was last
     * modified more than three hours ago.
     */
    static void cleanupMixFiles(Context context, String docId) {
        // If the path file is missing, the whole mix folder is kept regardless of its age.
        String mixDirPath = getMixDir(context, docId, false);
        final String backgroundPathFilePath = FileUtils.joinPaths(mixDirPath, "mix_background_path.txt");

        if (!FileUtils.pathExists(backgroundPathFilePath)) {
            return;
        }
        final long now = System.currentTimeMillis();
        // 1000 * 60 * 60 * 3 = 10,800,000 ms, which fits in int arithmetic before it widens to
        // long.
        final long unmodifiedThreshold = 1000 * 60 * 60 * 3;
        if (new File(backgroundPathFilePath).lastModified() < now - unmodifiedThreshold) {
            FileUtils.deleteDirectoryByPath(mixDirPath);
        }
    }

    /**
     * True for a doc directory even when its def2 file is missing; loadDocumentFile uses this as
     * its first check.
     */
    public static boolean documentExists(final Context context, final String docId) {
        String docDir = getDocDir(context, docId);
        if (docDir == null) {
            return false;
        } else {
            return new File(docDir).exists();
        }
    }

}
