/*
 * Blurs a bitmap either over its whole area or outside a soft circle around a chosen point. apply
 * reads a BlurParams from the Bundle, or uses defaults, and passes it to applyBlurParams. That
 * method builds a fully blurred copy with createBlurredLayer, which shrinks large images before
 * running StackBlur and then scales them back up. For UNIFORM the blurred copy is the result. For
 * any other type except NONE, a half-size radial mask cuts a sharp hole in the blurred copy, and
 * the masked layer is drawn over the original.
 */
package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.imaging.StackBlur;
import com.ixneren.common.android.Logger2;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

import geometry.Point2;

public class BlurImageFilter implements ImageFilter {
    private static final String TAG = BlurImageFilter.class.getSimpleName();

    /**
     * Blur settings carried in the Bundle as a Parcelable. center and scale are fractions of the
     * full image size, and radius is in source pixels.
     */
    public static class BlurParams implements Parcelable {
        public BlurType type = BlurType.UNIFORM;
        public Point2 center = new Point2(0.5f, 0.5f);
        public float rotate = 0f;
        public float scale = 0.3f;
        public float radius = 10;


        public BlurParams() {
        }

        public BlurParams(Parcel in) {
            // Fields are read in the exact order writeToParcel writes them. The type travels as
            // its ordinal, so reordering the BlurType constants changes what a parcel decodes to.
            type = BlurType.values()[in.readInt()];
            center = new Point2(in.readFloat(), in.readFloat());
            rotate = in.readFloat();
            scale = in.readFloat();
            radius = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public String toString() {
            return String.format("BlurParams [type=%s, center=%s, rotate=%s, scale=%s]", type,
                    center, rotate, scale);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type.ordinal());
            dest.writeFloat(center.x);
            dest.writeFloat(center.y);
            dest.writeFloat(rotate);
            dest.writeFloat(scale);
            dest.writeFloat(radius);
        }

        public final static Parcelable.Creator<BlurParams> CREATOR =
                new Parcelable.Creator<BlurParams>() {

                    @Override
                    public BlurParams createFromParcel(Parcel source) {
                        return new BlurParams(source);
                    }

                    @Override
                    public BlurParams[] newArray(int size) {
                        return new BlurParams[size];
                    }
                };

    }

    public enum BlurType {
        NONE, RADIAL, SLIT, UNIFORM
    }

    private static Bitmap createBlurredLayer(Context c, Bitmap source, BlurParams bp) {
        int sw = source.getWidth();
        int sh = source.getHeight();
        Bitmap target = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(target);

        int pixelSize = Math.round(bp.radius);

        // Finds the smallest integer divisor that brings both sides to 512 or less under integer
        // division. For 2000 x 1500, a divisor of 3 still gives 666, so the loop stops at 4,
        // giving 500 x 375.
        int s = 1;
        while (source.getWidth() / s > 512 || source.getHeight() / s > 512) {
            s++;
        }

        if (s == 1) {
            targetCanvas.drawBitmap(source, 0, 0, null);
            (new StackBlur(target)).blur(pixelSize);
        } else {
            int dw = sw / s;
            int dh = sh / s;
            Bitmap smaller = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);

            Canvas c2 = new Canvas(smaller);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Matrix sourceToSmallMatrix = new Matrix();
            // Moves the source centre to the origin, scales it, then moves the origin to the small
            // bitmap's centre. A single scale factor taken from the width keeps the aspect ratio.
            sourceToSmallMatrix.postTranslate(-sw * 0.5f, -sh * 0.5f);
            float smallScale = ((float) dw) / sw;
            sourceToSmallMatrix.postScale(smallScale, smallScale);
            sourceToSmallMatrix.postTranslate(dw * 0.5f, dh * 0.5f);
            c2.drawBitmap(source, sourceToSmallMatrix, p);

            // The radius shrinks with the image, so the blur looks the same once enlarged. With s
            // = 4, a radius of 10 becomes 2. A radius below s truncates to 0, and then only the
            // resampling softens the image.
            int pixelSizeSmaller = pixelSize / s;
            if (pixelSizeSmaller > 0) {
                (new StackBlur(smaller)).blur(pixelSizeSmaller);
            }

            sourceToSmallMatrix.reset();
            sourceToSmallMatrix.postTranslate(-dw * 0.5f, -dh * 0.5f);
            float largeScale = 1f / smallScale;
            sourceToSmallMatrix.postScale(largeScale, largeScale);
            sourceToSmallMatrix.postTranslate(sw * 0.5f, sh * 0.5f);
            targetCanvas.drawBitmap(smaller, sourceToSmallMatrix, p);
        }


