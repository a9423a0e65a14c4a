/*
 * Checks that the slide editor's play button starts the single-slide player with the draft id, the
 * aspect ratio as a float and the slide's JSON, and that the player then runs until its close
 * button finishes it. The draft comes from SlideshowFixtures and is saved before the editor
 * starts, so the editor and the assertions see the same stored slide.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideshowJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidePreviewTest {

    @Test
    public void playInTheSlideEditorOpensTheSingleSlidePlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The slide is loaded back from the saved draft, so the JSON expected under "ss" comes
        // from the same slide the editor receives.
        String id = SlideshowFixtures.makeSlideshow(context, 1);
        Slide slide = SlideshowFiles.loadSlideshow(context, id).getSlide(0);
        Intent edit = new SlideEditActivity.IntentBuilder(context).setSlide(0, slide)
                .setAspectRatioId(AspectRatio.RATIO_4x3.getRatioId()).setDraftId(id).build();
        SlideEditActivity editor = Robolectric.buildActivity(SlideEditActivity.class, edit).setup().get();
        // Draining the main looper lets the editor's posted setup and layout finish before the
        // click.
        idle();

        editor.findViewById(R.id.play_slide_button).performClick();
        // The shadow only records the started intent and does not launch anything, so the player
        // is built from this same intent further down.
        Intent play = shadowOf(editor).getNextStartedActivity();
        assertEquals(SlideEditViewVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(id, play.getStringExtra("did"));
        // RATIO_4x3 should arrive as 4/3, about 1.3333; the 0.001 tolerance absorbs float
        // rounding.
        assertEquals(4f / 3f, play.getFloatExtra("ar", 0), 0.001f);
        assertEquals(SlideshowJson.slideToJson(slide), play.getStringExtra("ss"));

        // The player builds the slide's video once laid out and plays it; close ends it.
        SlideEditViewVideoPlayerActivity player = Robolectric.buildActivity(SlideEditViewVideoPlayerActivity.class, play)
                .setup().get();
        idle();
        // This is checked before the click, so a finishing state seen afterwards comes from the
        // close button and not from a failed start.
        assertFalse(player.isFinishing());
        player.findViewById(R.id.close_button).performClick();
        assertTrue(player.isFinishing());
    }
}
