/*
 * Robolectric tests with native graphics drive the slide editor through synthetic touch gestures,
 * then read the edited slide back from the view or from the activity's result. touch() sends one
 * event and lets the main looper run. drag() and tap() build whole gestures out of touch() calls
 * and end with frame(), which redraws the view so that hit testing and wall-clock animations catch
 * up. The view and downTime fields are shared by these helpers, so a test must set view before
 * using any of them. The tests cover moving, scaling and rotating a sticker, cropping a photo
 * through its tray, adding text, a shaped crop's zoom, and a video filter that is saved through
 * the main slideshow editor.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static com.ixneren.slideshow.SlideshowFixtures.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.google.gson.Gson;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.PathData;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.imagefilters.FilterVideoActivity;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.testing.Touches;
import com.ixneren.testing.Views;
import com.ixneren.textpicker.TextPickerActivity;
import com.ixneren.video.rendering.TestVideos;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideEditActivityTest {
    private SlideEditView view;
    /**
     * Set on ACTION_DOWN and reused by every later event of the same gesture, so the view treats
     * them as one gesture.
     */
    private long downTime;

    /**
     * Draws the view, as a frame would: hit testing uses the mask drawn here, and the view's
     * animations step by the wall clock.
     */
    private void frame() throws InterruptedException {
        Thread.sleep(30);
        idleFor(30);
        Views.draw(view);
    }

    /**
     * Each points array is one pointer's {x, y}, listed in pointer-index order. The 20 ms idle
     * after every event lets work the view has posted run before the next event arrives.
     */
    private void touch(int action, float[]... points) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        view.dispatchTouchEvent(Touches.event(downTime, action, points));
        idleFor(20);
    }

    /**
     * The move is split into five equal steps, so a view tracking touch slop sees a gradual
     * gesture rather than one jump. For example, dx = 100 gives moves at 20, 40, 60, 80 and 100,
     * then UP at the end point.
     */
    private void drag(float x, float y, float dx, float dy) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, new float[] {x, y});
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, new float[] {x + dx * i / 5, y + dy * i / 5});
        }
        touch(MotionEvent.ACTION_UP, new float[] {x + dx, y + dy});
        frame();
    }

    private void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, new float[] {x, y});
        touch(MotionEvent.ACTION_UP, new float[] {x, y});
        frame();
    }

    /**
     * Returns the first top image of the given type and fails the test if there is none. In these
     * tests type 1 is the sticker, 0 is the photo and 2 is the text added later.
     */
    private static Image find(Slide slide, int type) {
        for (Image image : slide.getTopImages()) {
            if (image.getType() == type) {
                return image;
            }
        }
        throw new AssertionError("no image of type " + type);
    }

    @Test
    public void movesScalesAndRotatesAStickerCropsAPhotoAndAddsAText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = SlideshowFixtures.makeSlideshow(context, 1);
        Slideshow slideshow = SlideshowFiles.loadSlideshow(context, id);
        Slide slide = slideshow.getSlide(0);
        // The three floats are the centre x, centre y and width ratios, which the assertions below
        // read back. The sticker is centred at (0.3, 0.3) with width 0.2.
        slide.addTopImage(new Image(1, "sticker:res://check_mark", null, 0.3f, 0.3f, 0.2f, false, 0, 5));
        String photo = SlideshowFixtures.writePhoto(context, "top.jpg", Color.YELLOW);
        slide.addTopImage(new Image(0, photo, null, 0.65f, 0.65f, 0.3f, false, 0, 0));

        Intent intent = new SlideEditActivity.IntentBuilder(context).setSlide(0, slide)
                .setAspectRatioId(AspectRatio.RATIO_1x1.getRatioId()).setDraftId(id).build();
        SlideEditActivity activity = Robolectric.buildActivity(SlideEditActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.slide_edit_view);
        idle();
        frame();
        // Every touch point converts a slide ratio to pixels as rect.left + ratio * w (and
        // likewise for y), inside this rectangle.
        Rect rect = view.getImageRect();
        float w = rect.width();
        float h = rect.height();

        // Move: a drag that starts on the sticker moves it (less the touch slop).
        drag(rect.left + 0.3f * w, rect.top + 0.3f * h, 0.2f * w, 0);
        // A full 0.2 drag from 0.3 would end at 0.5. The slop takes a little off, so any value in
        // (0.4, 0.5] passes, while y stays at 0.3.
        Image sticker = find(view.getSlide(), 1);
        float movedX = sticker.getCenterXRatio();
        assertTrue(movedX > 0.4f && movedX <= 0.5f);
        assertEquals(0.3f, sticker.getCenterYRatio(), 0.01f);

        // Scale and rotate: two fingers spread to twice their distance and turn a quarter.
        float cx = rect.left + movedX * w;
        float cy = rect.top + 0.3f * h;
        float d = 0.05f * w;
        touch(MotionEvent.ACTION_DOWN, new float[] {cx - d, cy});
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {cx - d, cy}, new float[] {cx + d, cy});
        // Step i turns the finger line by 15 * i degrees and sets the radius to d * (1 + i / 6).
        // At i = 6 this is 90 degrees and radius 2d, so the fingers sit at (cx, cy ± 2d): twice
        // the starting distance, now vertical. The pointer-up and up events below repeat these
        // points.
        for (int i = 1; i <= 6; i++) {
            double angle = Math.toRadians(90.0 * i / 6);
            float r = d * (1 + i / 6f);
            float ox = (float) Math.cos(angle) * r;
            float oy = (float) Math.sin(angle) * r;
            touch(MotionEvent.ACTION_MOVE, new float[] {cx - ox, cy - oy}, new float[] {cx + ox, cy + oy});
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {cx, cy - 2 * d}, new float[] {cx, cy + 2 * d});
        touch(MotionEvent.ACTION_UP, new float[] {cx, cy - 2 * d});
        frame();
        sticker = find(view.getSlide(), 1);
        // The detector starts once the fingers pass the touch slop, so it sees a little less.
        assertTrue("scale " + sticker.getWidthRatio(), sticker.getWidthRatio() > 0.3f && sticker.getWidthRatio() <= 0.4f);
        assertTrue("rotation " + sticker.getRotate(), sticker.getRotate() > 60f);

        // Crop: select the photo, tap its handle, pick crop in the tray, pan the crop, done.
        float px = rect.left + 0.65f * w;
        float py = rect.top + 0.65f * h;
        // The tap selects the photo, and the ten frames let its selection animation settle.
        tap(px, py);
        for (int i = 0; i < 10; i++) {
            frame();
        }
        Image top = find(view.getSlide(), 0);
        // half is half the photo's 0.3 width. The vertical offset is three quarters of it
        // (240/320), which puts the tapped point on the lower-right corner of a 4:3 image, where
        // the handle is expected.
        float half = 0.15f * w;
        float hx = px + half;
        float hy = py + half * 240f / 320f;
        tap(hx, hy);
        for (int i = 0; i < 10; i++) {
            frame();
        }
        // The tray of a photo: delete, mirror, crop, select; it opens toward the image centre.
        float circle = DensityUtils.dpToPx(context, 48);
        float item = (int) DensityUtils.dpToPx(context, 48);
        float itemHeight = (int) DensityUtils.dpToPx(context, 64);
        float trayLeft = (int) (hx + circle / 2 - 4 * item);
        float trayTop = (int) (hy + circle / 2 - itemHeight);
        float margin = (int) DensityUtils.dpToPx(context, 12);
        trayLeft = Math.max(rect.left + margin, Math.min(trayLeft, rect.right - 4 * item - margin));
        trayTop = Math.max(rect.top + margin, Math.min(trayTop, rect.bottom - itemHeight - margin));
        // Two and a half items in is the middle of the third item, crop.
        tap(trayLeft + 2.5f * item, trayTop + itemHeight / 2);
        for (int i = 0; i < 10; i++) {
            frame();
        }
        View cropDone = activity.findViewById(R.id.crop_done_button);
        assertEquals(View.VISIBLE, cropDone.getVisibility());
        // This drag pans the crop while the crop editor is open, and done then hides the button
        // and leaves a crop on the photo.
        drag(rect.centerX(), rect.centerY(), 0.1f * w, 0.1f * h);
        cropDone.performClick();
        frame();
        assertEquals(View.GONE, cropDone.getVisibility());
        assertTrue(find(view.getSlide(), 0).hasCrop());

        // Text: the text picker's result becomes a text image, drawn into the slideshow folder.
        activity.findViewById(R.id.add_text_button).performClick();
        // Robolectric does not pass results between activities on its own, so the picker's intent
        // is captured and its result is handed back by hand.
        Intent textPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextPickerActivity.class.getName(), textPick.getComponent().getClassName());
        TextSpec spec = new TextSpec();
        spec.setText("Hi there");
        spec.setTextColor(Color.WHITE);
        shadowOf(activity).receiveResult(textPick, Activity.RESULT_OK,
                new Intent().putExtra("ixneren_textpicker_text_result", spec));
        frame();
        Image text = find(view.getSlide(), 2);
        assertEquals("Hi there", new Gson().fromJson(text.getExtraProperties(), TextSpec.class).getText());
        // The text image's path is "file:" followed by a name relative to the slideshow folder, so
        // the prefix is stripped before the name is resolved there.
        assertTrue(new File(SlideshowFiles.getSlideshowDir(context, id), text.getPath().substring("file:".length())).isFile());

        // Done hands the edited slide back to the slideshow editor.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Slide edited = SlideEditActivity.getSlideFromResult(shadowOf(activity).getResultIntent());
        assertEquals(movedX, find(edited, 1).getCenterXRatio(), 0.01f);
        assertTrue(find(edited, 0).hasCrop());
        assertFalse(find(slide, 0).hasCrop());
        find(edited, 2);
    }

    @Test
    public void aShapedCropKeepsItsZoomWhenItsEditorClosesUnchanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = SlideshowFixtures.makeSlideshow(context, 1);
        Slide slide = SlideshowFiles.loadSlideshow(context, id).getSlide(0);
        Image photo = new Image(0, SlideshowFixtures.writePhoto(context, "top.jpg", Color.YELLOW), null, 0.5f, 0.5f, 0.3f, false, 0, 0);
        // A triangle twice as tall as wide: the view's height, not its width, sets its size in the editor.
        photo.setCrop(new Crop(new PathData().moveTo(0, -1).lineTo(0.5f, 1).lineTo(-0.5f, 1).close(), 0.5f, 0.5f, 2f, 0));
        slide.addTopImage(photo);
        Intent intent = new SlideEditActivity.IntentBuilder(context).setSlide(0, slide)
                .setAspectRatioId(AspectRatio.RATIO_1x1.getRatioId()).setDraftId(id).build();
        view = Robolectric.buildActivity(SlideEditActivity.class, intent).setup().get().findViewById(R.id.slide_edit_view);
        idle();

        // A crop layer on the view is given the photo and never edited, which stands for an editor
        // that closes unchanged.
        ImageCropLayer crop = new ImageCropLayer(view);
        crop.setImage(photo);
        // A scale of 0 means the layer has not been laid out yet, so the test draws up to 50
        // frames before comparing.
        for (int i = 0; i < 50 && crop.buildCrop().getImageScale() == 0; i++) {
            frame();
        }
        assertEquals(2f, crop.buildCrop().getImageScale(), 0.01f);
    }

    @Test
    public void aVideoSlidesFilterIsPickedOnTheVideoFilterScreenAndSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The video info cache is initialised before the test video is described and added.
        VideoInfoCache.init(context, new File(context.getCacheDir(), "video_info.cache").getPath());
        File video = new File(context.getExternalFilesDir("videos"), "clip.mp4");
        video.getParentFile().mkdirs();
        TestVideos.describe(context, TestVideos.video(video, 320, 240, 3000, false));
        String id = SlideshowFixtures.makeSlideshow(context, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("did", id)).setup();
        MainActivity main = controller.get();
        idle();
        View root = main.getEditor().getView();

        // The video added to the slideshow is its second slide; a tap opens it in the slide editor.
        root.findViewById(R.id.add_slides_button).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("images", new ArrayList<>(Arrays.asList(video.getPath()))));
        idle();
        SlideListView list = root.findViewById(R.id.slide_list);
        SlideshowEditorTest.tap(list, list.getCellLeft(1) + list.getCellSize() / 2f, list.getCellSize() / 2f);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        SlideEditActivity activity = Robolectric.buildActivity(SlideEditActivity.class, edit).setup().get();
        idle();

        // Its filter button opens the video filter screen, where cool is picked.
        View filterButton = activity.findViewById(R.id.filter_button);
        assertTrue(filterButton.isShown());
        filterButton.performClick();
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilterVideoActivity filters = Robolectric.buildActivity(FilterVideoActivity.class, filter).setup().get();
        idleFor(300);
        // The 300 ms idle gives the filter screen time to build its preview before this check.
        assertFalse(filters.isFinishing());                     // its preview's timeline was built
        HorizontalIconListView icons = filters.findViewById(R.id.filter_list);
        downTime = SystemClock.uptimeMillis();
        // Two and a half list heights in is the middle of the third icon when icons are square at
        // the list's height; the test expects that icon to be cool.
        float x = icons.getHeight() * 2.5f;
        icons.dispatchTouchEvent(Touches.event(downTime, MotionEvent.ACTION_DOWN, new float[] {x, 10}));
        icons.dispatchTouchEvent(Touches.event(downTime, MotionEvent.ACTION_UP, new float[] {x, 10}));
        idle();
        filters.findViewById(R.id.floating_button).performClick();
        // The filter screen's result is forwarded to the slide editor, just as the picker results
        // were.
        shadowOf(activity).receiveResult(filter, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());

        // Done hands the slide back to the slideshow editor, which saves it when left.
        activity.onBackPressed();
        shadowOf(main).receiveResult(edit, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Leaving the main editor and destroying it triggers the save, so reloading from disk
        // shows the filter on slide 1.
        main.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals("COOL", SlideshowFiles.loadSlideshow(context, id).getSlide(1).getBackground().getFilterId());
    }
}
