/*
 * Animates a title letter by letter. Each letter fades in at a staggered frame, holds, and then
 * fades out in the same order. Thirteen faint decoration copies of random letters flash three
 * times over each letter as it enters and leaves. adjustLetters trims the layout to a shown subset
 * and stacks two rotated extra letters on the last shown one. addToTimeline then keys every sprite
 * left in the layout, using one frame step, deltaF, derived from the clip length and the letter
 * count.
 */
package app.textanimation;

import android.content.Context;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

import geometry.FloatMath;
import geometry.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class InfinityEffect extends LetterTitleRenderer {
  public InfinityEffect(int defaultDuration) {
    super("infinity", defaultDuration);
  }

  /**
   * Keys one flash from startFrame to startFrame + 2*dur - 1. Alpha goes 0, 0.75, then 1 at
   * startFrame + dur, and falls back to 0. Rotation holds one random multiple of 90 degrees, and
   * position stays at positionObject's start-frame point. For example, startFrame 1000 and dur 50
   * give alpha keys at 1000, 1025, 1050, 1074 and 1099.
   */
  private static void keyframeBump(VideoObject o, VideoObject positionObject,
                                   int startFrame, int dur, Random random) {
    int endFrame = startFrame + dur;
    int newEndFrame = endFrame + dur - 1;

    //animating alpha
    o.animateAlpha(startFrame, 0);
    o.animateAlpha((startFrame + endFrame) / 2, 0.75f);
    o.animateAlpha(endFrame, 1f);
    o.animateAlpha((endFrame + newEndFrame) / 2, 0.75f);
    o.animateAlpha(newEndFrame, 0);

    //rotating
    float angle = ((int)(random.nextFloat() * 4)) * 90;
    o.animateRotationZ(startFrame, angle);
    o.animateRotationZ(newEndFrame, angle);

    Point2 p = positionObject.getPositionAt(positionObject.getStartFrame());
    o.animatePosition(startFrame, p);
    o.animatePosition(newEndFrame, p);
  }

  @Override
  void addToTimeline(Context context, EffectContext ctx, VideoTimeline tl, LetterLayout layout,
                     int startFrame, int frames) {
    int numLetters = layout.getItems().size();

    // The lead-in is a tenth of the clip (at most 500) and the outro a twenty-fifth (at most 200).
    // The rest is split into 2n + 6 steps of at most 300. For example, 5000 frames and 5 letters
    // give 500, 200 and 4300/16 = 268, so endStillF is startFrame + 2924 and the last letter fades
    // out by startFrame + 4063.
    int transitionFrames = (int) Math.min(500, frames / 10);
    int outroFrames = (int) Math.min(200, frames / 25);
    int contentFramesToShow = frames - transitionFrames - outroFrames;

    int totalFrames = numLetters * 2 + 6;
    int deltaF = Math.min(300, contentFramesToShow / totalFrames);
    int endStillF = startFrame + frames - outroFrames - (2 + numLetters) * deltaF;

    final float rtc = 0.25f;

    List<VideoObject> decorations = new ArrayList<VideoObject>();
    Random random = ctx.getRandom();

    // The clamp keeps the index in range. The copies are reused round-robin through di, so one
    // copy can carry keys from several flashes.
    for (int i = 0; i < 13; i++) {
      int letterIndex = FloatMath.clampInt((int) (random.nextFloat() * numLetters), 0, numLetters - 1);
      VideoObject letter = layout.getItems().get(letterIndex).getSprite();
      VideoObject tlb = tl.addSourceClip(letter.getSource(), startFrame, frames);
      tlb.setAlpha(0);
      tlb.setScaleX(letter.getScaleXAt(startFrame));

      decorations.add(tlb);
    }
    int di = 0;

    // A flash lasts a quarter step. With steps under 84 frames, rtf is 20 or less and no flashes
    // are keyed.
    int rtf = (int) (deltaF * rtc);

    for (int i = 0; i < numLetters; i++) {
      VideoObject letter = layout.getItems().get(i).getSprite();

      int sf = startFrame + transitionFrames + i * deltaF;
      int ef = endStillF + i * deltaF;

      if (rtf > 20) {
        // Starts three overlapping flashes at sf - 2*rtf, sf - rtf and sf, each taking the next
        // copy.
        for (int j = 2; j >= 0; j--) {
          VideoObject o = decorations.get(di);
          di++;
          di %= decorations.size();

          keyframeBump(o, letter, sf - rtf * j, rtf, random);
        }
      }

      //animate letter
      letter.setAlphaRange(0, 0);
      letter.animateAlpha(sf - rtf, 0);
      letter.animateAlpha(sf, 1);
      letter.animateAlpha(ef, 1);
      letter.animateAlpha(ef + rtf, 0);

      di++;
      di %= decorations.size();
    }

    if (rtf > 20) {
      for (int i = 0; i < numLetters; i++) {
        VideoObject letter = layout.getItems().get(i).getSprite();

        int ef = endStillF + i * deltaF;

        for (int j = 2; j >= 0; j--) {
          VideoObject o = decorations.get(di);
          di++;
          di %= decorations.size();

          // Exit flashes start at ef, ef - rtf and ef - 2*rtf.
          int sf = ef + rtf * (j - 2);

          keyframeBump(o, letter, sf, rtf, random);
        }
      }
    }
  }

  @Override
  void adjustLetters(Context ctx, LetterLayout layout, EffectContext effectCtx, float aspectRatio) {
    List<LetterItem> removedItems = new ArrayList<LetterItem>();
    List<LetterItem> items = layout.getItems();

    // Keeps half of a single line, or the whole first line plus half of the second, rounding down
    // and ignoring further lines. For example, one eight-letter line keeps four.
    int totalShownLetters = 0;
    if (layout.getLines().length == 0) {
      return;
    } else if (layout.getLines().length == 1) {
      totalShownLetters = layout.getLines()[0].length() / 2;
    } else {
      totalShownLetters = layout.getLines()[0].length() + layout.getLines()[1].length() / 2;
    }

    // Takes trailing items off the list getItems returns, so removedItems starts with the last
    // item.
    while (items.size() > totalShownLetters) {
      LetterItem item = items.remove(items.size() - 1);
      removedItems.add(item);
    }

    // When more than two letters were dropped, the last two initial letters come back stacked on
    // the last shown letter, rotated 90 and 180 degrees, and that letter drops to half alpha. For
    // example, eight letters end as six items.
    if ((items.size() > 0) & (removedItems.size() > 2)) {
      LetterItem lastShownLetter = items.get(items.size() - 1);
      TimelineLayer tl = lastShownLetter.getSprite();
      Point2 p = tl.getPositionAt(tl.getStartFrame());

      tl.setAlpha(0.5f);

      LetterItem item1 = removedItems.get(0);
      TimelineLayer tl1 = item1.getSprite();
      items.add(item1);
      tl1.setRotationZ(90);
      tl1.setAlpha(0.75f);
      tl1.setPositionFrom(p);

      LetterItem item2 = removedItems.get(1);
      TimelineLayer tl2 = item2.getSprite();
      items.add(item2);
      tl2.setRotationZ(180);
      tl2.setAlpha(1);
      tl2.setPositionFrom(p);
    }
  }
}
