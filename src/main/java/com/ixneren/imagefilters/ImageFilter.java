/*
 * Contract for bitmap filters: apply takes a context, a source bitmap and a params bundle, and
 * returns a CanvasTarget, which pairs a canvas with the bitmap it draws into.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

public interface ImageFilter {

    public static class CanvasTarget {
        private Canvas canvas;
        private Bitmap bitmap;

        public CanvasTarget(Canvas canvas, Bitmap bitmap) {
            this.canvas = canvas;
            this.bitmap = bitmap;
        }

        /**
         * Canvas throws IllegalStateException for an immutable bitmap. It is rethrown as a
         * message-less FilterException, so callers handle a single checked type.
         */
        public static CanvasTarget ofBitmap(Bitmap bitmap) throws FilterException {
            try {
                Canvas canvas = new Canvas(bitmap);
                return new CanvasTarget(canvas, bitmap);
            } catch (IllegalStateException e) {
                throw new FilterException();
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Canvas getCanvas() {
            return canvas;
        }
    }

    CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException;
}
