/*
 * Draws the slides as a row of square cells, each with a thumbnail, a duration label, a title
 * button inside the cell and a transition button in the gap before it, and turns touches into the
 * four Listener callbacks. All geometry comes from one rule: the cell side is the view height and
 * the gap is 0.3 of it, so getCellLeft, onMeasure, findCellAt and the button positions agree with
 * each other. Thumbnails are rendered on demand by getThumbnailBitmap, cached by slide identity
 * and pruned in onDraw. Until setEditor supplies the editor state, the strip has no slides and
 * draws nothing. Button centres can also be given in the editor container's coordinates, so an
 * editor can grow out of a button.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

import geometry.Point2;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The editor's strip of slides: one square cell per slide with its thumbnail and duration, a title
 * button on each cell and a transition button before each cell. It is as wide as its cells, so it
 * scrolls inside a HorizontalScrollView.
 */
public class SlideListView extends View {

    /**
     * Gesture callbacks, each given the index of the slide whose cell or button was touched.
     */
    interface Listener {
        void onSlideClicked(int index);

        void onSlideLongClicked(int index);

        void onTitleButtonClicked(int index);

        void onTransitionButtonClicked(int index);
    }

    /**
     * Source of the slides. It is null until setEditor, and until then getSlideCount reports zero,
     * so the strip measures and draws as empty.
     */
    private SlideshowEditorState editor;
    private Listener listener;
    /** Thumbnails by slide object, so reordering and removing slides keeps them right. */
    private final Map<Slide, Bitmap> thumbnails = new IdentityHashMap<>();

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint cellPaint = new Paint();
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * How far in pixels a finger may travel from the down point before the press counts as a drag,
     * taken from the system configuration.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Set by the long-press runnable. When true, the ACTION_UP that follows reports no tap, so a
     * long press never also clicks.
     */
    private boolean longPressed;
    /**
     * Set once the finger passes touchSlop. A drag, such as a scroll of the parent, then reports
     * neither a tap nor a long press.
     */
    private boolean moved;
    /**
     * Posted on ACTION_DOWN and removed on a drag, up or cancel, so it runs only for a press held
     * still past the long-press timeout. It tests the down position, so a press in a gap or beyond
     * the last cell reports nothing.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            int index = findCellAt(downX);
            if (index >= 0 && listener != null) {
                // Set before the callback so that the coming ACTION_UP sees it and skips the tap.
                longPressed = true;
                performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                listener.onSlideLongClicked(index);
            }
        }
    };

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellPaint.setColor(0xFF455A64);
        buttonTextPaint.setColor(Color.WHITE);
        buttonTextPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setEditor(SlideshowEditorState editor) {
        this.editor = editor;
        // The cached thumbnails belong to the previous editor's slides, so they are dropped. The
        // layout is requested because the measured width depends on the slide count.
        thumbnails.clear();
        requestLayout();
        invalidate();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void reloadThumbnail(int index) {
        if (editor != null && index >= 0 && index < editor.getSlideCount()) {
            // Dropping the bitmap of the slide object at that index makes the next draw render it
            // again. An index out of range only redraws.
            thumbnails.remove(editor.getSlide(index));
        }
        invalidate();
    }

    void clearThumbnailCache() {
        thumbnails.clear();
        invalidate();
    }

    private int getSlideCount() {
        return editor == null ? 0 : editor.getSlideCount();
    }

    /** Side of a cell: the height of the strip. */
    int getCellSize() {
        // Clamped to at least 1, so bitmap sizes and ratios built from it never use zero before
        // the first layout pass.
        return Math.max(1, getHeight());
    }

    private float getGap() {
        return getCellSize() * 0.3f;
    }

    float getCellLeft(int index) {
        // Each cell is preceded by a gap that holds its transition button. With a height of 100
        // the gap is 30, so cell 0 starts at 30, cell 1 at 160 and cell 2 at 290.
        return getGap() + index * (getCellSize() + getGap());
    }

