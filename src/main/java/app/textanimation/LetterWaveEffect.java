/*
 * Swells each letter's horizontal scale to 1.5 times and back in a staggered wave, while
 * adjustLetters gives the first line a fixed uneven width pattern.
 */
package app.textanimation;

import android.content.Context;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

class LetterWaveEffect extends LetterTitleRenderer {
  public LetterWaveEffect(int defaultDuration) {
    super("letter_wave", defaultDuration);
  }

  @Override
  void addToTimeline(Context context, EffectContext ctx, VideoTimeline tl, LetterLayout layout,
                     int startFrame, int frames) {
    int numLetters = layout.getItems().size();
    // The step is frames/(n+4), at most 200. Letter i starts at startFrame + i*step, peaks at
    // startFrame + (i+1.5)*step and settles at startFrame + (i+3)*step, inside the clip. For
    // example, 2000 frames and 6 letters give step 200, and the last letter runs from 1000 to
    // 1600.
    int padFrames = Math.min(frames / (numLetters + 4), 200);
    int firstF = startFrame + padFrames;
    int peakPadFrames = padFrames / 2;

    for (int i = 0; i < numLetters; i++) {
      int sf = (firstF - padFrames) + i * padFrames;
      int pf = firstF + i * padFrames + peakPadFrames;
      int ef = firstF + (i+2) * padFrames;

      TimelineLayer tlb = layout.getItems().get(i).getSprite();
      float scaleX = tlb.getScaleXAt(startFrame);

      tlb.animateScaleX(sf, scaleX);
      tlb.animateScaleX(pf, scaleX * 1.5f);
      tlb.animateScaleX(ef, scaleX);
    }
  }

  @Override
  void adjustLetters(Context ctx, LetterLayout layout, EffectContext effectCtx, float aspectRatio) {
    int numLetters = layout.getLines()[0].length();

    for (LetterItem item : layout.getItems()) {
      if (item.getLineIndex() == 0) {
        int charIndex = item.getCharIndex();
        TimelineLayer tlb = item.getSprite();
        if ((charIndex == numLetters - 2) || (charIndex == numLetters - 4)){
          tlb.setScaleX(tlb.getScaleXAt(tlb.getStartFrame()) * 1.25f);
        } else if (charIndex == numLetters - 3) {
          tlb.setScaleX(tlb.getScaleXAt(tlb.getStartFrame()) * 1.5f);
        } else {
          tlb.setScaleX(tlb.getScaleXAt(tlb.getStartFrame()) * 0.9f);
        }
      }
    }
  }
}
