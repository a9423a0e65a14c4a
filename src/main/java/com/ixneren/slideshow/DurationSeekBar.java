/*
 * Draws a horizontal duration slider and turns touches into a millisecond value between a min and
 * a max, rounded up to whole, half or tenth seconds. onSizeChanged lays out the track and builds a
 * bubble bitmap from the view size. onTouchEvent drives updateFromTouch, which maps x to a
 * duration, and onDraw paints the track, an optional paywall segment, the progress, a music-length
 * marker, the thumb and the time label. When a music duration is set, a fixed pixel zone around
 * its marker snaps to exactly that length, and changes reach SeekListener with a flag separating
 * drags from setDurationMs calls.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.ThemeUtils;

import geometry.Interpolation;
import com.ixneren.slideshow.ShapeType;

public class DurationSeekBar extends View{
	
	public enum RoundingType{
		SECOND,
		HALF_SECOND,
		TENTH_SECOND;
	}
	
	interface SeekListener{
		void onSeekStart(DurationSeekBar durationSeekBar);
		/**
		 * userMovedIt is true when the change comes from touch handling and false when it comes
		 * from setDurationMs.
		 */
		void onDurationChanged(int ms, boolean userMovedIt);
		void onSeekEnd(DurationSeekBar durationSeekBar);
	}
	
	
	
	private int minDurationMs = 0;
	/**
	 * The default range is 0 to 120,000 ms, with 45,000 ms selected until setRange or
	 * setDurationMs changes them.
	 */
	private int maxDurationMs = 2 * 60 * 1000;
	private int durationMs = 45 * 1000;
	
	/**
	 * 0 means no music marker and a plain linear mapping from x to duration.
	 */
	private int musicDurationMs = 0;
	private long paywallDurationMs = 0;
	
	private RoundingType roundingType = RoundingType.SECOND;
	
	private int progressColor;
	
	private int trackStrokeWidth;
	private int trackLeft;
	private int trackRight;
	private int centerY;
	private int sliderHeight;
	private float thumbRadius;
	private float expandedThumbRadius;
	/**
	 * Half-width in pixels of the snap zone on each side of the music marker.
	 */
	private int markerGapPx;
	private int markerPadding;
	private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);;
	/**
	 * Stays 0 until the first touch; onDraw uses it to animate the thumb halo for 200 ms after
	 * each press or release.
	 */
	private long lastTouchTimeMs = 0;
	
	
	/**
	 * Stays null when the view is too short to fit the bubble above the track, and onDraw then
	 * skips the label.
	 */
	private Bitmap labelBitmap = null;
	private int labelTop;
	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	private Bitmap musicMarkerBitmap = null;
	private Bitmap paywallMarkerBitmap = null;
	
	
	private boolean dragging = false;
	private SeekListener seekListener = null;

	public DurationSeekBar(Context context, AttributeSet as) {
		super(context, as);
		
		init(context);
	}
	
	/**
	 * Builds a pin: a circle of diameter labelWidth at the top plus a triangle whose tip is at the
	 * bottom centre. With 48 by 56 units, the triangle's top edge sits at 40.8, inside the circle,
	 * and WINDING fill paints the overlap as one solid shape.
	 */
	private void createLabelBitmap(int labelWidth, int labelHeight) {
		labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xc0a0a0a0);
		
		final int centerAndRadius = labelWidth / 2;
		Path path = new Path(); 
		path.addCircle(centerAndRadius, centerAndRadius, centerAndRadius, Path.Direction.CCW); 
		path.moveTo(centerAndRadius, labelHeight);
		path.lineTo(labelWidth - 0.3f * centerAndRadius, centerAndRadius + 0.7f * centerAndRadius);
		path.lineTo(0.3f * centerAndRadius, centerAndRadius + 0.7f * centerAndRadius);
		path.close();
		
		path.setFillType(Path.FillType.WINDING);
		
		Canvas labelCanvas = new Canvas(labelBitmap);
		labelCanvas.drawPath(path, p);
	}

	private void init(Context context) {
		progressColor = ThemeUtils.getAccentColor(context);
		trackStrokeWidth = (int)DensityUtils.dpToPx(context, 2);
		expandedThumbRadius = DensityUtils.dpToPx(context, 18);
		thumbRadius = DensityUtils.dpToPx(context, 6);
		
		labelPaint.setColor(0xffffffff);
		labelPaint.setTextSize(DensityUtils.dpToPx(context, 14));
		
		markerPadding = (int)DensityUtils.dpToPx(context, 6);
		markerGapPx = (int)DensityUtils.dpToPx(context, 24);
	}
	
	/**
	 * Rounds up to the next multiple of the step, never down: with SECOND, 1,001 becomes 2,000;
	 * with HALF_SECOND, 1,200 becomes 1,500; exact multiples stay as they are.
	 */
	private int roundDuration(int ms){
		if(roundingType == RoundingType.SECOND){
			ms = ((ms + 999) / 1000) * 1000;
		}else if(roundingType == RoundingType.HALF_SECOND){
			ms = ((ms + 499) / 500) * 500;
		}else if(roundingType == RoundingType.TENTH_SECOND){
			ms = ((ms + 99) / 100) * 100;
		}
		
		return ms;
	}
	
	private void updateFromTouch(float x){
		// Clamping first keeps touches left or right of the track at the min or max.
		x = Interpolation.clamp(x, trackLeft, trackRight);
		
		int newDuration;
		if(musicDurationMs <= 0){
			newDuration = Math.round(Interpolation.remap(trackLeft, trackRight, x, minDurationMs, maxDurationMs));
		}else{
			float musicX = Interpolation.remap(minDurationMs, maxDurationMs, musicDurationMs, trackLeft, trackRight);
			// The left part maps trackLeft..musicX-gap to min..music, and the right part maps
			// musicX+gap..trackRight to music..max. Example: a track from 100 to 1100, a range of
			// 0..120,000 and music of 60,000 give musicX 600; with a 50 px gap, x = 325 gives
			// 30,000 and any x from 550 to 650 gives exactly 60,000.
			if(x <= musicX - markerGapPx){
				newDuration = Math.round(Interpolation.remap(trackLeft, musicX - markerGapPx, x, minDurationMs, musicDurationMs));
			}else if(x >= musicX + markerGapPx){
				newDuration = Math.round(Interpolation.remap(musicX + markerGapPx, trackRight, x, musicDurationMs, maxDurationMs));
			}else{
				newDuration = musicDurationMs;
			}
		}
		
		// Rounds before clamping, so an upward round past maxDurationMs is pulled back into range.
		newDuration = roundDuration(newDuration);
		newDuration = Interpolation.clampInt(newDuration, minDurationMs, maxDurationMs);
		
		// The listener fires only when the rounded value changes, not on every move event.
		if(newDuration != durationMs){
			durationMs = newDuration;
			if(seekListener != null){
				seekListener.onDurationChanged(newDuration, true);
			}
		}
	}
	
	/**
	 * Builds m:ss plus a fraction that depends on the rounding mode. Example: 75,500 ms with
	 * HALF_SECOND gives 1:15.5, 5,000 ms gives 0:05, and 3,200 ms with TENTH_SECOND gives 0:03.2;
	 * SECOND adds no fraction.
	 */
	private String getFormattedTime(){
		String formattedTime;
		
		int remainingDurationMs = durationMs;
		
		int minutes = remainingDurationMs / 60000;		
		formattedTime = minutes + ":";
		
		remainingDurationMs = remainingDurationMs % 60000;
		// Pads single-digit seconds with a leading zero.
		if(remainingDurationMs < 10000){
			formattedTime += "0";
		}
		
		int seconds = remainingDurationMs / 1000;
		formattedTime +=  seconds;
		
		remainingDurationMs = remainingDurationMs % 1000;
		if(remainingDurationMs >= 500 && roundingType == RoundingType.HALF_SECOND){
			formattedTime +=  ".5";
		}else if(roundingType == RoundingType.TENTH_SECOND){
			formattedTime += "." + (remainingDurationMs / 100);
		}
		
		return formattedTime;
	}
	
	/**
	 * Sets the allowed min and max duration.
	 * If the current durationMs is outside of this range it will be moved inside.
	 */
	public void setRange(int minMs, int maxMs){
		minDurationMs = minMs;
		maxDurationMs = maxMs;
		// Does not call the listener, even when clamping changes durationMs.
		durationMs = Interpolation.clampInt(durationMs, minMs, maxMs);
		
		invalidate();
	}
	
	/**
	 * Returns the duration (in Milliseconds)
	 */
	public int getDurationMs(){
		return durationMs;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		long now = System.currentTimeMillis();
		
		// The halo eases over 200 ms, growing from 0 to 1 after a press and shrinking from 1 to 0
		// after a release; 100 ms after a release it is 0.5. Calling invalidate inside that window
		// keeps frames coming until the animation ends.
		float thumbAnimation = dragging ? 1 : 0;
		int mssinceLastTouch = lastTouchTimeMs == 0 ? 200 : (int)(now - lastTouchTimeMs);
		if(mssinceLastTouch < 200){
			thumbAnimation = Interpolation.remap(0, 200, mssinceLastTouch, 0, 1);
			if(!dragging){
				thumbAnimation = 1 - thumbAnimation;
			}
			
			invalidate();
		}

		
		// Track
		float trackTop = centerY - trackStrokeWidth * 0.5f;
		trackPaint.setColor(0xd0808080);
		trackPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(trackLeft, trackTop, trackRight, 
				trackTop + trackStrokeWidth, trackPaint);
		
		// paywall mark
		if(paywallDurationMs != 0){
			// These offsets are relative to trackLeft, unlike musicDurationX below, which is in
			// absolute view coordinates.
			float paywallStartX = Interpolation.remap(minDurationMs, maxDurationMs, paywallDurationMs, 0, trackRight - trackLeft);
			paywallStartX = Interpolation.clamp(paywallStartX, 0, trackRight - trackLeft);
			
			// The red segment and marker icon are drawn only when this test passes; the icon is
			// decoded once at 20dp wide and then reused.
			if(paywallStartX >= trackLeft && (trackLeft + paywallStartX) < trackRight){
				trackPaint.setColor(0xff804040);
				
				canvas.drawRect(trackLeft + paywallStartX, trackTop,
						trackRight, trackTop + trackStrokeWidth,
						trackPaint);
				
				if(paywallMarkerBitmap == null){
					int icWidth = (int) DensityUtils.dpToPx(getContext(), 20);
					paywallMarkerBitmap = BitmapUtils.decodeScaledResource(getResources(), ShapeType.paywallMarker, icWidth);
				}
				canvas.drawBitmap(paywallMarkerBitmap, trackLeft + paywallStartX, trackTop + 2*trackStrokeWidth, null);
			}
		}
		
		// Progress
		trackPaint.setColor(progressColor);
		
		// Clamped to the track, so a duration outside the current range still draws within it.
		float trackProgress = Interpolation.remap(minDurationMs, maxDurationMs, durationMs, 0, trackRight - trackLeft);
		trackProgress = Interpolation.clamp(trackProgress, 0, trackRight - trackLeft);
		
		canvas.drawRect(trackLeft, trackTop,
				trackLeft + trackProgress, trackTop + trackStrokeWidth,
				trackPaint);
		
		float progressX = trackLeft + trackProgress;
		
		// audio size
		if(musicDurationMs != 0){
			if(musicMarkerBitmap == null){
				musicMarkerBitmap = BitmapFactory.decodeResource(getResources(), ShapeType.musicMarker);
			}
			
			float musicDurationX = Interpolation.remap(minDurationMs, maxDurationMs, musicDurationMs, trackLeft, trackRight);
			trackPaint.setColor(0xffffffff);
			
			// The white tick reaches markerPadding above and below the track, and the note bitmap
			// sits above it, centred on the tick.
			canvas.drawRect(musicDurationX - trackStrokeWidth / 2, trackTop - markerPadding, musicDurationX + trackStrokeWidth, trackTop + trackStrokeWidth + markerPadding,
					trackPaint);
			
			canvas.drawBitmap(musicMarkerBitmap, musicDurationX- musicMarkerBitmap.getWidth() / 2,  trackTop - markerPadding * 2 - musicMarkerBitmap.getHeight(), null);
		}
		
		// Thumb
		trackPaint.setColor(progressColor);
		// The translucent halo is drawn first so the solid thumb sits on top of it.
		if(thumbAnimation > 0){
			trackPaint.setAlpha(128);
			canvas.drawCircle(progressX, centerY, expandedThumbRadius * thumbAnimation, trackPaint);
		}
		trackPaint.setAlpha(255);
		canvas.drawCircle(progressX, centerY, thumbRadius, trackPaint);
		
		
		if(labelBitmap != null){
			canvas.drawBitmap(labelBitmap, progressX - labelBitmap.getWidth() / 2, labelTop, null);
			
			String formattedTime = getFormattedTime();
			float centerX = TextLayout.getAlignedX(progressX, progressX, 
					TextLayout.HorizontalAlign.CENTER, labelPaint, formattedTime);
			// The vertical centre uses the top square of side labelWidth, which is the circular
			// part of the bubble, not the full bitmap height.
			float centerY = TextLayout.getAlignedY(labelTop, labelTop + labelBitmap.getWidth(), 
					TextLayout.VerticalAlign.CENTER, labelPaint);
			canvas.drawText(formattedTime, centerX, centerY, labelPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int padding = (int)DensityUtils.dpToPx(getContext(), 24);
		
		// The track sits 24dp above the bottom edge and 24dp in from each side, which leaves room
		// for the halo and markers.
		centerY = h - padding;
		sliderHeight = h - 2 * padding;
		trackLeft = padding;
		trackRight = w - padding;
		
		int labelWidth = (int)DensityUtils.dpToPx(getContext(), 48);
		int labelHeight = (int)DensityUtils.dpToPx(getContext(), 56);
		int gap = (int)DensityUtils.dpToPx(getContext(), 8);
		
		// The bubble sits 8dp above the track and is dropped rather than clipped when it doesn't
		// fit. Example: a height of 100dp gives centerY 76dp and labelTop 12dp.
		labelTop = centerY - gap - labelHeight;
		labelBitmap = null;
		if(labelTop >= 0){
			createLabelBitmap(labelWidth, labelHeight);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		float x = event.getX();
		
		// A press anywhere in the view starts a drag and jumps the value to that x; there is no
		// hit-test on the thumb.
		if(action == MotionEvent.ACTION_DOWN){
			dragging = true;
			lastTouchTimeMs = System.currentTimeMillis();
			
			if(seekListener != null){
				seekListener.onSeekStart(this);
			}
			
			updateFromTouch(x);
			invalidate();
		}else if(action == MotionEvent.ACTION_MOVE){
			if(dragging){
				updateFromTouch(x);
				invalidate();
			}
		}else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
			if(dragging){
				dragging = false;
				lastTouchTimeMs = System.currentTimeMillis();
				
				if(seekListener != null){
					seekListener.onSeekEnd(this);
				}
				
				invalidate();
			}
		}else{
			return super.onTouchEvent(event);
		}
		
		// Returning true for the down event keeps this view receiving the following move and up
		// events.
		return true;
	}
	
	/**
	 * Clamps, rounds up, then clamps again, because rounding can overshoot: with a max of 90,500
	 * and SECOND, 90,200 rounds to 91,000 and is pulled back to 90,500. Always notifies the
	 * listener with userMovedIt false, even when the value is unchanged.
	 */
	public void setDurationMs(int ms){
		ms = Interpolation.clampInt(ms, minDurationMs, maxDurationMs);
		ms = roundDuration(ms);
		
		ms = Interpolation.clampInt(ms, minDurationMs, maxDurationMs);
		
		durationMs = ms;
		invalidate();
		
		if(seekListener != null){
			seekListener.onDurationChanged(durationMs, false);
		}
	}
	
	/**
	 * Negative or above-max lengths become 0, which hides the marker and turns off snapping; other
	 * lengths round up to a whole second, so 61,200 becomes 62,000. The check uses the max at call
	 * time, so setRange must come first for a new max to apply.
	 */
	public void setMusicDurationMs(int ms){
		if(ms < 0 || ms > maxDurationMs){
			ms = 0;
		}
		
		musicDurationMs = (int)(Math.ceil(ms / 1000f) * 1000.0);
		invalidate();
	}
	
	public void setOnSeekBarChangeListener(SeekListener seekListener){
		this.seekListener = seekListener;
	}
	
	/**
	 * Sets the duration from which the paywall applies (or 0 if no paywall).
	 */
	public void setPaywallDurationMs(long paywallDurationMs){
		this.paywallDurationMs = paywallDurationMs;
		invalidate();
	}

	/**
	 * Affects only later rounding and the label format; the current durationMs is not re-rounded.
	 */
	public void setRoundingType(RoundingType roundingType) {
		this.roundingType = roundingType;
		invalidate();
	}
}
