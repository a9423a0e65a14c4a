/*
 * Draws a horizontally scrolling row of square thumbnails, each as tall as the view and separated
 * by spacing. addImage and addImageImmediately append entries, whose thumbnails are rendered once
 * the view has a size. Dragging scrolls the row with damped overscroll, and a Scroller springs it
 * back. A tap in the top half marks an item; on release, onDraw shrinks it away over 160 ms, then
 * deletes it and reports its index to the OnRemoveListener. onDraw drives every animation by
 * asking for another frame while one is running.
 */
package com.ixneren.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Scroller;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.FlagStore;
import com.ixneren.common.android.TextLayout;

import geometry.Interpolation;

import java.util.ArrayList;
import java.util.List;

public class SelectedImagesView extends View {
    public interface OnRemoveListener {
        public void onRemove(int index);
    }

    /**
     * Result of addImage. A single instance is reused, so each call overwrites what the previous
     * caller received.
     */
    static class ItemBounds {
        int top;
        int right;
        Bitmap thumbnail;
    }

    /**
     * source is held only until the thumbnail is rendered. selectedAt is 0 until removal starts,
     * and delayUntil is 0 when there is no pending delay.
     */
    static class PhotoEntry {
        Bitmap thumbnail;
        Bitmap source;
        String path;
        int index;
        boolean showCenterIcon;
        long selectedAt;
        long delayUntil;

        public PhotoEntry(String path, Bitmap source, int index, boolean showCenterIcon) {
            this.path = path;
            this.source = source;
            this.index = index;
            this.showCenterIcon = showCenterIcon;
        }
    }

    private Paint textPaint;
    private Paint strokePaint;
    private Paint selectionPaint;

    private Matrix matrix;

    private int spacing;
    /**
     * Horizontal position of the first item. It runs from 0 at the left edge down to
     * getRightScroll at the right end, and a drag can push it beyond either end by up to
     * maxOverscroll.
     */
    private float scrollOffset;

    private boolean dragging = false;
    private float touchDownX;
    private float lastDragX;
    private float touchSlop;
    private float maxOverscroll;

    private Bitmap cornerIcon;
    private Bitmap centerIcon;

    private Scroller scroller;
    private int selectedIndex = -1;

    private List items = new ArrayList();

    // temporary values
    private int[] location = new int[2];
    private ItemBounds itemBounds = new ItemBounds();

    private OnRemoveListener removeListener = null;

