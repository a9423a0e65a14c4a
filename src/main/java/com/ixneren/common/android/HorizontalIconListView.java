/*
 * Shows a horizontally scrolling row of equal-width icon cells. onSizeChanged fixes the cell width
 * and creates the bitmap cache; onDraw, which returns early until the view has a size, starts an
 * IconLoadThread for each visible uncached cell. That thread renders image and caption into a cell
 * bitmap and posts it back to the UI thread, which caches it by index. Touches go from
 * onTouchEvent to the GestureDetector callbacks, which drag with damped overscroll, fling through
 * the Scroller and turn taps into clicks, with spring-back on release. Changing the icon list
 * resets cache, loads and scroll.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import geometry.FloatMath;
import com.ixneren.common.android.MathUtils;
import app.util.MemoryCache;

/**
 * Horizontal long list of icons.
 * Icons are loaded from resource ids or file paths.
 */
@SuppressLint("DrawAllocation")
public class HorizontalIconListView extends View implements GestureDetector.OnGestureListener {
	private static final String TAG = HorizontalIconListView.class.getSimpleName();
	
	/**
	 * Display order; a cell's index here is also its key in bitmapCache and selectedIndices, so
	 * each list change is followed by reset().
	 */
	private List<IconItem> icons = new ArrayList<IconItem>();
	
	/**
	 * Null until the first onSizeChanged with a nonzero size; onDraw relies on this by returning
	 * early while the view has no size.
	 */
	private MemoryCache<Integer, Bitmap> bitmapCache;
	
	/**
	 * Indices whose load thread is running, so onDraw starts at most one thread per uncached cell;
	 * an index leaves the set when its bitmap is stored or on reset.
	 */
	private Set<Integer> loadingIndices = Collections.synchronizedSet(new HashSet<Integer>());
	/**
	 * Left edge of the first cell in view pixels: 0 at the start, negative once scrolled toward
	 * later icons, and between getRightScrollX() and 0 unless a drag or animation pulls it past an
	 * edge.
	 */
	private float scrollOffset;
	private GestureDetector gestureDetector;
	private Scroller scroller;
	private int iconPadding;
	private int itemWidth;
	private float overscrollDistance;
	private Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint disabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int pressedColor = 0x30ffffff;
	private int selectedColor = 0x30ffffff;
	private int pressedIndex = -1;
	/**
	 * Never empty: holds -1 alone when nothing is selected, which addSelection and removeSelection
	 * keep true.
	 */
	private List<Integer> selectedIndices = new ArrayList<Integer>(Collections.singletonList(-1));
	private OnIconClickListener clickListener = null;
	/**
	 * Set when onFling starts a fling; onTouchEvent skips spring-back while it is set, and onDraw
	 * clears it once the scroller stops.
	 */
	private boolean isFlinging = false;
	private IconScaleType scaleType = IconScaleType.CENTER_INSIDE;

	/**
	 * Loads and renders a single icon off the UI thread, then stores it in the cache.
	 */
	class IconLoadThread extends Thread {
		private int index;
		// Taken on the UI thread that starts the load, as setIcons may change the list meanwhile.
		private final IconItem item;

		IconLoadThread(int index) {
			this.index = index;
			this.item = icons.get(index);
		}

