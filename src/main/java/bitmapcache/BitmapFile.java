/*
 * Serialises a bitmap as a fixed 24-byte header of six big-endian ints (magic, version, pixel byte
 * count, width, height, config ordinal), followed by the raw pixel bytes, and reads it back.
 * readHeader and exists identify such files by the magic value. readBitmap uses the header without
 * checking it, so callers test exists first. On an IOException while writing, the partly written
 * file is deleted.
 */
package bitmapcache;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.ReporterHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Load/save of Bitmaps as raw pixel data preceded by a small header.
 */
abstract public class BitmapFile {
    /**
     * Field order here matches the order that read and write use; changing one means changing the
     * other.
     */
    static class Header {
        int magic;
        int version;
        int byteCount;
        int width;
        int height;
        int config;

        Header(Bitmap b) {
            this.magic = MAGIC;
            this.version = VERSION;
            this.byteCount = BitmapUtils.getByteCount(b);
            this.width = b.getWidth();
            this.height = b.getHeight();
            // The enum ordinal is stored, so reading relies on Bitmap.Config keeping the same
            // constant order.
            this.config = b.getConfig().ordinal();
        }

        private Header(int magic, int version, int byteCount, int width, int height, int config) {
            this.magic = magic;
            this.version = version;
            this.byteCount = byteCount;
            this.width = width;
            this.height = height;
            this.config = config;
        }

        static Header read(DataInputStream dis) throws IOException {
            int magic = dis.readInt();
            int version = dis.readInt();
            int byteCount = dis.readInt();
            int width = dis.readInt();
            int height = dis.readInt();
            int config = dis.readInt();

            return new Header(magic, version, byteCount, width, height, config);
        }

        void write(DataOutputStream dos) throws IOException {
            // The four ASCII bytes of the magic string fill the same four bytes that read takes as
            // the magic int, because MAGIC is those bytes read big-endian.
            dos.writeBytes(MAGIC_STRING);
            dos.writeInt(VERSION);
            dos.writeInt(byteCount);
            dos.writeInt(width);
            dos.writeInt(height);
            dos.writeInt(config);
        }
    }

    private static final String MAGIC_STRING = "SRBF";
    /**
     * Big-endian int view of the magic string's bytes, matching DataInputStream.readInt on the
     * first four bytes of a file.
     */
    private static final int MAGIC = ByteBuffer.wrap(MAGIC_STRING.getBytes()).getInt();
    private static final int VERSION = 1;

    public static Bitmap readBitmap(String path) throws IOException {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(path));

            Header header = Header.read(dis);
            // The stored ordinal indexes the enum directly; an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            Bitmap.Config c = Bitmap.Config.values()[header.config];

            ReporterHolder.getReporter().log(String.format(Locale.ENGLISH, "meta-data: byte count: %d dimensions: %dx%d config: %s", header.byteCount, header.width, header.height, c.name()));

            // The whole pixel payload is loaded into one array of byteCount bytes, and readFully
            // throws EOFException if the file is shorter.
            byte[] array = new byte[header.byteCount];
            dis.readFully(array, 0, header.byteCount);
            ByteBuffer buffer = ByteBuffer.wrap(array);

            Bitmap bitmap = Bitmap.createBitmap(header.width, header.height, c);
            // The byte layout must match what copyPixelsToBuffer wrote for the same width, height
            // and config.
            bitmap.copyPixelsFromBuffer(buffer);


            return bitmap;


        } finally {
            // Close failures are ignored so they cannot replace the returned bitmap or an earlier
            // exception.
            try {
                if(dis!=null)
                    dis.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Read the header at the start of the file.
     * @param path
     * @return the header, or null if the file does not start with the magic number
     * @throws IOException if the file could not be opened or the header could not be read
     */
    static Header readHeader(String path) throws IOException {
        DataInputStream dis = null;
        Header header;
        try {
            dis = new DataInputStream(new FileInputStream(path));
            // A file shorter than 24 bytes ends here with EOFException and a missing file with
            // FileNotFoundException; both reach the caller wrapped in IOException.
            header = Header.read(dis);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (dis != null) {
                dis.close();
            }
        }

        // Only the magic is checked; the version is read but not compared.
        if (header.magic != MAGIC) {
            return null;
        }

        return header;
    }

    public static void writeBitmap(String path, Bitmap bitmap) throws IOException {
        Header header = new Header(bitmap);

        // Heap buffer sized exactly to the pixel byte count, so array() returns just the payload.
        ByteBuffer bb = ByteBuffer.allocate(header.byteCount);
        bitmap.copyPixelsToBuffer(bb);

        // Opening the stream truncates any existing file at the path.
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(path));

        try {
            header.write(dos);

            dos.write(bb.array());

            dos.close();
        } catch (IOException e) {
            try {
                dos.close();
            } catch (IOException ignored) {
            }
            // The partial file is removed before the original exception is rethrown.
            new File(path).delete();
            throw e;
        }
    }

    public static Point readDimensions(String path) throws IOException {
        Header result = readHeader(path);

        if (result == null)
            throw new IOException("Failed loading header for: " + path);

        return new Point(result.width, result.height);
    }

    public static boolean exists(String path) throws IOException {
        // Returns false only when the header reads and the magic differs; unreadable files throw
        // instead.
        return readHeader(path) != null;
    }
}
