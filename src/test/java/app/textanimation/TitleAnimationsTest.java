/*
 * For each of the 20 title styles, checks that the index found by the style's name matches its
 * position. It also checks that addAnimatedLayer puts layers on a 16:9 timeline for the slot
 * starting at 500, and that drawPreview inks more than 20 pixels of a 320×180 frame. A second test
 * checks that the latest layer of the scatter style ends at 4500, which is 500 + 4000. Each call
 * gets a fresh EffectContext seeded with Random(7), so every run draws the same random sequence.
 */
package app.textanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleAnimationsTest {

  /** Every title style of the wheel animates a title on the timeline and draws its preview. */
  @Test
  public void eachTitleStyleAddsLayersAndDrawsItsPreview() {
    Context context = RuntimeEnvironment.getApplication();
    TitleStyles styles = TitleStyles.getInstance();
    int count = styles.getOptions().length;
    // The style count is pinned: adding or removing a style means changing this number.
    assertEquals(20, count);

    for (int i = 0; i < count; i++) {
      SlideEffect effect = styles.getAt(i);
      // If two styles shared a name, indexOf would return the first position and this check would
      // fail for the second.
      assertEquals(i, styles.indexOf(effect.getName()));
      SlideTitle title = new SlideTitle("Happy\nBirthday", effect.getName());
      title.setColor(Color.RED);

      VideoTimeline timeline = new VideoTimeline(16f / 9f);
      // Slot starting at 500 with length 4000, as the scatter test's end of 4500 shows.
      effect.addAnimatedLayer(context, timeline, 500, 4000, new EffectContext(title, Color.WHITE, new Random(7)));
      assertTrue(effect.getName() + " adds layers", timeline.getClips().size() > 0);
      for (Object clip : timeline.getClips()) {
        // getClips yields Objects, so each is cast to TimelineLayer to read its frames.
        assertTrue(effect.getName() + " starts with the title", ((TimelineLayer) clip).getStartFrame() >= 500);
      }

      Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
      effect.drawPreview(context, new Canvas(frame), new EffectContext(title, Color.WHITE, new Random(7)));
      // A new ARGB_8888 bitmap starts fully transparent, so only pixels the preview drew count
      // towards the 20.
      assertTrue(effect.getName() + " draws the title", countInked(frame) > 20);
    }
  }

  /** The scatter title fades in as its burst ends and stays on screen until its slot ends. */
  @Test
  public void scatterTitleLastsUntilTheEndOfItsSlot() {
    Context context = RuntimeEnvironment.getApplication();
    SlideEffect effect = TitleStyles.getInstance().getStyle("scatter");
    SlideTitle title = new SlideTitle("Happy\nBirthday", effect.getName());

    VideoTimeline timeline = new VideoTimeline(16f / 9f);
    effect.addAnimatedLayer(context, timeline, 500, 4000, new EffectContext(title, Color.WHITE, new Random(7)));
    // The latest end over all layers is the title's end; starting from 0 works because every end
    // is later than that.
    int end = 0;
    for (Object clip : timeline.getClips()) {
      end = Math.max(end, ((TimelineLayer) clip).getEndFrame());
    }
    assertEquals(4500, end);
  }

  /**
   * Counts pixels with any alpha, one getPixel call each: 57,600 calls for the 320×180 frame.
   */
  private static int countInked(Bitmap bitmap) {
    int inked = 0;
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
          inked++;
        }
      }
    }
    return inked;
  }
}
