/*
 * Static file and stream helpers: reading whole files or streams into UTF-8 strings, writing and
 * copying streams and files, zipping and unzipping, building and splitting path strings, deleting
 * trees, listing files and computing MD5 hex digests. unzip places each entry with joinPaths.
 * zipPaths builds its file list with listFiles and hands it to zipFiles. getFileMd5 relies on
 * computeMd5Bytes closing the stream it is given.
 */
package app.util;

import android.os.Build;

import dalvik.system.ZipPathValidator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class FileUtils {
    private static final String TAG = "i";

    public static String readTextFile(String str) throws IOException {
        return readTextFileWithBuffer(str, null);
    }

    /**
     * With no buffer given, the buffer is sized to the file length so one read usually takes the
     * whole file; an empty file gives a zero-length buffer, which readStreamBytes rejects with an
     * IOException.
     */
    public static String readTextFileWithBuffer(String str, byte[] bArr) throws IOException {
        File file = new File(str);
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            if (bArr == null) {
                bArr = new byte[(int) fileInputStream.getChannel().size()];
            }
            return readStreamStringWithBuffer(fileInputStream, bArr);
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * The buffer is only scratch space for each read: chunks are appended to a
     * ByteArrayOutputStream until read returns -1, so any buffer of one byte or more reads the
     * whole stream.
     */
    public static byte[] readStreamBytes(InputStream inputStream, byte[] bArr) throws IOException {
        if (bArr.length == 0) {
            throw new IOException(TAG + ": Tried to read into a zero size buffer (probably corrupted zero size file)");
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int read = inputStream.read(bArr, 0, bArr.length);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, read);
            }
            byteArrayOutputStream.flush();
            byteArray = byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
            throw th;
        }
        byteArrayOutputStream.close();
        return byteArray;
    }

    public static String readStreamString(InputStream inputStream) throws IOException {
        // A 1024-byte scratch buffer is enough because readStreamBytes loops until end of stream.
        return readStreamStringWithBuffer(inputStream, new byte[1024]);
    }

    public static String readStreamStringWithBuffer(InputStream inputStream, byte[] bArr) throws IOException {
        return new String(readStreamBytes(inputStream, bArr), "UTF-8");
    }

    public static void renameFile(String str, String str2) throws IOException {
        // File.renameTo reports failure only by returning false, so that result is turned into an
        // IOException here.
        if (!new File(str).renameTo(new File(str2))) {
            throw new IOException("Rename: " + str + " to: " + str2 + " failed.");
        }
    }

    /**
     * Extracts each entry to joinPaths(str, entry name), skipping directory entries and, unless z
     * is true, entries whose target already exists. Throws when an entry resolves outside str,
     * when a written file is empty, or when the archive has no entries. Files written before a
     * throw stay on disk.
     */
    public static void unzip(InputStream inputStream, String str, boolean z) throws IOException {
        // On API 34 and above, the platform's zip path validation callback is cleared before the
        // stream is read.
        if (Build.VERSION.SDK_INT >= 34) {
            ZipPathValidator.clearCallback();
        }
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        boolean z2 = false;
        while (true) {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            if (nextEntry != null) {
                byte[] bArr = new byte[8192];
                String joinPaths = joinPaths(str, nextEntry.getName());
                // Names ending with the separator are directory entries and no file is written for
                // them; parent directories of file entries are made on demand below.
                if (!joinPaths.endsWith(File.separator) && (!exists(joinPaths) || z)) {
                    // Refuse entries that would be written outside the target directory
                    String targetPath = new File(str).getCanonicalPath();
                    // The trailing separator keeps out a sibling with the same prefix: with target
                    // /data/out, a file resolving to /data/outside/x does not start with
                    // /data/out/ and is refused.
                    if (!targetPath.endsWith(File.separator)) {
                        targetPath = targetPath + File.separator;
                    }
                    if (!new File(joinPaths).getCanonicalPath().startsWith(targetPath)) {
                        throw new IOException("Zip entry is outside of the target directory: " + nextEntry.getName());
                    }
                    File parentFile = new File(joinPaths).getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(joinPaths);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
                    // Stays true until at least one byte is written, so a zero-length entry is
                    // reported only after its empty file has been created.
                    boolean z3 = true;
                    while (true) {
                        int read = zipInputStream.read(bArr, 0, 8192);
                        if (read == -1) {
                            break;
                        }
                        bufferedOutputStream.write(bArr, 0, read);
                        z3 = false;
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    if (z3) {
                        throw new IOException("Zip file contains empty file: " + nextEntry.getName());
                    }
                }
                // Set for skipped entries too, so an archive holding only directories or already
                // existing files still counts as having entries.
                z2 = true;
            } else {
                zipInputStream.close();
                if (!z2) {
                    throw new IOException("Zip file is invalid. It has no entries");
                }
                return;
            }
        }
    }

    public static void unzipFile(String str, String str2, boolean z) throws IOException {
        unzip(new FileInputStream(new File(str)), str2, z);
    }

    public static void copyStreamToFile(String str, InputStream inputStream) throws IOException {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(str));
        byte[] bArr = new byte[1024];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        while (true) {
            int read = bufferedInputStream.read(bArr, 0, 1024);
            // A read of zero bytes just loops again; only a negative result ends the copy and
            // closes both streams.
            if (read > 0) {
                bufferedOutputStream.write(bArr, 0, read);
            }
            if (read < 0) {
                bufferedInputStream.close();
                bufferedOutputStream.close();
                return;
            }
        }
    }

    public static void writeStringToFile(String str, String str2) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(str), "UTF-8"));
        bufferedWriter.write(str2);
        bufferedWriter.close();
    }

    public static void zipFiles(String str, String str2, List list) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(str);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
        // Level 9 is the strongest deflate compression.
        zipOutputStream.setLevel(9);
        byte[] bArr = new byte[8192];
        Iterator it = list.iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 8192);
            String absolutePath = file.getAbsolutePath();
            // The entry name is the absolute path minus the str2 prefix, or else the bare file
            // name. With str2 /a/b, /a/b/c/d.txt becomes /c/d.txt; with /a/b/ it becomes c/d.txt.
            // Two files named alike outside str2 get the same entry name, which ZipOutputStream
            // rejects.
            String substring = (str2 == null || !absolutePath.startsWith(str2)) ? file.getName() : absolutePath.substring(str2.length());
            ZipEntry zipEntry = new ZipEntry(substring);
            zipEntry.setTime(-1L);
            zipOutputStream.putNextEntry(zipEntry);
            while (true) {
                int read = bufferedInputStream.read(bArr, 0, 8192);
                if (read == -1) {
                    break;
                }
                zipOutputStream.write(bArr, 0, read);
            }
            bufferedInputStream.close();
        }
        zipOutputStream.close();
    }

    public static void zipPaths(String str, String str2, String... strArr) throws IOException {
        ArrayList files;
        // With no explicit paths, every file under str2 is collected recursively, so entry names
        // come out relative to str2.
        if (strArr == null || strArr.length == 0) {
            files = listFiles(str2, true);
        } else {
            files = new ArrayList(strArr.length);
            for (String str3 : strArr) {
                files.add(new File(str3));
            }
        }
        zipFiles(str, str2, files);
    }

    /** Same as joinPaths. */
    public static String concatPath(String str, String... strArr) {
        return joinPaths(str, strArr);
    }

    public static String joinPaths(String str, String... strArr) {
        StringBuilder sb = new StringBuilder(str);
        for (String str2 : strArr) {
            appendPath(sb, str2);
        }
        return sb.toString();
    }

    /**
     * Adds one separator unless the builder already ends with one, and drops a single leading
     * separator from the segment. /a plus b and /a/ plus /b both give /a/b, while an empty start
     * plus x gives /x.
     */
    public static void appendPath(StringBuilder sb, String str) {
        String sb2 = sb.toString();
        String str2 = File.separator;
        if (!sb2.endsWith(str2)) {
            sb.append(str2);
        }
        sb.append(str.startsWith(str2) ? str.substring(1) : str);
    }

    /**
     * Divides by 1024-based units with truncation and picks the largest unit that yields at least
     * one: 1536 gives 1 KB, 1048575 gives 1023 KB, and 500 gives 500 bytes.
     */
    public static String formatFileSize(long j) {
        String str;
        long j2 = j / 1073741824;
        if (j2 > 0) {
            str = String.valueOf(j2) + " GB";
        } else {
            long j3 = j / 1048576;
            if (j3 > 0) {
                str = String.valueOf(j3) + " MB";
            } else {
                long j4 = j / 1024;
                if (j4 > 0) {
                    str = String.valueOf(j4) + " KB";
                } else {
                    str = String.valueOf(j) + " bytes";
                }
            }
        }
        return str;
    }

    public static void copyFile(File file, File file2) throws IOException {
        FileChannel fileChannel = null;
        FileChannel fileChannel2 = null;
        if (file2.isDirectory()) {
            throw new IOException("dest file is directory, can't override: " + file2.getAbsolutePath());
        }
        // The old destination file is removed and its parent directories are created, so the copy
        // writes into a fresh file.
        file2.delete();
        new File(file2.getParent()).mkdirs();
        try {
            fileChannel = new FileInputStream(file).getChannel();
            fileChannel2 = new FileOutputStream(file2).getChannel();
            // Copies in chunks of at most 512 KiB, moving the position by the chunk size until
            // transferFrom moves nothing. A 1,200,000-byte source is copied at positions 0, 524288
            // and 1048576, the last moving 151424 bytes. An empty source makes the chunk size 0,
            // so the loop ends at once.
            long min = Math.min(524288L, fileChannel.size());
            for (long j = 0; fileChannel2.transferFrom(fileChannel, j, min) > 0; j += min) {
            }
        } catch (Throwable th) {
            if (fileChannel != null) {
                fileChannel.close();
            }
            if (fileChannel2 != null) {
                fileChannel2.close();
            }
            throw th;
        }
        fileChannel.close();
        fileChannel2.close();
    }

    public static void copyStreamToFileObject(InputStream inputStream, File file) throws IOException {
        OutputStream fileOutputStream = new FileOutputStream(file);
        try {
            copyStream(inputStream, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Stops on a read of zero bytes as well as at end of stream; neither stream is closed here,
     * which is left to the caller.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bArr = new byte[4096];
        while (true) {
            int read = inputStream.read(bArr);
            if (read > 0) {
                outputStream.write(bArr, 0, read);
            } else {
                return;
            }
        }
    }

    public static void copyStreamToPath(InputStream inputStream, String str) throws IOException {
        OutputStream fileOutputStream = new FileOutputStream(str);
        try {
            copyStream(inputStream, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
    }

    public static void copyFileByPath(String str, String str2) throws IOException {
        copyFile(new File(str), new File(str2));
    }

    public static boolean createDirectory(String str, boolean z) {
        File file = new File(str);
        return z ? file.mkdirs() : file.mkdir();
    }

    public static File createTempDirectory(File file) throws IOException {
        return createNamedTempDirectory(file, "temp");
    }

    public static File createNamedTempDirectory(File file, String str) throws IOException {
        // createTempFile with a nanoTime suffix gives a unique name; that file is then deleted and
        // a directory is made under the same name, and each failing step throws.
        File createTempFile = File.createTempFile(str, Long.toString(System.nanoTime()), file);
        if (!createTempFile.delete()) {
            throw new IOException("Could not delete temp file: " + createTempFile.getAbsolutePath());
        } else if (createTempFile.mkdir()) {
            return createTempFile;
        } else {
            throw new IOException("Could not create temp directory: " + createTempFile.getAbsolutePath());
        }
    }

    /**
     * Children are removed depth first and their results ignored; the return value is only whether
     * the final delete of file itself succeeded, which is false for a path that does not exist.
     */
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null) {
                return false;
            }
            for (File file2 : listFiles) {
                if (file2.isDirectory()) {
                    deleteRecursively(file2);
                } else {
                    file2.delete();
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteDirectoryByPath(String str) {
        return deleteRecursively(new File(str));
    }

    public static void deleteInBackground(final String str) {
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                // Runs at the lowest thread priority, and the caller gets no result or completion
                // signal.
                Thread.currentThread().setPriority(1);
                FileUtils.deleteDirectoryByPath(str);
            }
        }.start();
    }

    public static boolean deleteFile(String str) {
        if (str == null) {
            return false;
        }
        File file = new File(str);
        // Returns false for null, missing paths and directories; only regular files are deleted.
        return file.exists() && file.isFile() && file.delete();
    }

    public static boolean exists(String str) {
        return new File(str).exists();
    }

    /** Same as exists. */
    public static boolean pathExists(String str) {
        return exists(str);
    }

    public static String getBaseName(String str) {
        String substring = str.substring(str.lastIndexOf(47) + 1);
        return substring.indexOf(46) >= 0 ? substring.substring(0, substring.lastIndexOf(46)) : substring;
    }

    public static String getParentPath(String str) {
        // Without any separator the input comes back unchanged; a/b/c.txt gives a/b.
        int lastIndexOf = str.lastIndexOf(File.separator);
        return lastIndexOf != -1 ? str.substring(0, lastIndexOf) : str;
    }

    public static String getExtension(String str) {
        // Returns the empty string for empty input, when no dot exists, or when the last dot sits
        // at or before the last match of lastIndexOf(47); otherwise it returns the text after that
        // dot.
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        int lastIndexOf2 = str.lastIndexOf(47);
        int lastIndexOf = str.lastIndexOf(".");
        return (lastIndexOf == -1 || lastIndexOf <= lastIndexOf2) ? "" : str.substring(lastIndexOf + 1);
    }

    public static String getFileMd5(String str) throws IOException, NoSuchAlgorithmException {
        return getStreamMd5(new FileInputStream(str));
    }

    /**
     * The hex digits come from HexUtils in upper case, two per digest byte.
     */
    public static String getStreamMd5(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        return HexUtils.toHexString(computeMd5Bytes(inputStream));
    }

    /**
     * Reads in 1024-byte chunks until end of stream, then closes both the buffered wrapper and the
     * caller's stream; getFileMd5 relies on that to close the file it opened.
     */
    public static byte[] computeMd5Bytes(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        byte[] bArr = new byte[1024];
        MessageDigest instance = MessageDigest.getInstance("MD5");
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        int read;
        do {
            read = bufferedInputStream.read(bArr);
            if (read > 0) {
                instance.update(bArr, 0, read);
            }
        } while (read != -1);
        bufferedInputStream.close();
        inputStream.close();
        return instance.digest();
    }

    public static String getFileName(String str) {
        int lastIndexOf = str.lastIndexOf(File.separator);
        if (lastIndexOf != -1) {
            str = str.substring(lastIndexOf + 1);
        }
        return str;
    }

    public static String removeExtension(String str) {
        // Cuts at the last dot anywhere in the string, so dir.v2/file gives dir.
        int lastIndexOf = str.lastIndexOf(".");
        return lastIndexOf != -1 ? str.substring(0, lastIndexOf) : str;
    }

    public static String getLastSegment(String str) {
        // With no separator, lastIndexOf gives -1 and the whole string is returned, the same as
        // getFileName.
        return str.substring(str.lastIndexOf(File.separator) + 1);
    }

    /**
     * Only files are collected; directories are descended into when z is true and dropped
     * otherwise. A path that is not a readable directory gives an empty list.
     */
    public static ArrayList listFiles(String str, boolean z) {
        ArrayList arrayList = new ArrayList();
        File[] listFiles = new File(str).listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (!file.isDirectory()) {
                    arrayList.add(file);
                } else if (z) {
                    arrayList.addAll(listFiles(file.getAbsolutePath(), true));
                }
            }
        }
        return arrayList;
    }
}
