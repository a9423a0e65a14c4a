/*
 * Lets the user rotate the image in 90-degree steps and mirror it on either axis, animating each
 * change on screen and baking the result into the bitmap in applyChanges. A RotateState holds the
 * rotation and two mirror flags. Each toolbar click handler mutates it, starts a
 * RotationAnimation, pushes a copy onto the undo stack and invalidates. onDraw rebuilds the
 * image-to-screen matrix every frame, then either interpolates the animation for 200 ms or applies
 * the final state about the canvas centre. onStart resets the state and runs an intro animation,
 * and the plugin draws nothing until that intro ends.
 */
package com.ixneren.photosuite.editor.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.TextView;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.PluginServices;
import com.ixneren.photosuite.editor.UndoManager;

import appresources.LayoutIds;
import appresources.ViewIds;

public class PluginRotate extends EditorPlugin implements Proguard.KeepMethods {
    private TextView rotateButton;
    private TextView flipHorizontalButton;
    private TextView flipVerticalButton;

    /**
     * Live edit state. Undo entries hold copies of it, and restoring copies it again, so later
     * clicks do not alter saved history.
     */
    private RotateState state = new RotateState();

    /**
     * True while the onStart intro animation runs; onDraw returns early until the intro's end
     * listener clears it.
     */
    private boolean introRunning = true;
    /**
     * Shared by applyChanges and onDraw. applyChanges resets it and onDraw refills it through
     * setImageToScreenMatrix before posting transforms, so nothing carries over between calls.
     */
    private Matrix matrix = new Matrix();

    /**
     * Zero means no animation is playing; onDraw sets it back to zero once 200 ms have passed.
     */
    private long animationStartTime = 0l;
    private RotationAnimation animation = null;


    public void applyChanges() {
        Bitmap source = getImageBitmap();
        final int w = source.getWidth();
        final int h = source.getHeight();

        // Transforms are posted in the same order as onDraw's final branch: rotate first, then
        // negate x for flippedVertically, then negate y for flippedHorizontally. Each is about the
        // bitmap centre, integer-divided, so a 101-pixel width pivots at 50.
        matrix.reset();
        if (state.rotationDegrees != 0) {
            matrix.postRotate(state.rotationDegrees, w/2, h/2);
        }
        if (state.flippedVertically) {
            matrix.postScale(-1, 1, w/2, h/2);
        }
        if (state.flippedHorizontally) {
            matrix.postScale(1, -1, w/2, h/2);
        }
        // A matrix-transformed createBitmap is sized to the transformed bounds, so a quarter turn
        // of a 400x300 image yields a 300x400 result.
        Bitmap result = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        setImageBitmap(result);
    }