        return target;
    }

    @Override
    public CanvasTarget apply(Context c, Bitmap source, Bundle af)
            throws FilterException {
        BlurParams blurParams = new BlurParams();
        // A missing key is not an error. The default BlurParams, a uniform blur of radius 10, is
        // used instead.
        if (!af.containsKey("kep")) {
            Logger2.warn(TAG, "No blur params, using defaults!");
        } else {
            blurParams = (BlurParams) af.get("kep");
        }

        return applyBlurParams(c, source, blurParams);
    }

    public CanvasTarget applyBlurParams(Context c, Bitmap source, BlurParams blurParams)
            throws FilterException {
        int sw = source.getWidth();
        int sh = source.getHeight();

        CanvasTarget canvasTarget = ImageFilter.CanvasTarget.ofBitmap(source);
        if (blurParams.type == BlurType.NONE) {
            return canvasTarget;
        }

        Canvas targetCanvas = canvasTarget.getCanvas();

        source = canvasTarget.getBitmap();
        Bitmap blurredLayer = createBlurredLayer(c, source, blurParams);
        // For UNIFORM, a new target wrapping the blurred copy is returned, and canvasTarget is not
        // drawn on.
        if (blurParams.type == BlurType.UNIFORM) {
            return CanvasTarget.ofBitmap(blurredLayer);
        }

        // The mask is built at half resolution and later drawn at twice its size, so every
        // coordinate is half the source's. A centre of 0.5 on a 1000 pixel wide image lands at 250
        // in the mask.
        int cw = (int) (sw * 0.5f);
        int ch = (int) (sh * 0.5f);
        Bitmap maskLayer = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskLayer);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        // The gradient is opaque black out to a quarter of the radius, then fades to fully
        // transparent at the radius, and CLAMP keeps everything beyond it transparent. With scale
        // 0.3 on a 1000 pixel source, the circle reaches 150 mask pixels (300 at full size), with
        // a solid core of 75 (150).
        int colors[] = new int[] { 0xff000000, 0xff000000, 0x000000 };
        float positions[] = new float[] { 0, 0.25f, 1 };
        Shader gradientShader = new RadialGradient(blurParams.center.x * cw, blurParams.center.y
                * ch, blurParams.scale * cw, colors, positions, Shader.TileMode.CLAMP);
        paint.setShader(gradientShader);
        maskCanvas.drawRect(0, 0, cw, ch, paint);

        Paint p = new Paint();
        // SRC_OUT keeps the blurred pixels only where the mask is transparent, in proportion to
        // that transparency. So there is no blur in the core, it fades in across the gradient, and
        // it is full outside the circle.
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        p.setXfermode(mode);
        Matrix m = new Matrix();
        m.setScale(0.5f, 0.5f);
        if (blurredLayer != null) {
            maskCanvas.drawBitmap(blurredLayer, m, p);
        }

        m.reset();
        // Enlarges the masked half-size layer back to source size over the unblurred image,
        // leaving the centre sharp. The mask is then recycled to free its pixels.
        m.setScale(2f, 2f);

        if (maskLayer != null) {
            targetCanvas.drawBitmap(maskLayer, m, null);
            maskLayer.recycle();
        }

        return canvasTarget;
    }

}
