/*
 * Holds the settings for a generic filter in three groups, each with its own enabled flag: colour
 * adjustment with an optional extra matrix, vignette, and overlay. It carries them between
 * components as a Parcelable. The Parcel constructor and writeToParcel mirror each other, writing
 * and reading every field in the same order, with booleans as single bytes and arrays with their
 * length. A field added to one must be added at the same position in the other.
 */
package com.ixneren.imagefilters.filters.basic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class GenericFilterParams implements Parcelable {
    // ===============================================================================================
    // general settings
    public boolean colorSettingsEnabled = false;
    /**
     * A freshly constructed instance has every group disabled and starts from these values. Fields
     * without an initialiser start as 0 or null.
     */
    public float saturation = 1;
    public float contrast = 0;
    public float brightness = 0;

    public boolean secondaryMatrixEnabled = false;
    /**
     * The arrays may be null. Parcel's array writers and creators carry a null array through as
     * null, so an unset field survives a round trip.
     */
    public float[] secondaryMatrix;

    // ===============================================================================================
    // vignette settings
    public boolean vignetteEnabled = false;
    public float vignetteRadius;
    public float[] vignettePositions;
    public int[] vignetteColors;

    // ===============================================================================================
    // overlay settings
    public boolean overlayEnabled = false;
    public float overlayAlpha = 1;
    /**
     * The overlay image is kept as a string reference, so only that string crosses the parcel, not
     * pixel data.
     */
    public String overlayBitmapUri;

    public GenericFilterParams() {

    }

    public GenericFilterParams(Parcel in) {
        // Any non-zero byte reads as true, which matches the 1 or 0 written by writeToParcel.
        colorSettingsEnabled = in.readByte() != 0;
        saturation = in.readFloat();
        contrast = in.readFloat();
        brightness = in.readFloat();
        secondaryMatrixEnabled = in.readByte() != 0;
        secondaryMatrix = in.createFloatArray();
        vignetteEnabled = in.readByte() != 0;
        vignetteRadius = in.readFloat();
        vignettePositions = in.createFloatArray();
        vignetteColors = in.createIntArray();
        overlayEnabled = in.readByte() != 0;
        overlayAlpha = in.readFloat();
        overlayBitmapUri = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (colorSettingsEnabled ? 1 : 0));
        dest.writeFloat(saturation);
        dest.writeFloat(contrast);
        dest.writeFloat(brightness);
        dest.writeByte((byte) (secondaryMatrixEnabled ? 1 : 0));
        dest.writeFloatArray(secondaryMatrix);
        dest.writeByte((byte) (vignetteEnabled ? 1 : 0));
        dest.writeFloat(vignetteRadius);
        dest.writeFloatArray(vignettePositions);
        dest.writeIntArray(vignetteColors);
        dest.writeByte((byte) (overlayEnabled ? 1 : 0));
        dest.writeFloat(overlayAlpha);
        dest.writeString(overlayBitmapUri);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array contents, and prints null for an array that was never
        // set.
        return String.format("GenericFilterParams \n[isColorSettingsEnabled=%s, saturation=%s, contrast=%s, brightness=%s, \n" +
                        "isSecondaryMatrixEnabled=%s, secondaryMatrix=%s, \n" +
                        "isVignetteEnabled=%s, vignetteRadius=%s, vignettePositions=%s, vignetteColors=%s, \n" +
                        "isOverlayEnabled=%s, overlayAlpha=%s, overlayBitmapUri=%s]", colorSettingsEnabled, saturation,
                contrast, brightness, secondaryMatrixEnabled, Arrays.toString(secondaryMatrix), vignetteEnabled, vignetteRadius,
                Arrays.toString(vignettePositions), Arrays.toString(vignetteColors), overlayEnabled, overlayAlpha, overlayBitmapUri);
    }

    public final static Parcelable.Creator<GenericFilterParams> CREATOR =
            new Parcelable.Creator<GenericFilterParams>() {

                @Override
                public GenericFilterParams createFromParcel(Parcel source) {
                    return new GenericFilterParams(source);
                }

                @Override
                public GenericFilterParams[] newArray(int size) {
                    return new GenericFilterParams[size];
                }
            };

}
