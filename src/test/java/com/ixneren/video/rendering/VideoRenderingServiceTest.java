/*
 * Runs the render service end to end under Robolectric, where the encoder never ends its stream,
 * so every job ends with a time-out error. The test binds the service through RenderingManager,
 * records callback and listener events in local lists, submits a one-second slideshow and puts the
 * service in the foreground. It then polls until the error arrives and rendering stops. Finally it
 * checks progress, event order, temp file removal, the notifications and channels, and that
 * unbinding clears the renderer.
 */
package com.ixneren.video.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.common.android.video.VideoTimeline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The encoder (MediaCodec with an EGL input surface) does not run here: Robolectric's codec takes
 * the frames but never ends the stream, so the job runs through all its frames and then fails as
 * the encoder's time-out, which is the error path the screens see.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRenderingServiceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aBoundSlideshowRenderReportsItsProgressThenItsErrorToListenersCallbacksAndNotifications() throws Exception {
    VideoSupportVerifier.initialize(app);                   // as the app's start-up does
    VideoRenderingService service = Robolectric.buildService(VideoRenderingService.class).create().get();
    // Registers the service's binder so that a bindService call for this component connects to
    // this instance.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoRenderingService.class),
        service.onBind(new Intent(app, VideoRenderingService.class)));

    // The editor binds through the manager.
    RenderingManager manager = new RenderingManager();
    // Single-element arrays let the lambda and anonymous classes write results back, since
    // captured locals must be effectively final.
    final boolean[] connected = new boolean[1];
    manager.bind(app, () -> connected[0] = true);
    // The connection is delivered on the main looper, so without this idle connected would still
    // be false.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(connected[0]);
    assertEquals(service, manager.getRenderer());

    final List<String> events = new ArrayList<>();
    final List<Integer> progress = new ArrayList<>();
    final Throwable[] error = new Throwable[1];
    service.setCallbacks(new VideoRenderingService.RenderCallbacks() {
      @Override
      public void onJobFinished(String jobId) {
        events.add("jobFinished " + jobId);
      }

      @Override
      public Throwable checkResult(String jobId) {
        events.add("check " + jobId);
        // The expected event list holds no check entry, so on this time-out path checkResult is
        // never called.
        return null;
      }
    });
    service.addListener(new VideoRenderingService.RenderListener() {
      @Override
      public void onFinished(String jobId) {
        events.add("finished " + jobId);
      }

      @Override
      public void onError(String jobId, Throwable err) {
        events.add("error " + jobId);
        error[0] = err;
      }

      @Override
      public void onProgress(String jobId, int p, long elapsedTime) {
        // Progress values are kept apart from events; they must rise strictly and end at 100.
        progress.add(p);
      }

      @Override
      public void onCancelled(String jobId) {
        events.add("cancelled " + jobId);
      }
    });

    // A one-slide slideshow of 1 s, started as the editor starts its export.
    VideoTimeline timeline = new VideoTimeline(1f);
    Bitmap slide = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    timeline.addBitmapClip(slide, 0, 1000);
    File temp = new File(tmp.getRoot(), "tmp_render.mp4");
    File output = new File(tmp.getRoot(), "rendered.mp4");
    // Submitting the job is expected to start the service as well, which the check after the
    // notification confirms.
    service.submitJob(app, new MuxRequest("show-1", timeline, VideoProfile.V640x640_2Mbps, temp.getPath(), output.getPath()));
    PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    service.showForegroundNotification(app, "show-1", android.R.drawable.stat_sys_upload, null, null, open);

    // Started as well as bound, in the foreground with the rendering notification.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(VideoRenderingService.class.getName(), started.getComponent().getClassName());
    // The rendering notification is expected to be posted in the foreground under id 7.
    assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
    Notification foreground = shadowOf(service).getLastForegroundNotification();
    assertEquals("foreground_notification", foreground.getChannelId());
    assertEquals(app.getString(com.ixneren.slideshow.R.string.rendering_title),
        foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(1, foreground.actions.length);             // cancel

    // isRendering lags the job's end a little (the executor's active count is approximate).
    for (int i = 0; i < 400 && (error[0] == null || service.isRendering()); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    }
    assertNotNull(error[0]);
    assertEquals(VideoRenderingException.Reason.TIMEOUT, ((VideoRenderingException) error[0]).getReason());
    // Progress reaches 100 even though the job fails, since all frames are fed before the encoder
    // times out.
    assertEquals(100, (int) progress.get(progress.size() - 1));
    for (int i = 1; i < progress.size(); i++) {
      assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
    }
    // The callback's jobFinished comes before the listener's error, and neither finished nor
    // cancelled is reported.
    assertEquals("[jobFinished show-1, error show-1]", events.toString());
    assertFalse(service.isRendering());
    // The temporary render is deleted when the job fails.
    assertFalse(temp.exists());

    // The foreground notification gives way to the error notification of the job.
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The job's notification id is the job id's String hashCode, so each job id maps to its own
    // notification.
    Notification failed = shadowOf(notifications).getNotification("show-1".hashCode());
    assertEquals(app.getString(com.ixneren.slideshow.R.string.rendering_error_text),
        failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(shadowOf(service).isForegroundStopped());
    // The channel for finished videos is expected to exist after a job ends.
    assertNotNull(notifications.getNotificationChannel("video_ready_notification"));

    manager.unbind(app);
    // Unbinding clears the manager's renderer.
    assertEquals(null, manager.getRenderer());
  }
}