		@Override
		public void run() {
			HorizontalIconListView parent = HorizontalIconListView.this;

			Bitmap bm = null;
			// Sources are tried in order: file path, then a supplied bitmap, then the resource id.
			if (item.path != null) {
				Point imageSize = ImageSizes.getSize(item.path);
				int sampleSize = 1;
				if (imageSize != null) {
					// Width over view height, e.g. a 1024-pixel-wide image in a 128-pixel-tall
					// view passes a sample size of 8; the minimum is 1, and an unknown size keeps
					// 1.
					sampleSize = Math.max(1, imageSize.x / parent.getHeight());
				}
				bm = BitmapUtils.loadSampledBitmap(item.path, sampleSize, 1);
				
				// A failed load posts nothing, so the index stays in loadingIndices and onDraw
				// does not retry it until a reset.
				if (bm == null) {
					new StringBuilder().append("Image load failed for ")
							.append(item.path);
				}
			} else if (item.bitmap != null) {
				bm = item.bitmap;
			} else {
				bm = BitmapFactory.decodeResource(parent.getResources(), item.resourceId);
			}

			if (bm != null) {
				String textToDraw = item.text;
				if (textToDraw == null && item.textResId != 0) {
					textToDraw = parent.getResources().getString(item.textResId);
				}

				// An item's own scale type wins; null falls back to the view's.
				IconScaleType iconScaleType = item.getScaleType();
				if (iconScaleType == null) {
					iconScaleType = parent.scaleType;
				}
				final Bitmap iconBitmap = parent.renderIcon(bm, textToDraw, iconScaleType);
				// Stored on the UI thread, and only while the index still holds this item: a reset
				// since the load may have put another icon there.
				parent.post(new Runnable() {
					@Override
					public void run() {
						if (index < icons.size() && icons.get(index) == item) {
							bitmapCache.put(index, iconBitmap);
							loadingIndices.remove(index);
							invalidate();
						}
					}
				});
			}
		}
	}

	/**
	 * Draws one cell as a bitmap itemWidth wide and as tall as the view: an optional caption along
	 * the bottom, then the image scaled by iconScaleType, centred in the space above the caption
	 * and clipped to the padded area.
	 */
	private Bitmap renderIcon(Bitmap bm, String textToDraw, IconScaleType iconScaleType) {
		int width = itemWidth;
		int height = getHeight();

		int topPadding = iconPadding;

		Bitmap bitmap;
		if (bm == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		} else {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		
		Canvas canvas = new Canvas(bitmap);
		
		if (textToDraw != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(textSize);
			float x = TextLayout.computeX(0, width, TextLayout.HorizontalAlign.CENTER, paint, textToDraw);
			float yOffset = textSize * 0.2f;
			float y = TextLayout.computeY(0, height - yOffset, TextLayout.VerticalAlign.BOTTOM, paint);
			// The caption is drawn first in a dark translucent colour one pixel higher, then in
			// white, leaving a thin shadow edge.
			paint.setColor(0x80000000);
			canvas.drawText(textToDraw, x, y - 1, paint);
			
			paint.setColor(Color.WHITE);
			canvas.drawText(textToDraw, x, y, paint);
			
			// Shrinks the image area by 1.2 text sizes so the image centres above the caption;
			// e.g. a 100-pixel cell with 30-pixel text leaves 64.
			height = height - (int) ((float)textSize * 1.2f);
		}

		if (bm != null) {
			int drawHeight = height - 2 * topPadding;

			Matrix imageMatrix = new Matrix();

			float scaleX = 1;
			float scaleY = 1;
			// CENTER_CROP fills the padded square and may cut the image, CENTER_INSIDE fits it
			// whole, CENTER keeps its pixel size; e.g. a 200x100 image with drawHeight 56 scales
			// by 0.56 for crop and 0.28 for inside.
			if (iconScaleType == IconScaleType.CENTER_CROP) {
				scaleX = scaleY = Math.max(drawHeight / ((float)bm.getWidth()), drawHeight / ((float)bm.getHeight()));
			} else if (iconScaleType != IconScaleType.CENTER) {
				scaleX = scaleY = Math.min(drawHeight / ((float)bm.getWidth()), drawHeight / ((float)bm.getHeight()));
			}

			// Moves the image centre to the origin, scales about it, then moves it to the centre
			// of the image area.
			imageMatrix.postTranslate(-bm.getWidth() / 2, -bm.getHeight() / 2);
			imageMatrix.postScale(scaleX, scaleY);
			imageMatrix.postTranslate(width / 2, height / 2);

			canvas.clipRect(iconPadding, iconPadding, width - iconPadding, height - iconPadding);
			canvas.drawBitmap(bm, imageMatrix, bitmapPaint);
		}

		return bitmap;
	}

	private int getContentWidth() {
		return icons.size() * itemWidth;
	}

	/**
	 * Most negative scrollOffset, which puts the last cell at the right edge, or 0 when everything
	 * fits; e.g. 10 icons of 80 in a 500-wide view give -300.
	 */
	private int getRightScrollX() {
		return Math.min(0, getWidth() - getContentWidth());
	}

	/**
	 * Shifts x into content coordinates; e.g. x 50 with scrollOffset -100 and itemWidth 80 gives
	 * 150 / 80 = 1. Past the last icon it returns -1.
	 */
	private int indexAt(float x) {
		int i = (int) (x - scrollOffset) / itemWidth;
		if (i < 0 || i >= icons.size()) {
			return -1;
		}
		return i;
	}

	public HorizontalIconListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setClickable(true);
		iconPadding = (int) DensityUtils.dipToPx(context, 4);
		scroller = new Scroller(context);
		pressedPaint.setStyle(Paint.Style.FILL);
		gestureDetector = new GestureDetector(context, this);
		bitmapPaint.setFilterBitmap(true);
		textSize = (int) DensityUtils.dipToPx(context, 11);
		disabledPaint.setAlpha(128);
	}

