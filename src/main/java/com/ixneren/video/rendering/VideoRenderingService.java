/*
 * Runs video render jobs one at a time inside an Android service that is both started and bound.
 * Clients bind, call submitJob and register RenderListeners; each job becomes a RenderTask on a
 * single-thread executor, which renders through the job's Renderer, optionally muxes audio, and
 * maps the result code to an event. notifyJobEvent lets the optional RenderCallbacks turn a
 * success into an error before postListenerEvent delivers events on the main thread. The cancelled
 * flag and currentJobId are shared between the service and the running task, and every task ends
 * by asking stopIfIdle whether the service can stop.
 */
package com.ixneren.video.rendering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.BuildFlags;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.SupportTagProvider;
import com.ixneren.common.android.ThemeUtils;
import app.util.FileUtils;
import concurrency.CancelSignal;
import ffmpeg.VideoAudioMuxer;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Android service that runs all video rendering operations.
 */
public class VideoRenderingService extends Service {
  /**
   * Creates two channels: a high-importance "video_ready_notification" with badge and custom
   * sound, and a default-importance silent "foreground_notification". Their ids must match the
   * ones passed to the builders in showForegroundNotification; onCreate calls this before any
   * notification is posted.
   */
  public static void createNotificationChannels(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel videoReadyNotificationChannel = new NotificationChannel("video_ready_notification",
        context.getString(AppResources.Strings.VIDEO_READY_CHANNEL_NAME),
        NotificationManager.IMPORTANCE_HIGH);

    videoReadyNotificationChannel.setShowBadge(true);

    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .build();
    // The sound URI is built from the package name and a raw resource; the attributes mark it as a
    // sonification played on the ringtone usage.
    videoReadyNotificationChannel.setSound(Uri.parse("android.resource://" + AppInfo.getPackageName(context) + "/" + AppResources.Sounds.NOTIFICATION_SOUND), audioAttributes);
    notificationManager.createNotificationChannel(videoReadyNotificationChannel);

    NotificationChannel foregroundNotificationChannel = new NotificationChannel("foreground_notification",
        context.getString(AppResources.Strings.FOREGROUND_CHANNEL_NAME),
        NotificationManager.IMPORTANCE_DEFAULT);
    // A null sound keeps the ongoing progress notification silent while it is reposted during
    // rendering.
    foregroundNotificationChannel.setSound(null, null);
    notificationManager.createNotificationChannel(foregroundNotificationChannel);
  }

  /**
   * Set through setCallbacks; onJobFinished is called for CANCELLED and ERROR events, and
   * checkResult is asked on FINISHED, where a non-null Throwable turns the success into an error.
   */
  public interface RenderCallbacks {
    void onJobFinished(String jobId);

    Throwable checkResult(String jobId);
  }

  /**
   * Internal event kinds, mapped to RenderListener methods in postListenerEvent.
   */
  private enum RenderEvent {FINISHED, CANCELLED, ERROR, PROGRESS}
  /**
   * Listener for the status of the render tasks submitted to the service
   */
  public interface RenderListener {
    void onFinished(String jobId);

    void onError(String jobId, Throwable err);

    /**
     * progress is a percentage of the whole job: with a 0.25 mux share the render phase covers 0
     * to 75 and the mux phase 75 up to below 100; elapsedTime is milliseconds since rendering
     * began.
     */
    void onProgress(String jobId, int progress, long elapsedTime);

    void onCancelled(String jobId);
  }

  /**
   * Runs one MuxRequest on the executor thread; submitJob creates one per job and the executor
   * runs them in submission order.
   */
  public class RenderTask implements Callable {
    private Timer progressTimer;
    /**
     * progressStep and maxSteps drive the mux-phase timer and are read and advanced on the Timer
     * thread.
     */
    private int progressStep;
    private int maxSteps;
    private AtomicInteger taskCounter = new AtomicInteger(0);
    private MuxRequest job;
    private Context context;

    RenderTask(Context context, MuxRequest job) {
      this.job = job;
      this.context = context;
    }

    private VideoRenderingService outerService() {
      return VideoRenderingService.this;
    }

