/*
 * Animates title lines one at a time across a contrasting horizontal strip. The strip slides in to
 * the centre, each line slides in from alternating sides, holds, and slides out, and then the
 * strip leaves. addToTimeline derives every timing from the duration and the line count. It
 * inserts the strip layers beside the existing line sprites, finding them by their timeline index,
 * so those sprites must already be in the timeline. drawBackground paints a still version of the
 * same strip, and applyBounds leaves only the first line visible in the resting layout.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.PathImage;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;

public class SideLinesEffect extends LineTitleRenderer {
  /**
   * The decelerating interpolator eases the strip and each line into the centre; the accelerating
   * one speeds the strip out at the end.
   */
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

  public SideLinesEffect(int pos) {
    super("side_lines", pos);
  }

  private int contrastingColor(EffectContext effectContext) {
    // Reduces the title colour to a grey level read from its low byte; below 96 (dark text) the
    // strip is white, otherwise black.
    return (ThemeUtils.toGrayscale(getColor(effectContext)) & 0xff) < 96 ? Color.WHITE : Color.BLACK;
  }

  @Override
  void addToTimeline(Context context, EffectContext effectContext, VideoTimeline timeline, LineTitleRenderer.LineLayout layout, int begin, int duration) {
    // The layout needs at least one item, because itemCount divides the timings below and the
    // first and last sprites are read.
    int itemCount = layout.getItems().size();
    final float fractionForText = 0.6f;

    // 60% of the duration is for lines at rest, capped at 2500 per line, and the other 40% is
    // split into 2*itemCount+2 sliding buffers. Example: duration 10000 with two items gives
    // textDuration 6000, scrollDuration 2500, bufferTime 666, pad 1332 and totalDuration 1332 +
    // 2*3832 = 8996, which never exceeds duration.
    int textDuration = (int) (duration * fractionForText);
    int scrollDuration = Math.min(textDuration / itemCount, 2500);
    int bufferTime = (duration - textDuration) / (2 * itemCount + 2);
    int pad = 2 * bufferTime;
    // Two end buffers for the strip, plus an entry buffer, a hold and an exit buffer per item; the
    // item loop below ends exactly bufferTime before totalDuration.
    int totalDuration = pad + (pad + scrollDuration) * itemCount;

    LineItem largestItem = layout.getLargestItem(context);
    // The widest line's width sets the bar thickness: the path's half height is 1/strip2Relation,
    // so a width of 4 gives a bar from -0.25 to 0.25.
    final float strip2Relation = largestItem.getWidth();

    // The strip is 5% wider than the widest line's horizontal scale at begin.
    final float stripScale = largestItem.getSprite().getScaleXAt(begin) * 1.05f;

    VideoObject firstItemObj = layout.getItems().get(0).getSprite();
    VideoObject lastItemObj = layout.getItems().get(itemCount - 1).getSprite();

    // Placed at the first sprite's index, with the colour layer one past the last sprite's index,
    // so these layers bracket the line sprites in the timeline's order.
    TimelineLayer underlyingClip = timeline.insertMovieClipAt(timeline.indexOfClip(firstItemObj), begin, totalDuration);
    underlyingClip.setScaleX(stripScale);
    underlyingClip.setUniformScale(3f);

    timeline.insertColorClipAt(timeline.indexOfClip(lastItemObj) + 1, begin, totalDuration);

    Path hLine = new Path();
    final float hLineHalfWidth = 1f / strip2Relation;
    hLine.moveTo(-1, -hLineHalfWidth);
    hLine.lineTo(1, -hLineHalfWidth);
    hLine.lineTo(1, hLineHalfWidth);
    hLine.lineTo(-1, hLineHalfWidth);
    hLine.close();
    int colour = contrastingColor(effectContext);
    PathImage selector = new PathImage(hLine, strip2Relation, colour);
    // The strip also goes at the first sprite's index; its 0.7 alpha matches the 178 that
    // drawBackground uses.
    TimelineLayer scrollingLinesClip = timeline.insertSourceClip(timeline.indexOfClip(firstItemObj), selector, begin, totalDuration);
    scrollingLinesClip.setScaleX(stripScale);
    scrollingLinesClip.setAlpha(0.7f);

    final float xr = 2f;
    final float yr = 0.0f;
    // x = ±2 lies outside the frame, since drawLayers maps only -1..1 onto the canvas width, so
    // the strip starts and ends off-screen.
    scrollingLinesClip.setPositionBounds(-xr, yr, xr, yr);

    // The strip decelerates to the centre by begin+bufferTime, holds until bufferTime before the
    // end, then accelerates off to x = 2 at begin+totalDuration.
    scrollingLinesClip.animatePosition(begin + bufferTime, 0f, yr, decelerateInterpolator);
    scrollingLinesClip.animatePosition(begin + totalDuration - bufferTime, 0f, yr);
    scrollingLinesClip.animatePosition(begin + totalDuration, xr, yr, accelerateInterpolator);


    // from walks the timeline per item through entry buffer, hold and exit buffer; down flips
    // after each item, so the items alternate sides.
    int from = bufferTime;
    boolean down = false;
    for (LineItem item : layout.getItems()) {
      TimelineLayer textClip = item.getSprite();

      // Overrides the resting state left by applyBounds, so every item starts centred and hidden.
      textClip.setPosition(0f, 0f);
      textClip.setAlpha(0);

      int itemAppearanceDuration = scrollDuration;
      // Alpha jumps to 1 one unit after the entry keyframe and back to 0 in the last unit of the
      // exit, so the item is invisible outside its slot.
      textClip.animateAlpha(begin + from, 0.0f);
      textClip.animateAlpha(begin + from + 1, 1.0f);
      // Even items enter from the left (-2) and leave to the right; odd items do the reverse.
      textClip.animatePosition(begin + from, down ? xr : -xr, 0f);
      from += bufferTime;
      textClip.animatePosition(begin + from, 0f, 0f, decelerateInterpolator);
      from += itemAppearanceDuration;
      textClip.animatePosition(begin + from, 0f, 0f);
      from += bufferTime;
      textClip.animatePosition(begin + from, down ? -xr : xr, 0f);
      textClip.animateAlpha(begin + from - 1, 1.0f);
      textClip.animateAlpha(begin + from, 0.0f);

      down = !down;
    }
  }

  @Override
  VideoObject createSprite(float aspectRatio, int count, SlideTitle title, Context context, MediaSource image, int begin, int duration, int index, String line) {
    return super.createSprite(aspectRatio, count, title, context, image, begin, duration, index, line);
  }

  @Override
  void drawBackground(Context context, LineLayout layout, EffectContext effectContext, Canvas canvas) {
    LineItem largestItem = layout.getLargestItem(context);
    final float strip2Relation = largestItem.getWidth();

    // The still strip samples the largest item's scale at frame 0 rather than at begin.
    final float stripScale = largestItem.getSprite().getScaleXAt(0) * 1.05f;

    int colour = contrastingColor(effectContext);
    Paint colourPaint = new Paint();
    colourPaint.setStyle(Paint.Style.FILL);
    colourPaint.setColor(colour);
    // 178 is about 0.7 of 255, matching the animated strip's alpha.
    colourPaint.setAlpha(178);

    float cx = canvas.getWidth() / 2;
    float cy = canvas.getHeight() / 2;

    // s is the strip's half width in pixels, and y = s/strip2Relation keeps the animated path's
    // thickness-to-width ratio; canvas width 1000, stripScale 0.84 and a widest line of 4 give s
    // 420 and y 105.
    float s = stripScale * canvas.getWidth() / 2f;
    float y = s / strip2Relation;

    canvas.drawRect(cx - s, cy - y, cx + s, cy + y, colourPaint);
  }

  @Override
  Placement computeFitMetrics(LineLayout layout, float aspectRatio) {
    Placement placement = new Placement(0.7f, 1, 0.3f);
    placement.setHorizontalAlign(TextLayout.HorizontalAlign.CENTER, 0);
    placement.setVerticalAlign(TextLayout.VerticalAlign.CENTER, 0);
    return placement;
  }

  @Override
  int getDefaultDuration(SlideTitle title) {
    String[] text = SlideEffect.splitLines(title);
    // Allows 2500 per line plus 40%, unless the superclass default is larger; 3 lines give 10500,
    // whose 60% share in addToTimeline leaves 2100 per line.
    int textDur = 2500 * text.length;
    float essentials = 1.4f;
    return Math.max(super.getDefaultDuration(title), (int) (textDur * essentials));
  }

  @Override
  void applyBounds(Context context, LineLayout layout, EffectContext effectContext, float aspectRatio) {
    // Only the first line is shown, centred; the others stay hidden until addToTimeline animates
    // them.
    boolean first = true;
    for(LineItem item : layout.getItems()){
      TimelineLayer textClip = item.getSprite();
      if (first) {
        textClip.setPosition(0f, 0f);
        first = false;
      } else {
        textClip.setAlpha(0);
      }
    }
  }
}