    /**
     * Returns -1 for an x before the first cell, in any gap or past the last cell.
     */
    private int findCellAt(float x) {
        for (int i = 0; i < getSlideCount(); i++) {
            float left = getCellLeft(i);
            if (x >= left && x < left + getCellSize()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float gap = height * 0.3f;
        // Same spacing as getCellLeft, with a gap after the last cell too. A height of 100 with 3
        // slides gives 30 + 3 * 130 = 420.
        int width = (int) (gap + getSlideCount() * (height + gap));
        // Never narrower than the size the parent offers, so a short strip still spans that width.
        setMeasuredDimension(Math.max(width, MeasureSpec.getSize(widthMeasureSpec)), height);
    }

    /**
     * The slide without its title (the title editor animates the title over it), as big as a
     * cell. Rendered on the calling thread the first time and kept until the slide changes.
     */
    Bitmap getThumbnailBitmap(int index) {
        // Needs an editor and an index below the slide count; there is no guard for either here.
        Slide slide = editor.getSlide(index);
        Bitmap bitmap = thumbnails.get(slide);
        if (bitmap == null) {
            Slideshow slideshow = editor.getSlideshow();
            AspectRatio aspectRatio = AspectRatio.fromId(editor.getAspectRatioId());
            String dir = SlideshowFiles.getSlideshowDir(getContext(), editor.getFileName());
            // Rendered square at the cell size with the slideshow's aspect ratio, showing
            // background, foreground and stickers but no title, with black and the theme colour
            // passed as the colours.
            bitmap = SlideRenderer.renderSlide(getContext(), dir, slide, getCellSize(), aspectRatio,
                    SlideRenderer.BackgroundMode.SHOW, SlideRenderer.ForegroundMode.SHOW,
                    SlideRenderer.StickerMode.SHOW, SlideRenderer.TitleMode.DO_NOT_SHOW,
                    Color.BLACK, slideshow.getThemeColor()).getBitmap();
            // When rendering gives no bitmap, a blank one of cell size is cached in its place, so
            // that slide is not rendered again until reloadThumbnail or clearThumbnailCache drops
            // it.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(getCellSize(), getCellSize(), Bitmap.Config.RGB_565);
            }
            thumbnails.put(slide, bitmap);
        }
        return bitmap;
    }

    float getTitleButtonRadius() {
        // A cell of 100 gives a title button radius of 14, against 12 for the transition button
        // below.
        return getCellSize() * 0.14f;
    }

    float getCustomAnimationButtonRadius() {
        return getCellSize() * 0.12f;
    }

    /** In this view's coordinates. */
    private float getTitleButtonX(int index) {
        // The centre sits 1.2 radii in from the cell's right and bottom edges, so the circle stays
        // inside the cell. Cell 0 at 30 with a side of 100 and radius 14 gives a centre of 113.2,
        // 83.2.
        return getCellLeft(index) + getCellSize() - getTitleButtonRadius() * 1.2f;
    }

    private float getTitleButtonY() {
        return getCellSize() - getTitleButtonRadius() * 1.2f;
    }

    private float getTransitionButtonX(int index) {
        // Centred in the gap before the cell: cell 0 at 30 with a gap of 30 gives x = 15, and
        // onDraw and onTap place it at half the height.
        return getCellLeft(index) - getGap() / 2;
    }

    /**
     * The centre of the slide's title button, in the coordinates of the editor container that the
     * title editor animates in.
     */
    Point2 getTitleButtonCenter(int index) {
        return toContainer(getTitleButtonX(index), getTitleButtonY());
    }

    Point2 getCustomAnimationButtonCenter(int index) {
        return toContainer(getTransitionButtonX(index), getCellSize() / 2f);
    }

    private Point2 toContainer(float x, float y) {
        // Both positions are taken in window coordinates and subtracted. When no view with the
        // container id is found, the container offset stays 0, 0 and the result is in window
        // coordinates.
        int[] location = new int[2];
        getLocationInWindow(location);
        int[] containerLocation = new int[2];
        View container = getRootView().findViewById(R.id.editorContainer);
        if (container != null) {
            container.getLocationInWindow(containerLocation);
        }
        return new Point2(location[0] + x - containerLocation[0], location[1] + y - containerLocation[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getSlideCount();
        int size = getCellSize();
        labelPaint.setTextSize(size * 0.14f);
        buttonTextPaint.setTextSize(size * 0.16f);
        // Pruning runs only when the cache holds more entries than there are slides. It keeps the
        // bitmaps of slides still in the slideshow, matched by identity, and drops the others.
        if (editor != null && thumbnails.size() > count) {
            // Drops the thumbnails of removed or replaced slides.
            Map<Slide, Bitmap> kept = new IdentityHashMap<>();
            for (Slide slide : editor.getSlideshow().getSlides()) {
                Bitmap bitmap = thumbnails.get(slide);
                if (bitmap != null) {
                    kept.put(slide, bitmap);
                }
            }
            thumbnails.clear();
            thumbnails.putAll(kept);
        }
        for (int i = 0; i < count; i++) {
            float left = getCellLeft(i);
            rect.set(left, 0, left + size, size);
            canvas.drawRect(rect, cellPaint);

            Bitmap bitmap = getThumbnailBitmap(i);
            // Fits the bitmap in the cell while keeping its shape: a 200 x 100 bitmap in a cell of
            // 100 gets a scale of 0.5 and is drawn 100 x 50, centred from y 25 to 75.
            float scale = Math.min(size / (float) bitmap.getWidth(), size / (float) bitmap.getHeight());
            float w = bitmap.getWidth() * scale;
            float h = bitmap.getHeight() * scale;
            rect.set(left + (size - w) / 2, (size - h) / 2, left + (size + w) / 2, (size + h) / 2);
            canvas.drawBitmap(bitmap, null, rect, bitmapPaint);

            Slide slide = editor.getSlide(i);
            // Negative durations show as 0.0s. 2500 ms shows as 2.5s, with the decimal sign of the
            // default locale.
            String label = String.format(Locale.getDefault(), "%.1fs", Math.max(0, slide.getDurationMs()) / 1000f);
            canvas.drawText(label, left + size * 0.06f, size * 0.18f, labelPaint);

            // Title button: filled while the slide has a title.
            buttonPaint.setStyle(slide.getTitle() != null ? Paint.Style.FILL : Paint.Style.STROKE);
            // One stroke width serves both buttons, since the same paint draws both circles.
            buttonPaint.setStrokeWidth(size * 0.02f);
            buttonPaint.setColor(0xFFF44336);
            canvas.drawCircle(getTitleButtonX(i), getTitleButtonY(), getTitleButtonRadius(), buttonPaint);
            // The text is centred on x by the paint's alignment. Its baseline is lowered by a
            // third of the text size so the text sits near the circle's middle.
            canvas.drawText(getResources().getString(R.string.slide_title_button), getTitleButtonX(i),
                    getTitleButtonY() + buttonTextPaint.getTextSize() / 3, buttonTextPaint);

            // Transition button: filled while the slide has its own entry transition.
            buttonPaint.setStyle(slide.getEntryTransitionId() != null ? Paint.Style.FILL : Paint.Style.STROKE);
            buttonPaint.setColor(0xFF40C4FF);
            canvas.drawCircle(getTransitionButtonX(i), size / 2f, getCustomAnimationButtonRadius(), buttonPaint);
        }
    }

    /**
     * Buttons are tested before cells, slide by slide. The hit areas are 1.5 and 1.3 times the
     * radii, so a touch near the title button inside a cell opens the title and does not count as
     * a cell click.
     */
    private void onTap(float x, float y) {
        if (listener == null) {
            return;
        }
        for (int i = 0; i < getSlideCount(); i++) {
            if (Math.hypot(x - getTransitionButtonX(i), y - getCellSize() / 2f) <= getCustomAnimationButtonRadius() * 1.5f) {
                listener.onTransitionButtonClicked(i);
                return;
            }
            if (Math.hypot(x - getTitleButtonX(i), y - getTitleButtonY()) <= getTitleButtonRadius() * 1.3f) {
                listener.onTitleButtonClicked(i);
                return;
            }
        }
        int index = findCellAt(x);
        if (index >= 0) {
            listener.onSlideClicked(index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for each handled action, ACTION_DOWN included, so the view gets the rest of
        // the gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                longPressed = false;
                moved = false;
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Straight-line distance from the down point. Passing the slop cancels the pending
                // long press and marks the gesture as a drag.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    moved = true;
                    removeCallbacks(longPressRunnable);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (!longPressed && !moved) {
                    // performClick is called before the view decides what the tap hit; onTap then
                    // maps the position to a button or cell.
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture, such as one a scrolling parent takes over, only cancels the
                // long press and never taps.
                removeCallbacks(longPressRunnable);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
