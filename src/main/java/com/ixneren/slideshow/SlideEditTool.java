/*
 * Base for editing tools bound to a SlideEditView, giving subclasses the context, the image rect
 * and redraw requests. Subclasses supply isActive, onActivate and onDrawTool, and onTouch reports
 * touches as unhandled unless overridden.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public abstract class SlideEditTool {
    protected SlideEditView view;

    Context getContext() {
        return view.getContext();
    }
    
    abstract boolean isActive();
    
    protected boolean onTouch(MotionEvent e) {
        return false;
    }
    
    /**
     * postInvalidate may be called off the UI thread, while invalidateView must run on it.
     */
    void invalidateLater() {
        view.postInvalidate();
    }
    void invalidateView() {
        view.invalidate();
    }
    
    /**
     * Width and height are those of the image rect, not of the view.
     */
    int getWidth() {
        return getImageRect().width();
    }

    int getHeight() {
        return getImageRect().height();
    }    

    protected abstract void onActivate();
    
    protected abstract void onDrawTool(Canvas canvas);

    /**
     * Frees what the tool holds once it is no longer used.
     */
    void release() {
    }
	
    SlideEditTool(SlideEditView view) {
        this.view = view;
    }
    
    Rect getImageRect() {
        return view.getImageRect();
    }
}
