/*
 * Lays title letters along a closed circle or heart path and moves them around it. buildPath
 * flattens all lines into one strip, gives each letter a distance along it, and maps the strip
 * onto the measured path. adjustLetters places each sprite at its point and tangent angle.
 * addToTimeline keys a move from the layout onto the path, then travel around it. The first line's
 * text direction sets the line order and travel direction.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.PathData;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;

import geometry.FloatMath;
import geometry.Point2;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

public class ShapeEffect extends LetterTitleRenderer {
  private static final Interpolator easeOut = new DecelerateInterpolator();
  public enum ShapeType {
    CIRCLE, HEART,
  }

  private ShapeType shape;

  /**
   * Offsets are per-letter strip distances in the order of items. length is the ratio that turns
   * them into path distances, and scale is the letter scale after fitting.
   */
  static class PathLayout {
    Path path;
    PathMeasure measure;
    float length;
    List<LetterItem> items;
    float[] offsets;
    float scale;
    boolean rightToLeft;
  }

  public ShapeEffect(ShapeType shape, int defaultDuration) {
    super("shape_" + shape.name(), defaultDuration);
    this.shape = shape;
  }

  private PathLayout buildPath(float aspectRatio, LetterLayout layout) {
    float path_length = 0;

    final float[] minXs = new float[layout.getLines().length];
    for (int i = 0; i < minXs.length; i++) {
      minXs[i] = Float.MAX_VALUE;
    }

    // Finds the leftmost start x of each line, so positions within a line start at 0.
    for (LetterItem item : layout.getItems()) {
      TimelineLayer tl = item.getSprite();
      float x = tl.getPositionAt(tl.getStartFrame()).x;

      int lineIndex = item.getLineIndex();
      minXs[lineIndex] = Math.min(minXs[lineIndex], x);
    }

    float[] offsets = new float[layout.getItems().size()];

    TimelineLayer firstTl = layout.getItems().get(0).getSprite();
    float scaleX1 = firstTl.getScaleXAt(firstTl.getStartFrame());
    int offset_index = 0;

    List<LetterItem> items = layout.getItems();
    // When the first line reads right to left, letters are grouped last line first, keeping
    // getItems order within each line.
    Bidi bidi = new Bidi(layout.getLines()[0], Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    boolean rightToLeft = bidi.isRightToLeft();
    if (rightToLeft) {
      items = new ArrayList<LetterItem>();
      for (int l = layout.getLines().length - 1; l >= 0; l--) {
        for (LetterItem item : layout.getItems()) {
          if (item.getLineIndex() == l) {
            items.add(item);
          }
        }
      }
    }

    int lastIndex = -1;
    float lineLen = 0;
    float maxLineLen = 0;
    // Joins the lines into one strip, adding the first letter's scale before each line and after
    // the last. For example, scale 0.1 with lines at 0, 0.1, 0.2 and 0, 0.1 gives offsets 0.1 to
    // 0.5 and a strip of 0.6.
    for (LetterItem item : items) {
      int lineIndex = item.getLineIndex();
      TimelineLayer tl = item.getSprite();
      float x = tl.getPositionAt(tl.getStartFrame()).x - minXs[lineIndex];

      if (lineIndex != lastIndex) {
        path_length += maxLineLen;
        maxLineLen = x;
        path_length += scaleX1;
        lastIndex = lineIndex;
      } else {
        maxLineLen = Math.max(maxLineLen, x);
      }

      offsets[offset_index++] = path_length + x;
    }
    path_length += maxLineLen;
    path_length += scaleX1;

    Path path = new Path();
    switch (shape) {
      case CIRCLE:
        // The radius is 0.6, divided by aspectRatio when that exceeds 1. The arc sweeps just short
        // of a full turn from 180 degrees and is then closed.
        float radius = 0.6f * Math.min(1, 1 / aspectRatio);
        path.addArc(new RectF(-radius, -radius, radius, radius), 180, -359.9f);
        path.close();
        break;
      case HEART:
        float heartScale = 0.7f * Math.min(1, 1 / aspectRatio) * 2;
        // Scales the parsed outline uniformly and negates y, flipping it vertically.
        path = PathData.parse("M -0.247 -0.41C -0.325 -0.403 -0.404 -0.354 -0.444 -0.287C -0.5 -0.192 -0.494 -0.085 -0.426 0.014C -0.407 0.042 -0.178 0.321 -0.157 0.342C -0.105 0.394 -0.027 0.416 0.041 0.398C 0.063 0.392 0.096 0.375 0.116 0.36C 0.136 0.346 0.409 0.043 0.434 0.009C 0.47 -0.041 0.486 -0.081 0.491 -0.13C 0.5 -0.215 0.46 -0.305 0.39 -0.358C 0.338 -0.398 0.273 -0.416 0.209 -0.41C 0.152 -0.405 0.111 -0.388 0.061 -0.349C 0.03 -0.325 0.018 -0.317 0.005 -0.317C -0.007 -0.317 -0.019 -0.325 -0.05 -0.349C -0.062 -0.358 -0.081 -0.371 -0.091 -0.377C -0.135 -0.403 -0.193 -0.415 -0.247 -0.41Z").scale(heartScale, -heartScale).toPath();
        break;
    }

    PathMeasure measure = new PathMeasure(path, false);
    float l = measure.getLength();
    float ratio = l / path_length;

    PathLayout result = new PathLayout();
    result.path = path;
    result.measure = measure;
    result.items = items;
    result.offsets = offsets;
    // Letters shrink by the ratio only when the path is shorter than the strip.
    result.scale = scaleX1 * FloatMath.min(1, ratio);
    result.length = ratio;
    result.rightToLeft = rightToLeft;

    return result;
  }

  @Override
  void addToTimeline(Context context, EffectContext ctx, VideoTimeline tl, LetterLayout layout,
                     int startFrame, int frames) {
    float aspectRatio = tl.getAspectRatio();

    PathLayout path = buildPath(aspectRatio, layout);
    float pathLength = path.measure.getLength();

    // Letters hold for 100 frames per letter (at most 30%), move onto the path over finalF (20%,
    // at most 300), then travel to the clip end. For example, 4000 frames with 8 letters give a
    // hold of 800, arrival at startFrame + 1100, and travel to startFrame + 4000.
    int deltaF = layout.getItems().size() * 100;
    int initialF = FloatMath.min(deltaF, (int) (frames * 0.3f));
    int finalF = FloatMath.min(300, (int) (frames * 0.2f));
    int middleF = frames - initialF - finalF;

    int finalStartFrame = startFrame + frames;
    int middleStartFrame = startFrame + initialF;
    int initialEndFrame = middleStartFrame + finalF;

    float[] pos = new float[2];
    float[] tan = new float[2];
    float tangentDegrees = 0;

    List<LetterItem> letterItems = path.items;
    TimelineLayer firstTl = layout.getItems().get(0).getSprite();
    float scaleX1 = firstTl.getScaleXAt(firstTl.getStartFrame());

    for (int i = 0; i < letterItems.size(); i++) {
      TimelineLayer tll = letterItems.get(i).getSprite();

      Point2 p = tll.getPositionAt(tll.getStartFrame());
      tll.animatePosition(middleStartFrame, p.x, p.y);
      tll.animateRotationZ(middleStartFrame, 0);
      tll.animateScaleX(middleStartFrame, scaleX1);

      float startPathOffset = path.offsets[i] * path.length;
      float pathOffset = startPathOffset;
      path.measure.getPosTan(pathOffset, pos, tan);
      tangentDegrees = (float)-Math.toDegrees(Math.atan2(tan[1], tan[0]));

      tll.animatePosition(initialEndFrame, pos[0], pos[1], easeOut);
      tll.animateRotationZ(initialEndFrame, tangentDegrees);
      tll.animateScaleX(initialEndFrame, path.scale);

      tll.animateScaleX(finalStartFrame, path.scale);

      // letters travel along the path with one keyframe every 16 frames
      final int deltaT = 16;
      // Travel covers 0.2 of the path per 1000 middle frames in steps of 16 frames. For example,
      // middleF 2900 gives 181 steps totalling 0.58 of the path. Offsets wrap at either end and
      // run backwards for right-to-left text.
      final float deltaI = (middleF / 1000f) * pathLength * 0.2f;
      int numIterations = middleF / deltaT;
      final float delta = deltaI / numIterations;
      int f = 0;
      for (int j = 1; j < numIterations; j++) {
        f = initialEndFrame + j * deltaT;
        if (path.rightToLeft) {
          pathOffset -= delta;
          if (pathOffset < 0) {
            pathOffset += pathLength;
          }
        } else {
          pathOffset += delta;
          if (pathOffset > pathLength) {
            pathOffset -= pathLength;
          }
        }
        path.measure.getPosTan(pathOffset, pos, tan);

        float newTangentDegrees = (float) -Math.toDegrees(Math.atan2(tan[1], tan[0]));
        float deltaTangentDegrees = tangentDegrees - newTangentDegrees;
        // Shifts the new angle by a full turn when it jumps more than 180 degrees, so the rotation
        // keys do not spin the long way round.
        if (deltaTangentDegrees > 180) {
          newTangentDegrees += 360;
        } else if (deltaTangentDegrees < -180) {
          newTangentDegrees -= 360;
        }
        tangentDegrees = newTangentDegrees;

        tll.animatePosition(f, pos[0], pos[1], easeOut);
        tll.animateRotationZ(f, tangentDegrees);
      }

      // Adds a hold key at the clip end when the last step falls short, including when middleF
      // under 16 leaves the loop empty.
      if (f < finalStartFrame) {
        tll.animatePosition(finalStartFrame, pos[0], pos[1]);
        tll.animateRotationZ(finalStartFrame, tangentDegrees);
      }
    }
  }

  @Override
  int getDefaultDuration(SlideTitle title) {
    // Allows 250 frames per character; for example, 12 characters give 3000.
    return title.getText().length() * 1000 / 4;
  }

  @Override
  void adjustLetters(Context ctx, LetterLayout layout, EffectContext effectCtx, float aspectRatio) {

    // Places each letter where addToTimeline's move onto the path ends.
    PathLayout path = buildPath(aspectRatio, layout);
    float[] pos = new float[2];
    float[] tan = new float[2];

    List<LetterItem> letterItems = path.items;
    for (int i = 0; i < letterItems.size(); i++) {
      TimelineLayer tll = letterItems.get(i).getSprite();

      float startPathOffset = path.offsets[i] * path.length;
      float pathOffset = startPathOffset;
      path.measure.getPosTan(pathOffset, pos, tan);

      float tangentDegrees = (float)-Math.toDegrees(Math.atan2(tan[1], tan[0]));

      tll.setPosition(pos[0], pos[1]);
      tll.setRotationZ(tangentDegrees);
      tll.setScaleX(path.scale);
    }
  }
}