    @Override
    public View createToolbar() {
        View toolbar = getLayoutInflater().inflate(LayoutIds.pluginRotateToolbar, null);
        rotateButton = (TextView) toolbar.findViewById(ViewIds.rotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float startRotation = state.rotationDegrees;
                // Mirroring reverses the visual direction of the rotation
                int dr = state.flippedVertically ? -90 : 90;
                // Flipping on both axes cancels the negation. flippedVertically alone gives -90,
                // and both flags together give +90.
                if (state.flippedHorizontally) {
                    dr = -dr;
                }
                state.rotationDegrees += dr;
                // Java's float remainder keeps the sign, so values stay within (-360, 360). For
                // example, 270 + 90 becomes 0, and -270 - 90 becomes -0.
                state.rotationDegrees = state.rotationDegrees % 360;

                // The animation end is not wrapped, so going from 270 to 360 animates a quarter
                // turn forward instead of spinning back to 0.
                float endRotation = startRotation + dr;
                // Start and end scales are equal here, so only the rotation animates.
                animation = new RotationAnimation(
                        state.flippedVertically ? -1 : 1,
                        state.flippedVertically ? -1 : 1,
                        state.flippedHorizontally ? -1 : 1,
                        state.flippedHorizontally ? -1 : 1,
                        startRotation,
                        endRotation);

                animationStartTime = System.currentTimeMillis();

                // The copy is taken after the mutation, so the undo entry records the state this
                // click reached.
                getUndoStack().saveState(state.copy());
                setChanged(true);

                invalidate();
            }
        });

        flipHorizontalButton = (TextView) toolbar.findViewById(ViewIds.flipHorizontalButton);
        flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button toggles flippedVertically, which negates x when drawn and applied.
                state.flippedVertically = ! state.flippedVertically;

                // scaleX moves from the old sign to the new one, for example 1 to -1. It passes
                // through 0 halfway, so the image appears to fold over while the rotation stays
                // fixed.
                animation = new RotationAnimation(
                        state.flippedVertically ? 1 : -1,
                        state.flippedVertically ? -1 : 1,
                        state.flippedHorizontally ? -1 : 1,
                        state.flippedHorizontally ? -1 : 1,
                        state.rotationDegrees,
                        state.rotationDegrees);

                animationStartTime = System.currentTimeMillis();

                getUndoStack().saveState(state.copy());
                setChanged(true);

                invalidate();
            }
        });

        flipVerticalButton = (TextView) toolbar.findViewById(ViewIds.flipVerticalButton);

        flipVerticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button toggles flippedHorizontally, which negates y, so only scaleY
                // animates here.
                state.flippedHorizontally = ! state.flippedHorizontally;
                animation = new RotationAnimation(
                        state.flippedVertically ? -1 : 1,
                        state.flippedVertically ? -1 : 1,
                        state.flippedHorizontally ? 1 : -1,
                        state.flippedHorizontally ? -1 : 1,
                        state.rotationDegrees,
                        state.rotationDegrees);

                animationStartTime = System.currentTimeMillis();

                getUndoStack().saveState(state.copy());
                setChanged(true);
                invalidate();
            }
        });
        return toolbar;
    }

    @Override
    public void onCreate() {
        setDrawImageBelow(true);
    }

    @Override
    public void onDestroy() {
        // Buttons stay null until createToolbar runs, so only existing ones have their listeners
        // detached.
        if (rotateButton != null) {
            rotateButton.setOnClickListener(null);
        }
        if (flipHorizontalButton != null) {
            flipHorizontalButton.setOnClickListener(null);
        }
        if (flipVerticalButton != null) {
            flipVerticalButton.setOnClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (introRunning) {
            return;
        }

        // The image-to-screen transform is rebuilt every frame before the edit transforms are
        // posted on top, so edits never accumulate across frames.
        setImageToScreenMatrix(matrix);
        long currentTime = System.currentTimeMillis();

        // Pivots are the canvas centre rather than the image centre, and the integer division
        // happens before widening to float.
        final float pivotX = canvas.getWidth() / 2;
        final float pivotY = canvas.getHeight() / 2;
        final int animationLength = 200;

        // Elapsed times of 0 to 199 ms animate, with p rising from 0 toward 1. For example, 50 ms
        // gives p = 0.25, and a rotation from 0 to 90 draws at 22.5 degrees.
        if (animationStartTime != 0 && (currentTime - animationStartTime < animationLength)) {
            float p = (currentTime - animationStartTime) / (float) animationLength;
            float rotationDegrees = animation.interpolateRotation(p);

            float sx =  animation.interpolateScaleX(p);
            float sy =  animation.interpolateScaleY(p);
            if (rotationDegrees != 0) {
                matrix.postRotate(rotationDegrees, pivotX, pivotY);
            }
            matrix.postScale(sx, 1, pivotX, pivotY);
            matrix.postScale(1, sy, pivotX, pivotY);
            canvas.drawBitmap(getImageBitmap(), matrix, null);
            // Requesting another frame keeps the animation running until 200 ms have elapsed.
            invalidate();
        } else {
            // Marks the animation finished, so this and later frames draw the final state.
            animationStartTime = 0;

            if (state.rotationDegrees != 0) {
                matrix.postRotate(state.rotationDegrees, pivotX, pivotY);
            }
            if (state.flippedVertically) {
                matrix.postScale(-1, 1, pivotX, pivotY);
            }
            if (state.flippedHorizontally) {
                matrix.postScale(1, -1, pivotX, pivotY);
            }
            canvas.drawBitmap(getImageBitmap(), matrix, null);
        }
    }

    @Override
    public void onRestoreUndoState(UndoState undoState) {
        // Undoing to the initial entry restores an unrotated, unflipped state and clears the
        // changed flag.
        if (undoState instanceof UndoManager.InitialPluginState) {
            state = new RotateState();
            setChanged(false);
        } else {
            // A copy of the restored entry becomes the live state.
            state = ((PluginRotate.RotateState) undoState).copy();
            setChanged(true);
        }
        invalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTouchCaptureMode(TouchCaptureMode.BLOCK);

        // Each start discards any earlier rotation and animation, so a session always begins from
        // the untransformed image.
        animationStartTime = 0;
        state = new RotateState();
        
        introRunning = true;
        setDrawImageBelow(true);
        
        // Moves the image to the screen centre at a fitting scale. Only when it arrives does this
        // plugin begin drawing, and drawing of the image below is switched off.
        float scale = computeScaleFit(12);
        getPluginServices().animateImageTo(getScreenWidth() / 2, getScreenHeight() / 2, scale, new PluginServices.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                introRunning = false;
                setDrawImageBelow(false);
                invalidate();
           }
        });

        getPluginServices().setHelpVideos(null, null);
    }

    @Override
    public boolean shouldRestoreImagePositionOnExit() {
        return true;
    }

    /**
     * Interpolates rotation and per-axis scale linearly over a progress value p, which onDraw
     * keeps in [0, 1).
     */
    private static class RotationAnimation {
        private float scaleXFrom;
        private float scaleXTo;
        private float scaleYFrom;
        private float scaleYTo;
        private float rotationFrom;
        private float rotationTo;

        public RotationAnimation(float scaleXFrom, float scaleXTo, float scaleYFrom, float scaleYTo, float rotationFrom, float rotationTo) {
            this.scaleXFrom = scaleXFrom;
            this.scaleXTo = scaleXTo;
            this.scaleYFrom = scaleYFrom;
            this.scaleYTo = scaleYTo;
            this.rotationFrom = rotationFrom;
            this.rotationTo = rotationTo;
        }

        /**
         * At p = 0.5, a scale from 1 to -1 gives 0, the narrowest point of a flip.
         */
        public float interpolateScaleX(float p) {
            return scaleXFrom + (scaleXTo - scaleXFrom) * p;
        }

        public float interpolateScaleY(float p) {
            return scaleYFrom + (scaleYTo - scaleYFrom) * p;
        }

        public float interpolateRotation(float p) {
            return rotationFrom + (rotationTo - rotationFrom) * p;
        }
    }

    /**
     * Its fields are all primitives, so the shallow clone in copy is a full independent copy.
     */
    private static class RotateState implements UndoState, Cloneable {
        float rotationDegrees = 0;

        boolean flippedHorizontally = false;
        boolean flippedVertically = false;

        public RotateState copy() {
            try {
                return (RotateState) clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
