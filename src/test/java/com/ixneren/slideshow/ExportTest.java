/*
 * Tests export with the video rendering service cut off at its boundary. BoundaryService records
 * submitted jobs, callbacks and listeners instead of encoding, and the test acts as the encoder:
 * it writes the output file and calls the recorded listeners. The first test checks a free user's
 * slideshow that is over the length limit. It shows a restriction dialog and submits nothing until
 * it is shortened on the duration bar. Then one job is submitted, and finishing it keeps the video
 * with the free user's watermark flag and shows the share panel. The second test reports an
 * encoder error and checks that the render dialog shows the failure.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static com.ixneren.testing.Views.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;
import com.ixneren.video.rendering.MuxRequest;
import com.ixneren.video.rendering.VideoRenderingService;

import app.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * The rendering service up to the host boundary: it takes the render job, and the test plays
     * the encoder's part.
     */
    public static class BoundaryService extends VideoRenderingService {
        /**
         * Jobs in the order the editor submitted them, read by the tests to check id and output
         * path.
         */
        final List<MuxRequest> jobs = new ArrayList<>();
        final List<RenderListener> listeners = new ArrayList<>();
        RenderCallbacks callbacks;

        @Override
        public java.util.concurrent.Future submitJob(Context context, MuxRequest job) {
            jobs.add(job);
            return null;
        }

        @Override
        public void setCallbacks(RenderCallbacks callbacks) {
            // The callbacks are kept so the test can call checkResult itself. They are also passed
            // to the superclass so the service's own handling still receives them.
            this.callbacks = callbacks;
            super.setCallbacks(callbacks);
        }

        @Override
        public void addListener(RenderListener listener) {
            // Listeners are only recorded and not handed to the superclass, so only the test's
            // explicit calls reach them.
            listeners.add(listener);
        }
    }

    /** The rendering service that the editor binds to. */
    private static BoundaryService bindRenderer(Context context) {
        // Binding a component named VideoRenderingService now returns this instance's binder, so
        // the editor talks to the recording subclass.
        BoundaryService service = Robolectric.setupService(BoundaryService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, VideoRenderingService.class), service.onBind(null));
        return service;
    }

    private static boolean shows(Dialog dialog, String text) {
        // True when any TextView in the dialog's window shows exactly the given text.
        return !findAll(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                && text.contentEquals(((TextView) v).getText())).isEmpty();
    }

    @Test
    public void aFreeUsersExportIsHeldToTheFreeLengthAndKeepsTheWatermark() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BoundaryService service = bindRenderer(context);

        // Two 50 s slides: past the free length.
        String id = SlideshowFixtures.makeSlideshow(context, 2);
        Slideshow slideshow = SlideshowFiles.loadSlideshow(context, id);
        // Two slides of 50000 ms make 100000 ms, more than the 90000 ms that the shortened export
        // is later held to.
        slideshow.getSlide(0).setDurationMs(50000, true);
        slideshow.getSlide(1).setDurationMs(50000, true);
        SlideshowFiles.saveSlideshowData(context, id, SlideshowJson.slideshowToJson(slideshow));

        // The "did" extra opens the editor on this slideshow straight away.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("did", id)).setup().get();
        idle();
        SlideshowEditorFragment editor = activity.getEditor();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_export));
        idle();
        Dialog restriction = ShadowDialog.getLatestDialog();
        assertTrue(restriction.isShowing());
        // The restriction dialog can show either of two titles, and either is accepted.
        assertTrue(shows(restriction, activity.getString(R.string.unlimited_length_title))
                || shows(restriction, activity.getString(R.string.unlimited_length_old_title)));
        // While blocked, export submits no job and creates no render dialog.
        assertTrue(service.jobs.isEmpty());
        assertNull(editor.renderDialog);
        restriction.dismiss();

        // Shortened on the length bar, it renders.
        DurationSeekBar bar = editor.getView().findViewById(R.id.slideshow_duration);
        long now = SystemClock.uptimeMillis();
        // A down and an up, 50 ms apart, at 20% of the bar's width set a shorter total. The test
        // only checks the result against 90000 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() * 0.2f, 10, 0));
        idle();
        assertTrue(SlideRenderer.getTotalDurationMs(editor.slideshowState.getSlideshow()) <= 90000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_export));
        idle();
        assertEquals(1, service.jobs.size());
        MuxRequest job = service.jobs.get(0);
        assertEquals(id, job.getJobId());
        // The job writes to the rendered video path. The kept video is later checked at
        // getVideoPath, a separate path.
        assertEquals(SlideshowFiles.getRenderedVideoPath(context, id), job.getOutputPath());
        assertTrue(editor.renderDialog.isShowing());

        // The encoder's output comes back: the video is kept with the watermark flag of a free
        // user, and the share panel replaces the progress.
        FileUtils.writeStringToFile(job.getOutputPath(), "video");
        assertNull(service.callbacks.checkResult(id));
        // Listeners are called on a copy of the list, so a listener that registers or removes
        // listeners during onFinished cannot disturb the loop.
        for (VideoRenderingService.RenderListener listener : new ArrayList<>(service.listeners)) {
            listener.onFinished(id);
        }
        assertTrue(new File(SlideshowFiles.getVideoPath(context, id)).isFile());
        String config = FileUtils.readTextFile(SlideshowFiles.getConfigPath(context, id));
        // The character at index 1 of the slideshow's config file is '0' for this free user's
        // video.
        assertEquals('0', config.charAt(1));
        // Polls up to 100 times, 50 ms apart (about 5 s), until the share panel has children. idle
        // runs each batch of posted main-thread work between sleeps.
        for (int i = 0; i < 100 && ((ViewGroup) editor.renderDialog.findPanelViewById(R.id.share_panel_container)).getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(((ViewGroup) editor.renderDialog.findPanelViewById(R.id.share_panel_container)).getChildCount() > 0);
        assertFalse(AppPreferences.getInstance(context).shouldShowAds());
    }

    @Test
    public void aRenderThatFailsShowsTheFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BoundaryService service = bindRenderer(context);
        String id = SlideshowFixtures.makeSlideshow(context, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("did", id)).setup().get();
        idle();
        SlideshowEditorFragment editor = activity.getEditor();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_export));
        idle();
        assertEquals(1, service.jobs.size());
        // The encoder gives up (on this host, its time-out after the last frame).
        for (VideoRenderingService.RenderListener listener : new ArrayList<>(service.listeners)) {
            listener.onError(id, new IllegalStateException("encoder time-out"));
        }
        TextView status = (TextView) editor.renderDialog.findPanelViewById(R.id.render_status_text);
        // The failure replaces the progress: the status text reads render_failed and the progress
        // view is GONE.
        assertEquals(activity.getString(R.string.render_failed), status.getText().toString());
        assertEquals(View.GONE, editor.renderDialog.findPanelViewById(R.id.render_progress).getVisibility());
    }
}
