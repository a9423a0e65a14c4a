/*
 * Implements a sticker tool for the image editor: the user picks a sticker from a picker, it is
 * decoded, sized and placed as a box over the image in screen coordinates, then moved, scaled,
 * rotated, stretched, flipped, recoloured and faded before applyChanges draws it into the image
 * bitmap. The shared fields stickerCenter, stickerScale, stickerRotation, stickerYRatio and the
 * flip flags drive on-screen drawing, hit testing and the final render alike, and
 * recalcStickerRect must run after each change so the box, remove button, selection outline and
 * bitmap-space anchor stay in step. The expected call order is onCreate (handles, button bitmaps,
 * gesture detector), then createToolbar (views), then onStart, which resets the state and opens
 * the picker. Touches go through onTouchEvent, which handles buttons and panning itself and passes
 * sticker gestures on to the TransformGestureDetector callbacks.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.content.ContentPackRegistry;
import app.content.ContentRepository;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import geometry.FloatMath;
import geometry.Interpolation;
import geometry.Point2;
import geometry.Quadrilateral;
import gestures.TransformGestureDetector;
import sticker.StickerPicker;

import java.io.IOException;

/**
 * Adds a Sticker to the image.
 */
public class PluginSticker extends EditorPlugin implements Proguard.KeepMethods, ToolSeekBar.SeekBarChangeListener,
        TransformGestureDetector.TransformListener {
    /**
     * Chooses which value the shared adjustSeekBar edits for stickers that are not in a paint
     * mode.
     */
    private enum TabMode {COLORIZE, OPACITY}

    /**
     * Centre of the sticker in screen pixels; it is the pivot for drawing, rotation and the
     * removal animation.
     */
    private Point2 stickerCenter = new Point2();
    /**
     * Rotated on-screen outline of the sticker, rebuilt by recalcStickerRect and used for hit
     * testing, the selection outline and handle positions.
     */
    private Quadrilateral stickerRect = new Quadrilateral();
    /**
     * The sticker outline grown by 0.6 of the remove button's width; its top-right corner is where
     * the remove button is centred.
     */
    private Quadrilateral handleRect = new Quadrilateral();
    /**
     * Index 0 is the "scale" handle at the bottom-right corner and index 1 is the "ratio" handle
     * at the top-left corner; the labels set in onCreate are how handle events are dispatched.
     */
    private Handle[] handles = new Handle[2];
    /**
     * The angle of the sticker box
     */
    private float stickerRotation;
    /**
     * Extra vertical stretch applied on top of stickerScale; 1 keeps the bitmap's own aspect
     * ratio, and only the ratio handle changes it.
     */
    private float stickerYRatio = 1.0f;
    /**
     * Screen pixels per sticker bitmap pixel, so the on-screen width is the bitmap width times
     * this value.
     */
    private float stickerScale = 1.0f;
    /**
     * Smallest box side in pixels (24dp) that the handle code keeps the sticker from shrinking
     * below.
     */
    private float minHandleSize;
    /**
     * Horizontal mirror, applied as a negative x scale in both drawSticker and applyChanges.
     */
    private boolean flipped;
    private boolean flippedVertically;

    private View secondaryToolbarView;
    private View addStickersButton;
    private ToolbarTabButton opacityTab;
    private ToolbarTabButton colorizeTab;
    private ToolbarTabButton flipHorizontalTab;
    private ToolbarTabButton flipVerticalTab;
    /**
     * One seek bar with range 0..100 shared between opacity and colorize; the tab listeners load
     * the matching stored progress into it.
     */
    private ToolSeekBar adjustSeekBar;
    private StickerPicker stickersController;
    private View stickerGridView;
    private View paintColorView;
    private ColorPickerImageView colorPicker;
    private View adjustmentsView;
    /**
     * Opacity control used only for paint-mode stickers, whose adjust toolbar is not shown.
     */
    private ToolSeekBar opacitySeekBar;

    /**
     * Working bitmap that is drawn; null means no sticker is placed, and most methods return early
     * or hide handles in that case.
     */
    private Bitmap stickerBitmap;
    /**
     * Unfiltered source kept once colorizeSticker first runs, so every recolour starts from the
     * original pixels; null until then and reset whenever a new sticker is chosen.
     */
    private Bitmap originalStickerBitmap;
    private AssetUri stickerUri;
    /**
     * Time in milliseconds at which the removal animation started; 0 means no removal is running.
     */
    private long removeStartTime;
    private float removeStartScale;
    private Point2 removeStartCenter = new Point2();

    private boolean touchingSticker = false;
    private boolean touchingRemoveButton = false;

    /**
     * Opacity percentage 0..100, turned into a paint alpha as progress * 255 / 100.
     */
    private int opacityProgress;
    /**
     * Colorize position 0..100 where 50 is neutral: at 50 the hue shift is 0, and brightness and
     * saturation offsets are both 0.
     */
    private int colorizeProgress;
    private TabMode toolMode;

    private Paint colorizePaint = new Paint();
    private Paint stickerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Matrix stickerMatrix = new Matrix();

    /**
     * Last pointer position during a pan, updated on each move so deltas are incremental.
     */
    private Point2 touchDownPoint = new Point2();

    private Bitmap removeButtonBitmap;
    /**
     * Top-left corner of the remove button in screen pixels, used for both drawing and hit
     * testing.
     */
    private int removeButtonX;
    private int removeButtonY;

    private int paintColor;

    private Bitmap previewButtonBitmap;
    private float previewButtonX;
    private float previewButtonY;
    private boolean previewPressed = false;
    /**
     * Extra touch margin (48dp) around the sticker box so a touch near the edges still grabs the
     * sticker.
     */
    private int stickerBoxPadding;
    private TransformGestureDetector gestureHandler;

    private ColorPickerDialog colorPickerDialog;

    /**
     * Scratch outline reused by recalcStickerYRatio to avoid allocations on every handle move.
     */
    private Quadrilateral tmpRect = new Quadrilateral();
    private RectF screenRect = new RectF();
    /**
     * Rotation at the start of a handle or pinch gesture; angleDelta is measured from it.
     */
    private float startRotation;
    private float angleDelta;

    /**
     * Last seen ContentRepository version, not a count; starting at 0 makes the first check reload
     * whenever the repository version is positive.
     */
    private int lastStickerCount = 0;
    /**
     * Image zoom at the last sync, used by onImageMatrixChanged to scale the sticker by how much
     * the zoom changed.
     */
    private float lastImageScale;
    private Sticker selectedSticker;
    /**
     * Sticker centre in image bitmap coordinates, written by syncStickerPositionOnBitmap and read
     * back in onImageMatrixChanged.
     */
    private float[] mappedPoint = new float[2];

    /**
     * Adds the same offset to the red, green and blue outputs of cm, applied after what cm already
     * holds; zero leaves cm untouched.
     */
    public static void adjustBrightness(ColorMatrix cm, float brightness) {
        if (brightness != 0) {
            float[] mat = new float[]{
                    1, 0, 0, 0, brightness,
                    0, 1, 0, 0, brightness,
                    0, 0, 1, 0, brightness,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1

            };

            cm.postConcat(new ColorMatrix(mat));
        }
    }

    public static void adjustSaturation(ColorMatrix cm, float saturation) {
        // Builds a saturation matrix from luminance weights with s = 1 + saturation / 100 and
        // appends it to cm; for example -100 gives s = 0 (each channel becomes the weighted grey),
        // and 20 is tripled to 60 so s = 1.6.
        if (saturation != 0) {
            // Skew the saturation values a little so that -100 is grayscale and 100 isn't too saturated
            if (saturation > 0) {
                saturation *= 3f;
            }
            float s = 1f + saturation / 100f;

            float oms = 1f - s;

            float R = 0.3086f * oms;
            float G = 0.6094f * oms;
            float B = 0.0820f * oms;

            float[] skewMat = new float[]{
                    R + s, G, B, 0, 0,
                    R, G + s, B, 0, 0,
                    R, G, B + s, 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1
            };
            cm.postConcat(new ColorMatrix(skewMat));
        }
    }

    /**
     * Rotates the hue by the given angle in radians.
     */
    private static void adjustHue(ColorMatrix cm, float angle) {
        // Standard hue-rotation matrix around the grey axis with luminance weights
        // 0.213/0.715/0.072; an angle of 0 skips the work, and 2π returns the colours unchanged.
        if (angle != 0) {

            float cosVal = (float) Math.cos(angle);
            float sinVal = (float) Math.sin(angle);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;

            float[] mat = new float[]{
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                    0, 0, 0, 1, 0
            };

            cm.postConcat(new ColorMatrix(mat));
        }
    }

    @Override
    public View createToolbar() {
        // Inflates the main toolbar, which holds the picker container, paint colour and adjustment
        // controls, plus a separate adjust toolbar that is shown as a secondary toolbar for
        // non-paint stickers.
        ViewGroup toolbarView = (ViewGroup)getLayoutInflater().inflate(AppResources.LayoutIds.plugin_sticker_toolbar, null);
        secondaryToolbarView = getLayoutInflater().inflate(AppResources.LayoutIds.plugin_sticker_adjust_toolbar, null);
        adjustSeekBar = (ToolSeekBar)secondaryToolbarView.findViewById(AppResources.ViewIds.adjust_seekbar);
        adjustSeekBar.setMax(100);
        adjustSeekBar.setOnSeekBarChangeListener(this);

        stickersController = createController();
        stickersController.setListener(new StickerPicker.Listener() {
            @Override
            public void onFilterClick(StickerPicker.StickerFilter stickerFilter) {
                // This picker reports only sticker clicks; a filter click is treated as impossible
                // and raises IllegalStateException.
                throw new IllegalStateException("Should not happen since we asked the StickersGridController not to include a download extension button");
            }

            @Override
            public void onStickerClick(Sticker sticker) {
                selectSticker(sticker);
            }
        });

        addStickersButton = toolbarView.findViewById(AppResources.ViewIds.add_stickers_button);
        addStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                AnalyticsHolder.getInstance().logEvent("stickerClick", "PLUS");
                openStickerExtensions();
            }
        });

        colorPicker = (ColorPickerImageView)toolbarView.findViewById(AppResources.ViewIds.color_picker);
        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                openColorPicker();
            }
        });

        stickerGridView = toolbarView.findViewById(AppResources.ViewIds.sticker_grid_container);
        TextView title = (TextView)toolbarView.findViewById(AppResources.ViewIds.sticker_select_title);
        title.setText(getSelectTitleResId());

        paintColorView = toolbarView.findViewById(AppResources.ViewIds.paint_color_container);
        adjustmentsView = toolbarView.findViewById(AppResources.ViewIds.adjustments_container);

        opacitySeekBar = (ToolSeekBar)toolbarView.findViewById(AppResources.ViewIds.opacity_seekbar);
        opacitySeekBar.setMax(100);
        opacitySeekBar.setOnSeekBarChangeListener(this);

        // Both tabs are dimmed when unchecked and switch the shared seek bar; the colorize tab
        // enables a sticky centre because 50 is the neutral colorize value.
        opacityTab = (ToolbarTabButton)toolbarView.findViewById(AppResources.ViewIds.opacity_tab);
        opacityTab.setDimmedWhenNotChecked(true);
        opacityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                toolMode = TabMode.OPACITY;
                updateButtons();
                adjustSeekBar.setProgress(opacityProgress);
                adjustSeekBar.setStickyCenter(false);
            }
        });

        colorizeTab = (ToolbarTabButton)toolbarView.findViewById(AppResources.ViewIds.colorize_tab);
        colorizeTab.setDimmedWhenNotChecked(true);
        colorizeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                toolMode = TabMode.COLORIZE;
                updateButtons();
                adjustSeekBar.setProgress(colorizeProgress);
                adjustSeekBar.setStickyCenter(true);
            }
        });

        // Flips only toggle the flags and redraw; they are applied as negative scales when the
        // matrix is built.
        flipHorizontalTab = (ToolbarTabButton)toolbarView.findViewById(AppResources.ViewIds.flip_horizontal_tab);
        flipHorizontalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                flipped = !flipped;
                invalidate();
            }
        });

        flipVerticalTab = (ToolbarTabButton)toolbarView.findViewById(AppResources.ViewIds.flip_vertical_tab);
        flipVerticalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                flippedVertically = !flippedVertically;
                invalidate();
            }
        });

        return toolbarView;
    }

    @Override
    public UndoState getAppliedUndoState() {
        // The undo state captures the image bitmap for the current frame after applyChanges has
        // drawn the sticker into it.
        return getPluginServices().getUndoManager().createPluginImageUndoState(getPluginServices().getFrameId(),
            getImageBitmap(), false);
    }

    public void applyChanges() {
        // Draws directly into the editor's image bitmap, which must be mutable for Canvas;
        // stickerBitmap is dereferenced without a check, so a sticker must be selected.
        Bitmap bitmap = getImageBitmap();
        Canvas canvas = new Canvas(bitmap);
        // Same transform order as drawSticker: move the bitmap centre to the origin, scale (a
        // negative scale mirrors about the centre), rotate about the centre, move to
        // stickerCenter, then map screen to bitmap coordinates so the sticker lands where it was
        // seen on screen.
        stickerMatrix.reset();
        stickerMatrix.postTranslate(-stickerBitmap.getWidth() / 2, -stickerBitmap.getHeight() / 2);
        float scaleX = flipped ? -stickerScale : stickerScale;
        float scaleY = (flippedVertically ? -stickerScale : stickerScale) * stickerYRatio;
        stickerMatrix.postScale(scaleX, scaleY);
        stickerMatrix.postRotate(stickerRotation);
        stickerMatrix.postTranslate(stickerCenter.x, stickerCenter.y);
        stickerMatrix.postConcat(getPluginServices().getScreenToBitmapMapping());
        // For example opacityProgress 50 gives 50 * 255 / 100 = 127 in integer arithmetic.
        stickerPaint.setAlpha(opacityProgress * 255 / 100);
        canvas.drawBitmap(stickerBitmap, stickerMatrix, stickerPaint);
    }

    @Override
    public boolean showBeforeImageButton() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // Every activity result triggers the version check; stickers are reloaded only if the
        // repository version has grown.
        maybeReloadStickers();
    }

    @Override
    public void onCreate() {
        Context context = getContext();

        // The scale handle uses the default size and the ratio handle the small size; the labels
        // must match the strings compared in onHandleDown and onHandleMove.
        handles[0] = createHandle()
            .setLabel("scale");
        handles[1] = createHandle(Handle.HandleSize.SMALL)
            .setLabel("ratio");

        minHandleSize = DensityUtils.dpToPx(context, 24);

        stickerBoxPadding = (int)(DensityUtils.dpToPx(context, 48));

        removeButtonBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.remove_button);
        previewButtonBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.preview_button);

        overlayPaint.setColor(ContextCompat.getColor(getContext(), AppResources.ColorIds.overlay_background));
        // 0xC0 makes the overlay 192 of 255 opaque, so it darkens rather than hides what is under
        // it.
        overlayPaint.setAlpha(0xC0);

        gestureHandler = new TransformGestureDetector(context, this);
        gestureHandler.setEnabled(true);
        setHideFrameOnStart(false);
    }

    protected Sticker getSelectedSticker() {
        return selectedSticker;
    }

    protected StickerPicker createController() {
        return new StickerPicker(getContext(), null, false, StickerPicker.StickerFilter.STATIC_STICKERS);
    }

    /**
     * Width of the current sticker bitmap as decoded or padded; requires a selected sticker.
     */
    protected int getUnpaddedStickerWidth() {
        return stickerBitmap.getWidth();
    }

    protected int getSelectTitleResId() {
        return AppResources.StringIds.select_sticker;
    }

    /**
     * Identity here; the result replaces the decoded bitmap before sizing, so every size
     * calculation uses the returned bitmap's dimensions.
     */
    protected Bitmap getPaddedStickerBitmap(Bitmap stickerBitmap) {
        return stickerBitmap;
    }

    @Override
    public void onDestroy() {
        // Each view is null-checked because the toolbar may never have been created before the
        // plugin is destroyed.
        if (adjustSeekBar != null) {
            adjustSeekBar.setOnSeekBarChangeListener(null);
        }
        if (addStickersButton != null) {
            addStickersButton.setOnClickListener(null);
        }
        if (colorPicker != null) {
            colorPicker.setOnClickListener(null);
        }
        if (opacitySeekBar != null) {
            opacitySeekBar.setOnSeekBarChangeListener(null);
        }
        if (opacityTab != null) {
            opacityTab.setOnClickListener(null);
        }
        if (colorizeTab != null) {
            colorizeTab.setOnClickListener(null);
        }
        if (flipHorizontalTab != null) {
            flipHorizontalTab.setOnClickListener(null);
        }
        if (flipVerticalTab != null) {
            flipVerticalTab.setOnClickListener(null);
        }

        super.onDestroy();
    }

    /**
     * Darkens the screen outside the visible image area, and only when at least one corner of the
     * sticker box lies outside that area.
     */
    private void blurBackground(@NonNull Canvas canvas) {
        getPluginServices().getVisibleRect(screenRect);

        if (screenRect.contains(stickerRect.getTopLeft().x, stickerRect.getTopLeft().y) &&
                screenRect.contains(stickerRect.getTopRight().x, stickerRect.getTopRight().y) &&
                screenRect.contains(stickerRect.getBottomRight().x, stickerRect.getBottomRight().y) &&
                screenRect.contains(stickerRect.getBottomLeft().x, stickerRect.getBottomLeft().y)) {
            return;
        }

        int width = getScreenWidth();
        float height = getScreenHeight();

        // Top and bottom bands span the full width, while the side bands span only the rows
        // between them, so the semi-transparent corners are not painted twice. For example, with a
        // 1920px-high screen and a visible rect from 200 to 1700, the sides cover rows 200..1700.
        float top = 0;
        if (screenRect.top > 0) {
            canvas.drawRect(0, 0, width, screenRect.top, overlayPaint);
            top = screenRect.top;
        }
        if (screenRect.bottom < height) {
            canvas.drawRect(0, screenRect.bottom, width, height, overlayPaint);
            height = screenRect.bottom;
        }
        if (screenRect.left > 0) {
            canvas.drawRect(0, top, screenRect.left, height, overlayPaint);
        }
        if (screenRect.right < width) {
            canvas.drawRect(screenRect.right, top, width, height, overlayPaint);
        }
    }

    private boolean isInsideRemoveButton(float x, float y) {
        // Half-open bounds: the left and top edges count as inside, the right and bottom edges do
        // not.
        return (x >= removeButtonX && y >= removeButtonY
            && x < removeButtonX + removeButtonBitmap.getWidth() && y < removeButtonY + removeButtonBitmap.getHeight());
    }

    private boolean isInsidePreviewButton(float x, float y) {
        return (x >= previewButtonX && y >= previewButtonY
                && x < previewButtonX + previewButtonBitmap.getWidth() && y < previewButtonY + previewButtonBitmap.getHeight());
    }

    private boolean isInsideStickerBox(float x, float y) {
        // Hit testing uses a padded copy so stickerRect itself is not changed.
        Quadrilateral clickRect = new Quadrilateral();
        clickRect.copyFrom(stickerRect);
        clickRect.inflate(stickerBoxPadding, stickerBoxPadding);
        return clickRect.contains(x, y);
    }

    @Override
    public boolean onSingleFingerTouchEvent(@NonNull TransformGestureDetector detector, @NonNull MotionEvent event) {
        // Single-finger events from the detector are left unconsumed; sticker dragging arrives
        // through onDrag instead.
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Priority on touch down is preview button, then remove button, then sticker box; a touch
        // elsewhere only records the point used to pan the image.
        int eventAction = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        boolean handled = false;
        boolean gestureFinished = false;

        if (eventAction == MotionEvent.ACTION_DOWN) {
            if (isInsidePreviewButton(x, y)) {
                updatePreviewState(PreviewState.PRESSED);
            }
            else if (isInsideRemoveButton(x, y)) {
                touchingRemoveButton = true;
                touchingSticker = false;
            } else if (isInsideStickerBox(x, y)) {
                touchingSticker = true;
                touchingRemoveButton = false;
                // Capture mode is switched before the forwarding check at the end of this method,
                // so the gesture detector also receives this down event.
                setTouchCaptureMode(TouchCaptureMode.ALL);
            }

            touchDownPoint.x = x;
            touchDownPoint.y = y;
        } else if (eventAction == MotionEvent.ACTION_MOVE) {
            // A move with no button held and no sticker grabbed pans the image by the incremental
            // delta, but only while the pointer is more than 10px inside the screen edges.
            if (!previewPressed && !touchingRemoveButton) {
                if (!touchingSticker) {
                    if (isInScreen(x, y)) {
                        float dx = x - touchDownPoint.x;
                        float dy = y - touchDownPoint.y;

                        getPluginServices().moveImageTo(getImageScreenCenterX() + dx, getImageScreenCenterY() + dy, getImageScale());

                        touchDownPoint.x = x;
                        touchDownPoint.y = y;

                        invalidate();
                        handled = true;
                    }
                }
            } else {
                handled = true;
            }
        } else if (eventAction == MotionEvent.ACTION_UP) {
            gestureFinished = true;
            if (!previewPressed) {
                if (touchingRemoveButton) {
                    // Removal happens only if the finger is still over the button when lifted, so
                    // sliding off cancels it.
                    if (isInsideRemoveButton(x, y)) {
                        removeSticker();
                    }
                    handled = true;
                } else if (!touchingSticker) {
                    // Lifting a touch that did not grab the sticker clears the editor selection.
                    getPluginServices().clearSelection();
                    handled = true;
                }
            } else {
                updatePreviewState(PreviewState.NOT_PRESSSED);
            }

            touchingRemoveButton = false;
            previewPressed = false;
            touchingSticker = false;
        }

        // Events not consumed above reach the gesture detector only while the sticker is grabbed,
        // that is in capture mode ALL.
        if (!handled) {
            if (getTouchCaptureMode() == TouchCaptureMode.ALL) {
                gestureHandler.onTouchEvent(event);
            }
        }
        // Each gesture ends by returning to single-finger capture, so the next touch must grab the
        // sticker box again.
        if (gestureFinished) {
            setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);
        }

        return true;
    }

    /**
     * Calculates the angle ABC (in degrees)
     *
     * @param A first point
     * @param B second point
     * @param C should be the vertex point
     * @return the angle ABC in degrees
     */
    private float findAngle(@NonNull Point2 A, @NonNull Point2 B, @NonNull Point2 C) {
        // Law of cosines with C as the vertex: AB holds the C–A distance, BC the C–B distance and
        // AC the A–B distance. acos gives an unsigned 0..180 degrees, for example A=(1,0),
        // B=(0,1), C=(0,0) gives (1 + 1 - 2) / 2 = 0, i.e. 90°. If A or B equals C the result is
        // 0/0, which is NaN.
        double AB = Math.sqrt(Math.pow(C.x - A.x, 2) + Math.pow(C.y - A.y, 2));
        double BC = Math.sqrt(Math.pow(C.x - B.x, 2) + Math.pow(C.y - B.y, 2));
        double AC = Math.sqrt(Math.pow(B.x - A.x, 2) + Math.pow(B.y - A.y, 2));
        return (float)Math.toDegrees(Math.acos((BC * BC + AB * AB - AC * AC) / (2 * BC * AB)));
    }

    private void showStickersGrid() {
        // Replaces whatever secondary toolbar is open with the sticker picker and switches the
        // main toolbar to the picker container.
        maybeReloadStickers();
        hideOverlayButtons();

        if (isSecondaryToolbarVisible()) {
            hideSecondaryToolbar();
        }

        showSecondaryToolbar(stickersController.getView(), -1);
        stickersController.show();
        stickersController.getView().requestFocus();

        adjustmentsView.setVisibility(View.GONE);
        paintColorView.setVisibility(View.GONE);
        stickerGridView.setVisibility(View.VISIBLE);
    }

    private void maybeReloadStickers() {
        ContentRepository contentRepository = ContentRepository.getInstance(getContext());
        // Only a version greater than the last one seen triggers a reload, so repeated calls
        // without new content do nothing.
        if (contentRepository.getVersion() > lastStickerCount) {
            lastStickerCount = contentRepository.getVersion();
            stickersController.reloadPacks(getContext());
            maybeShowAddStickersButton();
        }
    }

    private void maybeShowAddStickersButton() {
        // The button is shown if any of the picker's sticker types has a downloadable pack; with
        // no types it stays hidden.
        boolean hasContentPacks = false;
        for (ContentItem.ContentItemType stickerType : stickersController.getStickerTypes()) {
            hasContentPacks |= ContentPackRegistry.getInstance().getUnlocker().hasDownloadablePackOfType(getContext(), stickerType);
        }
        addStickersButton.setVisibility(hasContentPacks ? View.VISIBLE : View.GONE);
    }

    private void openStickerExtensions() {
        DownloadPacksCardsActivity.DownloadPacksIntentBuilder intentBuilder = new DownloadPacksCardsActivity.DownloadPacksIntentBuilder(getContext());
        ContentItem.ContentItemType[] stickerTypes = stickersController.getStickerTypes();
        // The picker's content type values are passed to the builder as its exclude tags.
        String[] stickerTypeValues = new String[stickerTypes.length];
        for (int i = 0; i < stickerTypes.length; i++) {
            stickerTypeValues[i] = stickerTypes[i].getValue();
        }
        intentBuilder.putExcludeTags(stickerTypeValues);
        getPluginServices().startActivity(intentBuilder.build());
    }

    private void openColorPicker() {
        // The dialog opens on the current paint colour; the field keeps it so onStop can dismiss
        // it, and it is cleared on dismiss.
        colorPickerDialog = new ColorPickerDialog(getContext(), paintColor, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                selectColor(color);
            }
        });
        colorPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                colorPickerDialog = null;
            }
        });
        colorPickerDialog.show();
    }

    private void selectColor(int color) {
        paintColor = color;
        colorPicker.setColor(paintColor);
        colorizeSticker();
    }

    private void selectSticker(Sticker sticker) {
        // If decoding fails, createStickerBitmap leaves stickerBitmap null and the method stops
        // here, with selectedSticker already set.
        selectedSticker = sticker;
        AnalyticsHolder.getInstance().logEvent("pluginStickerClick", selectedSticker.getId());

        createStickerBitmap();

        if (stickerBitmap == null) {
            return;
        }

        setChanged(true);

        // Dropping the previous original makes the next colorizeSticker take its snapshot from the
        // newly decoded bitmap rather than the old sticker.
        originalStickerBitmap = null;

        previewPressed = false;
        touchingRemoveButton = false;

        hideStickersGrid();
        new StringBuilder().append("Sticker selected: ").append(selectedSticker);

        // Paint-mode stickers get a colour picker with a colour sampled from the sticker itself;
        // other stickers get the adjust toolbar, reset to the neutral colorize value 50.
        if (isPaintMode(selectedSticker)) {
            hideSecondaryToolbar();
            adjustmentsView.setVisibility(View.GONE);
            paintColorView.setVisibility(View.VISIBLE);

            paintColor = findInitialPaintColor(stickerBitmap);
            colorPicker.setColor(paintColor);
        } else {
            showSecondaryToolbar(secondaryToolbarView, getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.secondary_toolbar_height));
            adjustmentsView.setVisibility(View.VISIBLE);
            paintColorView.setVisibility(View.GONE);

            colorizeProgress = 50;
            adjustSeekBar.setProgress(colorizeProgress);
            adjustSeekBar.setStickyCenter(true);
        }

        stickerGridView.setVisibility(View.GONE);

        invalidate();
    }

    private boolean isPaintMode(@NonNull Sticker sticker) {
        Sticker.ColorizeMode colorizeMode = sticker.getColorizeMode();
        return colorizeMode == Sticker.ColorizeMode.PAINT_REPAINT || colorizeMode == Sticker.ColorizeMode.PAINT_TINT;
    }

    private int findInitialPaintColor(@NonNull Bitmap stickerBitmap) {
        // Scans from one third of the width and height to the end, every second column and row
        // with columns in the outer loop, and returns the first pixel with any alpha, forced fully
        // opaque. For a 90px width the columns are 30, 32 … 88. If nothing is found the result is
        // opaque white.
        for (int px = stickerBitmap.getWidth() / 3; px < stickerBitmap.getWidth(); px += 2) {
            for (int py = stickerBitmap.getHeight() / 3; py < stickerBitmap.getHeight(); py += 2) {
                int pixelColor = stickerBitmap.getPixel(px, py);
                if (Color.alpha(pixelColor) > 0) {
                    return 0xFF000000 | pixelColor;
                }
            }
        }

        return 0xFFFFFFFF;
    }

    private void colorizeSticker() {
        if (selectedSticker == null || stickerBitmap == null) {
            return;
        }

        // On first use, the decoded bitmap becomes the original and a new ARGB_8888 copy becomes
        // the working bitmap. Bitmap.createBitmap returns a mutable bitmap that a Canvas can draw
        // into, which the decoded one need not be.
        if (originalStickerBitmap == null) {
            Bitmap blankBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(blankBitmap);
            canvas.drawBitmap(stickerBitmap, 0, 0, null);
            originalStickerBitmap = stickerBitmap;
            stickerBitmap = blankBitmap;
        }

        // Clearing the working bitmap and redrawing from the original with the filter means
        // adjustments replace one another instead of stacking.
        stickerBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(stickerBitmap);

        ColorFilter filter;

        Sticker.ColorizeMode colorizeMode = selectedSticker.getColorizeMode();
        if (isPaintMode(selectedSticker)) {
            // REPAINT (SRC_IN) fills the sticker's shape with the paint colour and keeps its
            // alpha; TINT (MULTIPLY) multiplies the sticker's colours by it.
            if (colorizeMode == Sticker.ColorizeMode.PAINT_REPAINT) {
                filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.SRC_IN);
            } else if (colorizeMode == Sticker.ColorizeMode.PAINT_TINT) {
                filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.MULTIPLY);
            } else {
                ReporterHolder.getReporter().reportException(new IllegalArgumentException("Unrecognize colorize mode " + colorizeMode));
                filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            ColorMatrix adjustColorMatrix = new ColorMatrix();
            if (colorizeMode == Sticker.ColorizeMode.WIDE_COLOR_RANGE) {
                // Hue angle = ((p + 50) % 100) / 50 * π. For example p = 50 gives 0 (unchanged), p
                // = 75 gives π/2, and both p = 0 and p = 100 give π.
                float hueAngle = (colorizeProgress + 50) % 100;
                hueAngle /= 50.0f;
                hueAngle *= (float) Math.PI;
                adjustHue(adjustColorMatrix, hueAngle);
            } else if (colorizeMode == Sticker.ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS) {
                // Brightness runs linearly from -80 at p = 0 to +80 at p = 100. Saturation follows
                // a sine over -π..π scaled to ±20, so it is 0 at p = 0, 50 and 100 and peaks at
                // +20 at p = 75, where adjustSaturation triples it to s = 1.6.
                float brightness = Interpolation.remap(0, 100, colorizeProgress, -80.0f, 80.0f);
                adjustBrightness(adjustColorMatrix, brightness);

                float heightProgress1 = Interpolation.remap(0, 100, colorizeProgress, (float)-Math.PI, (float)Math.PI);
                float adjustSaturation = FloatMath.sin(heightProgress1);
                adjustSaturation = Interpolation.remap(-1.0f, 1.0f, adjustSaturation, -20.0f, 20.0f);
                adjustSaturation(adjustColorMatrix, adjustSaturation);
            }
            // Modes other than the two above get an empty ColorMatrix, which is the identity, so
            // colours are unchanged.
            filter = new ColorMatrixColorFilter(adjustColorMatrix);
        }

        colorizePaint.setColorFilter(filter);
        canvas.drawBitmap(originalStickerBitmap, 0, 0, colorizePaint);

        invalidate();
    }

    private void createStickerBitmap() {
        stickerUri = selectedSticker.getUri();
        // Resource stickers decode from app resources; other stickers decode from a pack file
        // found by the picker's key, and stickerUri is replaced with an external URI built from
        // that key.
        if (stickerUri.isFromResources()) {
            stickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), stickerUri.getResourceId(getContext()));
        } else {
            String stickerKey = stickersController.getStickerKey(selectedSticker);
            stickerUri = AssetUri.fromExternal(stickerKey);
            stickerBitmap = BitmapFactory.decodeFile(AppStoragePaths.getPackFile(getContext(), stickerKey));
        }

        if (stickerBitmap == null) {
            ReporterHolder.getReporter().reportException(new IOException("Couldn't decode sticker bitmap from [" + stickerUri + "]"));
            return;
        }

        stickerBitmap = getPaddedStickerBitmap(stickerBitmap);

        // The target width is the sticker's natural width times the on-screen image width, clamped
        // to 15%..60% of the screen width, then reduced so the height fits in 80% of the screen
        // height, and capped at 3x. For example, natural 0.5 × 2000px × zoom 0.5 = 500px on a
        // 1080px screen stays 500px, so a 250px bitmap gets scale 2.
        float stickerWidth = FloatMath.max(selectedSticker.getNaturalWidth() * getImageWidth() * getImageScale(), getScreenWidth() * 0.15f);
        stickerWidth = FloatMath.min(stickerWidth, getScreenWidth() * 0.6f);
        stickerScale = stickerWidth / stickerBitmap.getWidth();

        float stickerHeight = stickerBitmap.getHeight() * stickerScale;
        float maxStickerHeight = getScreenHeight() * 0.8f;
        if (stickerHeight > maxStickerHeight) {
            stickerScale = maxStickerHeight / stickerBitmap.getHeight();
        }
        stickerScale = FloatMath.min(stickerScale, 3.0f);
        stickerYRatio = 1.0f;

        stickerRotation = 0;
        flipped = false;
        flippedVertically = false;
        stickerCenter.x = getScreenWidth() / 2;
        stickerCenter.y = getScreenHeight() / 2;

        // The box must be rebuilt before the handles move, because the handle positions are read
        // from its corners.
        recalcStickerRect();
        recalcHandlePositions();
        setHandleVisibility();
    }

    private void setHandleVisibility() {
        if (stickerBitmap == null || previewPressed) {
            handles[0].setEnabled(false);
            handles[1].setEnabled(false);
        } else {
            handles[0].setEnabled(true);
            handles[1].setEnabled(true);
        }
    }

    /**
     * Recalc the handlePositions according to the location and scale of the sticker
     */
    private void recalcHandlePositions() {
        // The scale handle tracks the bottom-right corner and the ratio handle the top-left corner
        // of the rotated box.
        handles[0].setCenter(stickerRect.getBottomRight());
        Point2 handle1 = stickerRect.getTopLeft();
        handles[1].setCenter(handle1);
    }

    private void recalcStickerYRatio(float dx, float dy) {
        if (stickerBitmap == null) {
            return;
        }

        // Works in the sticker's unrotated frame: it records the original bottom-right corner,
        // drags the handle's corner on a copy, then clamps so the box keeps at least minHandleSize
        // and the dragged corner does not come within minHandleSize of that bottom-right corner.
        tmpRect.copyFrom(stickerRect);
        tmpRect.rotate(-stickerRotation);
        Point2 originalBottomRight = new Point2(tmpRect.getBottomRight());

        tmpRect.copyFrom(stickerRect);
        tmpRect.dragCorner(0, dx, dy);
        tmpRect.rotate(-stickerRotation);

        float correctionX = 0;
        float correctionY = 0;

        if (tmpRect.getWidth() < minHandleSize ||
                tmpRect.getTopLeft().x + minHandleSize > originalBottomRight.x) {
            if (tmpRect.getTopLeft().x > tmpRect.getTopRight().x) {
                correctionX = -tmpRect.getWidth() - minHandleSize;
            } else {
                correctionX = tmpRect.getWidth() - minHandleSize;
            }
        }

        if (tmpRect.getDiagonal() < minHandleSize ||
                tmpRect.getTopLeft().y + minHandleSize > originalBottomRight.y) {
            if (tmpRect.getTopLeft().y > tmpRect.getBottomLeft().y) {
                correctionY = -tmpRect.getDiagonal() - minHandleSize;
            } else {
                correctionY = tmpRect.getDiagonal() - minHandleSize;
            }
        }

        if (correctionX != 0 || correctionY != 0) {
            tmpRect.dragCorner(0, correctionX, correctionY);
        }

        // After rotating back, the copy is shifted so its bottom-right corner matches the current
        // one, keeping the opposite corner fixed while the ratio handle is dragged.
        tmpRect.rotate(stickerRotation);
        tmpRect.translate(stickerRect.getBottomRight().x - tmpRect.getBottomRight().x, stickerRect.getBottomRight().y - tmpRect.getBottomRight().y);

        // The formulas treat getDiagonal() as the box height. For example, a 200×100 bitmap in a
        // box 400 wide and 300 high gives scale 400/200 = 2 and yRatio (200/100) / (400/300) =
        // 1.5, so the drawn height is 100 × 2 × 1.5 = 300.
        stickerYRatio = (float)stickerBitmap.getWidth() / stickerBitmap.getHeight() / (tmpRect.getWidth() / tmpRect.getDiagonal());
        stickerScale = tmpRect.getWidth() / stickerBitmap.getWidth();
        stickerCenter.copyFrom(tmpRect.getCenter());
    }

    private void recalcStickerScaleForHandle(float originalX, float originalY, float modifiedX, float modifiedY) {
        if (stickerBitmap == null) {
            return;
        }

        // Recalculate scale
        float centerX = stickerCenter.x;
        float centerY = stickerCenter.y;

        // The distance between the center and the touch point
        float modifiedLength = (float)Math.sqrt((modifiedX - centerX) * (modifiedX - centerX) +
                (modifiedY - centerY) * (modifiedY - centerY));

        // The distance between the center and the original handler point
        centerX = stickerCenter.x;
        centerY = stickerCenter.y;
        float originalLength = (float)Math.sqrt((originalX - centerX) * (originalX - centerX) +
                (originalY - centerY) * (originalY - centerY));

        // The ratio between them is the scale factor
        float newScale = originalLength / modifiedLength;

        float newStickerScale = FloatMath.smallerOf(stickerScale * newScale, 10.0f);
        // Once either side is already below minHandleSize, only growth (a factor above 1) is
        // accepted, so the box cannot shrink further.
        if (stickerBitmap.getWidth() * stickerScale < minHandleSize || stickerBitmap.getHeight() * stickerScale * stickerYRatio < minHandleSize) {
            if (newScale > 1) {
                stickerScale = newStickerScale;
            }
        } else {
            stickerScale = newStickerScale;
        }

        // Recalculate rotation
        Point2 originalHandlePoint = new Point2(stickerCenter.x + stickerBitmap.getWidth() * stickerScale / 2,
                stickerCenter.y);
        Point2 stickerBottomRight = new Point2(stickerCenter.x + stickerBitmap.getWidth() * stickerScale / 2,
                stickerCenter.y + stickerBitmap.getHeight() * stickerYRatio * stickerScale / 2);
        Point2 rotatedHandlePoint = new Point2(originalX, originalY);
        float originalAngle = findAngle(originalHandlePoint, stickerBottomRight, stickerCenter);
        float currentAngle = findAngle(originalHandlePoint, rotatedHandlePoint, stickerCenter);

        // acos gives no sign, so a handle above the centre is taken as a negative angle.
        if (originalY < stickerCenter.y) {
            currentAngle = -currentAngle;
        }

        float rotationAngle = currentAngle - originalAngle;

        angleDelta = rotationAngle - startRotation;
        final float newRotation = TransformGestureDetector.computeRotation(startRotation, angleDelta);
        stickerRotation = newRotation;
    }

    private void recalcStickerRect() {
        if (stickerBitmap == null) {
            return;
        }

        // The box is the bitmap size stretched vertically by stickerYRatio, then scaled and
        // rotated, then moved to stickerCenter.
        float h = stickerBitmap.getHeight() * stickerYRatio;

        stickerRect.setRect(0, 0, stickerBitmap.getWidth(), h);
        stickerRect.scale(stickerScale);
        stickerRect.rotate(stickerRotation);
        stickerRect.translate(stickerCenter.x - stickerBitmap.getWidth() / 2, stickerCenter.y - h / 2);

        // The selection outline is hidden while previewing and otherwise follows the box.
        if (previewPressed) {
            setSelectionPath(null);
        } else {
            setSelectionRect(new SelectionRect(stickerRect));
        }

        handleRect.setRect(0, 0, stickerBitmap.getWidth(), h);
        handleRect.scale(stickerScale);
        // Growing the box by 0.6 of the remove button's width places the button just outside the
        // sticker's top-right corner, where it is centred.
        handleRect.inflate(removeButtonBitmap.getWidth() * 0.6f, removeButtonBitmap.getWidth() * 0.6f);
        handleRect.rotate(stickerRotation);
        handleRect.translate(stickerCenter.x - stickerBitmap.getWidth() / 2, stickerCenter.y - h / 2);

        removeButtonX = (int)(handleRect.getTopRight().x - removeButtonBitmap.getWidth() / 2);
        removeButtonY = (int)(handleRect.getTopRight().y - removeButtonBitmap.getHeight() / 2);

        // Every geometry change ends by storing the centre in bitmap coordinates, so image pan and
        // zoom can move the sticker with the image.
        syncStickerPositionOnBitmap();
    }

    private boolean isInScreen(float x, float y) {
        int padding = 10;
        return x > padding && y > padding && x < getScreenWidth() - padding && y < getScreenHeight() - padding;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        // Removal animation: over 200ms the scale shrinks linearly to 0 and the centre slides
        // toward the remove button (at 100ms the scale is half its start value). Each frame calls
        // invalidate to request the next one; at 200ms the picker returns and the sticker bitmaps
        // and selection are dropped.
        if (removeStartTime > 0) {
            int deltaTime = (int)(System.currentTimeMillis() - removeStartTime);
            if (deltaTime >= 200) {
                showStickersGrid();

                originalStickerBitmap = null;
                stickerBitmap = null;
                selectedSticker = null;
                removeStartTime = 0;
            } else {
                stickerScale = Interpolation.remap(0, 200, deltaTime, removeStartScale, 0);

                float x = Interpolation.remap(0, 200, deltaTime, removeStartCenter.x, removeButtonX);
                float y = Interpolation.remap(0, 200, deltaTime, removeStartCenter.y, removeButtonY);
                stickerCenter.set(x, y);

                recalcStickerRect();
                invalidate();
            }
        }

        if (stickerBitmap != null) {
            // In preview the sticker is clipped to the visible image area, so it shows as it will
            // on the image. The overlay bands drawn by drawSticker lie outside that clip and are
            // not painted.
            if (previewPressed) {
                canvas.save();

                getPluginServices().getVisibleRect(screenRect);
                canvas.clipRect(screenRect);
            }

            drawSticker(canvas);

            if (previewPressed) {
                canvas.restore();
            }

            if (!previewPressed) {
                canvas.drawBitmap(removeButtonBitmap, removeButtonX, removeButtonY, null);
            }
            canvas.drawBitmap(previewButtonBitmap, previewButtonX, previewButtonY, null);
        }
    }

    private void removeSticker() {
        // Only starts the animation; onDraw clears the sticker once it ends, and setChanged(false)
        // marks that nothing is left to apply.
        removeStartTime = System.currentTimeMillis();
        removeStartScale = stickerScale;
        removeStartCenter.copyFrom(stickerCenter);

        handles[0].setEnabled(false);
        handles[1].setEnabled(false);
        setChanged(false);

        adjustmentsView.setVisibility(View.GONE);
        paintColorView.setVisibility(View.GONE);
        stickerGridView.setVisibility(View.VISIBLE);

        invalidate();
    }

    private void drawSticker(@NonNull Canvas canvas) {
        // Same transform as applyChanges but left in screen space, followed by the darkening
        // overlay outside the visible image.
        stickerMatrix.reset();
        stickerMatrix.postTranslate(-stickerBitmap.getWidth() / 2, -stickerBitmap.getHeight() / 2);
        float scaleX = flipped ? -stickerScale : stickerScale;
        float scaleY = (flippedVertically ? -stickerScale : stickerScale) * stickerYRatio;
        stickerMatrix.postScale(scaleX, scaleY);
        stickerMatrix.postRotate(stickerRotation);
        stickerMatrix.postTranslate(stickerCenter.x, stickerCenter.y);

        stickerPaint.setAlpha(opacityProgress * 255 / 100);
        canvas.drawBitmap(stickerBitmap, stickerMatrix, stickerPaint);

        blurBackground(canvas);
    }

    private void hideStickersGrid() {
        // Does nothing if no secondary toolbar is open, so overlay buttons are not shown twice.
        if (!isSecondaryToolbarVisible()) {
            return;
        }

        hideSecondaryToolbar();
        stickersController.hide();
        showOverlayButtons();
    }

    @Override
    public void onHandleDown(@NonNull Handle handle) {
        // Starting a scale-handle drag sets the rotation baseline so recalcStickerScaleForHandle
        // measures rotation from this gesture.
        if (handle.getLabel().equals("scale")) {
            startRotation = stickerRotation;
            angleDelta = 0;
        }
    }

    @Override
    public void onHandleMove(@NonNull Handle handle, float legacyX, float legacyY, float x, float y) {
        // The handle centre is read before the box is recalculated, so it still holds the handle's
        // previous position.
        float handleX = handle.getCenterX();
        float handleY = handle.getCenterY();

        if (handle.getLabel().equals("scale")) {
            recalcStickerScaleForHandle(handleX, handleY, x, y);
        } else if (handle.getLabel().equals("ratio")) {
            recalcStickerYRatio(handle.getCenterX() - x, handle.getCenterY() - y);
        }

        recalcStickerRect();
        recalcHandlePositions();

        invalidate();
    }

    @Override
    public void onHandleUp(@NonNull Handle handle) {
        setHandleVisibility();
    }

    @Override
    public void onDragStart(@NonNull TransformGestureDetector detector, float legacyX, float legacyY) {

    }

    @Override
    public void onDragEnd(@NonNull TransformGestureDetector detector) {

    }

    @Override
    public void onDrag(@NonNull TransformGestureDetector detector, float dx, float dy) {
        // Drag deltas come from the gesture detector and move only the centre; scale and rotation
        // stay as they are.
        stickerCenter.x += dx;
        stickerCenter.y += dy;

        recalcStickerRect();
        recalcHandlePositions();

        invalidate();
    }

    @Override
    public void onScaleStart(@NonNull TransformGestureDetector detector) {
        // Pinch rotation accumulates in angleDelta from this baseline.
        startRotation = stickerRotation;
        angleDelta = 0;
    }

    @Override
    public void onScaleEnd(@NonNull TransformGestureDetector detector) {

    }

    @Override
    public void onScale(@NonNull TransformGestureDetector detector, float sf, float sx, float sy, float deltaRotation) {
        // The pinch factor multiplies the current scale, and deltaRotation adds to angleDelta,
        // which is combined with startRotation through computeRotation.
        stickerScale *= sf;

        angleDelta += deltaRotation;
        final float newRotation = TransformGestureDetector.computeRotation(startRotation, angleDelta);
        stickerRotation = newRotation;

        recalcStickerRect();
        recalcHandlePositions();

        setHandleVisibility();
        invalidate();
    }

    @Override
    public void onStartTrackingTouch(ToolSeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
        // Only user-driven changes update state; programmatic setProgress calls in the tab
        // listeners and selectSticker only redraw.
        if (!fromUser) {
            // don't change progress if user didn't touch the SeekBar
        } else {
            // The shared seek bar applies only to non-paint stickers, according to toolMode; the
            // opacity seek bar applies only to paint stickers.
            if (seekBar == adjustSeekBar && !isPaintMode(selectedSticker)) {
                if (toolMode == TabMode.OPACITY) {
                    opacityProgress = progress;
                } else {
                    colorizeProgress = progress;
                    colorizeSticker();
                }
            } else if (seekBar == opacitySeekBar && isPaintMode(selectedSticker)) {
                opacityProgress = progress;
            }
        }
        invalidate();
    }

    @Override
    public void onStopTrackingTouch(ToolSeekBar seekBar) {

    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The preview button sits 16dp from the right edge and 56dp above the bottom.
        float padding = DensityUtils.dpToPx(getContext(), 16);
        previewButtonX = getScreenWidth() - previewButtonBitmap.getWidth() - padding;
        previewButtonY = getScreenHeight() - previewButtonBitmap.getHeight() - DensityUtils.dpToPx(getContext(), 56);

        // The sticker is recentred, and its scale is multiplied by oldW / w; for example, going
        // from 1080 to 1920 wide gives a factor of 0.5625.
        if (stickerBitmap != null) {
            stickerCenter.x = getScreenWidth() * 0.5f;
            stickerCenter.y = getScreenHeight() * 0.5f;

            stickerScale *= (float)oldW / w;

            recalcStickerRect();
            recalcHandlePositions();
            setHandleVisibility();
        }
    }

    @Override
    public void onStart() {
        // Each start resets placement, flips, stretch and touch flags, sets opacity to 100 and
        // colorize mode, and disables the handles until a sticker is picked. It dereferences
        // toolbar views, so createToolbar must already have run.
        super.onStart();

        getPluginServices().setHelpVideos(new int[]{AppResources.LayoutIds.plugin_sticker_features}, null);

        setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);

        stickerRotation = 0;
        flipped = false;
        flippedVertically = false;
        stickerYRatio = 1.0f;

        stickerCenter.x = getScreenWidth() * 0.5f;
        stickerCenter.y = getScreenHeight() * 0.5f;
        toolMode = TabMode.COLORIZE;

        touchingSticker = false;
        touchingRemoveButton = false;

        setSelectionPath(null);

        opacityProgress = 100;
        opacitySeekBar.setProgress(opacityProgress);

        updateButtons();

        removeStartTime = 0;

        maybeShowAddStickersButton();

        handles[0].setEnabled(false);
        handles[1].setEnabled(false);

        float padding = DensityUtils.dpToPx(getContext(), 16);
        previewButtonX = getScreenWidth() - previewButtonBitmap.getWidth() - padding;
        previewButtonY = getScreenHeight() - previewButtonBitmap.getHeight() - DensityUtils.dpToPx(getContext(), 56);

        showStickersGrid();
    }

    @Override
    public void onStop() {
        // The open colour dialog is dismissed before the bitmaps are dropped, so it cannot
        // recolour a sticker that no longer exists.
        if (colorPickerDialog != null) {
            colorPickerDialog.dismiss();
            colorPickerDialog = null;
        }

        stickerBitmap = null;
        stickerUri = null;
        originalStickerBitmap = null;
        super.onStop();
    }

    private void updatePreviewState(@NonNull PreviewState previewState) {
        // The flag is set before recalcStickerRect, which reads it to hide or show the selection
        // outline.
        previewPressed = previewState == PreviewState.PRESSED;
        recalcStickerRect();
        setHandleVisibility();

        invalidate();
    }

    private void updateButtons() {
        opacityTab.setChecked(toolMode == TabMode.OPACITY);
        colorizeTab.setChecked(toolMode == TabMode.COLORIZE);
    }

    @Override
    public void onImageMatrixChanged() {
        // Maps the stored bitmap-space centre back to the screen, so the sticker follows the image
        // as it pans. Scale follows the zoom ratio since the last sync, so zooming from 1.0 to 2.0
        // doubles stickerScale.
        float[] mappedPos = new float[2];
        Matrix screenToBitmapMapping = getPluginServices().getImageOnScreenMapping();
        screenToBitmapMapping.mapPoints(mappedPos, mappedPoint);
        stickerCenter.x = mappedPos[0];
        stickerCenter.y = mappedPos[1];

        float scaleFactor = getImageScale() / lastImageScale;

        stickerScale *= scaleFactor;

        // recalcStickerRect syncs again, so the next image change is measured from this new
        // position and zoom.
        recalcStickerRect();
        recalcHandlePositions();

        invalidate();
    }

    private void syncStickerPositionOnBitmap() {
        mappedPoint[0] = stickerCenter.x;
        mappedPoint[1] = stickerCenter.y;
        // Converts the screen centre to bitmap coordinates in place.
        getPluginServices().getScreenToBitmapMapping().mapPoints(mappedPoint);

        lastImageScale = getImageScale();
    }

    public enum PreviewState {PRESSED, NOT_PRESSSED}
}
