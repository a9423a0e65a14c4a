/*
 * Drops words one after another, each in an equal time slot. A separate clip of the word's source
 * flies in along a curve. The word's own layer then appears at the centre and is pushed down one
 * step each time a later word lands. layoutFrames sets a static pose in which only the first word
 * is visible.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Path;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

import geometry.FloatMath;

public class DroppingWordsEffect extends TextLayoutAnimation {
  public DroppingWordsEffect(int id) {
    super("dropping_words", id);
  }

  @Override
  Placement createLayout(LineGroups lineGroups, float maxSizePercent) {
    // Ignores both arguments and returns a fixed placement.
    return new Placement(0.9f, 2, 0.9f);
  }

  @Override
  void layoutFrames(Context context, LineGroups lineGroups, EffectContext params, float textSizePx) {
    TimelineLayer view = ((WordPlacement) lineGroups.getItems().get(0)).getView();
    view.setPosition(0.4f, 0.3f);
    view.setRotationZ(30);

    for (int i=1; i<lineGroups.getItems().size(); i++) {
      VideoObject o = ((WordPlacement) lineGroups.getItems().get(i)).getView();
      o.setAlpha(0);
    }
  }

  @Override
  void applyAnimation(Context context, EffectContext params, VideoTimeline timeline, LineGroups lampItems, int startFrame, int durationFrames) {
    int numLayers = lampItems.getItems().size();

    // Example: 3000 frames and three words give 1000-frame slots and 300-frame flights.
    int timePerSubTitle = durationFrames/numLayers;

    int bounceDuration = (int)FloatMath.min(timePerSubTitle*0.3f, 300);

    float aspectRatio = timeline.getAspectRatio();

    float endY = 1.0f/aspectRatio*1.2f;

    float dropX = 1.6f;

    // The paths start 1.6 to the right or left at endY and curve through a control point at (0,
    // endY) to the centre. Even words use the right-hand path.
    Path p = new Path();
    p.moveTo(dropX, endY);
    p.quadTo(0, endY, 0, 0);

    Path p2 = new Path();
    p2.moveTo(-dropX, endY);
    p2.quadTo(0, endY, 0, 0);

    for (int i=0; i<numLayers; i++) {
      WordPlacement wordPlacement = (WordPlacement) lampItems.getItems().get(i);
      VideoObject o = wordPlacement.getView();

      float layerScale = o.getScaleXAt(o.getStartFrame());

      // Each later word moves this one by 1.6 times layerScale divided by the placement's scale.
      float relativeScale = layerScale / wordPlacement.getScale();

      int wordStartTime = startFrame + i * timePerSubTitle;
      int wordStopTime = wordStartTime + bounceDuration;

      // The word stays transparent until its flight clip ends, then shows at the centre.
      o.animateAlpha(startFrame, 0);
      o.animateAlpha(wordStopTime-1, 0);
      o.animateAlpha(wordStopTime, 1);

      TimelineLayer layer = timeline.addSourceClip(o.getSource(), wordStartTime, bounceDuration);
      layer.setScaleX(layerScale);
      if (i%2 == 0) {
        layer.setPositionPath(p);
        layer.setRotationZOffset(60, 0);
      } else {
        layer.setPositionPath(p2);
        layer.setRotationZOffset(-60, 0);
      }

      o.animatePosition(wordStopTime, 0f, 0f);

      // Each later word pushes this one further down
      int lastTime = wordStopTime;
      int bounceTime = wordStartTime + timePerSubTitle;
      int downBounce = (int)(bounceDuration * 0.7f);
      float downBouncePos = 0;
      // Example: for word 0 of three in 1000-frame slots, y holds 0 at 1210 and reaches -1.6 times
      // relativeScale at 1300. It holds until 2210 and reaches -3.2 times relativeScale at 2300.
      for (int k=i+1; k<numLayers; k++) {
        o.animatePosition(bounceTime + downBounce, 0, downBouncePos);

        downBouncePos -= relativeScale*1.6f;

        lastTime = bounceTime + bounceDuration;

        o.animatePosition(lastTime, 0, downBouncePos);

        bounceTime += timePerSubTitle;
      }

      // Adds a final key at the end so the last offset holds through the effect.
      if (lastTime < startFrame + durationFrames) {
        o.animatePosition(startFrame + durationFrames, 0, downBouncePos);
      }
    }
  }
}