	/**
	 * The -1 placeholder is dropped once a real index is present.
	 */
	private void addSelection(int index) {
		selectedIndices.add(index);
		
		// once a real index is selected, drop the -1 placeholder
		if (selectedIndices.size() > 1 && selectedIndices.contains(-1)) {
			selectedIndices.remove(selectedIndices.indexOf(-1));
		}
	}
	
	/**
	 * Takes a position in selectedIndices, not an icon index (callers pass indexOf's result), and
	 * puts -1 back when the list empties.
	 */
	private void removeSelection(int index) {
		selectedIndices.remove(index);
		if (selectedIndices.isEmpty()) {
			selectedIndices.add(-1);
		}
	}
	
	/**
	 * Only checked icons click and play the click sound; the press highlight is cleared either
	 * way.
	 */
	private void handleIconClick(int index) {
		if (index >= 0 && index < icons.size() && icons.get(index).isChecked()) {
			playSoundEffect(SoundEffectConstants.CLICK);
			if (this.clickListener != null) {
				clickListener.onIconClick(index);
			}
		}
		pressedIndex = -1;
		invalidate();
	}

	/**
	 * Cached bitmaps and in-flight markers are dropped because indices may now name other items; a
	 * load still running is discarded by its identity check when it finishes.
	 */
	private void reset() {
		if (bitmapCache != null) {
			bitmapCache.clear();
		}
		pressedIndex = -1;
		scrollOffset = 0;
		loadingIndices.clear();
		invalidate();
	}

	private void setScrollOffset(int newX) {
		scrollOffset = newX;
		invalidate();
	}

	/**
	 * set icons for the bar
	 * 
	 * @param resourceIds
	 */
	public void setIcons(int[] resourceIds) {
		// Discards the snapshot setIconInList uses to restore removed items.
		originalIcons = null;
		icons.clear();
		for (int resId : resourceIds) {
			icons.add(new IconItem(resId));
		}

		reset();
	}

	/**
	 * set icons for the bar
	 * 
	 * @param paths
	 */
	public void setIcons(String[] paths) {
		originalIcons = null;
		icons.clear();
		for (String path : paths) {
			icons.add(new IconItem(path));
		}

		reset();
	}

	public void setIcons(List<IconItem> newIcons) {
		originalIcons = null;
		icons.clear();
		icons.addAll(newIcons);

		reset();
	}

	public void setIcons(IconItem[] newIcons) {
		originalIcons = null;
		icons.clear();
		Collections.addAll(icons, newIcons);

		reset();
	}

	private List<IconItem> originalIcons;

	/**
	 * @return the number of icons in the bar
	 */
	public int getNumberOfIcons() {
		return icons.size();
	}

