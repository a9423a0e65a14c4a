/*
 * Builds an underwater look from three kinds of layer. A full-length gradient goes in at index 0.
 * Groups of rising bubbles start at random times inside consecutive 3000 ms windows. A
 * ParticleEmitter then adds fish particles across the whole duration.
 */
package app.slideshow.effects;

import app.ids.EffectResources;
import com.ixneren.common.android.video.ResourceImage;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TintedResourceImage;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

class FishEffect extends Effect {
  @Override
  public void applyEffect(VideoTimeline timeline, RenderContext context) {
    //Generate gradient bg
    int totalTime = timeline.getDuration();
    final float timelineScale = context.getScale();

    TimelineLayer bgLayer =
           timeline.insertGradientClip(0, EffectResources.fish_gradient, 0, totalTime);
    bgLayer.setPosition(0, 0);
    bgLayer.setScaleX(Math.max(1, 1 / context.getScale()));

    //fill up bubbles
    TintedResourceImage bubbleResources = new TintedResourceImage(EffectResources.fish_bubble);
    int bubbleDuration = 4000;
    int bubbleCreateInterval = 3000; //a group of bubbles in every 3 sec
    // Each 3000 ms window picks one start time, and a group is dropped if its 4000 ms rise would
    // end after the timeline, so timelines under 4000 ms get no bubbles.
    for ( int nextBubblesAt = 0; nextBubblesAt < totalTime; nextBubblesAt += bubbleCreateInterval) {
      int bubbleTime =(int)  context.randomFloat(nextBubblesAt, nextBubblesAt + bubbleCreateInterval);
      if (bubbleTime + bubbleDuration <= totalTime) {
        // The truncated random count ranges from 2 up to 6, and every bubble in the group starts
        // within 0.05 of one shared X so the group rises as a column.
        int totalofBubbles = (int) context.randomFloat(2, 6);
        float startX = context.randomFloat(-.8f, .8f); //start from there
        for (int i=0; i<totalofBubbles; i++) {
          float startXi = startX + context.randomFloat(-.05f, 0.05f);
          // Start Y lies between -1.2 and -2.0 and the end Y is 1.2 divided by the scale;
          // durations vary by up to 100 ms around 4000, so bubbles of one group spread apart as
          // they rise.
          float startYi = -1.2f - context.randomFloat(0, 0.8f);
          int bubbleDurationI = bubbleDuration + (int) context.randomFloat(-100, 100);
          float scale = context.randomFloat(0.05f, 0.1f);

          VideoObject bubble =timeline.addSourceClip(bubbleResources, bubbleTime, bubbleDurationI);
              bubble.setPositionBounds(startXi, startYi / timelineScale, startXi + 0.05f, 1.2f / timelineScale);
          bubble.setScaleXRange(scale, scale * 1.05f);
          bubble.markReady();
        }
      }
    }

    //lots of fish
    ResourceImage fishImage = new ResourceImage(EffectResources.fish, "fish", 256, 180, 4);
    ParticleEmitter particleEmitter = new ParticleEmitter(timeline, "fish", context);
    particleEmitter.populate(totalTime, fishImage);
  }
}
