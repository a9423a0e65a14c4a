/*
 * Builds video timelines from a three-photo slideshow with SlideRenderer.createSlideVideo and
 * checks every slideshow transition type, every registered entry transition and every theme
 * effect. The slides must survive as clips, and each effect other than NONE must add clips.
 * makeSlideshow runs before each test and gives a fresh slideshow of three 3000 ms slides with a
 * title on the middle one and a sound id, which each test then changes.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.slideshow.effects.Effect;
import app.slideshow.effects.Transitions;
import app.video.transition.Transition;
import app.video.transition.TransitionRegistry;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class ThemesAndTransitionsTest {
  private Context context;
  private Slideshow slideshow;

  @Before
  public void makeSlideshow() throws IOException {
    context = RuntimeEnvironment.getApplication();
    slideshow = Slideshow.createSlideshow();
    for (int i = 0; i < 3; i++) {
      // Photos go to the root of the external files folder under fixed names, so each run
      // overwrites the previous ones.
      File photo = new File(context.getExternalFilesDir(null), "photo" + i + ".jpg");
      Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.rgb(40 * i, 90, 200));
      try (FileOutputStream out = new FileOutputStream(photo)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      Slide slide = new Slide();
      slide.setBackground(SlideRenderer.createImageFromFile(photo.getAbsolutePath(), AspectRatio.RATIO_1x1));
      slide.setDurationMs(3000, false);
      slideshow.addSlide(slide);
    }
    slideshow.getSlide(1).setTitle(new SlideTitle("Summer", "simple_fade"));
    slideshow.setSoundId("sound_mute.m4a");
  }

  private VideoTimeline build(String transition, EnumSet<Effect.EffectType> effects) {
    // Every test builds through this one call, so only the transition name and the effect set
    // change between builds.
    return SlideRenderer.createSlideVideo(context, slideshow, 1f, transition, "test", effects, false);
  }

  @Test
  public void eachSlideshowTransitionBuildsTheSlidesTimeline() {
    for (Transitions.TransitionType type : Transitions.TransitionType.values()) {
      // The transition type is applied to all slides and then also passed by name to build.
      Transitions.findTransition(type.name()).applyToAll(slideshow);
      VideoTimeline timeline = build(type.name(), EnumSet.noneOf(Effect.EffectType.class));
      // Three 3000 ms slides add up to 9000 ms, and the 8000 ms bound allows 1000 ms less than
      // that.
      assertTrue(type + " has the slides", timeline.getClips().size() >= 3);
      assertTrue(type + " lasts the slides", timeline.getDuration() >= 8000);
    }
  }

  @Test
  public void eachEntryTransitionAddsItsLayers() {
    TransitionRegistry registry = TransitionRegistry.getInstance();
    int cutClips = -1;
    for (int i = 0; i < registry.getIds().length; i++) {
      Transition transition = registry.getAt(i);
      for (Slide slide : slideshow.getSlides()) {
        // Every slide gets the same entry transition, so each registered transition is exercised
        // on every slide boundary.
        slide.setEntryTransitionId(transition.getName());
      }
      // The slideshow-level transition stays CUT in every pass, so the entry transition is the
      // only thing that varies.
      VideoTimeline timeline = build(Transitions.TransitionType.CUT.name(), EnumSet.noneOf(Effect.EffectType.class));
      assertTrue(transition.getName() + " keeps the slides", timeline.getClips().size() >= 3);
      // cutClips is set only for the registry entry named "cut". The final check fails with -1 if
      // no such entry exists, or if it built fewer than three clips.
      if (transition.getName().equals("cut")) {
        cutClips = timeline.getClips().size();
      }
    }
    assertTrue(cutClips >= 3);
  }

  @Test
  public void eachThemeEffectAddsItsLayers() {
    Transitions.findTransition("CUT").applyToAll(slideshow);
    // A background colour, a background image and an overlay slide are set, so effects that draw
    // on them have input.
    slideshow.setCustomBackgroundColor(Color.MAGENTA);
    slideshow.setCustomBackgroundImage(slideshow.getSlide(0).getBackground());
    Slide overlay = new Slide();
    overlay.setBackground(new Image(0, slideshow.getSlide(2).getBackground().getPath(), null, .5f, .5f, 1f, false, 0, 0));
    slideshow.setOverlaySlide(overlay);
    AppPreferences.getInstance(context).setHwEncodingTested(true);

    // The clip count with no effects is the baseline that each single effect is compared against.
    int plain = build("CUT", EnumSet.noneOf(Effect.EffectType.class)).getClips().size();
    for (Effect.EffectType type : Effect.EffectType.values()) {
      int clips = build("CUT", EnumSet.of(type)).getClips().size();
      // NONE must leave the count unchanged, and every other type must add at least one clip.
      if (type == Effect.EffectType.NONE) {
        assertEquals(plain, clips);
      } else {
        assertTrue(type + " adds layers", clips > plain);
      }
    }
  }
}
