/*
 * Keys a fall-in, rest and fall-out path onto each letter sprite, staggered by line and character
 * index. addToTimeline reads each sprite's laid-out position and scale as the rest pose. It holds
 * the letter at an entry pose with random x jitter and rotation, eases it to the rest pose with a
 * short width squash, then eases it to an exit pose. adjustLetters jitters the rest pose of the
 * first two lines.
 */
package app.textanimation;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import geometry.FloatMath;
import geometry.Point2;

import java.util.List;
import java.util.Random;

/**
 * An effect where the letters drop into their places, rest there for a while and then drop away.
 */
class DroppingLettersEffect extends LetterTitleRenderer {
    /**
     * Shared by both falls. Android's AccelerateInterpolator with its default factor follows the
     * square of the input fraction.
     */
    private Interpolator interpolator = new AccelerateInterpolator();

    public DroppingLettersEffect(int id) {
        super("dropping_letters", id);
    }

    @Override
    void addToTimeline(Context context, EffectContext params, VideoTimeline timeline, LetterLayout letterLayout, int startFrame, int durationFrames) {
        // Both pauses are 20% of the duration, capped at 400 frames, and lineGapFrames splits that
        // time across lines. Example: 3000 frames and two lines give 400 and 200.
        int shouldPauseAtRestFrames = FloatMath.roundAwayFromZero(FloatMath.min(400, durationFrames*0.20f));
        int shouldPauseMaxRestFrames = FloatMath.roundAwayFromZero(FloatMath.min(400, durationFrames*0.20f));
        int lineGapFrames = shouldPauseAtRestFrames / letterLayout.getLines().length;

        float aspectRatio = timeline.getAspectRatio();

        int durationGuard = 50;

        int endFrame = durationFrames + startFrame;

        Random random = params.getRandom();

        for (LetterItem letterItem : (List<LetterItem>) letterLayout.getItems()) {
            int letterEndFrameExtra = FloatMath.roundAwayFromZero(FloatMath.min(200, durationFrames*0.1f));
            // Entry y is +1.4/aspectRatio and exit y is -1.4/aspectRatio, about ±0.79 at 16:9.
            float enteringY = 1/aspectRatio * 1.4f;
            float exitingY = 1.4f * (-1/aspectRatio);

            TimelineLayer layer = letterItem.getSprite();
            Point2 layerPos = layer.getPositionAt(startFrame);
            float layerScale = layer.getScaleXAt(layer.getStartFrame());

            float enteringX = layerPos.x + (random.nextFloat()-0.5f)*0.2f;
            float exitX = layerPos.x + (random.nextFloat()-0.5f)*0.2f;
            float enteringRotation = (random.nextFloat()-0.5f)*200f;
            float exitingRotation = (random.nextFloat()-0.5f) * 120f;

            int delayEnteringFrames = letterItem.getLineIndex() * lineGapFrames + letterEndFrameExtra + letterItem.getCharIndex()*10;

            // The clamps keep key frames in order. The fall starts at least 50 frames before the
            // end. restStartFrame is at most 40 frames before the end and at least 10 after the
            // fall starts. leavingFrame is at most 30 frames before the end and at least 10 after
            // landing.
            int enteringStartFrame = Math.min(startFrame + delayEnteringFrames, endFrame - durationGuard);
            int descendingFrame = Math.min(enteringStartFrame, endFrame - durationGuard);
            int restFrame = Math.min(enteringStartFrame + shouldPauseAtRestFrames + delayEnteringFrames, endFrame - 40);
            int returningFrame = endFrame - shouldPauseMaxRestFrames - (-lineGapFrames * letterItem.getLineIndex() + letterEndFrameExtra);
            int exitingStartFrame = Math.min(returningFrame, endFrame - 30);
            int restStartFrame = Math.max(restFrame, descendingFrame + 10);
            int leavingFrame = Math.max(exitingStartFrame, restStartFrame + 10);

            // When the fall is delayed, this also pins the entry pose at startFrame, so the letter
            // holds there until its fall begins.
            if (descendingFrame>startFrame) {
                layer.animatePosition(startFrame, enteringX, enteringY);
                layer.animateRotationZ(startFrame, enteringRotation);
            }
            layer.animatePosition(descendingFrame, enteringX, enteringY);
            layer.animateRotationZ(descendingFrame, enteringRotation);
            layer.animatePosition(restStartFrame, layerPos.x, layerPos.y, interpolator);
            layer.animateRotationZ(restStartFrame, 0);
            layer.animateScaleX(restStartFrame, layerScale);
            int bumpEndFrame = restStartFrame + 40;

            // The squash to 85% width peaks 30 frames after landing and recovers by 40 frames. It
            // is added only when it ends before endFrame.
            if (bumpEndFrame < endFrame) {
                int bumpPeakFrame = restStartFrame + (int) (40 * 0.75f);
                layer.animateScaleX(bumpPeakFrame, layerScale*0.85f);
                layer.animateScaleX(bumpEndFrame, layerScale);
            }
            layer.animatePosition(leavingFrame, layerPos.x, layerPos.y);
            layer.animateRotationZ(leavingFrame, 0);
            layer.animatePosition(endFrame, exitX, exitingY, interpolator);
            layer.animateRotationZ(endFrame, exitingRotation);
        }
    }

    @Override
    void adjustLetters(Context context, LetterLayout letterLayout, EffectContext params, float textSizePx) {
        Random random = params.getRandom();

        for (LetterItem letterItem : (List<LetterItem>) letterLayout.getItems()) {
            float adjustMaxY = 0;
            float adjustMaxRot = 0f;
            if (letterItem.getLineIndex() == 0) {
                adjustMaxY = 0.12f;
                adjustMaxRot = 15f;
            } else if (letterItem.getLineIndex() == 1 ) {
                adjustMaxY = 0.06f;
                adjustMaxRot = 8f;
            }
            if (adjustMaxY!=0) {
                TimelineLayer layer = letterItem.getSprite();
                Point2 pos = layer.getPositionAt(layer.getStartFrame());

                layer.setPosition(pos.x, pos.y + random.nextFloat()*adjustMaxY);
                layer.setRotationZ((random.nextFloat()-0.5f)*adjustMaxRot);
            }
        }
    }
}
