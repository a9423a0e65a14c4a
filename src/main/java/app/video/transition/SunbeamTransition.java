/*
 * Sends the outgoing slide away as a shrinking, fading beam in one of four random directions,
 * while the incoming slide flies in from the opposite side and grows to full size. A sound and a
 * burst of colored sparkles drifting the same way go with it. The constructor draws one white
 * circle bitmap that every sparkle clip reuses. apply picks a Direction, keys both layers through
 * setIncomingBeam and setBeamFrames, then calls addSparkles over the same window from durationFor.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SoundEffect;
import geometry.FloatMath;
import geometry.Point2;

import java.util.Random;

public class SunbeamTransition extends Transition {
	private enum Direction {LEFT, RIGHT, UP, DOWN}
	public static SunbeamTransition INSTANCE = new SunbeamTransition();
	/**
	 * Built once in the constructor and shared by all sparkle clips of every apply call; its alpha
	 * gives each sparkle its round shape.
	 */
	private Bitmap glowBitmap;
	private static final int[] palette = new int[]{0xffffffff, 0xfff44336, 0xff4caf50, 0xff03a9f4, 0xffff5722, 0xff8bc34a, 0xffcddc39, 0xff9e9e9e, 0xffffc107, 0xffff9800, 0xff00bcd4, 0xff2196f3, 0xff3f51b5};
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator(2);
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator(2);
	
	private SunbeamTransition() {
		super("sunbeam", EffectResources.sunbeam);
		setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
		setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
				
		// A 100 by 100 bitmap with a filled circle of radius 50 centered at 50,50, so the circle
		// touches all four edges.
		glowBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(glowBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(50, 50, 50, paint);
	}

	private void addSparkles(VideoTimeline timeline, final int startFrame, final int duration, Direction direction, Random rnd) {
		float aspectRatio = timeline.getAspectRatio();
		
		// Between 10 and 39 sparkles per transition.
		final int count = rnd.nextInt(30)+10;
		for (int i=0;i<count;i++) {
			TimelineLayer sparkle = timeline.addBitmapClip(glowBitmap, startFrame, duration);
			// s lies in [0.01, 1.0) and drives size, brightness and travel: s of 0.5 gives scale
			// 0.1, peak alpha 0.8 and a travel of 1 unit.
			float s = rnd.nextFloat()*0.99f+0.01f;
			
			int color = palette[rnd.nextInt(palette.length)];
			// Zero RGB coefficients with the palette channels in the offset column replace every
			// pixel's color with the palette color, while the last row copies alpha so the
			// circle's shape stays.
			float[] m = new float[] {
					0,0,0,0, Color.red(color), 
					0,0,0,0, Color.green(color), 
					0,0,0,0, Color.blue(color), 
					0,0,0,1f,0};
			
			sparkle.filterColor(new ColorMatrix(m));
			sparkle.setScaleX(0.2f*s);
			sparkle.setAlpha(0);
			// Fades in until the midpoint of the window; smaller sparkles get a higher target, up
			// to 1.29 for s of 0.01.
			sparkle.animateAlpha(startFrame+duration/2, 1.0f-s+0.3f);
			
			// Both values are drawn for every sparkle and each case below draws one more, so the
			// number of draws from rnd per sparkle is the same in every direction.
			float d1 = rnd.nextFloat();
			float d2 = rnd.nextFloat();
			float x = -1 + d1*2;
			float y = (-1 + d2*2)/aspectRatio;
			switch (direction) {
				case LEFT:
					// Along the axis of motion the spawn range widens to three units on the side
					// the sparkles come from, so some start outside the frame and drift in: LEFT
					// spreads x over [-1, 2) and moves it by -2s.
					x = -1 + rnd.nextFloat()*3;
					y = (-1 + d2*2)/aspectRatio;
					break;
				case RIGHT:
					x = -2 + rnd.nextFloat()*3;
					y = (-1 + d2*2)/aspectRatio;
					break;
				case UP:
					x = -1 + d1*2;
					y = (-2 + rnd.nextFloat()*3)/aspectRatio;
					break;
				case DOWN:
					x = -1 + d1*2;
					y = (-1 + rnd.nextFloat()*3)/aspectRatio;
					break;		
			}
			
			float dx=0;
			float dy=0;

			switch (direction) {
				case LEFT:
					dx = -2*s;
					break;
				case RIGHT:
					dx = 2*s;
					break;
				case UP:
					dy = 2*s/aspectRatio;
					break;
				case DOWN:
					dy = -2*s/aspectRatio;
					break;		
			}
			
			sparkle.setPositionBounds(x, y, x+dx, y+dy);
		}
	}
	
	/**
	 * Moves the incoming layer from the offset (dx, dy) to the origin over the window while its
	 * scale grows from 0.4 to 1, accelerating.
	 */
	private void setBeamFrames(TimelineLayer beam, int startFrame, int endFrame, float dx, float dy) {
		beam.animatePosition(startFrame, dx, dy);
		beam.animatePosition(endFrame, 0.0f, 0.0f);
		beam.animateScaleX(startFrame, 0.4f);
		beam.animateScaleX(endFrame, 1.0f, accelerateInterpolator);	
	}
	
	/**
	 * A null layer is skipped, so a slide with no predecessor still gets its entrance. The keys at
	 * startFrame+1 pin the layer's current position and scale, so earlier keys stay in effect. The
	 * layer then moves by (dx, dy), shrinks to 0.4 of that scale and drops to half alpha.
	 */
	private void setIncomingBeam(TimelineLayer beam, int startFrame, int endFrame, float dx, float dy) {
		if (beam != null) {
			Point2 p2 = beam.getPositionAt(startFrame);
			beam.animatePosition(startFrame + 1, p2.x, p2.y);
			beam.animatePosition(endFrame, p2.x+dx, p2.y+dy);
			float s2 = beam.getScaleXAt(startFrame);
			beam.animateScaleX(startFrame + 1, s2);
			beam.animateScaleX(endFrame, s2*0.4f, decelerateInterpolator);
			
			beam.animateAlpha(startFrame + 1, 1.0f);
			beam.animateAlpha(endFrame, 0.5f);
		}
	}
	
	/**
	 * 30 percent of the slide duration capped at 1000 frames: 2000 gives 600.
	 */
	private int durationFor(int duration) {
		return FloatMath.min(1000, (int)(duration*0.3f));
	}
	
	@Override
	public void apply(Context context, VideoTimeline timeline, TimelineLayer previousLayer, TimelineLayer currentLayer, int duration, int seed, Random rnd) {
		Direction direction = Direction.values()[rnd.nextInt(Direction.values().length)];
		float aspectRatio = timeline.getAspectRatio();
		
		final int startFrame = currentLayer.getStartFrame();
		
		final int d = durationFor(duration);
		final int endFrame = startFrame+d;
		SoundEffect sfx = SoundEffect.SUNBEAM;
		timeline.addText(sfx.getCode(), startFrame, sfx.getDurationMs(), AppStoragePaths.getSoundFile(context, sfx.getFileName()), sfx.getVolume());
		
		// In each case the outgoing slide and the incoming slide move the same way along one axis,
		// with the incoming one starting two units back on the opposite side; vertical offsets are
		// divided by aspectRatio.
		switch (direction) {
			case LEFT:
				setIncomingBeam(previousLayer, startFrame, endFrame, -2, 0);
				setBeamFrames(currentLayer, startFrame, endFrame, 2, 0);
				break;
			case RIGHT:
				setIncomingBeam(previousLayer, startFrame, endFrame, 2, 0);
				setBeamFrames(currentLayer, startFrame, endFrame, -2, 0);
				break;
			case UP:
				setIncomingBeam(previousLayer, startFrame, endFrame, 0, 2/aspectRatio);
				setBeamFrames(currentLayer, startFrame, endFrame, 0, -2/aspectRatio);
				break;
			case DOWN:
				setIncomingBeam(previousLayer, startFrame, endFrame, 0, -2/aspectRatio);
				setBeamFrames(currentLayer, startFrame, endFrame, 0, 2/aspectRatio);
				break;		
		}
		
		addSparkles(timeline, startFrame, d, direction, rnd);
	}	

	@Override
	public int getDuration(int duration) {
		return durationFor(duration);
	}
	
	@Override
	public int getPreludeDuration(int duration) {
		return durationFor(duration);
	}
}
