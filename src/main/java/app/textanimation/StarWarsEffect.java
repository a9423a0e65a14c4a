/*
 * Crawls title lines between the bottom edge and the centre of the frame, tilted back about X and
 * shrinking. Each line is on screen for the same span and starts one step after the previous line.
 * calculateCount gives the number of lines visible at once, which depends only on the aspect
 * ratio. addToTimeline and createSprite both derive the same step from it, so each sprite's
 * lifetime matches its animation window. applyBounds lays out a still arrangement of the first
 * lines and hides the rest.
 */
package app.textanimation;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import geometry.FloatMath;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;

public class StarWarsEffect extends LineTitleRenderer {
  public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

  public StarWarsEffect(int pos) {
    super("star_wars", pos);
  }

  private int calculateCount(int count, float aspectRatio){
    final float stars = 10;
    // 10 divided by the aspect ratio, truncated: 16/9 gives 5, 1 gives 10 and 9/16 gives 17.
    return (int) (stars/aspectRatio);
  }

  @Override
  void addToTimeline(Context context, EffectContext effectContext, VideoTimeline timeline, LineLayout layout, int begin, int duration) {
    float ar = timeline.getAspectRatio();

    final int count = calculateCount(layout.getCount(), ar);

    final float f = duration / (layout.getCount() + count - 1);
    int t = (int) (count * f);

    // The fade is a quarter of a line's window, capped at 500.
    int fade = Math.min(500, t / 4);


    for(LineItem item : layout.getItems()) {
      TimelineLayer textClip = item.getSprite();
      int tstart = (int)(item.getIndex() * f) + begin;
      int tend = tstart + t;
      // Position runs, decelerating, between (0, -1/ar), the bottom edge in frame coordinates, and
      // the centre.
      textClip.animatePositionBounds(0f, -1f/ar, 0f, 0f, decelerateInterpolator);
      // The tilt starts at 20/ar + 60 degrees (71.25 at 16/9) and ends at 60.
      textClip.setRotationXOffset(20f/ar + 60f, 60f);
      float preZoom = textClip.getScaleXAt(textClip.getStartFrame());
      // Horizontal scale goes from 3 to 0.5 times the sprite's scale at its start frame, and
      // vertical scale from 1 to 0.6.
      textClip.setScaleXRange(3f * preZoom, 0.5f * preZoom);
      textClip.setScaleY(1f, 0.6f);
      textClip.setAlpha(0f);
      // Alpha starts at 0, reaches 1 at tstart and holds at 1 through tend - fade.
      textClip.animateAlpha(tstart, 1f);
      textClip.animateAlpha(tend - fade, 1f);
    }
  }

  @Override
  VideoObject createSprite(float aspectRatio, int count, SlideTitle title, Context context, MediaSource image, int begin, int duration, int index, String line) {
    int c = calculateCount(count, aspectRatio);
    // Repeats addToTimeline's step, so the sprite exists from begin + f*index for c*f.
    final float f = duration / (count + c - 1);

    return VideoObject.create(image, begin + (int)(f * index), (int)(c * f));
  }

  @Override
  Placement computeFitMetrics(LineLayout layout, float aspectRatio) {
    int n = calculateCount(layout.getCount(), aspectRatio);
    Placement placement = new Placement(1, n, 1);
    placement.setHorizontalAlign(TextLayout.HorizontalAlign.CENTER, 0);

    placement.setVerticalAlign(TextLayout.VerticalAlign.BOTTOM, -1/aspectRatio);
    return placement;
  }

  @Override
  int getDefaultDuration(SlideTitle title) {
    // Fixed at 600000, whatever the title's line count.
    return 600000;
  }

  @Override
  void applyBounds(Context context, LineLayout layout, EffectContext effectContext, float aspectRatio) {
    int items = calculateCount(layout.getCount(), aspectRatio);
    // The frame height 2/ar is split into one slot per visible line.
    float yGap = 2 * 1/aspectRatio/items;
    for(int i = 0; i < layout.getItems().size(); i++) {
      TimelineLayer textClip = layout.getItems().get(i).getSprite();
      if(textClip != null) {
        if (i < items) {
          float yS = -1f/aspectRatio + (i+0.5f) * yGap;
          float s = 0.5f/aspectRatio;
          float y = -1f/aspectRatio;
          y = FloatMath.map(y, 1f/aspectRatio, yS, s, -1f/aspectRatio);

          textClip.setPosition(0f, y);

          float zoom = FloatMath.map(0, layout.getItems().size(), i, 0.5f, 3f);
          textClip.setScaleX(textClip.getScaleXAt(textClip.getStartFrame()) * zoom);

          textClip.setRotationX(60f);
        } else {
          // Lines beyond the visible count are hidden in the still layout.
          textClip.setAlpha(0f);
        }
      }
    }
  }
}
