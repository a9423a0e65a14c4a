/*
 * Defines four slide-in transitions, one per direction, in which the incoming layer starts two
 * units away and eases into place over a short prelude. Each instance takes its identifier and
 * style resource from its Direction constant, and the horizontal and vertical pairs are also
 * bundled into transition selectors. apply only adds position keyframes to the next layer and
 * leaves the previous layer untouched.
 */
package app.video.transition;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import app.slideshow.effects.Transitions.CyclicTransitionSelector;
import app.slideshow.effects.Transitions.TransitionSelector;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class SlideTransition extends Transition {

    /**
     * Pairs each direction with the identifier and style resource handed to the Transition
     * constructor.
     */
    private enum Direction {
        LEFT("slideL", EffectResources.slideLeft),
        RIGHT("slideR", EffectResources.slideRight),
        UP("slideU", EffectResources.slideUp),
        DOWN("slideD", EffectResources.slideDown);

        private String slideName;
        private int styleRes;

        Direction(String slideName, int styleRes) {
            this.slideName = slideName;
            this.styleRes = styleRes;
        }
    }

    public static SlideTransition leftSlide = new SlideTransition(Direction.LEFT);

    public static SlideTransition rightSlide = new SlideTransition(Direction.RIGHT);

    public static SlideTransition upSlide = new SlideTransition(Direction.UP);

    public static SlideTransition downSlide = new SlideTransition(Direction.DOWN);

    /**
     * Groups the two horizontal slides in one selector; verticalGroup does the same for up and
     * down.
     */
    public static TransitionSelector horizontalGroup = new CyclicTransitionSelector(
            new Transition[]{leftSlide,rightSlide});
    
    public static TransitionSelector verticalGroup = new CyclicTransitionSelector(
            new Transition[]{upSlide,downSlide});

    /**
     * One shared instance serves all four transitions, since apply only passes it to
     * animatePosition.
     */
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    private Direction direction;

    private SlideTransition(Direction direction) {
        super(direction.slideName, direction.styleRes);
        this.direction = direction;
        setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
        setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
    }

    @Override
    public int getDuration(int effectDurationMs) {
        // The whole transition is the prelude, so both methods report the same length.
        return getPreludeDuration(effectDurationMs);
    }

    @Override
    public int getPreludeDuration(int effectDurationMs) {
        // Thirty percent of the effect, capped at 350: a 1000 effect gives 300, while 2000 gives
        // 600 and is capped to 350.
        return FloatMath.min(350, (int)(0.3f * effectDurationMs));
    }
    
    @Override
    public void apply(Context context, VideoTimeline timeline,
            TimelineLayer prevLayer, TimelineLayer nextLayer,
            int effectDurationMs, int outputFps, Random random) {
        
        int effectStartFrame = nextLayer.getStartFrame();
        
        // Every direction lands at the origin at this point, decelerating as it arrives.
        int transitionEndFrame = effectStartFrame + getPreludeDuration(effectDurationMs);
        switch(direction) {
            case LEFT:
                nextLayer.animatePosition(effectStartFrame, 2.0f, 0.0f);
                nextLayer.animatePosition(transitionEndFrame, 0.0f, 0.0f, decelerateInterpolator);
                break;
            case RIGHT:
                nextLayer.animatePosition(effectStartFrame, -2.0f, 0.0f);
                nextLayer.animatePosition(transitionEndFrame, 0.0f, 0.0f, decelerateInterpolator);
                break;
            case UP:
                // The vertical offset is divided by the timeline's aspect ratio: with a ratio of
                // 2.0, UP starts at y = -1.0 and DOWN at y = 1.0, whereas the horizontal cases
                // always start at x = ±2.0.
                nextLayer.animatePosition(effectStartFrame, 0.0f, -2.0f / timeline.getAspectRatio());
                nextLayer.animatePosition(transitionEndFrame, 0.0f, 0.0f, decelerateInterpolator);
                break;
            case DOWN:
                nextLayer.animatePosition(effectStartFrame, 0.0f, 2.0f / timeline.getAspectRatio());
                nextLayer.animatePosition(transitionEndFrame, 0.0f, 0.0f, decelerateInterpolator);
                break;
        }
    }
}
