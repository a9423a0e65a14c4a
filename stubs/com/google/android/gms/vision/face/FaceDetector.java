// Stand-in for the Play services Vision FaceDetector, handing on to OpenCV (org.bytedeco:opencv,
// native files for linux-x86_64 and linux-arm64) and the frontal-face Haar cascade that ships in
// its jar. It finds face boxes in the frame's luminance plane; keys are 0..n-1, largest face
// first, and a prominent-face-only detector keeps just the largest. It computes no landmarks or
// classifications (Face reports them uncomputed), ignores the frame's rotation, and does not track
// faces across frames. If OpenCV can't load, isOperational() is false and detect finds nothing.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RectVector;
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FaceDetector extends Detector<Face> {
    public static final int NO_LANDMARKS = 0;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int FAST_MODE = 0;

    private static final String CASCADE = "haarcascade_frontalface_default.xml";

    private final boolean prominentFaceOnly;
    private CascadeClassifier classifier;

    private FaceDetector(boolean prominentFaceOnly) {
        this.prominentFaceOnly = prominentFaceOnly;
        try {
            File cascade = Loader.cacheResource(CascadeClassifier.class,
                    "/org/bytedeco/opencv/" + Loader.getPlatform() + "/share/opencv4/haarcascades/" + CASCADE);
            CascadeClassifier loaded = new CascadeClassifier(cascade.getAbsolutePath());
            if (loaded.empty()) {
                loaded.close();
            } else {
                classifier = loaded;
            }
        } catch (Throwable t) {
            // No OpenCV for this machine, or no cascade in its jar: the detector is not operational.
            classifier = null;
        }
    }

    @Override
    public synchronized SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        if (classifier == null) {
            return faces;
        }
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        byte[] luma = new byte[width * height];
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.position(0);
        data.get(luma);

        List<int[]> boxes = new ArrayList<>();
        try (Mat image = new Mat(height, width, opencv_core.CV_8UC1);
             RectVector found = new RectVector()) {
            image.data().put(luma);
            classifier.detectMultiScale(image, found);
            for (long i = 0; i < found.size(); i++) {
                Rect r = found.get(i);
                boxes.add(new int[] {r.x(), r.y(), r.width(), r.height()});
            }
        }
        Collections.sort(boxes, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return Long.compare((long) b[2] * b[3], (long) a[2] * a[3]);
            }
        });
        int count = prominentFaceOnly ? Math.min(1, boxes.size()) : boxes.size();
        for (int id = 0; id < count; id++) {
            int[] box = boxes.get(id);
            faces.put(id, new Face(new PointF(box[0], box[1]), box[2], box[3]));
        }
        return faces;
    }

    @Override
    public synchronized boolean isOperational() {
        return classifier != null;
    }

    @Override
    public synchronized void release() {
        if (classifier != null) {
            classifier.close();
            classifier = null;
        }
    }

    /** Faces are not tracked across frames, so there is no face to focus on. */
    @Override
    public boolean setFocus(int id) {
        return false;
    }

    public static class Builder {
        private boolean prominentFaceOnly;

        public Builder(Context context) {
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            this.prominentFaceOnly = prominentFaceOnly;
            return this;
        }

        /** Only NO_CLASSIFICATIONS is computed; see Face. */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        /** Only NO_LANDMARKS is supported. */
        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        /** Faces are never tracked. */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        /** Every mode runs the same cascade. */
        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(prominentFaceOnly);
        }
    }
}