    public SelectedImagesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        matrix = new Matrix();
        init(context);
    }

    private Bitmap createThumbnail(Bitmap source, boolean showCenter, int type) {
        int height = getHeight();

        Bitmap result = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        matrix.reset();
        // Centre-crop: the larger ratio makes the shorter side fill the square. A 400 x 300 source
        // in a 100 pixel square scales by 1/3 to 133 x 100 and loses about 16 pixels on each side.
        float scale = Math.max(((float) height) / source.getWidth(),
                ((float) height) / source.getHeight());

        matrix.postTranslate(-source.getWidth() / 2, -source.getHeight() / 2);
        matrix.postScale(scale, scale);
        matrix.postTranslate(height / 2, height / 2);
        canvas.drawBitmap(source, matrix, null);

        // The stroke is centred on the square's edge, so half of it falls outside the bitmap. The
        // corner icon is inset by that visible half.
        float borderWidth = height * 0.05f;
        if (cornerIcon != null) {
            canvas.drawBitmap(cornerIcon, height - cornerIcon.getWidth() - borderWidth * 0.5f,
                    borderWidth * 0.5f, null);
        }

        if (showCenter) {
            canvas.drawBitmap(centerIcon, (height - centerIcon.getWidth()) / 2,
                    (height - centerIcon.getHeight()) / 2, null);
        }

        strokePaint.setStrokeWidth(borderWidth);
        canvas.drawRect(0, 0, height, height, strokePaint);

        return result;
    }

    private void init(Context context) {
        textPaint.setColor(0xff777777);
        textPaint.setTextSize(DensityUtils.dpToPx(context, 18));

        spacing = ((int) getResources().getDimension(R.dimen.selected_images_spacing));

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        touchSlop = DensityUtils.dpToPx(context, 8);

        scroller = new Scroller(context);

        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setColor(0x30ffffff);
    }

    private void setScrollOffset(int value) {
        scrollOffset = value;
        invalidate();
    }

    private int getContentWidth() {
        // n squares plus n - 1 gaps. For example, 3 items with height 100 and spacing 10 give 320.
        return items.size() * getHeight() + (items.size() - 1) * spacing;
    }

    private int getRightScroll() {
        // The most negative scrollOffset, which puts the last item at the right edge, or 0 when
        // everything fits. A 250 pixel view with 320 of content gives -70.
        return Math.min(0, getWidth() - getContentWidth());
    }

    public ItemBounds addImage(Bitmap source, String path, int index, boolean showCenterIcon,
            int centerIconDelay) {
        PhotoEntry pe = new PhotoEntry(path, source, index, showCenterIcon);
        // Before layout the square size is unknown, so the source is kept and onDraw renders the
        // thumbnail later.
        if (getWidth() > 0 && getHeight() > 0) {
            pe.thumbnail = createThumbnail(source, showCenterIcon, index);
            pe.source = null;
        }

        if (centerIconDelay > 0) {
            pe.delayUntil = System.currentTimeMillis() + centerIconDelay;
        }

        items.add(pe);

        selectedIndex = -1;
        invalidate();

        // Scrolls toward the end so the new item comes into view. onDraw advances the Scroller.
        int rightScroll = getRightScroll();
        if (rightScroll != scrollOffset) {
            scroller.startScroll((int) scrollOffset, 0, (int) (rightScroll - scrollOffset), 0);
        }
        SelectedImagesView.this.getLocationInWindow(location);
        itemBounds.top = location[1];
        // The window x of the new last item's left edge once scrolling settles at rightScroll.
        itemBounds.right = location[0] + rightScroll + getContentWidth() - getHeight();
        itemBounds.thumbnail = pe.thumbnail;

        return itemBounds;
    }

    /**
     * Adds the entry with no delay and no scrolling. Its thumbnail is created on the next draw.
     */
    public void addImageImmediately(Bitmap source, String path, int index, boolean showCenterIcon) {
        PhotoEntry pe = new PhotoEntry(path, source, index, showCenterIcon);
        items.add(pe);
        selectedIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        super.onDraw(canvas);
        // While the Scroller runs, each frame copies its position and asks for another frame.
        if (scroller.computeScrollOffset()) {
            setScrollOffset(scroller.getCurrX());
            invalidate();
        }

        long now = System.currentTimeMillis();
        if (items.size() == 0) {
            String txt = getResources().getString(R.string.selected_images_empty);
            canvas.drawText(txt,
                    TextLayout.getAlignedX(0, getWidth(), TextLayout.HorizontalAlign.CENTER, textPaint, txt),
                    TextLayout.getAlignedY(0, getHeight(), TextLayout.VerticalAlign.CENTER, textPaint),
                    textPaint);
        } else {
            float xOffset = scrollOffset;
            for (int i = 0; i < items.size(); i++) {
                PhotoEntry item = (PhotoEntry) items.get(i);
                if (item.thumbnail == null) {
                    item.thumbnail = createThumbnail(item.source, item.showCenterIcon, item.index);
                    item.source = null;
                }

                // An entry inside its delay is not drawn and takes no room in the row, and frames
                // keep being requested until the delay passes.
                if (item.delayUntil > 0) {
                    if (now < item.delayUntil) {
                        invalidate();
                        continue;
                    }
                    item.delayUntil = 0;
                }

                boolean clipped = false;
                int tw = item.thumbnail.getWidth();
                // During removal the drawn width shrinks from the full thumbnail width toward 0
                // over 160 ms, and the clip crops the bitmap to that width. Later items slide left
                // because xOffset advances by the shrunken width.
                if (item.selectedAt != 0) {
                    tw = (int) Interpolation.remap(0, 160, (int) (now - item.selectedAt),
                            tw, 0);
                    tw = Math.max(0, tw);

                    canvas.save();
                    canvas.clipRect(xOffset, 0, xOffset + tw, getHeight());
                    clipped = true;
                }

                canvas.drawBitmap(item.thumbnail, xOffset, 0, null);

                if (clipped) {
                    canvas.restore();
                }

                // The highlight covers the full square even while the entry shrinks.
                if (i == selectedIndex) {
                    canvas.drawRect(xOffset, 0, xOffset + item.thumbnail.getWidth(),
                            item.thumbnail.getHeight(), selectionPaint);
                }
                xOffset += tw + spacing;
            }

            boolean actuallyRemoved = false;
            boolean animatingRemove = false;

            // Walks backwards, so removing an entry does not shift the indices still to be
            // visited. The listener receives the index the entry had at that moment.
            for (int i = items.size() - 1; i >= 0; i--) {
                PhotoEntry item = (PhotoEntry) items.get(i);
                if (item.selectedAt != 0) {
                    if (now < item.selectedAt + 160) {
                        animatingRemove = true;
                    } else {
                        items.remove(i);
                        if (removeListener != null) {
                            removeListener.onRemove(i);
                        }
                        actuallyRemoved = true;
                    }
                }
            }

            // The row is pulled back within bounds only once no removal is still animating.
            if (actuallyRemoved && !animatingRemove) {
                int rightScroll = getRightScroll();
                if (scrollOffset < rightScroll) {
                    scroller.startScroll((int) scrollOffset, 0, (int) (rightScroll - scrollOffset), 0);
                }
            }

            if (actuallyRemoved || animatingRemove) {
                invalidate();
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Drags may pass either end by up to twice the height, or not at all when the flag is set.
        maxOverscroll = 2 * h;
        if (FlagStore.getInstance().getFlag("com.ixneren.photopicker.flag.prevent_overscroll", false)) {
            maxOverscroll = 0;
        }

        // Icons are capped at 40% of the height as well as at 48 dp and 24 dp, so they still fit
        // in short views.
        int dim = Math.min((int) (h * 0.4f), (int) DensityUtils.dpToPx(getContext(), 48));
        cornerIcon = BitmapUtils.decodeScaledResource(getResources(), R.drawable.selected_image_corner, dim);

        dim = Math.min((int) (h * 0.4f), (int) DensityUtils.dpToPx(getContext(), 24));
        centerIcon = BitmapUtils.decodeScaledResource(getResources(), R.drawable.selected_image_center, dim);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.size() == 0) {
            return super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        float touchX = event.getX();
        int rightScroll = getRightScroll();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling or spring-back, so the row stays under the finger.
                scroller.forceFinished(true);
                touchDownX = touchX;
                // Only the top half selects. The gap after an item counts as that item. Flooring
                // gives a negative index for a touch left of the first item, so it selects
                // nothing.
                if (event.getY() < getHeight() / 2) {
                    // Example: with height 100, spacing 10 and scrollOffset -50, a touch at x 180
                    // gives 230 / 110, which floors to item 2.
                    int itemWidth = getHeight() + spacing;
                    float totalOffset = touchDownX - scrollOffset;
                    int itemIndex = (int) Math.floor(totalOffset / itemWidth);
                    if (itemIndex >= 0 && itemIndex < items.size()) {
                        selectedIndex = itemIndex;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within touchSlop still counts as a tap. Past it, the touch becomes a
                // drag and the selection is dropped, so releasing removes nothing.
                if (!dragging && Math.abs(touchDownX - touchX) >= touchSlop) {
                    dragging = true;
                    selectedIndex = -1;
                    lastDragX = touchX;
                }

                if (dragging) {
                    float diff = touchX - lastDragX;
                    // Moves of one pixel or less leave lastDragX unchanged, so slow movement
                    // builds up until it passes the threshold.
                    if (diff > 1 || diff < -1) {
                        // Pulling further past an edge is damped by a factor remapped from 1 at
                        // the edge to 0.2 at maxOverscroll. Moving back toward the content uses
                        // the full difference.
                        if (scrollOffset > 0 && diff > 0) {
                            float extraScale = Interpolation.remap(0, maxOverscroll, scrollOffset, 1, 0.2f);
                            scrollOffset += diff * extraScale;
                        } else if (scrollOffset < rightScroll && diff < 0) {
                            float extraScale = Interpolation.remap(rightScroll, rightScroll - maxOverscroll, scrollOffset, 1, 0.2f);
                            scrollOffset += diff * extraScale;
                        } else {
                            scrollOffset += diff;
                        }
                        scrollOffset = Interpolation.clamp(scrollOffset, rightScroll - maxOverscroll, maxOverscroll);
                        lastDragX = touchX;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // A selection survives to release only when no drag began. Stamping selectedAt
                // starts the removal animation in onDraw.
                if (selectedIndex >= 0 && selectedIndex < items.size()) {
                    ((PhotoEntry) (items.get(selectedIndex))).selectedAt = System
                            .currentTimeMillis();
                    playSoundEffect(SoundEffectConstants.CLICK);
                }

                selectedIndex = -1;

                // When released past an end, the row springs back to 0 or to rightScroll.
                if (scrollOffset > 0) {
                    scroller.startScroll((int) scrollOffset, 0, (int) -scrollOffset, 0);
                } else if (scrollOffset < rightScroll) {
                    scroller.startScroll((int) scrollOffset, 0, (int) (rightScroll - scrollOffset), 0);
                }
                invalidate();
                return true;
            // A cancelled gesture springs back like a release but never starts a removal.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                selectedIndex = -1;
                if (scrollOffset > 0) {
                    scroller.startScroll((int) scrollOffset, 0, (int) -scrollOffset, 0);
                } else if (scrollOffset < rightScroll) {
                    scroller.startScroll((int) scrollOffset, 0, (int) (rightScroll - scrollOffset), 0);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnRemoveListener(OnRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

}
