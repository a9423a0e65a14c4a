// Stand-in for the Play services Vision Frame: an image (a Bitmap, or NV21/YV12 bytes whose first
// width*height bytes are the luminance plane) with its metadata, as detectors read it.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Frame {
    private final Metadata metadata;
    private final Bitmap bitmap;
    private final ByteBuffer imageData;
    private ByteBuffer grayscale;

    private Frame(Metadata metadata, Bitmap bitmap, ByteBuffer imageData) {
        this.metadata = metadata;
        this.bitmap = bitmap;
        this.imageData = imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * One luminance byte per pixel, rows of width bytes: the image data as given, or computed
     * once from the bitmap (in a heap buffer).
     */
    public synchronized ByteBuffer getGrayscaleImageData() {
        if (imageData != null) {
            return imageData;
        }
        if (grayscale == null) {
            int w = metadata.width;
            int h = metadata.height;
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            byte[] luma = new byte[w * h];
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                luma[i] = (byte) ((((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8);
            }
            grayscale = ByteBuffer.wrap(luma);
        }
        return grayscale;
    }

    public static class Builder {
        private Bitmap bitmap;
        private ByteBuffer imageData;
        private int width;
        private int height;
        private int id;
        private int rotation;
        private long timestampMillis;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.imageData = null;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            return this;
        }

        /** format: an android.graphics.ImageFormat with a leading luminance plane (NV16, NV21, YV12). */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // The format argument is ignored here; the library's builder rejects formats other
            // than NV16, NV21 and YV12 with an IllegalArgumentException, while this stub accepts
            // any format.
            if (data == null || data.capacity() < width * height) {
                throw new IllegalArgumentException("Image data smaller than " + width + "x" + height);
            }
            this.imageData = data;
            this.bitmap = null;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            this.timestampMillis = timestampMillis;
            return this;
        }

        public Frame build() {
            if (bitmap == null && imageData == null) {
                throw new IllegalStateException("Missing image data. Call setBitmap or setImageData.");
            }
            return new Frame(new Metadata(width, height, id, rotation, timestampMillis), bitmap, imageData);
        }
    }

    public static class Metadata {
        private final int width;
        private final int height;
        private final int id;
        private final int rotation;
        private final long timestampMillis;

        Metadata(int width, int height, int id, int rotation, long timestampMillis) {
            this.width = width;
            this.height = height;
            this.id = id;
            this.rotation = rotation;
            this.timestampMillis = timestampMillis;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public int getRotation() {
            return rotation;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }
    }
}
