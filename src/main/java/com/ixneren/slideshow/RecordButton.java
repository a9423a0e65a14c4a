/*
 * Draws a circular record button that moves, on each click, from stopped to a two-second
 * countdown, to recording, and back to stopped, calling a host Recorder at each step. During the
 * countdown and the recording the view keeps redrawing itself. onDraw is what switches the
 * countdown into recording and stops recording at the 30-minute cap. While recording it polls the
 * recorder's level, keeps the peak for each 100 ms slot, and grows a ring with a smoothed level.
 * getSilentTimes later turns those slots into silent spans. setRecorder must be called before the
 * first click, because the click and start paths call the recorder directly.
 */
package com.ixneren.slideshow;

import util.Effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.slideshow.AppResources.EffectResources;

import com.ixneren.common.android.DensityUtils;
import geometry.FloatMath;
import geometry.Interpolation;

import java.util.ArrayList;
import java.util.List;

public class RecordButton extends View implements View.OnClickListener {
	private enum State {
		COUNTDOWN,
		RECORDING,
		STOPPED;
	}
	
	/**
	 * Implemented by the host. getLevel is polled on every recording frame, and only values of 900
	 * or more count as sound.
	 */
	public interface Recorder {
		void onCountdownStarted();
		void onCountdownCancelled();
		void onRecordingStarted();
		void onRecordingStopped();
		
		int getLevel();
		
	}
	
	private State state = State.STOPPED;
	private long startTimeMillis = 0; 
	private Paint circlePaint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private float textX;
	private float textY;
	
	private int elapsedMs = 0;
	private int smoothedLevel;
	private static final int MAX_RECORDING_MS = 1800 * 1000; //30 min
	/**
	 * One slot per 100 ms up to the cap, which is 18000 + 1 entries. Each slot holds the highest
	 * level seen during that slot.
	 */
	private int[] levelHistory = new int[MAX_RECORDING_MS / 100 + 1];
	
	private Matrix iconMatrix = new Matrix();
	private Bitmap iconBitmap;
	
	private Recorder recorder;
	private RectF bounds;
	private int radius;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		squarePaint.setColor(0xFFFFFFFF);
		textPaint.setColor(0xFF333333);
		ringPaint.setColor(0xFFD32F2F);

