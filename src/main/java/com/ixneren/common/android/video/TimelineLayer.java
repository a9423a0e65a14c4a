/*
 * Describes one element of a frame-based scene as a set of animated tracks (position, alpha, three
 * rotations, width and height scale, offset and a color matrix) that are sampled at a normalized
 * progress between 0 and 1. Frames are mapped to progress by toProgress over [startFrame,
 * endFrame]. applyTransform turns the sampled values into a 4x4 OpenGL model matrix, a 4x4 color
 * matrix and a color offset vector, then multiplies in the parent layer's transform when one is
 * set. Each track holds either a constant, a start/end pair with an optional interpolator, or a
 * list of keyframes in ascending time order, and position may instead follow a Path. Many setters
 * also write the same values into each layer added with addChild, which receives cloned copies of
 * this layer's tracks when it is added.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.ixneren.common.android.ReporterHolder;
import geometry.Interpolation;
import geometry.Point2;

/**
 * Base class for all timeline layers.
 * Layers specify the elements of the scene and their movement over the time. 
 */
public abstract class TimelineLayer implements Cloneable {
	/**
	 * Frame range of the layer; the constructor raises both ends to at least 0, and toProgress
	 * maps startFrame to progress 0 and endFrame to 1.
	 */
	private int startFrame;
	private int endFrame;
	//defines the position of the layer in scene.
	private PositionTrack position = new PositionTrack(0, 0);
	//defines the alpha of the layer
	private FloatTrack alpha = new FloatTrack(1);
	//defines the rotationX of the layer
	private FloatTrack rotationX = new FloatTrack(0);
	//defines the rotationY of the layer in scene
	private FloatTrack rotationY = new FloatTrack(0);
	//defines the z rotation of the layer in the draw
	private FloatTrack rotationZ = new FloatTrack(0);
	//z rotation pivot
	private float zPivotX = 0;
	private float zPivotY = 0;
	//x rotation pivot
	private float xPivotY = 0;
	private float xPivotZ = 0;

	/**
	 * Normalized drawing rectangle set by setRect; null until set, and the same RectF instance is
	 * handed to each direct child.
	 */
	private RectF bounds = null;
	/**
	 * Starts from a new ColorMatrix, which is the identity, so colors pass unchanged until a
	 * filter or range is set.
	 */
	private ColorMatrixTrack colorMatrix = new ColorMatrixTrack(new ColorMatrix());
	/**
	 * EffectEntry items kept in insertion order; getEffectAt returns the first one that covers a
	 * frame.
	 */
	private List effectEntries = new ArrayList();
	/**
	 * Stays null until the first addChild, which is why every propagation loop checks it for null.
	 */
	private List children = null;
	/**
	 * EffectRange items kept in insertion order; getRippleTypeAt returns the first one that covers
	 * a frame.
	 */
	private List effectRanges = new ArrayList();
	private FloatTrack offset = new FloatTrack(0);
	/**
	 * Layer whose transform applyTransform multiplies onto this one; set through setParent or
	 * carried over by cloneWithRange.
	 */
	private TimelineLayer parent = null;
	/**
	 * Scratch buffers that receive the parent's transform inside applyTransform, reused on every
	 * call instead of being allocated per frame.
	 */
	private float[] childMatrix = new float[16];
	private float[] childColorOffset = new float[4];
	private float[] childColorMatrix = new float[16];
	private FloatTrack scaleX = new FloatTrack(0.5f);//by default the width is 1 (half each side)
	/**
	 * A ratio rather than an absolute height: applyTransform multiplies it by the absolute scaleX,
	 * so with the defaults the height factor is 0.5 * 1 = 0.5, equal to the width factor.
	 */
	private FloatTrack scaleY = new FloatTrack(1);//by default the height is equal to the width
	/**
	 * When true, applyTransform negates the x scale and the z rotation angle, but not the height.
	 */
	private boolean mirrored = false;
	
	/**
	 * Scratch array for the position sampled in applyTransform, shared by every call on this
	 * layer.
	 */
	private float[] positionBuffer = new float[2];
	
	/**
	 * Ripple kinds attached to frame ranges by addEffectRange; each constant carries the integer
	 * returned by getValue.
	 */
	public static enum RippleType {
		RIPPLE(1),
		LINEAR_RIPPLE(2);
		
		private int value;
		
		private RippleType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Pairs a MaskTrack with its first frame; getEffectAt treats it as covering startFrame up to,
	 * but not including, startFrame plus the effect's getDurationMs().
	 */
	static class EffectEntry {
		private MaskTrack effect;
		private int startFrame;
		
		public EffectEntry(MaskTrack effect, int startFrame) {
			this.effect = effect;
			this.startFrame = startFrame;
		}

		public MaskTrack getEffect() {
			return effect;
		}

		public int getStartFrame() {
			return startFrame;
		}
	}
	
	/**
	 * A ripple kind bound to a frame range that getRippleTypeAt treats as inclusive at both ends.
	 */
	static class EffectRange {
		private RippleType effect;
		private int start;
		private int end;
		
		public EffectRange(RippleType effect, int start, int end) {
			this.effect = effect;
			this.start = start;
			this.end = end;
		}

		public RippleType getEffect() {
			return effect;
		}

		public int getEnd() {
			return end;
		}

		public int getStart() {
			return start;
		}
		
		@Override
		public String toString() {
			return "Effect:["+effect.toString()+" " + start + "-" + end +"]";
		}
	}
	
	/**
	 * A position at a normalized time in [0,1]; its interpolator shapes the segment that ends at
	 * this keyframe, not the one that starts there.
	 */
	private static class PointKeyFrame {
		private float time;
		private float x;
		private float y;
		private Interpolator interpolator;
		
		public PointKeyFrame(float time, float x, float y, Interpolator interpolator) {
			this.time = time;
			this.x = x;
			this.y = y;
			this.interpolator = interpolator;
		}
		
		/**
		 * Copy constructor used by PositionTrack.clone so cloned tracks get their own keyframe
		 * objects; the interpolator reference is shared.
		 */
		public PointKeyFrame(PointKeyFrame other) {
			this.time = other.time;
			this.x = other.x;
			this.y = other.y;
			this.interpolator = other.interpolator;
		}
	}
	
	/**
	 * Animated 2D position. getPointAt uses, in order of precedence, a Path if one is set, else
	 * the keyframe list, else motion from (startX,startY) to (endX,endY) shaped by the optional
	 * interpolator.
	 */
	private static class PositionTrack {
		private float startX = 0;
		private float endX = 0;
		private float startY = 0;
		private float endY = 0;
		private Interpolator interpolator;
		/**
		 * Kept in ascending time order so getPointAt can binary-search it; null until the first
		 * addKeyFrame.
		 */
		private List keyFrames;
		private Path path = null;
		/**
		 * Measurement state built by initPath whenever the path is set or moved, so getPointAt
		 * never measures the Path itself.
		 */
		private PathMeasure pathMeasure;
		private float pathLength;
		private float[] pathPosition;
		private float[] pathTangent;
		
		public PositionTrack(float x, float y) {
			setPosition(x, y);
		}
		
		public PositionTrack(float startX, float startY, float endX, float endY, Interpolator interpolator) {
			setPositionAndInterpolator(startX, startY, endX, endY, interpolator);
		}
		
		public PositionTrack(Path path, Interpolator interpolator) {
			initPath(path, interpolator);
		}
		
