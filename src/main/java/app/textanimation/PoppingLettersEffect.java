/*
 * Makes letters flicker in the first half of the clip. Each letter's alpha is keyed through random
 * hide and show cycles separated by a minimum invisible gap. adjustLetters gives about a third of
 * the letters a random static alpha below 1.
 */
package app.textanimation;

import android.content.Context;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

class PoppingLettersEffect extends LetterTitleRenderer {
  public PoppingLettersEffect(int defaultDuration) {
    super("popping_letters", defaultDuration);
  }

  @Override
  void addToTimeline(Context context, EffectContext ctx, VideoTimeline tl, LetterLayout layout,
                     int startFrame, int frames) {
    int totalLetters = layout.getItems().size();

    final int fadeOutTime = (int)(frames * 0.5f);
    // The gap is 10% of the span but at least 500, capped at 30% of the span. For example, 8000
    // frames give a 500 gap, and 2000 frames give 300.
    int minInvisibleFrames = (int) Math.min(Math.max(fadeOutTime * 0.1f, 500),
            fadeOutTime * 0.3f);
    Random r = ctx.getRandom();

    for (int i = 0; i < totalLetters; i++) {
      TimelineLayer tl2 = layout.getItems().get(i).getSprite();

      tl2.animateAlpha(startFrame, 0);

      // Each pass keys 0 at hideTime and 1 at showTime, each at least one gap after the last key
      // plus up to a third of the span, and capped inside the span. Each pass ends on 1. nextInt
      // needs fadeOutTime/3 above zero.
      for (int j = 0; j < fadeOutTime - 2 * minInvisibleFrames;) {
        int hideTime = j + minInvisibleFrames + r.nextInt(fadeOutTime / 3);
        if (hideTime > (fadeOutTime - minInvisibleFrames)) {
          hideTime = fadeOutTime - minInvisibleFrames;
        }

        tl2.animateAlpha(startFrame + hideTime, 0);

        int showTime = hideTime + minInvisibleFrames + r.nextInt(fadeOutTime / 3);
        if (showTime > fadeOutTime) {
          showTime = fadeOutTime;
        }

        tl2.animateAlpha(startFrame + showTime, 1);

        j = showTime;
      }
    }
  }

  @Override
  void adjustLetters(Context ctx, LetterLayout layout, EffectContext effectCtx, float aspectRatio) {
    Random r = effectCtx.getRandom();

    for (LetterItem item : layout.getItems()) {
      TimelineLayer tl = item.getSprite();

      // A draw in [0, 3) is below 1 about a third of the time; the other letters keep their alpha.
      float alpha = r.nextFloat() * 3f;
      if (alpha < 1) {
        tl.setAlpha(alpha);
      }
    }
  }
}