		setOnClickListener(this);
		iconBitmap = BitmapFactory.decodeResource(context.getResources(), EffectResources.record_icon);
	}
	
	/**
	 * Called from onDraw once the countdown reaches two seconds. It resets the clock so elapsed
	 * time counts from the start of recording, not from the click.
	 */
	private void startRecording() {
		state = State.RECORDING;
		elapsedMs = 0;
		startTimeMillis= System.currentTimeMillis();
		recorder.onRecordingStarted();
	}

	public void showStopped() {
		state = State.STOPPED;
		invalidate();
	}
	/**
	 * showStopped only changes what is drawn; stopRecording also notifies the recorder.
	 */
	public void stopRecording() {
		showStopped();
		if (recorder != null) {
			recorder.onRecordingStopped();
		}

	}
	
	// spans of 100 ms slots whose peak level stayed below 900
	public List<Effect> getSilentTimes() {
		// Returns null, not an empty list, when no slot was quiet. Only whole slots below
		// elapsedMs/100 are checked. For example, quiet slots 0-2 followed by a loud slot 3 give
		// one span from 0 to 299. A span still open at the end is closed at elapsedMs.
		List<Effect> silenceEffects = null;
		
		Effect effect = null;
		for (int i=0; i< (elapsedMs / 100) && i<levelHistory.length; i++) {
			if (levelHistory[i] < 900) {
				if (effect == null) {
					effect = new Effect(i*100, i*100);					
					if (silenceEffects == null) {
						silenceEffects = new ArrayList<Effect>();
					}
					silenceEffects.add(effect);
				} 
			}
			else if (effect != null) {
				effect.setEnd(i*100 - 1);
				effect = null;
			}
		}
		
		if (effect != null) {
			effect.setEnd(elapsedMs);
		}
		
		return silenceEffects;
	}

	@Override
	public void onClick(View view) {
		// A click during the countdown cancels it, and a click during recording stops it. A click
		// while stopped clears the level history and starts the countdown clock.
		if (state == State.COUNTDOWN) {
			state = State.STOPPED;
			recorder.onCountdownCancelled();
		}
		else if (state == State.RECORDING) {
			stopRecording();
		} else {
			state = State.COUNTDOWN;
			for (int i=0; i < levelHistory.length; i++) {
				levelHistory[i] = 0;
			}
			recorder.onCountdownStarted();
			
			startTimeMillis = System.currentTimeMillis();
			elapsedMs = 0;
		}

		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int x = getWidth() / 2;
		int y = getHeight() / 2;
		switch (state) {
		case COUNTDOWN:
			long timeSinceStart = System.currentTimeMillis() - startTimeMillis;
			// After 2000 ms, recording starts from inside onDraw. Before that, the two greys swap
			// each second, an arc sweeps a full circle every second, and the digit shown is 2 -
			// sec. For example, at 1500 ms sec is 1, the sweep is 180 degrees and "1" is shown.
			if (timeSinceStart >= 2000) {
				circlePaint.setColor(0xFFF44336);
				canvas.drawCircle(x, y, radius, circlePaint);
				
				startRecording();

			} else {
				int sec = (int)(timeSinceStart / 1000);
				int c1 = sec % 2 == 0 ? 0xFFCCCCCC : 0xFFBBBBBB;
				int c2 = sec % 2 == 0 ? 0xFFBBBBBB: 0xFFCCCCCC;
				
				circlePaint.setColor(c1);
				canvas.drawCircle(x, y, radius, circlePaint);

				float angleSweep = Interpolation.map(0, 1000,
						timeSinceStart % 1000, 0, 360);

				circlePaint.setColor(c2);
				canvas.drawArc(bounds, 270, angleSweep, true, circlePaint);

				String timerStr = String.valueOf(2 - sec);
				canvas.drawText(timerStr, textX, textY, textPaint);
			}
			
			invalidate();
			break;
		case STOPPED:
			circlePaint.setColor(0xFFF44336);
			canvas.drawCircle(x, y, radius, circlePaint);
			
			canvas.drawBitmap(iconBitmap, iconMatrix, null);
			break;
		case RECORDING:
			elapsedMs = (int)(System.currentTimeMillis() - startTimeMillis);
			
			// Keeps elapsed time non-negative, so the slot index computed below is never negative.
			if (elapsedMs < 0) {
				elapsedMs = 0;
			}
			
			if (elapsedMs >= MAX_RECORDING_MS) {
				stopRecording();
			}
			
			
			int actualLevel = recorder != null ? recorder.getLevel() : 0;

			int index = elapsedMs / 100; 
			if (index >=0 && index < levelHistory.length && actualLevel > levelHistory[index]) {
				levelHistory[index] = actualLevel;	
			}
			
			// Levels below 900 are drawn as silence. Each frame gives the new value two thirds of
			// the weight: from 0, a steady level of 3000 gives 2000, then 2666.
			int drawingLevel = actualLevel >= 900 ? actualLevel : 0;
			smoothedLevel = (smoothedLevel + drawingLevel*2) / 3;
			
			// Maps a smoothed level from 0 to 20000 linearly onto a ring radius between the button
			// radius and half the canvas width, never smaller than the button radius. For example,
			// 10000 gives the midpoint.
			float dx = FloatMath.max(
					Interpolation.map(0, 1, Interpolation.clamp(((float)smoothedLevel / 20000f), 0, 1), radius, canvas.getWidth() / 2), radius);
			canvas.drawCircle(x, y, dx, ringPaint);
			
			int squareSide = iconBitmap.getWidth() / 4;
			canvas.drawRect(x - squareSide, y - squareSide, x + squareSide,
					y + squareSide, squarePaint);
			
			// Repaints every 50 ms, about 20 frames a second, while recording.
			postInvalidateDelayed(50);
			
			break;
		}

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	
		super.onSizeChanged(w, h, oldw, oldh);
		float textSize = iconBitmap.getHeight() * 0.8f; 
		textPaint.setTextSize(textSize);
		
		int x = w / 2;
		int y = h / 2;
		
		Rect textBounds = new Rect();
		// The bounds of "0" position the countdown digit so it is centred on the view.
		textPaint.getTextBounds("0", 0, 1, textBounds);
		textX = x - textBounds.exactCenterX();
		textY = y - textBounds.exactCenterY();
		
		iconMatrix.reset();
		iconMatrix.postTranslate(-iconBitmap.getWidth() / 2, -iconBitmap.getWidth() / 2);
		iconMatrix.postTranslate(x, y);
		
		// The button radius is a fixed 24dp, wherever the view's size falls.
		radius = (int)DensityUtils.dpToPx(getContext(), 24);
		bounds = new RectF(x - radius, y - radius, x + radius, y + radius);
	}

	public void setRecorder(Recorder recorder) {
		this.recorder = recorder;		
	}
}
