/*
 * Draws and handles a context menu over a SlideEditView. show places a circle at the touch point
 * and starts an animation that turns it into a horizontal tray of option cells, placed beside the
 * touch and kept inside the image rect. scheduleHide plays the same morph backwards, while hide
 * removes the menu at once. The owning view must call draw and onTouchEvent. A press and release
 * on the same cell plays a click, passes that Item to view.onContextOption and closes the menu; a
 * press outside the tray closes it. Cell bitmaps are rendered once per Item and cached.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.TextLayout;
import geometry.Interpolation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideEditOverlay {
	/**
	 * A menu entry: a drawable resource for the icon and an optional string resource for its
	 * label, where 0 means no label. Item does not override equals or hashCode, so bitmapCache
	 * matches entries by instance.
	 */
	static class Item {
		int resourceId;
		int labelResId;
		
		Item(int resourceId, int labelResId) {
			this.resourceId = resourceId;
			this.labelResId = labelResId;
		}
	}
    private SlideEditView view;
    
    private boolean visible = false;
    private float touchX, touchY;
    private Bitmap centerBitmap;
    private List<Item> items = null;
    private float circleSize;
    private float ringStrokeWidth;
    
    private int ringColor;
    private int trayColor;
    private int selectedColor;
    private int trayLeft;
    private int trayTop;
    private int trayWidth;
    private int trayHeight;
    /**
     * Index of the pressed cell, or -1 when none is pressed.
     */
    private int selectedIndex = -1;
    private int itemSize;
    private int itemHeight;
    
    /**
     * Start times of the show and hide animations; 0 means that animation is not running.
     */
    private long showStartMs, hideStartMs;
    
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);    
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);    
    private Matrix matrix = new Matrix();
    private RectF trayRect = new RectF();
    private Map<Item, Bitmap> bitmapCache = new HashMap<SlideEditOverlay.Item, Bitmap>();
    
    private Context getContext() {
        return view.getContext();
    }    
    
	/**
	 * Renders a cell itemSize wide and itemHeight tall once and caches it. The icon is offset by
	 * half the spare width both from the left and from the top, so a 96-pixel icon in a 144-pixel
	 * cell lands at (24, 24). The label is drawn at 12dp, horizontally centred and placed by
	 * TextLayout using the range itemSize to itemHeight.
	 */
	private Bitmap createItemBitmap(Item item) {
		Bitmap result = bitmapCache.get(item);
		if (result != null) {
			return result;
		}
		
		result = Bitmap.createBitmap(itemSize, itemHeight, Bitmap.Config.ARGB_8888);
		bitmapCache.put(item, result);
		Canvas canvas = new Canvas(result);
		Context c = getContext();
		
		Bitmap b = BitmapFactory.decodeResource(c.getResources(), item.resourceId);
		float x = (itemSize-b.getWidth())/2;
		canvas.drawBitmap(b, x, x, null);
		if (item.labelResId != 0) {
			String text = c.getResources().getString(item.labelResId);
			
			float textSize = (int) DensityUtils.dipToPx(getContext(),12f);
			textPaint.setTextSize(textSize);
            canvas.drawText(text, TextLayout.getTextX(0, itemSize,
                            TextLayout.HorizontalAlign.CENTER, textPaint,
                    text), TextLayout.getTextY(itemSize, itemHeight,
                    TextLayout.VerticalAlign.TOP, textPaint), textPaint);			
		}
		return result;
	}

	private void invalidateView() {
        view.invalidate();
    }

    public SlideEditOverlay(SlideEditView view) {
        this.view = view;
        
        textPaint.setColor(Color.WHITE);
    }

    /**
     * Removes the menu immediately without the closing animation and clears any animation in
     * progress.
     */
    void hide() {
    	if (visible) {
	        visible = false;
	        hideStartMs = 0;
	        showStartMs = 0;
    	}
        invalidateView();
    }

    void draw(Canvas canvas) {
        if (!visible) {
            return;
        }
        
		// During show the ring starts at full radius; the hide branch below sets it to zero so the
		// ring shrinks away at the end of the close.
		float ringSize = circleSize*0.5f;

        // ringPercent runs from 0 to 1 over 240 ms on show and from 1 to 0 over 160 ms on hide.
        // Each branch keeps requesting redraws until it reaches its end value. Up to 0.45 a circle
        // is drawn and above that it morphs into the tray, so a show spends about 108 ms as a
        // circle.
        float ringPercent = 1.0f;
        if (showStartMs != 0) {
        	int frameDurationMs = (int) (System.currentTimeMillis()-showStartMs);
        	ringPercent = Interpolation.clamp(Interpolation.remap(0.0f, 240.0f, frameDurationMs, 0.0f, 1.0f), 0, 1);
        	if (ringPercent==1) {
        		hideStartMs = 0;
        		showStartMs = 0;
        	}
        	invalidateView();
        } else if (hideStartMs != 0) {
        	int frameDurationMs = (int) (System.currentTimeMillis()-hideStartMs);
        	ringPercent = Interpolation.clamp(Interpolation.remap(0.00f, 160.0f, frameDurationMs, 1.0f, 0.0f), 0, 1);
        	if (ringPercent==0) {
        		hideStartMs = 0;
        		showStartMs = 0;
                visible = false;
        	}
        	invalidateView();
        	
        	ringSize=0;
        }
              
        if (ringPercent<=0.45f) {
        	fillPaint.setColor(ringColor);
        	fillPaint.setStyle(Paint.Style.FILL);
    		
    		float ringRadius = Interpolation.remap(0.0f, 0.45f, ringPercent, ringSize, circleSize*0.5f);
    		canvas.drawCircle(touchX, touchY, ringRadius, fillPaint);
    		
    		// While the radius is full, the centre bitmap turns from 0 to 90 degrees about the
    		// touch point as ringPercent goes from 0 to 0.45.
    		if (ringRadius>=circleSize*0.5f) {
    			float angle = Interpolation.remap(0.0f, 0.45f, ringPercent, 0, 90.0f);
	    		matrix.reset();
	    		int centerX = -(centerBitmap.getWidth()/2);
	    		int centerY = -(centerBitmap.getHeight()/2);
	    		matrix.postTranslate(centerX, centerY);
	    		matrix.postRotate(angle);
	    		matrix.postTranslate(touchX, touchY);
	    		if (centerBitmap != null) {
		    		canvas.drawBitmap(centerBitmap, matrix, null);
	    		}
    		}

        	
        } else {  
        	// Between 0.45 and 1 the circle's bounding square grows into the tray. Corners go from
        	// the circle radius to square, width goes from circleSize to trayWidth and height
        	// follows width up to trayHeight. The top-left corner moves from the circle's bounds
        	// to (trayLeft, trayTop).
        	float trayCornerRadius = Interpolation.remap(0.45f, 1.0f, ringPercent, circleSize*0.5f, 0.0f);
        	float thisTrayWidth = Interpolation.remap(0.45f, 1.0f, ringPercent, circleSize, trayWidth);
        	float thisTrayHeight = Math.min(thisTrayWidth, trayHeight);
        	
        	trayRect.left = Interpolation.remap(0.45f, 1.0f, ringPercent, touchX-circleSize/2, trayLeft);
        	trayRect.right = trayRect.left+thisTrayWidth;
        	trayRect.top = Interpolation.remap(0.45f, 1.0f, ringPercent, touchY-circleSize/2, trayTop);
        	trayRect.bottom = trayRect.top+thisTrayHeight;
        	
        	fillPaint.setColor(trayColor);
        	fillPaint.setStyle(Paint.Style.FILL);
        	fillPaint.setStrokeWidth(0);
        	canvas.drawRoundRect(trayRect, trayCornerRadius, trayCornerRadius, fillPaint);      	    
        	
        	// Cells are drawn only when the tray is at full size, never during the morph.
        	if (ringPercent==1) {
        		// draw tray items
        		float x = trayLeft;
        		float y = trayTop;
        		for (int i=0; i<items.size(); i++) {
        			Item item = items.get(i);
        			
        			if (i==selectedIndex) {
        	        	fillPaint.setColor(selectedColor);
        	        	fillPaint.setStyle(Paint.Style.FILL);
        	        	fillPaint.setStrokeWidth(0);
        	        	canvas.drawRect(x, y, x+itemSize, y+itemHeight, fillPaint);
        			}
        			
        	    	Bitmap b = createItemBitmap(item);
        	    	if (b != null) {
        		    	canvas.drawBitmap(b, x, y, null);
        	    	}
        	    	x+=itemSize;
        		}
        	}
        	fillPaint.setColor(ringColor);
        	fillPaint.setStyle(Paint.Style.STROKE);
            // The outline stroke goes from the corner radius down to ringStrokeWidth. The rect is
            // inset by half the stroke because strokes are centred on the edge, which keeps the
            // outline inside the tray fill.
            float ringStrokeWidth2 = Interpolation.remap(0.45f, 1.0f, ringPercent, trayCornerRadius, ringStrokeWidth);
        	fillPaint.setStrokeWidth(ringStrokeWidth2);
            float offset = ringStrokeWidth2*0.5f;
        	trayRect.left+=offset;
        	trayRect.top+=offset;
        	trayRect.right-=offset;
        	trayRect.bottom-=offset;        	
        	canvas.drawRoundRect(trayRect, trayCornerRadius, trayCornerRadius, fillPaint);  	

        }
    }

    boolean isVisible() {
        return visible;
    }
    
    /**
     * Touches are consumed only while the menu is visible and no animation runs; points exactly on
     * the tray edge count as outside.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!visible) {
            return false;
        }
        if (showStartMs != 0 || hideStartMs != 0) {
            return false;
        }        
        
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        if (action==MotionEvent.ACTION_DOWN) {
	        
	        // check if we are inside tray
	        if (x<=trayLeft || y<=trayTop || x>=trayLeft+trayWidth || y>=trayTop+trayHeight) {
	            scheduleHide();
	            return false;
	        } else {
	            // Picks the cell under the finger: with trayLeft 100, itemSize 144 and x 400,
	            // (400-100)/144 truncates to 2, the third item.
	            selectedIndex = (int) ((x-trayLeft)/itemSize);
	            if (selectedIndex<0 || selectedIndex>= items.size()) {
	                selectedIndex=-1;
	            }
	            invalidateView();
	        }
	    
	        // returning true so we will continue to receive events.
	        return true;
        } else if (action==MotionEvent.ACTION_UP) {
        	
        	// An option fires only when the finger lifts over the same cell it went down on, and
        	// the pressed state is cleared either way. With no pressed cell, ACTION_UP falls
        	// through and is not consumed.
        	if (selectedIndex>=0) {
	            if (x<=trayLeft || y<=trayTop || x>=trayLeft+trayWidth || y>=trayTop+trayHeight) {
	            	// out of the tray. don't do anything
	            } else {
		            int selectedItemIndex = (int) ((x-trayLeft)/itemSize);
		            if (selectedItemIndex==selectedIndex) {
		            	
		            	view.playSoundEffect(SoundEffectConstants.CLICK);		            
					
		            	// we need to trigger the callback
		            	view.onContextOption(items.get(selectedIndex));
		            	
		            	// and hide the context menu
		            	scheduleHide();
		            }
	            }
	        	selectedIndex = -1;
	            invalidateView();
	            return true;
	        }
        } else if (action==MotionEvent.ACTION_CANCEL) {
        	selectedIndex = -1;
            invalidateView();
            return true;        	
        }
               
        return false;
    }    
    
    /**
     * Starts the close animation; repeated calls while it runs keep the first start time.
     * showStartMs must be cleared because draw checks the show branch first.
     */
    void scheduleHide() {
    	if (hideStartMs != 0) {
    		return;
    	}
		hideStartMs = System.currentTimeMillis();
		showStartMs = 0;
		invalidateView();
    }

    /**
     * Sets up the menu for a touch at (x, y) and starts the show animation. Sizes are converted
     * from dp on every call, and the tray is 48dp wide per option.
     */
    void show(float x, float y, Bitmap centerBitmap, List<Item> options) {
        visible = true;
        touchX = x;
        touchY = y;
        this.centerBitmap = centerBitmap;
        this.items = options;
        
        selectedIndex=-1;
        
        circleSize = DensityUtils.dipToPx(getContext(), 48.0f);
        ringStrokeWidth = DensityUtils.dipToPx(getContext(), 1.0f);
        itemSize = (int) DensityUtils.dipToPx(getContext(), 48.0f);
        itemHeight = (int) DensityUtils.dipToPx(getContext(), 64.0f);
        ringColor = getContext().getResources().getColor(AppResources.Colors.ring);
        trayColor = 0xff333333;
        selectedColor = 0xff555555;
        
        trayWidth = options.size()*itemSize;
        trayHeight = itemHeight;
        
        Rect imageRect = view.getImageRect();
        // The tray grows from the touch toward the image centre. A touch left of centre aligns the
        // tray's left edge with the circle's left edge; otherwise the tray's right edge aligns
        // with the circle's right edge. The vertical choice works the same way.
        if (x<imageRect.centerX()) {
            trayLeft = (int) (x-circleSize/2);
        } else {
            trayLeft = (int) (x+circleSize/2-trayWidth);
        }
        
        if (y<imageRect.centerY()) {
            trayTop = (int) (y-circleSize/2);
        } else {
            trayTop = (int) (y+circleSize/2-trayHeight);
        }
        
        // The tray is then kept inside the image rect with a 12dp margin on each side.
        int mx = (int) DensityUtils.dipToPx(getContext(), 12);
        trayLeft = Interpolation.clampInt(trayLeft, imageRect.left+mx, imageRect.right-trayWidth-mx);
        trayTop = Interpolation.clampInt(trayTop, imageRect.top+mx, imageRect.bottom-trayHeight-mx);
        
    	// Rendering every cell now keeps resource decoding out of the first full-size frame.
    	for (Item item: options) {
    		createItemBitmap(item);
    	}
        
        showStartMs = System.currentTimeMillis();
        hideStartMs = 0;
        invalidateView();
    }
}
