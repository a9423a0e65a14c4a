// Stand-in for the Play services Vision Face: a detected face's box in frame pixels. The stand-in
// detector computes no classifications, so the eye-open and smiling probabilities are
// UNCOMPUTED_PROBABILITY (-1), as the library reports a value it could not compute.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private static final float UNCOMPUTED_PROBABILITY = -1.0f;

    private final PointF position;
    private final float width;
    private final float height;

    Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    /** The top-left corner of the face box. */
    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getIsLeftEyeOpenProbability() {
        return UNCOMPUTED_PROBABILITY;
    }

    public float getIsRightEyeOpenProbability() {
        return UNCOMPUTED_PROBABILITY;
    }

    public float getIsSmilingProbability() {
        return UNCOMPUTED_PROBABILITY;
    }
}