		/**
		 * Shifts the start/end points, the Path and each keyframe by the same delta, so whichever
		 * form is in use keeps its shape.
		 */
		public void offset(float dx, float dy) {
			startX += dx;
			endX += dx;
			startY += dy;
			endY += dy;
			
			if (path != null) {
				path.offset(dx, dy);
				// The Path was moved in place, so its measure is rebuilt from it before the next
				// sample.
				initPath(path, interpolator);
			}
			
			if (keyFrames != null) {
				for (Iterator it=keyFrames.iterator();it.hasNext();) {
					PointKeyFrame kf = (PointKeyFrame) it.next();
					kf.x += dx;
					kf.y += dy;
				}
			}
		}
		
		/**
		 * Appends a keyframe; times must lie in [0,1] and not go backwards, which keeps the list
		 * sorted for the binary search in getPointAt.
		 */
		public void addKeyFrame(float time, float x, float y, Interpolator interpolator) {
			if (time < 0 || time > 1) {
				throw new IllegalArgumentException("Time factor must be in range (0,1) " + time);
			}
			
			if (keyFrames == null) {
				keyFrames = new ArrayList();
			} else {
				// Only the last keyframe is compared, which is enough to keep the list sorted as
				// long as each append passes this check.
				PointKeyFrame lastKeyFrame = (PointKeyFrame) keyFrames.get(keyFrames.size()-1);
				if (time < lastKeyFrame.time) {
					throw new IllegalArgumentException("Time factor " + time + " must be > last " + lastKeyFrame.time);
				} else if (time == lastKeyFrame.time) {
					// An equal time is reported through ReporterHolder rather than thrown, and the
					// keyframe is still appended, so sampling switches from the earlier keyframe
					// to this one right after that time.
					String msg = "Time factor " + time + " must be > last " + lastKeyFrame.time + ". Old position [" + lastKeyFrame.x + "," + lastKeyFrame.y + "] New position [" + x + "," + y + "]";
					ReporterHolder.getReporter().report(new IllegalStateException(msg));
				}
			}
			
			keyFrames.add(new PointKeyFrame(time, x, y, interpolator));
		}
		
		/**
		 * Keyframed and start/end tracks are copied in depth with new keyframe objects; a path
		 * track becomes a new track over the same Path object with a fresh measure, carrying over
		 * only the path and interpolator.
		 */
		@Override
		public PositionTrack clone() {
			PositionTrack t;
			if (path == null) {
				t = new PositionTrack(startX, startY, endX, endY, interpolator);
				if (keyFrames != null) {
					t.keyFrames = new ArrayList(keyFrames.size());
					for (Iterator it = keyFrames.iterator(); it.hasNext();) {
						t.keyFrames.add(new PointKeyFrame((PointKeyFrame) it.next()));
					}
				}
			} else {
				t = new PositionTrack(path, interpolator);
			}
			return t;
		}

		/**
		 * Writes the position at a normalized time into dest[0] and dest[1]; dest must hold at
		 * least two floats.
		 */
		public void getPointAt(float time, float[] dest) {
			float x;
			float y;
			
			if (path == null) {
				if (keyFrames != null) {
					int low = 0;
					int high = keyFrames.size()-1;
					PointKeyFrame betweenKeyFrame = null;
					int betweenKeyFrameIndex = -1;
					// Binary search for the first keyframe whose time is >= time. Example with
					// keyframes at 0.2 and 0.6 and time 0.4: middle 0 (0.2 < 0.4) moves low to 1,
					// middle 1 (0.6 >= 0.4) records index 1 and ends the loop, so the segment runs
					// from keyframe 0 to keyframe 1.
					while (low <= high) {
						int middle = (low + high) / 2;
						PointKeyFrame middleKeyFrame = (PointKeyFrame) keyFrames.get(middle);
						
						if (middleKeyFrame.time >= time) {
							high = middle - 1;
							betweenKeyFrameIndex = middle;
							betweenKeyFrame = middleKeyFrame;
						} else {
							low = middle + 1;
						}
					}
					
					float keyFrame1X;
					float keyFrame1Y;
					float time1;
					float keyFrame2X;
					float keyFrame2Y;
					float time2;
					Interpolator keyFrame2Interpolator = null;
					
					// No keyframe at or after the time: the final segment runs from the last
					// keyframe to (endX,endY) at time 1 and stays linear, since no interpolator is
					// taken for it.
					if (betweenKeyFrame == null) {//between last keyframe and end
						PointKeyFrame lastKeyFrame = (PointKeyFrame) keyFrames.get(keyFrames.size()-1);
						keyFrame1X = lastKeyFrame.x;
						keyFrame1Y = lastKeyFrame.y;
						time1 = lastKeyFrame.time;
						keyFrame2X = endX;
						keyFrame2Y = endY;
						time2 = 1;
					} else if (betweenKeyFrameIndex == 0) {//between start and first keyframe
						keyFrame1X = startX;
						keyFrame1Y = startY;
						time1 = 0;
						keyFrame2X = betweenKeyFrame.x;
						keyFrame2Y = betweenKeyFrame.y;
						time2 = betweenKeyFrame.time;
						keyFrame2Interpolator = betweenKeyFrame.interpolator;
					} else {//between two key frames
						PointKeyFrame keyFrame1 = (PointKeyFrame) keyFrames.get(betweenKeyFrameIndex-1);
						keyFrame1X = keyFrame1.x;
						keyFrame1Y = keyFrame1.y;
						time1 = keyFrame1.time;
						
						keyFrame2X = betweenKeyFrame.x;
						keyFrame2Y = betweenKeyFrame.y;
						time2 = betweenKeyFrame.time;
						keyFrame2Interpolator = betweenKeyFrame.interpolator;
					}
					
					// Progress within the segment: time 0.4 between 0.2 and 0.6 gives
					// (0.4-0.2)/(0.6-0.2) = 0.5. When both ends share a time, the default of 1
					// avoids dividing by zero and snaps to the second point.
					float localTime = 1;
					if (time2 > time1) {
						localTime = (time - time1) / (time2 - time1);
					}
					if (keyFrame2Interpolator != null) {
						localTime = keyFrame2Interpolator.getInterpolation(localTime);
					}
					x = keyFrame1X + localTime * (keyFrame2X - keyFrame1X);
					y = keyFrame1Y + localTime * (keyFrame2Y - keyFrame1Y);
				} else {
					// Without keyframes a stationary track skips the interpolator; otherwise the
					// interpolator, if any, reshapes time before the linear blend.
					if ((endX == startX) && (endY == startY)) {
						x = startX;
						y = startY;
					} else {
						if (interpolator != null) {
							time = interpolator.getInterpolation(time);
						}
						x = startX + time * (endX - startX);
						y = startY + time * (endY - startY);
					}
				}
			} else {
				// Path mode maps progress to a distance along the measured path: with pathLength
				// 200 and progress 0.25 the point is 50 units from the start.
				float prPos;
				if (interpolator != null) {
					prPos = interpolator.getInterpolation(time);
				} else {
					prPos = time;
				}
				// Passed through Interpolation.clamp with bounds 0 and pathLength so an
				// interpolator that overshoots below 0 or above 1 is held at the path's ends.
				float dist = Interpolation.clamp(prPos * pathLength, 0, pathLength);
				pathMeasure.getPosTan(dist, pathPosition, pathTangent);
				x = pathPosition[0];
				y = pathPosition[1];
			}
			
			dest[0] = x;
			dest[1] = y;
		}

		/**
		 * Makes the start/end form stationary and drops the interpolator; keyframes and a Path
		 * already set are left in place and still take precedence in getPointAt.
		 */
		public void setPosition(float x, float y) {
			this.startX = this.endX = x;
			this.startY = this.endY = y;
			this.interpolator = null;
		}

		/**
		 * Linear start/end motion; the previous interpolator is cleared, and keyframes or a Path
		 * still take precedence.
		 */
		public void setStartAndEnd(float startX, float startY, float endX, float endY) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			this.interpolator = null;
		}

