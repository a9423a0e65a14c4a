/*
 * Builds a transition in which a flag image, loaded from the app's content store, slides across
 * the frame. The incoming clip is kept hidden during the first half and then switched on at the
 * midpoint. The single shared instance supplies its timing through durationFor, and apply adds the
 * flag clip and the alpha keyframes at the next layer's start frame.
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
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class FlagSlideEffect extends Transition {
    public static FlagSlideEffect flagSlide = new FlagSlideEffect(
            "slideImageFlagUse",
            EffectResources.slideImageFlag, 
            "usa_content_fourth_july");

    private String assetName;

    private FlagSlideEffect(String transitionIdentifier, int styleRes, String assetName) {
        super(transitionIdentifier, styleRes);
        this.assetName = assetName;
        setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
        setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);
    }

    /**
     * One third of the effect duration, capped at 3000: an effect of 6000 gives 1980, while 12000
     * gives 3960 and is capped to 3000.
     */
    private int durationFor(int effectDurationMs) {
        return FloatMath.min(3000, (int)(0.33f * effectDurationMs));
    }

    @Override
    public int getDuration(int effectDurationMs) {
        return durationFor(effectDurationMs);
    }

    @Override
    public int getPreludeDuration(int effectDurationMs) {
        // Half the slide, e.g. 990 for a 6000 effect.
        return durationFor(effectDurationMs)/2;
    }

    @Override
    public void apply(Context context, VideoTimeline timeline,
            TimelineLayer prevLayer, TimelineLayer nextLayer,
            int effectDurationMs, int previewKey, Random random){

        ContentRepository contents = ContentRepository.getInstance(context);

        AssetUri assetUri = contents.getItem(assetName).getAssetUri();

        assetUri.isExternal();
        String photoPath = 
            AppStoragePaths.getPhotoFile(context, assetUri);
        
        // decodeFile yields null when the file cannot be decoded; then no flag layer is added, but
        // the alpha switch below still runs.
        Bitmap flag = BitmapFactory.decodeFile(photoPath);
        
        int duration = durationFor(effectDurationMs);
        int transition = duration/2;
        int offset = nextLayer.getStartFrame();
        if (flag != null) {
            TimelineLayer flagLayer = timeline.addBitmapClip(flag, offset, duration);
            flagLayer.setScaleX(1.0f);
            // Matches the flag's shape to the frame: a 600x400 image on a timeline of ratio 1.5
            // gives 1.5 / 1.5 = 1.0.
            flagLayer.setUniformScale(flag.getWidth()/((float)flag.getHeight())/timeline.getAspectRatio());
            // Starts at x = 2 and reaches x = -2 when the clip ends, so it crosses the frame over
            // the full duration.
            flagLayer.setPosition(2.0f, 0.0f);
            flagLayer.animatePosition(offset+duration, -2.0f, 0.0f);
        }
        // Keeps the next clip transparent from its start to the midpoint, then makes it fully
        // opaque one step later, a hard cut made while the flag is about halfway across.
        nextLayer.animateAlpha(offset, 0.0f);
        nextLayer.animateAlpha(offset + transition, 0.0f);
        nextLayer.animateAlpha(offset + transition + 1, 1.0f);
    }
    
}
