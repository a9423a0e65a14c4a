// Stand-in for the Play services Vision Detector: finds items of type T in a Frame, keyed by id.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public abstract SparseArray<T> detect(Frame frame);

    /** False when the detector cannot run (its native parts did not load). */
    public abstract boolean isOperational();

    public abstract void release();

    /** Asks a tracking detector to follow only the item with this id; false when it can't. */
    public abstract boolean setFocus(int id);
}
