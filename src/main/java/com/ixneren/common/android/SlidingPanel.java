/*
 * Adds a full-screen overlay to an activity's content view: a translucent scrim plus an inflated
 * panel positioned by its top margin. The constructor, reached through Builder.show, fills the
 * title, image, footer and custom slots, places the panel at half the content height minus a 48 dp
 * handle, and animates it in. PanelContainer intercepts touches to drag the top margin between 0
 * and that start value and settles it at an end on release. dismiss animates both views out and
 * detaches the overlay; the shown flag then blocks dragging and lookups.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.common.android.MathUtils;
import com.ixneren.common.android.NumberUtils;

/**
 * A dialog-like panel that slides in over the activity content and can be dragged up and down.
 * Tapping the dimmed area above the panel dismisses it, unless a background tap listener is set.
 * The panel can show a line of title text, an image, a footer view and a custom view.
 */
public class SlidingPanel {
    private Context context;

    private PanelContainer container;

    private FrameLayout.LayoutParams panelParams;

    private View panel;

    private View scrim;

    private OnBackgroundTapListener listener = null;
    
    private boolean cancelable;

    private TextView titleView;
    /**
     * The context is cast to Activity for inflation and for the content view, and the content
     * view's current height is read here, so one not yet measured gives a height of 0.
     */
    protected SlidingPanel(Builder builder) {
        this.context = builder.context;

        Activity parentActivity = (Activity) context;
        
        ViewGroup contentView = AppInfo.getContentView(parentActivity);
        
        container = new PanelContainer(context);
        scrim = new ScrimView(context);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // A press on the scrim above the panel's top edge counts as a background tap; returning
        // false lets the scrim's own handling still run.
        scrim.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					if (event.getY() < panelParams.topMargin) {
						onScrimTouched();
					}
				}
				return false;
			}
		});
        
        container.addView(scrim, containerParams);
        
        // Added after the scrim, so the panel draws over it and receives touches first where they
        // overlap.
        panel = (ViewGroup) parentActivity.getLayoutInflater().inflate(ResourceIds.SlidingPanelResourceIds.layout, null);
        
        panelParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.addView(panel, panelParams);
        
        cancelable = builder.cancelable;
        this.listener = builder.listener;

        // When there is no title, image or footer view, the footer section is hidden and the title
        // and image views are left as inflated.
        if ((builder.title == null || builder.title.isEmpty()) && builder.image == null && builder.imageResId==0 && builder.footerView == null) {
        	panel.findViewById(ResourceIds.ButtonResourceIds.footer).setVisibility(View.GONE);
        } else {
	        titleView = (TextView) panel.findViewById(ResourceIds.ButtonResourceIds.title);
	        if (builder.title != null && !builder.title.isEmpty()) {
	            this.titleView.setText(builder.title);
	        } else {
	            this.titleView.setVisibility(View.GONE);
	        }
	
	        ImageView image = (ImageView) panel.findViewById(ResourceIds.ButtonResourceIds.image);
	        // A bitmap takes precedence over a resource id.
	        if (builder.image != null) {
	            image.setImageBitmap(builder.image);
	            image.setVisibility(View.VISIBLE);
	        } else if (builder.imageResId != 0) {
	            image.setImageResource(builder.imageResId);
	            image.setVisibility(View.VISIBLE);
	        }
	
	        if (builder.footerView != null) {
	            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	            LinearLayout footer = (LinearLayout) panel.findViewById(ResourceIds.ButtonResourceIds.footer);
	            footer.addView(builder.footerView, footerParams);
	        }
        }

        // The custom view is added whether or not the footer section is shown.
        if (builder.customView != null) {
            FrameLayout customContainer = (FrameLayout) panel.findViewById(ResourceIds.ButtonResourceIds.customContainer);

            FrameLayout.LayoutParams customViewParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            customContainer.addView(builder.customView, customViewParams);
        }

        panelParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Example: a 1000 px content view at density 2 gives a 96 px handle, so the panel top
        // starts at 404 px, also the lowest position dragging allows.
        int dialogHandle = (int) DensityUtils.dpToPx(context, 48);
        maxTopMargin = contentView.getHeight() / 2 - dialogHandle;
        panelParams.setMargins(0, maxTopMargin, 0, 0);
        minTopMargin = 0;

        contentView.addView(container, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The panel slides up from half the content height below its place while the scrim fades
        // in; both animations affect drawing only, since the margin is already set.
        Animation pannelAnimation = new TranslateAnimation(0, 0, contentView.getHeight() / 2, 0);
        pannelAnimation.setDuration(200);
        pannelAnimation.setInterpolator(new DecelerateInterpolator());
        panel.startAnimation(pannelAnimation);

        Animation scrimAnimation = new AlphaAnimation(0f, 1f);
        scrimAnimation.setDuration(150);
        scrim.startAnimation(scrimAnimation);
        
        // Enables dismiss, dragging and lookups.
        shown = true;
    }

    private boolean shown;

    /**
     * Top-margin range for dragging: maxTopMargin is the initial lowest position and minTopMargin
     * 0 puts the panel at the container's top.
     */
    private int maxTopMargin;

    private int minTopMargin;

    /**
     * With no listener a background tap dismisses the panel; otherwise the decision is left to the
     * listener.
     */
    private void onScrimTouched() {
    	if (listener == null) {
    		dismiss();
    	} else {
    		listener.onBackgroundTap(this);
    	}
	}

	/**
	 * Does nothing once dismissed. getDismissOffset is read before shown is cleared, so it is the
	 * real distance, and the container is removed from its parent when the slide ends.
	 */
	public void dismiss() {
		if (!shown) {
			return;
		}

		Animation pannelAnimation = new TranslateAnimation(0, 0, 0, getDismissOffset());
        pannelAnimation.setDuration(180);
        pannelAnimation.setInterpolator(new AccelerateInterpolator());
        pannelAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
        });
		panel.startAnimation(pannelAnimation);
		Animation scrimAnimation = new AlphaAnimation(1, 0);
		scrimAnimation.setDuration(180);
		scrim.startAnimation(scrimAnimation);
		
		shown = false;
	}

    /**
     * Searches the whole overlay, scrim included, and returns null after dismissal.
     */
    public View findPanelViewById(int id) {
    	if (!shown) {
    		return null;
    	}

        return container.findViewById(id);
    }
    
    /**
     * Distance from the panel's current top to the scrim's bottom, the slide needed to move it
     * fully down; 0 after dismissal.
     */
    public int getDismissOffset() {
    	if (!shown) {
    		return 0;
    	}

    	return scrim.getHeight() - panelParams.topMargin;
    }
    
    public boolean isShowing() {
		return shown;
	}

    /**
     * Full-size view painting half-transparent black over the content; being clickable, it
     * consumes touches that reach it.
     */
    private class ScrimView extends View {

        private Paint scrimPaint = new Paint();

        public ScrimView(Context context) {
            super(context);
            setClickable(true);
            scrimPaint.setColor(0x80000000);
            scrimPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), scrimPaint);
        }
    }

    public interface PanelHandle {
    }

    /**
     * Slides the panel around.
     */
    private class PanelContainer extends FrameLayout {
        public PanelContainer(Context context) {
            super(context);
        }

        /**
         * Drag state: finger y and top margin when dragging began, y of the down event, last y
         * that set a direction, and the direction (-1 up, 1 down) that decides where the panel
         * settles.
         */
        private int dragStartY;
        private int dragStartTopMargin;

        private boolean dragging = false;
		/**
		 * 0 until the first ACTION_DOWN loads the system touch slop.
		 */
		private int touchSlop = 0;
		private float downY;
		private float lastDragY;
		private int dragDirection;

        /**
         * Animates the top margin by rewriting the layout params each frame. Example: from 404 to
         * 0, an interpolated time of 0.5 gives 202.
         */
        private void animateTopMargin(final int to) {
            final int from = panelParams.topMargin;
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int topMargin = (int) MathUtils.remap(0, 1, interpolatedTime, from, to);
                    panelParams.topMargin = topMargin;
                    panel.requestLayout();
                }
            };
            animation.setDuration(160);
            animation.setInterpolator(new DecelerateInterpolator());
            panel.startAnimation(animation);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int actionMasked = event.getActionMasked();
            float y = event.getY();

            // While the panel slides out, the rest of the gesture is consumed without dragging.
            if (!shown) {
                return true;
            }

            float dragY = y - panelParams.topMargin;
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                // A cancelable panel is dismissed by a press above its top edge; the scrim
                // listener, and so any OnBackgroundTapListener, is then not reached.
                if (cancelable && dragY < 0) {
                    dismiss();
                    return true;
                }
            }

            switch (actionMasked) {
                case MotionEvent.ACTION_MOVE:
                	// Moves within touchSlop of the down point go to the children unchanged.
                	if (NumberUtils.abs(y-downY)<touchSlop){
                		return super.dispatchTouchEvent(event);
                	}
                	boolean firstTouch = false;
                	// Moving further past the end the panel already sits at, down at the lowest
                	// position or up at the top, resets the reference point, ends any drag and
                	// passes the event to the children.
                	if (y>downY){
                		if (panelParams.topMargin == maxTopMargin){
                			firstTouch = true;
                		}
                	}else if (y<downY){
                		if (panelParams.topMargin == minTopMargin){
                			firstTouch = true;
                		}
                	}
                	
                	if (firstTouch){
                		downY = y;
                		if (dragging){
                			dragging=false;
                		}
                		return super.dispatchTouchEvent(event);
                	}
                	
                	// New margin is the drag-start margin plus the finger's travel, clamped to
                	// [minTopMargin, maxTopMargin]. Example: starting at 404 with the finger 150
                	// px higher gives 254.
                	if (dragging) {
                        int currentY = (int) y;
                        int dY = currentY - dragStartY;
                        int newTopMargin = dragStartTopMargin + dY;
                        newTopMargin = Math.max(minTopMargin, newTopMargin);
                        newTopMargin = Math.min(maxTopMargin, newTopMargin);
                        if (newTopMargin != panelParams.topMargin){
	                        panelParams.topMargin = newTopMargin;
	                        panel.requestLayout();
                        }
                        
                        // Direction updates only after more than 10 px since the last update, so
                        // small jitter before release does not flip where the panel settles.
                        if (NumberUtils.abs(y-lastDragY) > 10) {
	                        dragDirection = y < lastDragY ? -1 : 1;
	                        lastDragY = y;
                        }

                    } else {
                        // Drag start: children get a synthetic ACTION_CANCEL so they drop the
                        // press they were tracking, and the obtained event is recycled afterwards.
                        dragging = true;
                        dragStartY = (int) y;
                        dragStartTopMargin = panelParams.topMargin;
                        
                        lastDragY = y;
                        dragDirection = y < downY ? -1 : 1;
                        
                        MotionEvent cancelEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                                MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
                        super.dispatchTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    return true;
                case MotionEvent.ACTION_DOWN:
                	downY = y;
                	dragging = false;
                	
                	// Loaded once, on the first press.
                	if (touchSlop==0){
                		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                	}
                    break;
                    
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // After a drag, a panel left between the two ends slides to the bottom if the
                    // last direction was down and to the top otherwise; the event is consumed so
                    // children never see it.
                    if (dragging) {
                        if (panelParams.topMargin==minTopMargin || panelParams.topMargin==maxTopMargin){
                        	//do not animate
                        }else{
	                        if (dragDirection == 1) {
	                            animateTopMargin(maxTopMargin);
	
	                        } else {
	                            animateTopMargin(minTopMargin);
	                        }
                        }
                        dragging = false;
                        return true;
                    }
            }

            // Presses, and releases without a drag, reach the children normally.
            return super.dispatchTouchEvent(event);
        }

    }

    /**
     * Called on a press above the panel instead of the default dismiss; it is reached only when
     * the panel is not cancelable.
     */
    public interface OnBackgroundTapListener {
        void onBackgroundTap(SlidingPanel dialog);
    }

    /**
     * Collects options for one panel; show builds it and throws IllegalStateException if called
     * again on the same builder.
     */
    public static class Builder {

        private boolean cancelable = true;
        private OnBackgroundTapListener listener = null;
        private Context context;
        private View customView = null;
        private View footerView = null;
        /**
         * A null or empty title hides the title view.
         */
        private String title = "";
        private Bitmap image = null;
        private int imageResId = 0;
        
        private boolean shown = false;

        public Builder(Context context) {
            this.context = context;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setFooterView(View footerView) {
            this.footerView = footerView;
        }

        public void setListener(OnBackgroundTapListener listener) {
            this.listener = listener;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCustomView(View customView) {
            this.customView = customView;
        }

        public SlidingPanel show() {
            if (shown) {
                throw new IllegalStateException("already shown");
            }
            shown = true;
            return new SlidingPanel(this);
        }
    }
}
