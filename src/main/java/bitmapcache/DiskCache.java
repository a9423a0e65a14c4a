/*
 * Stores one file per key under a root directory split into five numbered subdirectories, choosing
 * the subdirectory from the key's hash. Files are written in the BitmapFile raw format, and
 * compressAllPng can later rewrite each raw file as a PNG at the same path.
 */
package bitmapcache;

import app.util.FileUtils;
import app.util.RandomStringGenerator;

import android.graphics.Bitmap;

import com.ixneren.common.android.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskCache {
    private static final String TAG = "c";
    private final int directoryCount = 5;
    private final String rootDir;

    /**
     * Six alphanumeric characters; uniqueness is not checked.
     */
    public static String newRandomKey() {
        return RandomStringGenerator.randomString(RandomStringGenerator.Alphabet.ALPHANUMERIC, 6);
    }

    /**
     * Creates subdirectories 0 through 4 under the root.
     */
    public DiskCache(String rootDir) {
        this.rootDir = rootDir;

        for (int i = 0; i < directoryCount; i++) {
            FileUtils.createDirectory(FileUtils.joinPaths(rootDir, String.valueOf(i)), true);
        }
    }

    public boolean contains(String key) {
        return FileUtils.exists(pathFor(key));
    }

    /**
     * Deletes the subdirectories themselves; put recreates the one it needs through mkdirs.
     */
    public void clear() {
        for (int i = 0; i < directoryCount; i++) {
            FileUtils.deleteDirectoryByPath(FileUtils.joinPaths(rootDir, String.valueOf(i)));
        }
    }

    public String pathFor(String key) {
        // For a key whose hashCode is -7, the index is 7 % 5 = 2, giving root/2/key.
        int index = Math.abs(key.hashCode()) % directoryCount;
        return FileUtils.joinPaths(FileUtils.joinPaths(rootDir, String.valueOf(index)), key);
    }

    public void remove(String key) {
        FileUtils.deleteFile(pathFor(key));
    }

    public void put(String key, Bitmap bitmap) throws IOException {
        String path = pathFor(key);

        File file = new File(path);
        // Needed after clear, which removes the subdirectories.
        file.getParentFile().mkdirs();

        BitmapFile.writeBitmap(path, bitmap);
    }

    private void writePng(File file, Bitmap bitmap) throws IOException {
        FileOutputStream fos = null;
        try {
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(file);
            // Quality 100 is passed; PNG output is lossless in any case.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            throw new IOException(e);
        }finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public void compressAllPng() throws IOException {
        for (int i = 0; i < directoryCount; i++) {
            File directory = new File(FileUtils.joinPaths(rootDir, String.valueOf(i)));
            File[] files = directory.listFiles();
            // listFiles returns null for a missing subdirectory, which is skipped.
            if (files == null)
                continue;
            for (File f : files) {
                String path = f.getAbsolutePath();
                if(BitmapFile.exists(path)){
                    try {
                        // readBitmap runs before writePng opens its stream, so the raw file is
                        // fully read before it is overwritten. A failure for one file is logged
                        // and the loop continues.
                        writePng(f, BitmapFile.readBitmap(path));
                    }catch (Throwable e){
                        Logger2.warn(TAG, "Got Error, skipping: ",e);
                    }
                }
            }
        }
    }
}
