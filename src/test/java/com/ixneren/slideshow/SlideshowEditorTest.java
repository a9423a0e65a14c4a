/*
 * Drives the slideshow editor inside MainActivity with synthetic touches and checks that each edit
 * lands in the shared SlideshowEditorState and is still there after the save on exit. The helpers
 * turn gestures into MotionEvents. tap sends a down and an up and then drains the looper; tapStrip
 * moves a point from editor-container coordinates into the strip's own; slideMenu holds a press
 * past the long-press timeout and picks a menu item by its label; tapNextWheelIcon aims at the
 * next slot of the icon wheel. A second test draws the title preview's first title layer with
 * native graphics and counts its drawn pixels.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static com.ixneren.slideshow.SlideshowFixtures.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;
import com.ixneren.slideshow.paywall.PaywallLimits;

import app.textanimation.TitleStyles;
import app.video.transition.TransitionRegistry;
import geometry.Point2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideshowEditorTest {

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same uptime, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Draining the looper after the up runs the click and state callbacks the view posted,
        // before the caller checks any results.
        idle();
    }

    /** Taps a point of the slide strip given in the editor container's coordinates. */
    static void tapStrip(SlideListView list, Point2 point) {
        // The shift is the container's window position minus the strip's. For example, with the
        // container at y 100 and the strip at y 400, a point at y 420 becomes y 120 in the strip.
        int[] listLocation = new int[2];
        list.getLocationInWindow(listLocation);
        int[] containerLocation = new int[2];
        list.getRootView().findViewById(R.id.editorContainer).getLocationInWindow(containerLocation);
        tap(list, point.x + containerLocation[0] - listLocation[0], point.y + containerLocation[1] - listLocation[1]);
    }

    /** Long-presses a slide of the strip and picks the menu entry with this label. */
    static void slideMenu(SlideListView list, int index, String label) {
        float x = list.getCellLeft(index) + list.getCellSize() / 2f;
        float y = list.getCellSize() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the looper clock by the long-press timeout plus 100 ms fires the view's
        // delayed long-press callback before the up, so the menu dialog is shown.
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        touch(list, MotionEvent.ACTION_UP, x, y);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is found by its label, so the test does not depend on where the entry sits in
        // the menu.
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(items.indexOf(label));
        idle();
    }

    /** Taps the wheel icon next to the selected one (clockwise). */
    static void tapNextWheelIcon(IconWheelView wheel, int optionCount) {
        // Icons are taken as 360/optionCount degrees apart, but never closer than 30 degrees. For
        // example, 8 options give 45 degrees and 20 options give 30.
        float step = Math.max(30f, 360f / optionCount);
        // Subtracting 90 degrees puts angle 0 at the top of the wheel. Because screen y grows
        // downward, a positive step from there turns clockwise.
        double angle = Math.toRadians(step - 90f);
        // Aiming at the midpoint between the inner and outer radii keeps the tap on the ring where
        // the icons sit.
        float ring = (wheel.getOuterCircleRadius() + wheel.getInnerCircleRadius()) / 2f;
        tap(wheel, wheel.getWidth() / 2f + (float) Math.cos(angle) * ring, wheel.getHeight() / 2f + (float) Math.sin(angle) * ring);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTitlePreviewOfANewSlideshowDrawsAStyleThatTakesTheContextsColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new slideshow (no background colour picked) whose slide has a subtitle without a colour
        // of its own: the style draws it in the colour its context gives.
        String id = SlideshowFixtures.makeSlideshow(context, 1);
        Slideshow slideshow = SlideshowFiles.loadSlideshow(context, id);
        // The title is saved before MainActivity starts, so the editor reads it from disk as it
        // would for a reopened draft.
        slideshow.getSlide(0).setTitle(new SlideTitle("Hello", "subtitle"));
        SlideshowFiles.saveSlideshowData(context, id, SlideshowJson.slideshowToJson(slideshow));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("did", id)).setup().get();
        idle();
        SlideshowEditorFragment editor = activity.getEditor();
        SlideListView list = editor.getView().findViewById(R.id.slide_list);

        // The title picker plays its preview once opened. The player draws through GL, which this
        // host lacks, so the first title's layers (from 500 ms) are loaded as the player loads them.
        tapStrip(list, list.getTitleButtonCenter(0));
        idleFor(500);
        // The preview's VideoTimeline is read by reflection from the editor's playerController
        // field and then from its timeline field.
        VideoTimeline preview = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "playerController"), "timeline");
        int inked = 0;
        for (Object clip : preview.getClips()) {
            // Only VideoObject clips that start at frame 500 are drawn. Each is loaded at 320x180,
            // and every pixel with non-zero alpha is counted.
            if (clip instanceof VideoObject && ((VideoObject) clip).getStartFrame() == 500) {
                Bitmap title = ((VideoObject) clip).getSource().loadBitmap(context, 320, 180);
                for (int y = 0; y < title.getHeight(); y++) {
                    for (int x = 0; x < title.getWidth(); x++) {
                        if (Color.alpha(title.getPixel(x, y)) > 0) {
                            inked++;
                        }
                    }
                }
            }
        }
        // More than 20 inked pixels shows that the style drew visible text with the colour its
        // context gave, not a fully transparent layer.
        assertTrue(inked > 20);
    }

    @Test
    public void addsReordersRemovesTimesTitlesTransitionsAndThemesSlides() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = SlideshowFixtures.makeSlideshow(context, 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("did", id)).setup();
        MainActivity activity = controller.get();
        idle();
        SlideshowEditorFragment editor = activity.getEditor();
        // Every later check reads this shared state, and after the reorder it is compared by
        // identity against Slide objects taken before.
        SlideshowEditorState state = editor.slideshowState;
        View root = editor.getView();

        // Add: a free user picks at most what is left of the free slide count.
        root.findViewById(R.id.add_slides_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With three slides already present, the picker is offered the free limit minus 3. The
        // default of -1 makes a missing extra fail the comparison.
        assertEquals(PaywallLimits.getMaxFreeCount(context) - 3, pick.getIntExtra("com.ixneren.photopicker.exni", -1));
        String added = SlideshowFixtures.writePhoto(context, "added.jpg", Color.GREEN);
        // The picker result is delivered by hand through the shadow, with the photo path in
        // "images", and the new slide is appended at index 3.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("images", new ArrayList<>(Arrays.asList(added))));
        idle();
        assertEquals(4, state.getSlideCount());
        assertEquals(added, state.getSlide(3).getBackground().getPath());

        // Reorder and remove from a slide's long-press menu.
        SlideListView list = root.findViewById(R.id.slide_list);
        Slide first = state.getSlide(0);
        Slide second = state.getSlide(1);
        // Moving slide 0 right swaps it with slide 1. assertSame checks that the same objects
        // moved, not equal copies.
        slideMenu(list, 0, activity.getString(R.string.slide_move_right));
        assertSame(second, state.getSlide(0));
        assertSame(first, state.getSlide(1));
        // Index 3 holds the slide added from the picker, so removing it brings the count back to
        // three.
        slideMenu(list, 3, activity.getString(R.string.slide_remove));
        assertEquals(3, state.getSlideCount());

        // Duration: dragging the length bar spreads the new length over the slides.
        DurationSeekBar bar = root.findViewById(R.id.slideshow_duration);
        // A down and an up at a quarter of the bar's width set a new total. The test only requires
        // that total to exceed 9000 ms and to equal the renderer's sum over the slides.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.25f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.25f, bar.getHeight() / 2f);
        idle();
        int length = bar.getDurationMs();
        assertTrue(length > 9000);
        assertEquals(length, SlideRenderer.getTotalDurationMs(state.getSlideshow()));
        // A drag that a scrolling parent takes over (cancelled) ends there too.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.35f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_CANCEL, bar.getWidth() * 0.35f, bar.getHeight() / 2f);
        idle();
        // The cancel point at 35% lies right of the earlier 25%, so a larger duration shows that
        // the cancelled drag was still applied.
        assertTrue(bar.getDurationMs() > length);
        assertEquals(bar.getDurationMs(), SlideRenderer.getTotalDurationMs(state.getSlideshow()));

        // A title in the second style of the wheel, from the slide's title button.
        tapStrip(list, list.getTitleButtonCenter(0));
        ((EditText) root.findViewById(R.id.titleInput)).setText("Hello");
        // The title picker and the transition picker below share this wheel. The selected position
        // plus one is the option that tapping the next icon should choose.
        IconWheelView wheel = root.findViewById(R.id.iconWheel);
        int style = wheel.getSelectedPosition() + 1;
        tapNextWheelIcon(wheel, TitleStyles.getInstance().getOptions().length);
        activity.onBackPressed();
        idle();
        SlideTitle title = state.getSlide(0).getTitle();
        assertEquals("Hello", title.getText());
        assertEquals(TitleStyles.getInstance().getAt(style).getName(), title.getStyleId());

        // A transition into slide 1, from the button before it.
        tapStrip(list, list.getCustomAnimationButtonCenter(1));
        // The button before slide 1 edits slide 1's entry transition, and the same wheel
        // arithmetic picks the next transition.
        int transition = wheel.getSelectedPosition() + 1;
        tapNextWheelIcon(wheel, TransitionRegistry.getInstance().getIds().length);
        activity.onBackPressed();
        idle();
        assertEquals(TransitionRegistry.getInstance().getAt(transition).getName(), state.getSlide(1).getEntryTransitionId());

        // A theme effect from the theme panel.
        root.findViewById(R.id.theme_button).performClick();
        // SNOW is found by name in ThemeBackgrounds' list, so the test does not rely on its
        // position.
        ListView themes = root.findViewById(R.id.theme_panel);
        int snow = 0;
        while (!"SNOW".equals(((ThemeBackgrounds.BackgroundEntry) ThemeBackgrounds.getBackgrounds().get(snow)).getName())) {
            snow++;
        }
        // With a null view and position and id equal to the index, the panel's item-click listener
        // fires as if the row had been tapped.
        themes.performItemClick(null, snow, snow);
        assertEquals("SNOW", state.getDecoratorId());

        // Leaving the editor saves it all.
        activity.onBackPressed();
        // Back from the editor finishes MainActivity. The controller then runs pause, stop and
        // destroy, so the lifecycle save runs before the file is read back.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        Slideshow saved = SlideshowFiles.loadSlideshow(context, id);
        assertEquals(3, saved.size());
        assertEquals("Hello", saved.getSlide(0).getTitle().getText());
        assertEquals(state.getSlide(1).getEntryTransitionId(), saved.getSlide(1).getEntryTransitionId());
        assertEquals("SNOW", saved.getDecoratorId());
        // Total durations are compared, not per-slide values, because the bar drags spread the
        // length over all slides.
        assertEquals(SlideRenderer.getTotalDurationMs(state.getSlideshow()), SlideRenderer.getTotalDurationMs(saved));
    }
}