		public void setPositionAndInterpolator(float startX, float startY, float endX, float endY, Interpolator interpolator) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			this.interpolator = interpolator;
		}
		
		public void setPath(Path path) {
			initPath(path, null);
		}
		
		/**
		 * Switches the track to path mode and measures the length once for reuse by each
		 * getPointAt call; the Path is measured as open because forceClosed is false.
		 */
		public void initPath(Path path, Interpolator interpolator) {
			this.path = path;
			this.interpolator = interpolator;
			this.pathMeasure = new PathMeasure(path, false);
			this.pathLength = pathMeasure.getLength();
			this.pathPosition = new float[2];
			this.pathTangent = new float[2];
		}
	}

	/**
	 * A scalar at a normalized time; its interpolator shapes the segment that ends at it.
	 */
	private static class FloatKeyFrame {
		private float time;
		private float value;
		private Interpolator interpolator;
		
		public FloatKeyFrame(float time, float value, Interpolator interpolator) {
			this.time = time;
			this.value = value;
			this.interpolator = interpolator;
		}
		
		public FloatKeyFrame(FloatKeyFrame other) {
			this.time = other.time;
			this.value = other.value;
			this.interpolator = other.interpolator;
		}
	}
	
	/**
	 * Animated scalar: keyframes take precedence; otherwise values blend from startValue to
	 * endValue, shaped by the optional interpolator.
	 */
	private static class FloatTrack {
		private float startValue;
		private float endValue;
		private Interpolator interpolator;
		private List keyFrames;
		
		public FloatTrack(float valueAlways) {
			setValue(valueAlways);
		}
		
		public FloatTrack(float startValue, float endValue, Interpolator interpolator) {
			set(startValue, endValue, interpolator);
		}
		
		/**
		 * Unlike the position track, a time earlier than the last keyframe is not thrown but
		 * reported and raised to that time, so the list stays sorted for getValueAt; times outside
		 * [0,1] still throw.
		 */
		public void addKeyFrame(float time, float value, Interpolator interpolator) {
			if (time < 0 || time > 1) {
				throw new IllegalArgumentException("Time factor must be in range (0,1) " + time);
			}
			
			if (keyFrames == null) {
				keyFrames = new ArrayList();
			} else {
				FloatKeyFrame lastKeyFrame = (FloatKeyFrame) keyFrames.get(keyFrames.size()-1);
				if (time < lastKeyFrame.time) {
					ReporterHolder.getReporter().report(new IllegalStateException("Time factor " + time + " can not be < last " + lastKeyFrame.time));
					// Example: with the last keyframe at 0.6, a call with time 0.4 is reported and
					// the keyframe is stored at 0.6 instead.
					time = lastKeyFrame.time;
				} else if (time == lastKeyFrame.time) {
					// Equal times are reported with both values for diagnosis, and the keyframe is
					// still appended.
					StringBuilder sb = new StringBuilder();
					sb.append("Time factor " + time + " must be > last " + lastKeyFrame.time);
					if (value == lastKeyFrame.value) {
						sb.append(" Same value [" + value + "]");
					} else {
						sb.append(" Old value [" + lastKeyFrame.value + "] New value [" + value + "]");
					}
					ReporterHolder.getReporter().report(new IllegalStateException(sb.toString()));
				}
			}
			
			keyFrames.add(new FloatKeyFrame(time, value, interpolator));
		}
		
		/**
		 * Copies the keyframe list with new keyframe objects, so keyframes added to or scaled on
		 * the clone do not touch this track; interpolator references are shared.
		 */
		@Override
		public FloatTrack clone() {
			FloatTrack t = new FloatTrack(startValue, endValue, interpolator);
			if (keyFrames != null) {
				t.keyFrames = new ArrayList(keyFrames.size());
				for (Iterator it = keyFrames.iterator(); it.hasNext();) {
					t.keyFrames.add(new FloatKeyFrame((FloatKeyFrame) it.next()));
				}
			}
			return t;
		}

		/**
		 * Same segment search and blend as PositionTrack.getPointAt, for one value. Example with
		 * one keyframe (0.5, 10), endValue 20 and time 0.75: no keyframe is at or after 0.75, so
		 * it blends from 10 at 0.5 to 20 at 1 with local progress 0.5, giving 15.
		 */
		public float getValueAt(float time) {
			float val;
			
			if (keyFrames != null) {
				int low = 0;
				int high = keyFrames.size()-1;
				FloatKeyFrame betweenKeyFrame = null;
				int betweenKeyFrameIndex = -1;
				while (low <= high) {
					int middle = (low + high) / 2;
					FloatKeyFrame middleKeyFrame = (FloatKeyFrame) keyFrames.get(middle);
					
					if (middleKeyFrame.time >= time) {
						high = middle - 1;
						betweenKeyFrameIndex = middle;
						betweenKeyFrame = middleKeyFrame;
					} else {
						low = middle + 1;
					}
				}
				
				float keyFrame1Value;
				float time1;
				float keyFrame2Value;
				float time2;
				Interpolator keyFrame2Interpolator = null;
				
				if (betweenKeyFrame == null) {//between last keyframe and end
					FloatKeyFrame lastKeyFrame = (FloatKeyFrame) keyFrames.get(keyFrames.size()-1);
					keyFrame1Value = lastKeyFrame.value;
					time1 = lastKeyFrame.time;
					keyFrame2Value = endValue;
					time2 = 1;
				} else if (betweenKeyFrameIndex == 0) {//between start and first keyframe
					keyFrame1Value = startValue;
					time1 = 0;
					keyFrame2Value = betweenKeyFrame.value;
					time2 = betweenKeyFrame.time;
					keyFrame2Interpolator = betweenKeyFrame.interpolator;
				} else {//between two key frames
					FloatKeyFrame keyFrame1 = (FloatKeyFrame) keyFrames.get(betweenKeyFrameIndex-1);
					keyFrame1Value = keyFrame1.value;
					time1 = keyFrame1.time;
					
					keyFrame2Value = betweenKeyFrame.value;
					time2 = betweenKeyFrame.time;
					keyFrame2Interpolator = betweenKeyFrame.interpolator;
				}
				
				float localTime = 1;
				if (time2 > time1) {
					localTime = (time - time1) / (time2 - time1);
				}
				if (keyFrame2Interpolator != null) {
					localTime = keyFrame2Interpolator.getInterpolation(localTime);
				}
				val = keyFrame1Value + localTime * (keyFrame2Value - keyFrame1Value);
				
			} else {
				// Equal start and end without keyframes return the value directly, without calling
				// the interpolator.
				if (endValue == startValue) {
					return startValue;
				} else {
					if (interpolator != null) {
						time = interpolator.getInterpolation(time);
					}
					val = startValue + time * (endValue - startValue);
				}
			}
			
			return val;
		}

		/**
		 * True only when start equals end and no keyframe has been added; getMaxScale relies on
		 * it.
		 */
		public boolean isConstant() {
			return startValue == endValue && keyFrames == null;
		}

		/**
		 * Multiplies start, end and every keyframe value by factor; scaleAround uses it on the
		 * width track.
		 */
		public void scale(float factor) {
			startValue *= factor;
			endValue *= factor;
			
			if (keyFrames != null) {
				for (Iterator it = keyFrames.iterator(); it.hasNext();) {
					FloatKeyFrame kf = (FloatKeyFrame) it.next();
					kf.value *= factor;
				}
			}
		}

		public void setValue(float value) {
			 set(value, value, null);
		}
		
		public void setRange(float startValue, float endValue) {
			set(startValue, endValue, null);
		}
		
		/**
		 * Replaces start, end and interpolator but keeps existing keyframes, which still override
		 * them in getValueAt.
		 */
		public void set(float startValue, float endValue, Interpolator interpolator) {
			this.startValue = startValue;
			this.endValue = endValue;
			this.interpolator = interpolator;
		}
	}

	/**
	 * A color matrix at a normalized time; the copy constructor builds a new ColorMatrix so a
	 * cloned track owns its keyframe matrices.
	 */
	private static class ColorMatrixKeyFrame {
		private float time;
		private ColorMatrix matrix;
		private Interpolator interpolator;
		
		public ColorMatrixKeyFrame(float time, ColorMatrix matrix, Interpolator interpolator) {
			this.time = time;
			this.matrix = matrix;
			this.interpolator = interpolator;
		}
		
		public ColorMatrixKeyFrame(ColorMatrixKeyFrame other) {
			this.time = other.time;
			this.matrix = new ColorMatrix(other.matrix);
			this.interpolator = other.interpolator;
		}
	}
	
	/**
	 * Animated Android 4x5 color matrix, blended element by element over its 20 floats; start and
	 * end matrices are held by reference.
	 */
	private static class ColorMatrixTrack {
		private ColorMatrix startMatrix;
		private ColorMatrix endMatrix;
		private Interpolator interpolator;
		private List keyFrames;
		
		public ColorMatrixTrack(ColorMatrix colorMatrixAlways) {
			setMatrix(colorMatrixAlways);
		}
		
		public ColorMatrixTrack(ColorMatrix startMatrix, ColorMatrix endMatrix, Interpolator interpolator) {
			set(startMatrix, endMatrix, interpolator);
		}
		
		/**
		 * The strictest of the three addKeyFrame forms: any time not strictly after the last
		 * keyframe throws IllegalArgumentException.
		 */
		public void addKeyFrame(float time, ColorMatrix matrix, Interpolator interpolator) {
			if (time < 0 || time > 1) {
				throw new IllegalArgumentException("Time factor must be in range (0,1) " + time);
			}
			
			if (keyFrames == null) {
				keyFrames = new ArrayList();
			} else {
				ColorMatrixKeyFrame lastKeyFrame = (ColorMatrixKeyFrame) keyFrames.get(keyFrames.size()-1);
				if (time <= lastKeyFrame.time) {
					throw new IllegalArgumentException("Time factor " + time + " must be > last " + lastKeyFrame.time);
				}
			}
			
			keyFrames.add(new ColorMatrixKeyFrame(time, matrix, interpolator));
		}
		
		@Override
		public ColorMatrixTrack clone() {
			// Start and end matrices are shared with the clone; only keyframe matrices are copied.
			ColorMatrixTrack t = new ColorMatrixTrack(startMatrix, endMatrix, interpolator);
			if (keyFrames != null) {
				t.keyFrames = new ArrayList(keyFrames.size());
				for (Iterator it = keyFrames.iterator(); it.hasNext();) {
					t.keyFrames.add(new ColorMatrixKeyFrame((ColorMatrixKeyFrame) it.next()));
				}
			}
			return t;
		}

		/**
		 * Returns the 20 floats of the matrix at a normalized time, using the same segment search
		 * as FloatTrack.getValueAt. Example without keyframes, start identity, end a matrix whose
		 * first element is 0.5, time 0.5: element 0 becomes 1 + 0.5*(0.5-1) = 0.75.
		 */
		public float[] getMatrixAt(float time) {
			float[] matrix;
			
			if (keyFrames != null) {
				int low = 0;
				int high = keyFrames.size()-1;
				ColorMatrixKeyFrame betweenKeyFrame = null;
				int betweenKeyFrameIndex = -1;
				while (low <= high) {
					int middle = (low + high) / 2;
					ColorMatrixKeyFrame middleKeyFrame = (ColorMatrixKeyFrame) keyFrames.get(middle);
					
					if (middleKeyFrame.time >= time) {
						high = middle - 1;
						betweenKeyFrameIndex = middle;
						betweenKeyFrame = middleKeyFrame;
					} else {
						low = middle + 1;
					}
				}
				
				ColorMatrix kf1Matrix;
				float time1;
				ColorMatrix kf2Matrix;
				float time2;
				Interpolator kf2Interpolator = null;
				
				if (betweenKeyFrame == null) {//between last keyframe and end
					ColorMatrixKeyFrame lastKeyFrame = (ColorMatrixKeyFrame) keyFrames.get(keyFrames.size()-1);
					kf1Matrix = lastKeyFrame.matrix;
					time1 = lastKeyFrame.time;
					kf2Matrix = endMatrix;
					time2 = 1;
				} else if (betweenKeyFrameIndex == 0) {//between start and first keyframe
					kf1Matrix = startMatrix;
					time1 = 0;
					kf2Matrix = betweenKeyFrame.matrix;
					time2 = betweenKeyFrame.time;
					kf2Interpolator = betweenKeyFrame.interpolator;
				} else {//between two key frames
					ColorMatrixKeyFrame keyFrame1 = (ColorMatrixKeyFrame) keyFrames.get(betweenKeyFrameIndex-1);
					kf1Matrix = keyFrame1.matrix;
					time1 = keyFrame1.time;
					
					kf2Matrix = betweenKeyFrame.matrix;
					time2 = betweenKeyFrame.time;
					kf2Interpolator = betweenKeyFrame.interpolator;
				}
				
				float localTime = 1;
				if (time2 > time1) {
					localTime = (time - time1) / (time2 - time1);
				}
				if (kf2Interpolator != null) {
					localTime = kf2Interpolator.getInterpolation(localTime);
				}
				// A new array per call holds the blended values.
				matrix = new float[20];
				float[] kf1ColorArray = kf1Matrix.getArray();
				float[] kf2ColorArray = kf2Matrix.getArray();
				for (int i=0;i<matrix.length;i++){
					float val1 = kf1ColorArray[i];
					float val2 = kf2ColorArray[i];
					matrix[i] = val1 + localTime*(val2-val1);
				}
				
			} else {
				// The constant case returns startMatrix.getArray() instead of building a new
				// array.
				if (isConstant()) {
					return startMatrix.getArray();
				} else {
					if (interpolator != null) {
						time = interpolator.getInterpolation(time);
					}
					matrix = new float[20];
					float[] startColorArray = startMatrix.getArray();
					float[] endColorArray = endMatrix.getArray();
					for (int i=0;i<matrix.length;i++){
						float val1 = startColorArray[i];
						float val2 = endColorArray[i];
						matrix[i] = val1 + time*(val2-val1);
					}
				}
			}
			
			return matrix;
		}

		/**
		 * True when start and end are the same object, or hold equal values with no keyframes.
		 */
		public boolean isConstant() {
			return startMatrix == endMatrix || (Arrays.equals(startMatrix.getArray(),endMatrix.getArray()) && keyFrames == null);
		}

		public void setMatrix(ColorMatrix matrix) {
			 set(matrix, matrix, null);
		}
		
		public void setMatrixRange(ColorMatrix startMatrix, ColorMatrix endMatrix) {
			set(startMatrix, endMatrix, null);
		}
		
		/**
		 * Existing keyframes are kept and still override start and end in getMatrixAt.
		 */
		public void set(ColorMatrix startMatrix, ColorMatrix endMatrix, Interpolator interpolator) {
			this.startMatrix = startMatrix;
			this.endMatrix = endMatrix;
			this.interpolator = interpolator;
		}
	}
	
	/**
	 * Negative frames are raised to 0; endFrame is not checked against startFrame, and toProgress
	 * returns 1 for an empty or reversed range.
	 */
	TimelineLayer(int startFrame, int endFrame) {
		this.startFrame = Math.max(0, startFrame);
		this.endFrame = Math.max(0, endFrame);
	}
	
	/**
	 * Apply the layer transform at the given frame to the given matrix, color matrix and color offset
	 */
	void applyTransform(float[] matrix, float[] colorMatrix, float[] colorOffset, float timeFactor, int frame) {
		// Outside [startFrame, endFrame) the output arrays are left as the caller passed them.
		if (!isActive(frame)) {
			return;
		}

		// Both matrices are reset here; applyColorMatrix then overwrites all 16 color entries.
		Matrix.setIdentityM(matrix, 0);
		Matrix.setIdentityM(colorMatrix, 0);
		
		float normalizedFrame = toProgress(frame);
		
		applyColorMatrix(colorMatrix, colorOffset, normalizedFrame);
		
		//move to the layer position
		
		position.getPointAt(normalizedFrame, positionBuffer);
		
		// android.opengl.Matrix post-multiplies, so the steps below act on vertices in reverse
		// order: x rotation first, then y, then z, then scale, then this translation. The x
		// coordinate is negated while y is passed as is.
		Matrix.translateM(matrix, 0, -positionBuffer[0], positionBuffer[1], 0);
		
		float scaleX = this.scaleX.getValueAt(normalizedFrame);
		// Height factor is the absolute width factor times the scaleY ratio, taken before
		// mirroring so only x flips. Example: scaleX 0.5 and scaleY 2 give factors 0.5 and 1.
		float scaleY = Math.abs(scaleX) * this.scaleY.getValueAt(normalizedFrame);
		
		if (mirrored) {
			scaleX = -scaleX;
		}
		Matrix.scaleM(matrix, 0, scaleX, scaleY, 1);
		
		float rZ = rotationZ.getValueAt(normalizedFrame);
		if (rZ != 0) {
			// A mirrored layer also rotates the other way about z.
			if (mirrored) {
				rZ = -rZ;
			}
			
			// With no pivot a plain rotation about the origin is used; otherwise the rotation is
			// bracketed by opposite translations by the pivot, moving the centre of rotation off
			// the origin.
			if (zPivotX == 0.0f && zPivotY == 0.0f) {
				Matrix.rotateM(matrix, 0, rZ, 0, 0, 1);
			} else {
				Matrix.translateM(matrix, 0, -zPivotX, -zPivotY, 0);
				Matrix.rotateM(matrix, 0, rZ, 0, 0, 1);
				Matrix.translateM(matrix, 0, zPivotX, zPivotY, 0);
			}
		}
		
		float rY = rotationY.getValueAt(normalizedFrame);
		if (rY != 0) {
			Matrix.rotateM(matrix, 0, rY, 0, 1, 0);
		}
		
		float rX = rotationX.getValueAt(normalizedFrame);
		if (rX != 0) {
			// Same pivot bracketing as the z rotation, applied in the y-z plane.
			if (xPivotY == 0.0f && xPivotZ == 0.0f) {
				Matrix.rotateM(matrix, 0, rX, 1, 0, 0);
			} else {
				Matrix.translateM(matrix, 0, 0, -xPivotY, -xPivotZ);
				Matrix.rotateM(matrix, 0, rX, 1, 0, 0);
				Matrix.translateM(matrix, 0, 0, xPivotY, xPivotZ);
			}
		}
		
		// Alpha is clamped to [0,1] and scales colorMatrix[15], the alpha-to-alpha element copied
		// from the color matrix.
		float alphaVal = Interpolation.clamp(alpha.getValueAt(normalizedFrame), 0, 1);
		colorMatrix[15] *= alphaVal;
		
		if (parent != null) {
			// Reset first because parent.applyTransform returns early when the parent is inactive
			// at this frame; the identity then leaves this layer's matrix unchanged.
			Matrix.setIdentityM(childMatrix, 0);
			// Recursive: a parent with its own parent folds that transform in as well, so a chain
			// of any depth is applied.
			parent.applyTransform(childMatrix, childColorMatrix, childColorOffset, timeFactor, frame);
			// multiplyMM needs a result array distinct from its inputs, so this layer's matrix is
			// copied first; the product parent * own applies the parent's transform after this
			// layer's own.
			float[] tempMatrix = Arrays.copyOf(matrix, matrix.length);
			Matrix.multiplyMM(matrix, 0, childMatrix, 0, tempMatrix, 0);
			
			// The parent's alpha is sampled at this layer's progress and multiplied in without
			// clamping.
			float parentAlpha = parent.alpha.getValueAt(normalizedFrame);
			colorMatrix[15] *= parentAlpha;
		}
	}
	
	/**
	 * Converts the row-major 4x5 ColorMatrix, where row r and column c sit at index r*5+c, into a
	 * row-major 4x4 matrix from the first four columns plus a separate offset vector from column
	 * 4. Android's ColorMatrix expresses those translation terms on a 0-255 scale, so dividing by
	 * 256 brings them to roughly 0-1; an offset of 128 becomes 0.5.
	 */
	private void applyColorMatrix(float[] matrix, float[] colorOffset, float normalizedFrame){
		float[] fullColorMatrix = colorMatrix.getMatrixAt(normalizedFrame);
		
		//copy the first 4 columns of the matrix
		matrix[0] = fullColorMatrix[0];
		matrix[1] = fullColorMatrix[1];
		matrix[2] = fullColorMatrix[2];
		matrix[3] = fullColorMatrix[3];

		matrix[4] = fullColorMatrix[5];
		matrix[5] = fullColorMatrix[6];
		matrix[6] = fullColorMatrix[7];
		matrix[7] = fullColorMatrix[8];

		matrix[8] = fullColorMatrix[10];
		matrix[9] = fullColorMatrix[11];
		matrix[10] = fullColorMatrix[12];
		matrix[11] = fullColorMatrix[13];

		matrix[12] = fullColorMatrix[15];
		matrix[13] = fullColorMatrix[16];
		matrix[14] = fullColorMatrix[17];
		matrix[15] = fullColorMatrix[18];
		
		//copy the last column of the matrix as a color offset
		colorOffset[0] = fullColorMatrix[4] / 256;
		colorOffset[1] = fullColorMatrix[9] / 256;
		colorOffset[2] = fullColorMatrix[14] / 256;
		colorOffset[3] = fullColorMatrix[19] / 256;
	}
	
	/**
	 * Sets the height ratio to a constant for this layer and its direct children; scaleX is
	 * untouched, so the height becomes value times the absolute width factor.
	 */
	public TimelineLayer setUniformScale(float value) {
		setScaleY(value,value);
		if (children != null){
			Iterator it=children.iterator();
			while(it.hasNext()){
				TimelineLayer child = (TimelineLayer)it.next();
				child.setScaleY(value,value);
			}
		}
		return this;
	}
	
	
	/**
	 * Sets a start/end height ratio; direct children get the same range set on their own tracks.
	 */
	public TimelineLayer setScaleY(float startScaleY, float endScaleY){
		scaleY.setRange(startScaleY, endScaleY);
		if (children != null){
			Iterator it = children.iterator();
			while(it.hasNext()){
				TimelineLayer child = (TimelineLayer) it.next();
				child.scaleY.setRange(startScaleY, endScaleY);
			}
		}
		return this;
	}
	
	
	/**
	 * Single point through which layer methods add scalar keyframes; the track enforces the [0,1]
	 * range and ordering rules.
	 */
	private static void addKeyFrame(FloatTrack track, float normalizedFrame, float value, Interpolator interpolator) {
		track.addKeyFrame(normalizedFrame, value, interpolator);
	}

	/**
	 * Returns a new TimelineLayer with the same effects, final animation values and color matrix of
	 * this layer, but starting at the given time and with the given duration.
	 * 
	 * Children layers are not copied and the bounds of the layer have to be set again for the 
	 * cloned layer 
	 */
	public TimelineLayer cloneWithRange(int f, int duration) {
		// The shallow Object.clone copies every field; the tracks and lists are then replaced
		// below so the copy does not share them with this layer, while the scratch arrays remain
		// shared.
		TimelineLayer t;
		try {
			t = (TimelineLayer) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);// never happen
		}
		// The new range is stored as given, without the clamp to 0 that the constructor applies; a
		// duration of 0 gives a range in which isActive is always false.
		t.startFrame = f;
		t.endFrame = f + duration;
		t.effectRanges = new ArrayList(effectRanges);
		float[] endPos = new float[2];
		// Each track becomes a constant holding this layer's value at progress 1, so the copy
		// holds the end state of this animation.
		position.getPointAt(1, endPos);
		t.position = new PositionTrack(endPos[0], endPos[1]);		
		t.alpha = new FloatTrack(alpha.getValueAt(1));
		t.rotationX = new FloatTrack(rotationX.getValueAt(1));
		t.xPivotY = xPivotY;
		t.xPivotZ = xPivotZ;
		t.rotationY = new FloatTrack(rotationY.getValueAt(1));
		t.rotationZ = new FloatTrack(rotationZ.getValueAt(1));
		t.zPivotX = zPivotX;
		t.zPivotY = zPivotY;
		t.offset = new FloatTrack(offset.getValueAt(1));
		t.scaleX = new FloatTrack(scaleX.getValueAt(1));
		t.scaleY = new FloatTrack(scaleY.getValueAt(1));
		t.mirrored = mirrored;
		// New lists, but the EffectEntry and EffectRange objects in them are shared with this
		// layer.
		t.effectEntries = new ArrayList(effectEntries);
		t.colorMatrix = new ColorMatrixTrack(new ColorMatrix(colorMatrix.getMatrixAt(1)));
		t.parent = parent;
		t.children = null;
		t.bounds = null;
		
		return t;
	}
	

	/**
	 * Unclamped progress for any time: with frames 10 to 30, time 40 gives 1.5. Equal start and
	 * end frames divide by zero, giving infinity or NaN in float arithmetic.
	 */
	protected float getProgress(long time) {
		return (float) (time - startFrame) / (float) (endFrame - startFrame);
	}

	/**
	 * Gets the preferred size of the layer
	 * @param context the context
	 * @return the preferred size of the layer
	 */
	public abstract float getPreferredSize(Context context);
	
	/**
	 * Linear scan returning the first entry whose start <= time < start + duration, or null when
	 * none matches.
	 */
	public EffectEntry getEffectAt(int time){
		Iterator it = effectEntries.iterator();
		while(it.hasNext()){
			EffectEntry effectEntry = (EffectEntry)it.next();
			if ((effectEntry.getStartFrame() <= time) && ((effectEntry.getStartFrame()+effectEntry.getEffect().getDurationMs()) > time)){
				return effectEntry;
			}
		}
		
		return null;
	}
		
	/**
	 * Returns the ripple of the first range with start <= time <= end, or null when none matches.
	 */
	public RippleType getRippleTypeAt(int time){
		Iterator it = effectRanges.iterator();
		while(it.hasNext()){
			EffectRange effect = (EffectRange)it.next();
			if ((effect.getStart() <= time) && (effect.getEnd() >= time)){
				return effect.getEffect();
			}
		}
		
		return null;
	}
	
	/**
	 * Sampled at clamped progress, so frames before the start or after the end return the first or
	 * last value.
	 */
	public float getAlphaAt(int frame){
		float normalizedFrame = toProgress(frame);
		return alpha.getValueAt(normalizedFrame);
	}
	
	public TimelineLayer getParent(){
		return parent;
	}
	
	RectF getBounds() {
		return bounds;
	}
	
	public int getDuration() {
		return endFrame - startFrame;
	}
	
	/**
	 * Returns the live list, so changes through it affect this layer.
	 */
	public List getEffects(){
		return effectEntries;
	}

	public float getOffsetAt(int frame){
		float normalizedFrame = toProgress(frame);
		return offset.getValueAt(normalizedFrame);
	}
	
	/**
	 * Largest value the width track holds at its stored points: start, end and each keyframe.
	 * Example: start 0.5, end 0.3 and a keyframe at 0.8 give 0.8; interpolator overshoot between
	 * points is not counted.
	 */
	public float getMaxScale(){
		if (scaleX.isConstant()){
			return scaleX.startValue;
		}
		float max = Math.max(scaleX.startValue, scaleX.endValue);
		if (scaleX.keyFrames != null){
			for (Iterator it=scaleX.keyFrames.iterator();it.hasNext();){
				FloatKeyFrame kf = (FloatKeyFrame)it.next();
				if (kf.value > max){
					max = kf.value;
				}
			}
		}
		return max;
	}
	
	/**
	 * Returns the position of the layer at the given frame
	 */
	public Point2 getPositionAt(int frame){
		float normalizedFrame = toProgress(frame);
		float[] coords = new float[2];
		position.getPointAt(normalizedFrame, coords);
		return new Point2(coords[0], coords[1]);
	}
	
	/**
	 * Samples position at an already normalized time, for subclasses that work in progress rather
	 * than frames.
	 */
	protected void fillPosition(float normalizedTime, float[] dest){
		position.getPointAt(normalizedTime, dest);
	}
	
	public int getEndFrame(){
		return endFrame;
	}
	

	public float getRotationXAt(int frame){
		float normalizedTime = toProgress(frame);
		return rotationX.getValueAt(normalizedTime);
	}

	public float getRotationYAt(int frame){
		float normalizedTime = toProgress(frame);
		return rotationY.getValueAt(normalizedTime);
	}

	public float getRotationZAt(int frame){
		float normalizedTime = toProgress(frame);
		return rotationZ.getValueAt(normalizedTime);
	}
	
	public float getScaleXAt(int frame){
		float normalizedTime = toProgress(frame);
		return scaleX.getValueAt(normalizedTime);
	}
	
	protected float getScaleXFor(float normalizedTime){
		return scaleX.getValueAt(normalizedTime);
	}
	
	protected float getScaleYFor(float normalizedTime){
		return scaleY.getValueAt(normalizedTime);
	}
		
	public int getStartFrame() {
		return startFrame;
	}

	/**
	 * Returns true if the layer is active in the given frame (i.e is in the range [startFrame,endFrame)
	 */
	public boolean isActive(long frame) {
		return frame >= startFrame && frame < endFrame;
	}

	/**
	 * Clamped mapping from frame to [0,1]: with frames 10 to 30, frame 20 gives 0.5, frame 5 gives
	 * 0 and frame 35 gives 1. An empty or reversed range always gives 1.
	 */
	private float toProgress(int frame) {
		if (endFrame <= startFrame) {
			return 1;
		}
		
		if (frame <= startFrame) {
			return 0;
		}
		
		if (frame >= endFrame) {
			return 1;
		}
		
		return (float)(frame - startFrame) / (float)(endFrame - startFrame);
	}
	
	/**
	 * Offsets this layer's position and, when asked, each direct child's position track;
	 * grandchildren are not visited.
	 */
	public void translate(float dx, float dy, boolean withChildren) {
		position.offset(dx, dy);
		if (withChildren && children != null){
			Iterator it=children.iterator();
			while(it.hasNext()){
				TimelineLayer child = (TimelineLayer)it.next();
				child.position.offset(dx, dy);
			}
		}
	}
	
	/**
	 * Appends the effect to this layer and, through the recursive call, to every descendant.
	 */
	public void addEffect(MaskTrack effect, int startTime){
		Iterator it = effectEntries.iterator();
		while(it.hasNext()){
			it.next();
		}
		
		effectEntries.add(new EffectEntry(effect, startTime));			
		if (children != null){
			it = children.iterator();
			while(it.hasNext()){
				TimelineLayer child = (TimelineLayer)it.next();
				child.addEffect(effect, startTime);
			}
		}
	}
	
	/**
	 * Changes the size of the layer by a scale factor keeping the same position at (x,y)
	 */
	public void scaleAround(float factor, float x, float y, boolean withChildren) {
		// A factor of 1 would leave every value unchanged.
		if (factor == 1) {
			return;
		}

		// Each point p moves to x - (x - p) * factor, so (x,y) stays fixed. Example: around x 0
		// with factor 2, startX 10 becomes 20; around x 10 it stays 10.
		float startDX = (x - position.startX);
		float startDY = (y - position.startY);
		position.startX = x - startDX*factor;
		position.startY = y - startDY*factor;

		float endDX = (x - position.endX);
		float endDY = (y - position.endY);
		position.endX = x - endDX*factor;
		position.endY = y - endDY*factor;
		
		if (position.keyFrames != null) {
			for (Iterator it=position.keyFrames.iterator();it.hasNext();) {
				PointKeyFrame kf = (PointKeyFrame) it.next();
				float dx = (x - kf.x);
				float dy = (y - kf.y);
				kf.x = x - dx*factor;
				kf.y = y - dy*factor;
			}
		}
		// Only the width factor is scaled; since applyTransform derives the height from the
		// absolute width times the ratio, the height follows.
		scaleX.scale(factor);

		if (withChildren && (children != null)) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				TimelineLayer layer = (TimelineLayer) it.next();
				// Children are scaled around the same point, recursively through all descendants.
				layer.scaleAround(factor, x, y, withChildren);
			}
		}
	}
	
	/**
	 * Adds the range to this layer and recursively to every descendant.
	 */
	public void addEffectRange(RippleType effect, int startFrame, int endFrame){
		effectRanges.add(new EffectRange(effect, startFrame, endFrame));
		if (children != null){
			Iterator it=children.iterator();
			while(it.hasNext()){
				TimelineLayer child = (TimelineLayer)it.next();
				child.addEffectRange(effect, startFrame, endFrame);
			}
		}
	}
	
	/**
	 * Changes the size of the image by a scale factor scaling relative to the origin point
	 */
	public void scaleFromOrigin(float factor, boolean withChildren) {
		scaleAround(factor, 0, 0, withChildren);
	}
	
	/**
	 * Constant alpha for this layer and its direct children; alpha keyframes already added stay
	 * and override it.
	 */
	public TimelineLayer setAlpha(float alphaVal){
		alpha.setValue(alphaVal);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.alpha.setValue(alphaVal);
			}
		}
		return this;
	}
	
	public TimelineLayer setAlphaRange(float startValue, float endValue){
		alpha.setRange(startValue, endValue);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.alpha.setRange(startValue, endValue);
			}
		}
		return this;
	}
	
	/**
	 * Only links this layer to the parent for applyTransform; the parent's children list is not
	 * changed.
	 */
	public void setParent(TimelineLayer layer){
		this.parent = layer;
	}
	
	/**
	 * This layer and each direct child receive the same ColorMatrix object.
	 */
	public void filterColor(ColorMatrix matrix){
		colorMatrix.setMatrix(matrix);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.colorMatrix.setMatrix(matrix);
			}
		}
	}
	
	public TimelineLayer animateAlpha(int frame, float newAlpha){
		return animateAlpha(frame, newAlpha, null);
	}
	
	/**
	 * Adds an alpha keyframe at the frame's clamped progress; direct children receive the same
	 * progress value.
	 */
	public TimelineLayer animateAlpha(int frame, float newAlpha, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		addKeyFrame(alpha, normalizedTime, newAlpha, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.alpha, normalizedTime, newAlpha, interpolator);
			}
		}
		return this;
	}
	
	public void animateColorRange(ColorMatrix startMatrix, ColorMatrix endMatrix) {
		colorMatrix.setMatrixRange(startMatrix, endMatrix);
		if (children != null){
			for(Iterator it = children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.colorMatrix.setMatrixRange(startMatrix, endMatrix);
			}
		}
	}
	
	public TimelineLayer animateColorMatrix(int frame, ColorMatrix newColor){
		return animateColorMatrix(frame, newColor, null);
	}
	
	/**
	 * Like the two-argument form, with an interpolator for the start-to-end blend.
	 */
	public void animateColorRange(ColorMatrix startMatrix, ColorMatrix endMatrix, Interpolator interpolator) {
		colorMatrix.set(startMatrix, endMatrix, interpolator);
		if (children != null){
			for(Iterator it = children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.colorMatrix.set(startMatrix, endMatrix, interpolator);
			}
		}
	}
	
	/**
	 * Throws if the frame's progress is not strictly after the last color keyframe. Children are
	 * updated by calling this method on them, so the change reaches every descendant, each
	 * measuring progress over its own frame range.
	 */
	public TimelineLayer animateColorMatrix(int frame, ColorMatrix newColor, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		colorMatrix.addKeyFrame(normalizedTime, newColor, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.animateColorMatrix(frame, newColor, interpolator);
			}
		}
		return this;
	}
	
	/**
	 * Sets the drawing rectangle of this layer with normalized coordinates.
	 * The drawing rectangle works together with the position and size of the layer.
	 */
	public TimelineLayer setRect(float left, float top, float right, float bottom){
		if (left >= 0){
			int leftCompare = left < 1 ? -1 : left == 1 ? 0 : 1;
		}

		if (top >= 0){
			int topCompare = top < 1 ? -1 : top == 1 ? 0 : 1;
		}

		if (right >= 0 && right <= 1){
			int rightCompare = right > left ? 1 : right == left ? 0 : -1;
		}

		if (bottom >= 0 && bottom <= 1){
			int bottomCompare = bottom > top ? 1 : bottom == top ? 0 : -1;
		}
		
		// The same RectF instance is given to each direct child.
		bounds = new RectF(left, top, right, bottom);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.bounds = bounds;
			}
		}
		
		return this;
	}
	
	public TimelineLayer animateOffset(int frame, float newOffset){
		return animateOffset(frame, newOffset,null);
	}
	/**
	 * Sets the offset value of the layer.
	 */
	public TimelineLayer setOffset(float frontOffset){
		offset.setValue(frontOffset);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.offset.setValue(frontOffset);
			}
		}
		return this;
	}
	
	/**
	 * Offset keyframes follow FloatTrack rules: a progress earlier than the last keyframe is
	 * reported and raised to that keyframe's time.
	 */
	public TimelineLayer animateOffset(int frame, float newOffset, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		addKeyFrame(offset, normalizedTime, newOffset, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.offset, normalizedTime, newOffset, interpolator);
			}
		}
		
		return this;
	}
	
	public TimelineLayer setOffsetRange(float startValue, float endValue) {
		offset.setRange(startValue, endValue);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.offset.setRange(startValue, endValue);
			}
		}
		return this;
	}
	
	public TimelineLayer animatePosition(int frame, float x, float y){
		return animatePosition(frame, x, y, null);
	}
	
	public void setMirrored(boolean isMirrored){
		mirrored = isMirrored;
	}
	
	/**
	 * Position keyframes are stricter than scalar ones: a progress earlier than the last keyframe
	 * throws IllegalArgumentException.
	 */
	public TimelineLayer animatePosition(int frame, float x, float y, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		position.addKeyFrame(normalizedTime, x, y, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.position.addKeyFrame(normalizedTime, x, y, interpolator);
			}
		}
		return this;
	}
	
	/**
	 * Recurses through child.setPosition, so every descendant is moved.
	 */
	public TimelineLayer setPosition(float x, float y) {
		position.setPosition(x, y);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.setPosition(x, y);
			}
		}
		return this;
	}
	
	public TimelineLayer animatePosition(int frame, Point2 p) {
		return animatePosition(frame, p.x, p.y, null);
	}

	public TimelineLayer setPositionBounds(float startX, float startY, float endX, float endY) {
		position.setStartAndEnd(startX, startY, endX, endY);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.setPositionBounds(startX, startY, endX, endY);
			}
		}
		return this;
	}
	
	public TimelineLayer animatePositionBounds(float startX, float startY, float endX, float endY, Interpolator interpolator) {
		position.setPositionAndInterpolator(startX, startY, endX, endY, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.animatePositionBounds(startX, startY, endX, endY, interpolator);
			}
		}
		return this;
	}

	/**
	 * Each descendant is given the same Path object and builds its own measure over it.
	 */
	public TimelineLayer setPositionPath(Path path) {
		position.setPath(path);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.setPositionPath(path);
			}
		}
		return this;
	}

	public TimelineLayer setPositionFrom(Point2 p) {
		return setPosition(p.x, p.y);
	}

	public TimelineLayer animateRotationX(int frame, float newRotation){
		float normalizedTime = toProgress(frame);
		addKeyFrame(rotationX, normalizedTime, newRotation, null);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.rotationX, normalizedTime, newRotation, null);
			}
		}
		return this;
	}
	
	public TimelineLayer animateRotationX(int frame, float newRotation, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		addKeyFrame(rotationX, normalizedTime, newRotation, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.rotationX, normalizedTime, newRotation, interpolator);
			}
		}
		return this;
	}
	
	public TimelineLayer animateRotationY(int frame, float newRotation){
		float normalizedTime = toProgress(frame);
		addKeyFrame(rotationY, normalizedTime, newRotation, null);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.rotationY, normalizedTime, newRotation, null);
			}
		}
		return this;
	}
	
	public TimelineLayer animateRotationY(int frame, float newRotation, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		addKeyFrame(rotationY, normalizedTime, newRotation, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.rotationY, normalizedTime, newRotation, interpolator);
			}
		}
		return this;
	}

	public TimelineLayer setRotationX(float newRotation) {
		rotationX.setValue(newRotation);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.rotationX.setValue(newRotation);
			}
		}
		return this;
	}

	public TimelineLayer animateRotationZ(int frame, float newRotation){
		float normalizedTime = toProgress(frame);
		addKeyFrame(rotationZ, normalizedTime, newRotation, null);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.rotationZ, normalizedTime, newRotation, null);
			}
		}
		return this;
	}
	
	/**
	 * Sets start and end x rotation, in degrees as passed to Matrix.rotateM, for this layer and
	 * its direct children.
	 */
	public TimelineLayer setRotationXOffset(float offset1, float offset2) {
		rotationX.setRange(offset1, offset2);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.rotationX.setRange(offset1, offset2);
			}
		}
		return this;
	}

	public TimelineLayer animateRotationZ(int frame, float newRotation, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		addKeyFrame(rotationZ, normalizedTime, newRotation, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.rotationZ, normalizedTime, newRotation, interpolator);
			}
		}
		return this;
	}
	
	public TimelineLayer setRotationYOffset(float offset1, float offset2) {
		rotationY.setRange(offset1, offset2);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.rotationY.setRange(offset1, offset2);
			}
		}
		return this;
	}

	public TimelineLayer animateScaleX(int frame, float newScale){
		return animateScaleX(frame, newScale, null);
	}
	
	public TimelineLayer setRotationZ(float newRotation) {
		rotationZ.setValue(newRotation);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.rotationZ.setValue(newRotation);
			}
		}
		return this;
	}
	
	public TimelineLayer animateScaleX(int frame, float newScale, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		addKeyFrame(scaleX, normalizedTime, newScale, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.scaleX, normalizedTime, newScale, interpolator);
			}
		}
		return this;
	}

	public TimelineLayer setRotationZOffset(float offset1, float offset2) {
		rotationZ.setRange(offset1, offset2);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.rotationZ.setRange(offset1, offset2);
			}
		}
		return this;
	}

	/**
	 * Sets a start/end z rotation with its interpolator and the pivot used by applyTransform;
	 * direct children get the same values.
	 */
	public TimelineLayer animateRotationZAround(float startRotation, float endRotation, float pivotX, float pivotY, Interpolator interpolator) {
		rotationZ.set(startRotation, endRotation, interpolator);
		zPivotX = pivotX;
		zPivotY = pivotY;
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.rotationZ.set(startRotation, endRotation, interpolator);
				child.zPivotX = pivotX;
				child.zPivotY = pivotY;
			}
		}
		return this;
	}
	
	public TimelineLayer animateScaleY(int frame, float newScale){
		float normalizedTime = toProgress(frame);
		addKeyFrame(scaleY, normalizedTime, newScale, null);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.scaleY, normalizedTime, newScale, null);
			}
		}
		return this;
	}
	
	public TimelineLayer animateScaleY(int frame, float newScale, Interpolator interpolator){
		float normalizedTime = toProgress(frame);
		addKeyFrame(scaleY, normalizedTime, newScale, interpolator);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				addKeyFrame(child.scaleY, normalizedTime, newScale, interpolator);
			}
		}
		return this;
	}

	/**
	 * Also resets the height ratio to 1, so setScaleX(0.3) gives width and height factors of 0.3.
	 */
	public TimelineLayer setScaleX(float scale) {
		scaleX.setValue(scale);
		scaleY.setValue(1);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.scaleX.setValue(scale);
				child.scaleY.setValue(1);
			}
		}
		return this;
	}
	
	public TimelineLayer setScaleXRange(float scale1, float scale2) {
		scaleX.setRange(scale1, scale2);
		scaleY.setValue(1);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.scaleX.setRange(scale1, scale2);
				child.scaleY.setValue(1);
			}
		}
		return this;
	}
	
	/**
	 * Adds the child and overwrites its frame range and geometric tracks with copies of this
	 * layer's current ones; its color matrix, effects and bounds stay as they were, and its parent
	 * field is not set.
	 */
	public void addChild(TimelineLayer child){
		if (children == null){
			children = new ArrayList();
		}
		children.add(child);
		child.startFrame = startFrame;
		child.endFrame = endFrame;
		child.position = position.clone();
		child.alpha = alpha.clone();
		child.offset = offset.clone();
		child.rotationX = rotationX.clone();
		child.xPivotY = xPivotY;
		child.xPivotZ = xPivotZ;
		child.rotationY = rotationY.clone();
		child.rotationZ = rotationZ.clone();
		child.zPivotX = zPivotX;
		child.zPivotY = zPivotY;
		child.scaleX = scaleX.clone();
		child.scaleY = scaleY.clone();
		child.mirrored = mirrored;
	}

	/**
	 * Like setScaleXRange, with an interpolator for the width blend.
	 */
	public TimelineLayer animateScaleXRange(float fromScaleX, float toScaleX, Interpolator interpolator) {
		scaleX.set(fromScaleX, toScaleX, interpolator);
		scaleY.setValue(1);
		if (children != null){
			for(Iterator it=children.iterator();it.hasNext();){
				TimelineLayer child = (TimelineLayer)it.next();
				child.scaleX.set(fromScaleX, toScaleX, interpolator);
				child.scaleY.setValue(1);
			}
		}
		return this;
	}
}
