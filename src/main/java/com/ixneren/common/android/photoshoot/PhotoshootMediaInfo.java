/*
 * Media item for grouping: MediaInfo plus bucket name, coordinates, and face rectangles that
 * PhotoshootDetector fills in after grouping. The coordinates feed the title's place-name lookup,
 * and the orientation is stored in the inherited naturalOrientation field.
 */
package com.ixneren.common.android.photoshoot;

import image.loader.MediaInfo;

import java.util.List;

public class PhotoshootMediaInfo extends MediaInfo {
    private String bucketName;
    private List faceRects;
    private double latitude;
    private double longitude;

    /**
     * Takes longitude before latitude, the reverse of the getter order, so callers must pass them
     * in this order. The second parent argument is always null here.
     */
    public PhotoshootMediaInfo(String fullMediaUri, List faceRects, long dateTaken, String bucketName, double longitude, double latitude, int imageOrientationDegrees, MediaType mediaType) {
        super(fullMediaUri, null, mediaType, dateTaken);
        this.faceRects = faceRects;
        this.bucketName = bucketName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.naturalOrientation = imageOrientationDegrees;
    }

    @Override
    public MediaType getMediaType() {
        return this.mediaType;
    }

    public List getFaceRects() {
        return this.faceRects;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Called after face detection to replace the list given at construction.
     */
    public void setFaceRects(List faceRects) {
        this.faceRects = faceRects;
    }

    @Override
    public String toString() {
        return "PhotoshootMediaInfo{" + super.toString() +
                "faceRects=" + faceRects +
                ", bucketName='" + bucketName + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }
}
