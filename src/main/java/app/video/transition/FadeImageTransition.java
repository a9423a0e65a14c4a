/*
 * Works like the colour fade, but the middle image is a named content item whose photo file is
 * decoded from app storage and scaled against the timeline's aspect. When a ripple type is set,
 * the image ripples for the whole transition. The entering clip then ripples over its second half,
 * with its offset animated from 1 to 0. The duration is a third of the slowdown capped at 3000,
 * and the prelude is half of that.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.content.ContentRepository;
import app.ids.EffectResources;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TimelineLayer.RippleType;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class FadeImageTransition extends Transition {
  public static FadeImageTransition FLAG_USA = new FadeImageTransition("fadeImageFlagUse", EffectResources.transitionFadeImageFlag, "usa_content_flag", RippleType.RIPPLE);

  private String imageName;
  private RippleType ripple;

  private FadeImageTransition(String name, int resourceId, String imageName, RippleType rippleType) {
    super(name, resourceId);
    this.imageName = imageName;
    this.ripple = rippleType;

    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);
  }

  private int durationFor(int slowdown) {
    return FloatMath.min(3000, (int) (.33f * slowdown));
  }

  @Override
  public void apply(final Context context, final VideoTimeline videoTimeline, final TimelineLayer exitingMediaClip, final TimelineLayer enteringMediaClip, final int slowdown, final int aspectRatioIndex, final Random rand) {
    AssetUri assetUri = ContentRepository.getInstance(context).getItem(imageName).getAssetUri();
    assetUri.isExternal();
    Bitmap bitmap = BitmapFactory.decodeFile(AppStoragePaths.getPhotoFile(context, assetUri));

    // Slowdown 3000 gives 990 and a midpoint of 495.
    int duration = durationFor(slowdown);

    int midDuration = duration / 2;
    int transitionIndex = enteringMediaClip.getStartFrame();
    TimelineLayer flagImage = videoTimeline.addBitmapClip(bitmap, transitionIndex, duration);
    flagImage.setScaleX(1f);
    // Ratio of image aspect to timeline aspect: a 1.9 image on a 1.778 timeline gives about 1.07.
    float uniformScale = ((float) bitmap.getWidth() / (float) bitmap.getHeight()) / videoTimeline.getAspectRatio();
    flagImage.setUniformScale(uniformScale);
    flagImage.setAlpha(0f);
    if (ripple != null) {
      // The ripple runs across the full image clip, with the offset starting at 1.
      flagImage.addEffectRange(RippleType.RIPPLE, transitionIndex, transitionIndex + duration);
      flagImage.setOffset(1f);
    }

    // The image goes from alpha 0 to 1 by the midpoint, while the entering clip stays hidden until
    // one step after it.
    flagImage.animateAlpha(midDuration + transitionIndex, 1f);

    enteringMediaClip.animateAlpha(transitionIndex, 0f);
    enteringMediaClip.animateAlpha(midDuration + transitionIndex, 0f);
    enteringMediaClip.animateAlpha(midDuration + transitionIndex + 1, 1f);
    if (ripple != null) {
      // The entering clip ripples from the midpoint to the end, and its offset is animated from 1
      // down to 0 over that span.
      enteringMediaClip.addEffectRange(RippleType.RIPPLE, midDuration + transitionIndex, duration + transitionIndex);
      enteringMediaClip.setOffsetRange(1f, 0f);
      enteringMediaClip.animateOffset(midDuration + transitionIndex, 1f);
      enteringMediaClip.animateOffset(duration + transitionIndex, 0f);
    }
  }

  @Override
  public int getDuration(int slowdown) {
    // Unlike the colour fade, the main duration is the full length and only the prelude is halved,
    // for example 990 and 495.
    return durationFor(slowdown);
  }

  @Override
  public int getPreludeDuration(int slowdown) {
    return durationFor(slowdown) / 2;
  }
}
