/*
 * Plays title lines one after another: each rises from below the frame to the first line's resting
 * height, holds, then accelerates off the top as the next line arrives. computeFitMetrics places
 * the block top-left, or top-right for right-to-left text. applyBounds sets the starting style,
 * position and visibility. addToTimeline then reads the sprites' start positions and writes
 * per-line alpha and position keyframes from one shared split of the element's length.
 */
package app.textanimation;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.TextLayout.HorizontalAlign;
import com.ixneren.common.android.TextLayout.VerticalAlign;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

import java.text.Bidi;

import geometry.FloatMath;
import geometry.Point2;

public class RisingLinesAnimation extends LineTitleRenderer {
	private final static Interpolator interpolator = new AccelerateInterpolator();
	
	public RisingLinesAnimation(int id) {
		super("rising_lines", id);
	}
	
	/**
	 * Bidi reports right-to-left only when the whole first line runs that way, so mixed text is
	 * laid out left-aligned.
	 */
	private boolean isRightToLeft(LineLayout lineLayout) {
		String text = lineLayout.getItems().get(0).getText();
		Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		return bidi.isRightToLeft();
	}
	
	@Override
	void addToTimeline(Context context, EffectContext input, VideoTimeline videoTimeline, LineLayout lineLayout, int startFrame, int lengthInFrames) {
		Point2 rest = null;
		Point2 below = null;
		
		// Splits the element into count + 1 slots. With 4000 frames and 3 lines, each slot is
		// 1000: 300 entering, 700 flying, 250 leaving.
		int onScreenFrames = lengthInFrames/(lineLayout.getCount()+1);
		int inTransitionFrames = FloatMath.min((int) (0.3f*onScreenFrames), 400);
		int flyTime = onScreenFrames - inTransitionFrames;
		int outTransitionFrames = FloatMath.min((int) (0.25f*onScreenFrames), 300);

		float aspectRatio = videoTimeline.getAspectRatio();
		// Both targets lie 0.3 past the frame's vertical extent of ±1/aspectRatio, so a line
		// starts and ends fully off screen.
		float goLow = -1f/aspectRatio - 0.3f;
		float goHigh = 1f/aspectRatio + 0.3f;
		
		rest = lineLayout.getItems().get(0).getSprite().getPositionAt(startFrame);
		
		below = rest;
		if (lineLayout.getItems().size() >= 2) {
			below = lineLayout.getItems().get(1).getSprite().getPositionAt(startFrame);
		}
		
		for (LineItem lineItem : lineLayout.getItems()) {
			VideoObject layer = lineItem.getSprite();
			LineBitmapProvider bitmapProvider = (LineBitmapProvider) layer.getSource();
			int i = lineItem.getIndex();
			
			if (i % 2 == 0) {
				bitmapProvider.setStyle(LineStyle.INVERSE);
			}

			int onStart = startFrame + i*onScreenFrames;
			int flyStart = onStart + inTransitionFrames;
			int downStart = onStart + onScreenFrames + inTransitionFrames;
			
			if (lineItem.getIndex() == lineLayout.getCount() -1) {
				// the last item needs to stay until the end of this text element
				downStart = startFrame + lengthInFrames - outTransitionFrames;
			}
			
			int endStart = downStart + outTransitionFrames;
			
			// Alpha switches within one frame. Lines are hidden before their slot and after
			// leaving, but only where that time falls inside the element.
			if (onStart > startFrame) {
				layer.animateAlpha(startFrame, 0f);
				layer.animateAlpha(onStart - 1, 0f);
				layer.animateAlpha(onStart, 1f);
			}
			
			if (endStart < (startFrame + lengthInFrames)) {
				layer.animateAlpha(endStart, 1f);
				layer.animateAlpha(endStart + 1, 0f);
				layer.animateAlpha(startFrame + lengthInFrames, 0f);
			}

			Point2 here = layer.getPositionAt(startFrame);
			layer.animatePosition(onStart, here.x, goLow);
			layer.animatePosition(flyStart, here.x, below.y);
			
			layer.animatePosition(flyStart + flyTime, here.x, rest.y);
			layer.animatePosition(downStart, here.x, rest.y);
			
			layer.animatePosition(endStart, here.x, goHigh, interpolator);
		}
	}

	@Override
	Placement computeFitMetrics(LineLayout layout, float aspectRatio) {
		Placement placement = new Placement(0.8f, 3, 0.7f);
		
		if (isRightToLeft(layout)) {
			placement.setHorizontalAlign(HorizontalAlign.RIGHT, 0.9f);
		} else {
			placement.setHorizontalAlign(HorizontalAlign.LEFT, -0.9f);
		}
		
		placement.setVerticalAlign(VerticalAlign.TOP, 0.8f*(1/aspectRatio));
		
		return placement;
	}

	@Override
	void applyBounds(Context context, LineLayout lineLayout, EffectContext effectContext, final float aspectRatio) {
		for (int i=0; i < lineLayout.getItems().size(); i++) {
			LineItem lineItem = lineLayout.getItems().get(i);
			VideoObject layer = lineItem.getSprite();
			if (layer == null) {
				continue;
			}
			
			// Index 0 matches the INVERSE style addToTimeline gives every even index, so the first
			// frame already shows it.
			if (lineItem.getIndex() == 0) {
				// first line is drawn in the inverse style
				LineBitmapProvider bitmapProvider = ((LineBitmapProvider) layer.getSource());
				bitmapProvider.setStyle(LineStyle.INVERSE);
			} else if (lineItem.getIndex() == 1) {
				// second line starts in rest position
				Point2 keyFrame = layer.getPositionAt(layer.getStartFrame());
				layer.setPosition(keyFrame.x, 0);
			} else {
				// all rest of lines start hidden
				layer.setAlpha(0);
			}
		}
	}
}