	/**
	 * 
	 * @return the first selected index
	 */
	public int getSelectedIconIndex() {
		final int size = selectedIndices.size();
		return selectedIndices.get(0);
	}
	
	
	/**
	 * 
	 * @return list of selected indices, or a list with a single -1 item if nothing is selected
	 */
	public List<Integer> getSelectedIndices() {
		return Collections.unmodifiableList(selectedIndices);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}

		super.onDraw(canvas);

		// Runs once after each size change: with animateOnStart the row starts two content widths
		// to the left and slides to 0 over 1200 ms.
		if (pendingStartAnimation) {
			pendingStartAnimation = false;

			if (animateOnStart) {
				int xOffset = icons.size() * itemWidth * 2;
				scroller.startScroll(-xOffset, 0, xOffset, 0, 1200);
				invalidate();
			}
		}

 	
		// While the scroller runs, each frame moves scrollOffset and invalidates to get the next
		// frame; once it stops, any fling is over.
		if (scroller.computeScrollOffset()) {
			int newX = scroller.getCurrX();
			setScrollOffset(newX);
			invalidate();
		} else {
			isFlinging = false;
		}

		float offset = scrollOffset; 
		// Skips cells lying fully left of the view and stops once a cell starts at or past the
		// right edge, so only visible cells are drawn or loaded.
		for (int i = 0; i < icons.size(); i++) {
			
			if (offset + itemWidth >= 0) {
				
				Bitmap bitmap = bitmapCache.get(i);
				// A cache miss leaves the cell blank this frame; the load's posted callback
				// invalidates when the bitmap is ready.
				if (bitmap == null) {
					if (!loadingIndices.contains(i)) {
						loadingIndices.add(i);
						IconLoadThread loadThread = new IconLoadThread(i);
						loadThread.start();
					}
				} else {
					Paint overlayPaint = null;
					// Unchecked icons get the half-alpha paint and no mark; a press mark wins over
					// a selection mark.
					if (!icons.get(i).isChecked()) {
						overlayPaint = disabledPaint;
					} else if (i == pressedIndex) {
						pressedPaint.setColor(pressedColor);
						canvas.drawRect(offset, 0, offset + itemWidth, bitmap.getHeight(), pressedPaint);
					} else if (selectedIndices.contains(i)) {
						pressedPaint.setColor(selectedColor);

						switch (selectionMarkType) {
						case UNDERLINE:
							// The bitmap is as tall as the view when rendered, so this fills a
							// strip iconPadding tall along the bottom.
							canvas.drawRect(offset, getHeight() - iconPadding, offset + itemWidth, bitmap.getHeight(), pressedPaint);
							break;
						case CIRCLE:
							canvas.drawCircle(offset + itemWidth/2, getHeight()/2, (getHeight() - iconPadding)/2, pressedPaint);
							break;
						case RECT:
							canvas.drawRect(offset, 0, offset + itemWidth, getHeight(), pressedPaint);
							break;
						case INNER_RECT:
							final float width = 0.5F * iconPadding;
							canvas.drawRect(offset + width, 0 + width, offset + itemWidth - width, getHeight() - width, pressedPaint);
							break;
						}
					}
					
					canvas.drawBitmap(bitmap, offset, 0, overlayPaint);				
				}
			}

			offset += itemWidth;
			if (offset >= getWidth()) {
				break;
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Stops any fling or spring-back; returning true makes the detector deliver the rest of
		// the gesture.
		scroller.abortAnimation();
		isFlinging = false;
		int i = indexAt(e.getX());
		if (i >= 0 && i < icons.size()) {
			pressedIndex = i;
		} else {
			pressedIndex = -1;
		}
		invalidate();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// No fling when all icons fit. A fling further outward while already past an edge is not
		// started, leaving spring-back to onTouchEvent; otherwise the fling is bounded to
		// getRightScrollX()..0.
		if (getWidth() >= getContentWidth()) {
			return false;
		}
		scroller.abortAnimation();
		final int minX = getRightScrollX();
		if ((velocityX > 0 && scrollOffset > 0) || (velocityX < 0 && scrollOffset < minX)) {
			isFlinging = false;
		} else {
			scroller.fling((int) scrollOffset, 0, (int) velocityX, (int) velocityY, minX, 0, 0, 0);
			isFlinging = true;
		}

		invalidate();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		int i = indexAt(e.getX());
		if (i >= 0 && i < icons.size()) {
			icons.get(i).isChecked();
		}
		// Clearing the press keeps the release after a long press from clicking.
		pressedIndex = -1;
		invalidate();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// With nothing to scroll, a drag only cancels the press once the finger leaves the pressed
		// cell.
		if (getWidth() >= getContentWidth()) {
			// don't try to scroll if there's nothing to scroll
			
			int potentialPressedIndex = indexAt(e2.getX());
			if (pressedIndex >= 0 && potentialPressedIndex != pressedIndex) {
				pressedIndex = -1;
				invalidate();
			}
			return false; 
		} 
		
		pressedIndex = -1;
		int minX = getRightScrollX();
		
		// Dragging further past an edge moves the row by distanceX times a factor from
		// MathUtils.remap of the current offset, capped at overscrollDistance (two item widths);
		// movement back toward the range is undamped.
		if (scrollOffset > 0 && distanceX < 0) {
			scrollOffset -= distanceX * MathUtils.remap(0, overscrollDistance, scrollOffset, 1, 0.2f);
			scrollOffset = Math.min(scrollOffset, overscrollDistance);
		} else if (scrollOffset < minX && distanceX > 0) {
			scrollOffset -= distanceX * MathUtils.remap(minX, minX-overscrollDistance, scrollOffset, 1, 0.2f);
			scrollOffset = Math.max(scrollOffset, minX - overscrollDistance);
		} else {
			// distanceX is positive when the finger moves left, so the offset falls and later
			// icons come into view.
			scrollOffset -= distanceX;
		}
		invalidate();
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// intentionally empty
	}


	/**
	 * Scroll so that the given icon sits a quarter of an item from the left edge
	 * 
	 * @param i index of icon to scroll to
	 */
	public void scrollToIcon(int i) {
		// E.g. i 3 and itemWidth 80 gives -240 + 20 = -220, then clamped so the row never rests
		// past an edge.
		int scrollOffset = -i * itemWidth + (int) (0.25f * itemWidth);
		setScrollOffset(Math.min(Math.max(scrollOffset, getRightScrollX()), 0));
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// handleIconClick clears pressedIndex, which stops onTouchEvent's ACTION_UP branch from
		// clicking the same icon again.
		int index = indexAt(e.getX());
		if (index >= 0 && index < icons.size()) {
			handleIconClick(index);
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w > 0 && h > 0) {
			// -1 gives square cells; -2 uses r = FloatMath.round(w / h) so w / (r - 0.5) is the
			// width, e.g. w 500, h 80, r 6 gives 90 and 5.5 cells show; any other setting is a
			// fixed width.
			if (itemWidthSetting == -1) {
				itemWidth = h;
			} else if (itemWidthSetting == -2) {
				itemWidth = (int) (w / (FloatMath.round(w / (float) h) - 0.5f));
			} else {
				itemWidth = itemWidthSetting;
			}
			
			overscrollDistance = itemWidth*2;
			
			int numberOfVisibleItems = (w / itemWidth) + 1;
			// E.g. 500 wide with 90-pixel cells gives 2 * 6 + 6 = 18 entries. A new cache also
			// drops bitmaps rendered at the old size.
			int cacheSize = 2 * numberOfVisibleItems + 6;

			bitmapCache = new MemoryCache<Integer, Bitmap>(cacheSize);
			pendingStartAnimation = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// with no icons, fall back to the default handling
		if (icons.size() == 0) {
			return super.onTouchEvent(event);
		}

		super.onTouchEvent(event);
		// The detector runs before the release check so onFling and onSingleTapUp have already set
		// isFlinging and pressedIndex for this event.
		gestureDetector.onTouchEvent(event);

		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			if (!isFlinging) {
				// Reached only for releases the detector did not report as taps while a cell is
				// still pressed.
				if (action == MotionEvent.ACTION_UP && pressedIndex >= 0) {
					handleIconClick(pressedIndex);
					return true;
				}
				
				// Without a fling, a row left past either edge springs back to the nearest bound
				// at the scroller's default duration.
				int minX = getRightScrollX();
				if (scrollOffset > 0) {
					scroller.startScroll((int) scrollOffset, 0, (int) -scrollOffset, 0);
					invalidate();
				} else if (scrollOffset < minX) {
					scroller.startScroll((int) scrollOffset, 0, (int) (minX - scrollOffset), 0);
					invalidate();
				}
			}
		}
		
		return true;
	}

	public void setAnimateOnStart(boolean animateOnStart) {
		this.animateOnStart = animateOnStart;
	}

	private boolean animateOnStart = false;
	private boolean pendingStartAnimation = false;

	/**
	 * Accepts -1 (square), -2 (fit) or a positive width; anything else becomes -1. It takes effect
	 * at the next onSizeChanged.
	 */
	public void setItemWidth(int itemWidth) {
		if (itemWidth == -1 || itemWidth == -2) {
			itemWidthSetting = itemWidth;
		} else if (itemWidth > 0) {
			itemWidthSetting = itemWidth;
		} else {
			itemWidthSetting = -1;
		}
	}

	private int itemWidthSetting = -1;

	public void setOnIconClickListener(OnIconClickListener listener) {
		clickListener = listener;
	}

	public void setOnIconLongClickListsner(OnIconLongClickListener listener) {
		// nothing
	}

	public void setPressedColor(int color) {
		pressedColor = color;
		invalidate();
	}

	/**
	 * Clearing the cache makes every icon re-render with the new type.
	 */
	public void setScaleType(IconScaleType fitType) {
		if (this.scaleType != fitType) {
			this.scaleType = fitType;
			if (bitmapCache != null) {
				bitmapCache.clear();
				loadingIndices.clear();
			}
			invalidate();
		}
	}

	private Paint bitmapPaint = new Paint();
	private int textSize;

	/**
	 * marks or unmarks an icon as selected
	 * 
	 * @param index
	 *            the index of the icon
	 * @param selected
	 *            whether the icon should be selected
	 */
	public void setIconSelected(int index, boolean selected) {
		// Position of index in selectedIndices, which removeSelection expects.
		int listIndex = selectedIndices.indexOf(index);
		if (selected) {
			if (listIndex < 0) {
				addSelection(index);
			}
		} else if (listIndex >= 0) {
			removeSelection(listIndex);
		}
		invalidate();
	}

	/**
	 * change the selected color of icons to a new color
	 * 
	 * @param color
	 */
	public void setSelectedColor(int color) {
		selectedColor = color;
		invalidate();
	}

	/**
	 * change the selected icon
	 * 
	 * @param index
	 *            the index of the icon to be marked as selected icon
	 */
	public void setSelectedIndex(int index) {
		// Replaces all selections; -1 selects nothing.
		selectedIndices = new ArrayList<Integer>(Collections.singletonList(index));
		invalidate();
	}

	private SelectionMarkType selectionMarkType = SelectionMarkType.UNDERLINE;
	
	public enum SelectionMarkType {
		UNDERLINE,
		CIRCLE,
		RECT,
		INNER_RECT
	}
	
	public void setSelectionMarkType(SelectionMarkType type) {
		if (selectionMarkType != type) {
			selectionMarkType = type;
			invalidate();
		}
	}
	
	public IconItem getIcon(int index) {
		return icons.get(index);
	}

	public boolean hasNoIcons() {
		return icons.isEmpty();
	}

	public void setIconChecked(int index, boolean checked) {
		// An index at or past the end is ignored.
		if (index >= icons.size()) {
			new StringBuilder().append("Asked for icon in position ")
					.append(index).append(" but size is ").append(icons.size());
		} else {
			IconItem iconItem = icons.get(index);
			setIconItemChecked(iconItem, checked);
		}
	}

	/**
	 * Applies only to icons rendered afterwards; cached bitmaps keep their caption size.
	 */
	public void setTextSize(int textSizePixels) {
		textSize = textSizePixels;
	}

	/**
	 * Items not in the list and unchanged states are ignored; the cache is kept because the
	 * disabled look is applied when drawing.
	 */
	public void setIconItemChecked(IconItem iconItem, boolean checked) {
		if (icons.contains(iconItem) && iconItem.isChecked() != checked) {
			iconItem.setChecked(checked);
			invalidate();
		}
	}
	
	public void setIconInList(IconItem iconItem, boolean inList) {
		if (inList) {
			// Only items removed since the last setIcons can return, matched by identity since
			// IconItem does not override equals; an item already shown is ignored.
			if (originalIcons == null || !originalIcons.contains(iconItem) || icons.contains(iconItem)) {
				return;
			}
			
			// Walks back through the snapshot to the nearest earlier item still shown and inserts
			// after it, or at the front; e.g. snapshot A B C D with B and C removed puts C back
			// after A, giving A C D.
			int index = originalIcons.indexOf(iconItem);
			while (index >= 0 && !icons.contains(originalIcons.get(index))) {
				index--;
			}
			
			if (index < 0) {
				icons.add(0, iconItem);
			} else {
				icons.add(icons.indexOf(originalIcons.get(index)) + 1, iconItem);
			}
			reset();
		} else {
			int index = icons.indexOf(iconItem);
			if (index>-1) {
				if (originalIcons == null) {
					// The first removal snapshots the full list in its original order.
					originalIcons = new ArrayList<IconItem>(icons);
				}
				String removeMessage = String.format(Locale.ENGLISH,
						"Removing icon %d at index %d", iconItem.getResourceId(), index);
				
				icons.remove(index);
				reset();
			}
		}
	}
	
	/**
	 * toggles whether the icon at the given index is selected
	 * 
	 * @param index
	 */
	public void toggleSelection(int index) {
		int arrayIndex = selectedIndices.indexOf(index);
		if (arrayIndex >= 0) {
			removeSelection(arrayIndex);
		} else {
			addSelection(index);
		}
		
		invalidate();
	}
	
	/**
	 * One cell's content: an image source, an optional caption as text or string resource (text
	 * wins), an optional scale type, and a checked flag, true by default, that decides whether the
	 * icon is enabled.
	 */
	public static class IconItem {
		private int resourceId;
		private Bitmap bitmap;
		private String path;
		private String text;
		private int textResId;
		private IconScaleType scaleType = null;
		private boolean checked = true;
		
		public IconItem(int resourceId) {
			this.resourceId = resourceId;
		}

		public IconItem(String path) {
			this.path = path;
		}

		public IconItem(int resourceId, String text) {
			this.resourceId = resourceId;
			this.text = text;
		}

		public IconItem(int resourceId, int textResId) {
			this.resourceId = resourceId;
			this.textResId = textResId;
		}
		
		public int getResourceId() {
			return resourceId;
		}
		
		protected IconScaleType getScaleType() {
			return scaleType;
		}
		
		protected boolean isChecked() {
			return checked;
		}
		
		protected void setChecked(boolean checked) {
			this.checked = checked;
		}
		
		public void setScaleType(IconScaleType scaleType) {
			this.scaleType = scaleType;
		}
	}
	
	public static enum IconScaleType {
		CENTER,
		CENTER_CROP, 
		CENTER_INSIDE
	}
	
	/**
	 * Receives the icon's index in the current list, and only for checked icons.
	 */
	public static interface OnIconClickListener {
		public void onIconClick(int index);
	}
	
	public static interface OnIconLongClickListener {
	}
}