    @Override
    public synchronized Integer call() throws VideoRenderingException {
      Thread.currentThread().setName("VideoRenderingTask_" + taskCounter.incrementAndGet());
      int result = -1;
      MessageLogger logger = ReporterHolder.getReporter();
      logger.logMessage("Starting render: " + job.toString());
      // The renderer's temporary output, deleted in the finally block outside debug builds.
      File tmpFile = new File(job.getTempPath());

      // Published so getCurrentJobId reports the running job; the finally block sets it back to
      // null.
      currentJobId.set(job.getJobId());
      // The shared flag is reset when each job starts, so a cancel requested earlier does not stop
      // this job.
      cancelled.set(false);

      // A partial wake lock keeps the CPU running with the screen off; without the permission,
      // acquire throws SecurityException and rendering continues unlocked.
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoRendering");
      boolean wakeLockAcquired = true;
      try {
        try {
          wakeLock.acquire();
        } catch (SecurityException e) {
          Logger2.warning(TAG, "NO android.permission.WAKE_LOCK, phone may go to sleep while rendering.");
          wakeLockAcquired = false;
        }

        Renderer renderer = job.getRenderer();
        // Share of the progress bar left for muxing: 0.25 means the render reports 0 to 75; it is
        // 0 when there is no separate mux step, so the render fills the whole bar.
        float renderFraction = 0.25f;
        if (!job.getSettings().needsMuxing() || renderer.handlesMuxing()) {
          renderFraction = 0;
        }

        long startTime = System.currentTimeMillis();
        final float renderShare = renderFraction;
        // The return code decides the outcome below: 0 succeeded, -1 failed, -2 cancelled.
        // Renderer progress p is reported as (1 - share) * p, e.g. 40 becomes 30 with share 0.25.
        // cancellationCheck lets the renderer poll the shared cancelled flag.
        result = renderer.render(job, new Renderer.ProgressListener() {
          @Override
          public void onProgress(int progress) {
            outerService()
                .notifyJobEvent(job.getJobId(), RenderEvent.PROGRESS,
                    (int) ((1 - renderShare) * progress), System.currentTimeMillis() - startTime);
          }
        }, cancellationCheck);

        Exception error = null;
        if (result == 0) {
          // This branch runs only when renderFraction is 0.25, so the divisions below are by 0.75.
          if (job.getSettings().needsMuxing() && !renderer.handlesMuxing()) {
            VideoAudioMuxer muxer = job.getMuxer();
            try {
              long timeSpent = System.currentTimeMillis() - startTime;
              // Estimates mux time from render time and splits it into 500 ms ticks: a 6000 ms
              // render covered 75%, so the whole job is about 8000 ms, muxing about 2000 ms,
              // giving 4 steps.
              maxSteps = (int) ((int) (timeSpent / (1 - renderFraction) * renderFraction) / 500);
              progressStep = 0;
              progressTimer = new Timer();
              progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                  // After maxSteps ticks the timer cancels itself, so the estimate never reaches
                  // 100; FINISHED marks the real end.
                  if (progressStep >= maxSteps) {
                    progressTimer.cancel();
                    return;
                  }
                  // With share 0.25 and 4 steps, ticks report 0.75, 0.8125, 0.875 and 0.9375, sent
                  // as 75, 81, 87 and 93.
                  float progress = (1 - renderShare) + (progressStep * (renderShare / maxSteps));
                  outerService()
                      .notifyJobEvent(job.getJobId(), RenderEvent.PROGRESS,
                          (int) (progress * 100), System.currentTimeMillis() - startTime);
                  progressStep++;
                }
              }, 0, 500);

              // Blocks this thread until muxing ends, while the timer reports estimated progress;
              // a failure arrives as RenderException.
              muxer.muxRequest(context, job);
              File outputFile = new File(job.getOutputPath());
              // An existing empty output counts as a failure even without an exception, so result
              // becomes -1 with a descriptive error.
              if (outputFile.exists() && outputFile.length() == 0) {
                Logger2.error(TAG, "error rendering: resulting video size: 0 bytes");
                error = new IllegalStateException("zero bytes file: isDir? " + outputFile.isDirectory() + " " + job.getOutputPath());
                AnalyticsHolder.getInstance().trackUserEventWithParams("muxResult", "zeroOutput");
                result = -1;
              }
            } catch (RenderException e) {
              result = -1;
              error = e;
              Logger2.errorWithCause(TAG, "error muxing: ", e);
              AnalyticsHolder.getInstance().trackUserEventWithParams("muxResult", e.getReturnValue());
            }
          } else {
            // Without a separate mux step, the renderer's temp file becomes the output by rename.
            FileUtils.renameFile(job.getTempPath(), job.getOutputPath());
          }
        }
        // The output file is deleted on cancel and failure so no partial video is left; any other
        // code sends no event.
        switch (result) {
          case -2: // cancelled
            AnalyticsHolder.getInstance().trackUserEventWithParams("muxResult", "cancelled");
            FileUtils.deleteFile(job.getOutputPath());
            notifyJobEvent(job.getJobId(), RenderEvent.CANCELLED, null, null);
            break;
          case -1: // failed
            FileUtils.deleteFile(job.getOutputPath());
            // error stays null when the renderer itself returned -1, so listeners may get a null
            // Throwable.
            notifyJobEvent(job.getJobId(), RenderEvent.ERROR, error, null);
            break;
          case 0: // succeeded
            AnalyticsHolder.getInstance().trackUserEventWithParams("muxResult", "ok");
            notifyJobEvent(job.getJobId(), RenderEvent.FINISHED, null, null);
            break;
          default:
            break;
        }
      } catch (VideoRenderingException e) {
        AnalyticsHolder.getInstance().trackUserEventWithParams("muxResult", "failed_vrle");
        AnalyticsHolder.getInstance().trackUserEventWithParams("vrleResult", e.getReason().name());
        notifyJobEvent(job.getJobId(), RenderEvent.ERROR, e, null);
        logger.logMessage("deviceId: " + SupportTagProvider.getDeviceId(context));
        logger.logMessage("reason: " + e.getReason().name());
        logger.logMessage("message: " + e.getMessage());
        logger.logMessage("output: " + AppResources.OutputInfo.get());
        logger.logMessage(job.toString());
        logger.logException(e);
        throw e;
      } catch (Throwable t) {
        AnalyticsHolder.getInstance().trackUserEventWithParams("muxResult", "failed_throwable");
        notifyJobEvent(job.getJobId(), RenderEvent.ERROR, t, null);
        logger.logMessage("deviceId: " + SupportTagProvider.getDeviceId(context));
        logger.logMessage("output: " + AppResources.OutputInfo.get());
        logger.logException(t);
        throw new VideoRenderingException(t, VideoRenderingException.Reason.OTHER);
      } finally {
        // Runs on every outcome. stopIfIdle gets false because this task still counts as active in
        // the executor, so its active count must not block the stop.
        currentJobId.set(null);
        if (progressTimer != null) {
          progressTimer.cancel();
        }

        // Released only if acquire succeeded.
        if (wakeLockAcquired) {
          wakeLock.release();
        }

        if (!BuildFlags.isDebug()) {
          tmpFile.delete();
        }
        stopIfIdle(false);
      }

      return result;
    }
  }

  private static final String TAG = "VideoRenderingService";

  /**
   * Read once into a local in notifyJobEvent, so clearCallbacks on another thread cannot null it
   * between the check and the call.
   */
  private RenderCallbacks callbacks;

  /**
   * Class used for the client Binder.
   */
  public class LocalBinder extends Binder {
    public VideoRenderingService getService() {
      // Return this instance so clients can call public methods
      return VideoRenderingService.this;
    }
  }

  // This is the object that receives interactions from clients.
  private final IBinder binder = new LocalBinder();
  /**
   * Copy-on-write so a listener may remove itself during dispatch; the notification listener does
   * so from onFinished, onError and onCancelled.
   */
  private List listeners = new CopyOnWriteArrayList();
  /**
   * Holds the running job's id, or null while idle.
   */
  private AtomicReference currentJobId = new AtomicReference();

  /**
   * One thread and an unbounded queue: jobs run strictly one at a time in submission order, and
   * later jobs wait in the queue.
   */
  private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
  private int clientCount;
  /**
   * Set by requestCancel and read by the renderer through cancellationCheck.
   */
  private AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * Passed to every renderer; cancel() routes back to requestCancel.
   */
  private CancelSignal cancellationCheck = new CancelSignal() {
    @Override
    public boolean isCancelled() {
      return cancelled.get();
    }

    @Override
    public void cancel() {
      requestCancel();
    }
  };

  /**
   * PROGRESS skips the callbacks. For FINISHED, a Throwable from checkResult is posted as ERROR
   * instead, and onJobFinished is not called; CANCELLED and ERROR call onJobFinished before
   * listeners are told.
   */
  private void notifyJobEvent(final String jobId, final RenderEvent event, final Object obj, Object secondObj) {
    RenderCallbacks currentCallbacks = callbacks;
    if (currentCallbacks != null) {
      if (event == RenderEvent.FINISHED) {
        Throwable exception = currentCallbacks.checkResult(jobId);
        if (exception != null) {
          postListenerEvent(jobId, RenderEvent.ERROR, exception, null);
          return;
        }
      } else if (event != RenderEvent.PROGRESS) {
        currentCallbacks.onJobFinished(jobId);
      }
    }
    // secondObj is the elapsed time for PROGRESS and null for the others.
    postListenerEvent(jobId, event, obj, (Long) secondObj);
  }

  /**
   * Called from the executor thread and the timer thread; dispatch always happens on the main
   * thread.
   */
  private void postListenerEvent(final String jobId, final RenderEvent event, final Object obj, final Long secondObj) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        for (RenderListener l : (List<RenderListener>) listeners) {
          switch (event) {
            case FINISHED: l.onFinished(jobId); break;
            case CANCELLED:l.onCancelled(jobId); break;
            case ERROR:    l.onError(jobId, (Throwable) obj); break;
            case PROGRESS: l.onProgress(jobId, (Integer) obj, secondObj); break;
          }
        }

      }
    });
  }

  /**
   * Runs inline when already on the main looper, otherwise posts to it, so calls made on the main
   * thread take effect at once.
   */
  private static void runOnMainThread(Runnable runnable) {
    Looper mainLooper = Looper.getMainLooper();
    if (Looper.myLooper() == mainLooper) {
      runnable.run();
    } else {
      new Handler(mainLooper).post(runnable);
    }
  }

  /**
   * Changes to the listener list also go through the main thread, keeping them ordered with event
   * dispatch.
   */
  public void addListener(final RenderListener listener) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        listeners.add(listener);
      }
    });
  }

  public void removeListener(final RenderListener listener) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        listeners.remove(listener);
      }
    });
  }

  /**
   * Requests the current rendering (if any) to be cancelled.
   */
  public void requestCancel() {
    // Only raises the flag; the CANCELLED event comes once the renderer sees it and returns -2.
    cancelled.set(true);
  }

  public void clearCallbacks() {
    callbacks = null;
  }

  public void setCallbacks(RenderCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  /**
   * Handles the notification's cancel action: the notification listener is removed first, so it
   * gets no CANCELLED event, and the foreground notification goes away at once.
   */
  private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      removeListener(notificationListener);
      requestCancel();
      stopForeground(true);
      notificationListener = null;
    }
  };

  /**
   * Non-null while a foreground notification tracks a job; null lets the next
   * showForegroundNotification create a listener and enter the foreground.
   */
  private RenderListener notificationListener;
  /**
   * Returns the service to a foreground state, showing the rendering progress notification.
   * @param context a context of the caller
   * @param outputPath path of an image to show in the ready notification (can be null)
   * @param iconRes the small icon to show on the notification
   * @param largeIconResourceId resource id for large icon to show on notification (can be null)
   */
  public void showForegroundNotification(Context context, final String jobId, final int iconRes, final Integer largeIconResourceId, final String outputPath, final PendingIntent intent) {
    // Create the notification builder

    Context appContext = context.getApplicationContext();
    // Shared by the closures below: progress updates and the error notification change and repost
    // this builder.
    final NotificationCompat.Builder foregroundNotificationBuilder =
        new NotificationCompat.Builder(appContext, "foreground_notification")
            .setSmallIcon(iconRes)
            .setContentTitle(getResources().getString(AppResources.Strings.RENDERING_TITLE))
            .setContentText(getResources().getString(AppResources.Strings.RENDERING_TEXT))
            .setContentIntent(intent)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setSound(null)
            .setOngoing(true)
            .setStyle(new NotificationCompat.Style() {
              // A plain style without extra content
            });

    if (ThemeUtils.hasNotificationColor(appContext)) {
      foregroundNotificationBuilder.setColor(ThemeUtils.getNotificationColor(appContext));
    }

    // The action matches the filter registered in onCreate; the immutable pending intent sends
    // that broadcast.
    Intent cancelIntent = new Intent("com.ixneren.video.rendering.CANCEL");
    PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this,  0, cancelIntent,  PendingIntent.FLAG_IMMUTABLE);
    foregroundNotificationBuilder.addAction(AppResources.Drawables.CANCEL_ACTION_ICON, getString(android.R.string.cancel), cancelPendingIntent);

    final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // The first call creates the listener and enters the foreground. Later calls while it exists
    // only repost notification 7 from the new builder; the existing listener keeps the builder,
    // outputPath and iconRes captured when it was created.
    if (notificationListener == null) {
      final NotificationCompat.Builder readyBuilder =
          new NotificationCompat.Builder(appContext, "video_ready_notification")
          .setSmallIcon(iconRes)
          .setContentTitle(getResources().getString(AppResources.Strings.RENDERING_TITLE))
          .setContentText(getResources().getString(AppResources.Strings.VIDEO_READY_TITLE))
          .setTicker(getResources().getString(AppResources.Strings.VIDEO_READY_TITLE))
          .setPriority(Notification.PRIORITY_HIGH)
          .setSound(Uri.parse("android.resource://" + AppInfo.getPackageName(appContext) + "/" + AppResources.Sounds.NOTIFICATION_SOUND))
          .setProgress(0, 0, false)
          .setAutoCancel(true);

      if (ThemeUtils.hasNotificationColor(appContext)) {
        readyBuilder.setColor(ThemeUtils.getNotificationColor(appContext));
      }

      notificationListener = new RenderListener() {
        // Starts at 0, so the first progress event always posts.
        private long lastProgressTime;
        @Override
        public void onFinished(String jobId) {
          removeListener(notificationListener);
          stopForeground(true);
          if (outputPath != null) {
            // The image at outputPath becomes a big picture; the large icon is only added when
            // that image decodes.
            Bitmap thumbnail = BitmapFactory.decodeFile(outputPath);
            if (thumbnail != null) {
              NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
              readyBuilder.setStyle(style.bigPicture(thumbnail));
              if (largeIconResourceId != null) {
                Bitmap thumbnail2 = BitmapFactory.decodeResource(getResources(), largeIconResourceId);
                if (thumbnail2 != null) {
                  readyBuilder.setLargeIcon(thumbnail2);
                }
              }
            }
          }

          // Reuses the content intent given for the foreground notification.
          readyBuilder.setContentIntent(foregroundNotificationBuilder.build().contentIntent);
          // Keyed by the job id's hash, so the ready notice is separate from the progress
          // notification 7 and one is kept per job.
          notificationManager.notify(jobId.hashCode(), readyBuilder.build());

          notificationListener = null;
        }

        @Override
        public void onError(String jobId, Throwable e) {
          removeListener(notificationListener);
          stopForeground(true);

          foregroundNotificationBuilder.setContentText(getResources().getString(AppResources.Strings.RENDER_ERROR_TEXT));
          foregroundNotificationBuilder.setProgress(0, 0, false);
          foregroundNotificationBuilder.setAutoCancel(true);
          // stopForeground(true) has removed notification 7, so the error is shown as a new
          // auto-cancelling notification keyed by the job id's hash.
          notificationManager.notify(jobId.hashCode(), foregroundNotificationBuilder.build());

          notificationListener = null;
        }

        @Override
        public void onProgress(String jobId, int progress, long elaplsedTime) {
          long currentTime = System.currentTimeMillis();
          long elapsed = currentTime - lastProgressTime;
          // Throttles updates to at most one per second: events at 1000 and 1500 ms post the first
          // and skip the second.
          if (elapsed > 1000) {
            lastProgressTime = currentTime;

            foregroundNotificationBuilder.setProgress(100, progress, false);
            // Id 7 matches startForeground, so each update replaces the ongoing notification.
            notificationManager.notify(7, foregroundNotificationBuilder.build());
          }
        }

        @Override
        public void onCancelled(String jobId) {
          removeListener(notificationListener);
          stopForeground(true);

          notificationListener = null;
        }

        @Override
        public String toString() {
          return "VideoRenderingService::notificationRenderingListener:" + this.hashCode();
        }
      };
      addListener(notificationListener);

      // From Android Q, the foreground service type DATA_SYNC is passed along.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(7, foregroundNotificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(7, foregroundNotificationBuilder.build());
      }
    } else {
      notificationManager.notify(7, foregroundNotificationBuilder.build());
    }
  }

  /**
   * Detaches the notification listener and removes notification 7; notificationListener set back
   * to null lets a later showForegroundNotification start over.
   */
  public void stopForegroundNotification() {
    removeListener(notificationListener);
    stopForeground(true);
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(7);
    notificationListener = null;
  }

  @Override
  public void onCreate() {
    createNotificationChannels(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED.
      registerReceiver(cancelReceiver, new IntentFilter("com.ixneren.video.rendering.CANCEL"), Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(cancelReceiver, new IntentFilter("com.ixneren.video.rendering.CANCEL"));
    }

    super.onCreate();
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service if it is killed while started.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Counts bound clients; stopIfIdle will not stop the service while it is non-zero.
    clientCount++;
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    clientCount--;
    // true also requires that no task is executing before the service stops.
    stopIfIdle(true);
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(cancelReceiver);
    // shutdown rejects new jobs but lets queued ones run.
    executor.shutdown();
    super.onDestroy();
  }

  /**
   * Check if there is no more work for the service and if so, stops it
   */
  private synchronized void stopIfIdle(boolean checkClients) {
    // The service stops only with no bound clients, an empty queue and, when checkClients is true,
    // no task executing.
    boolean hasClients = clientCount != 0;
    boolean noPendingWork = executor.getQueue().isEmpty();
    boolean noWorkInProgress = (!checkClients) || (executor.getActiveCount() == 0);
    if (hasClients || !noPendingWork || !noWorkInProgress) {
      StringBuilder sb = new StringBuilder();
      sb.append("not stopping self:");
      if (hasClients) {
        sb.append(" bound client exist");
      }
      if (!noPendingWork) {
        sb.append(" queue is not empty");
      }
      if (!noWorkInProgress) {
        sb.append(" rendering still in progress");
      }
    } else {
      stopSelf();
    }
  }

  /**
   * Submits a job to render.
   * @param context the caller context
   * @param job the render job to run
   * @return a Future of the job
   */
  public Future submitJob(Context context, MuxRequest job) {
    // Started as well as bound, so that the job goes on when its caller unbinds; stopIfIdle stops
    // the service once the work is done.
    context.startService(new Intent(context, VideoRenderingService.class));
    // The application context outlives the calling component, which may be gone when the job runs.
    job.setContext(context.getApplicationContext());
    // The Future yields the Integer result code, or fails with the VideoRenderingException thrown
    // by call.
    Future future = executor.submit(new RenderTask(context, job));
    return future;
  }

  public synchronized String getCurrentJobId() {
    return (String) currentJobId.get();
  }

  /**
   * True only while a task is executing; queued jobs are not counted.
   */
  public boolean isRendering() {
    return executor.getActiveCount() > 0;
  }
}
