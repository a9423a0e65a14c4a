/*
 * Screen for trimming a video: it reads a video path and trim settings (offset, max and min
 * duration, speed, volume, crop) from the launching Intent, shows a range bar over a strip of
 * thumbnails, a preview player and optional speed and volume bars, and returns the chosen offset,
 * duration, speed and volume as result extras. Each user edit updates offsetMs, maxDuration,
 * playbackSpeed or volume, redraws the range bar and labels, and reschedules a debounced timeline
 * rebuild that is handed to the MoviePlayerController. The result starts as cancelled and becomes
 * RESULT_OK only in returnResult. VideoTrimIntentBuilder writes the input extras, and the static
 * get*Extra helpers read the output extras.
 */
package com.ixneren.video.rendering;

import app.imaging.TimelinePlayer;
import app.util.FileUtils;
import app.util.MemoryCache;
import app.util.TimeUtils;
import geometry.Interpolation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ixneren.common.android.BitmapSource;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ui.RangeBar;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.MoviePlayerController;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.common.android.video.VideoTimeline;

import java.io.IOException;
import java.util.Locale;

/**
 * An {@link Activity} that allows the user to trim videos. The user is able to select start position of the video, its
 * duration or speed (if the corresponding parameters are not fixed).
 * 
 */
public class VideoTrimActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener,
    MoviePlayerController.CompletionListener, MoviePlayerController.StateListener,
    MoviePlayerController.ErrorListener, MoviePlayerController.RetryListener {

    // input parameters
    private static final String EXTRA_DURATION_MAX_INPUT = "dmi";
    /**
     * Read with a default of -1, which updateRangeBar treats as no limit.
     */
    private static final String EXTRA_DURATION_MAX_LIMIT_INPUT = "maxdmli";
    private static final String EXTRA_DURATION_MIN_INPUT = "mindmli";
    private static final String EXTRA_OFFSET_INPUT = "omi";
    private static final String EXTRA_SPEED_INPUT = "sfi";
    private static final String EXTRA_VOLUME_INPUT = "kvvi";
    private static final String EXTRA_VIDEO_PATH_INPUT = "vp";
    /**
     * When set, each playback completion or error starts playback again, so the preview loops.
     */
    private static final String EXTRA_LEAVE_PLAYER_ON_PAUSE = "kelop";
    private static final String EXTRA_KEEP_VIDEO_AUDIO = "kap";
    /**
     * Five floats in the order aspectRatio, cropX, cropY, cropWidth, cropHeight; onCreate reads
     * them by these indexes.
     */
    private static final String EXTRA_CROP_INFO = "kcinf";
    private static final String EXTRA_TITLE_RESID = "keti";

    /**
     * Both flags default to false, which hides the speed bar and keeps the range length fixed.
     */
    private static final String EXTRA_DURATION_CHANGE_ALLOWED_INPUT = "dcbmi";
    private static final String EXTRA_SPEED_CHANGE_ALLOWED_INPUT = "sfcbmi";

    // output parameters
    private static final String EXTRA_DURATION_MAX_OUTPUT = "dmo";
    /**
     * Output keys; the static get*Extra methods return -1 for any key that was not written.
     */
    private static final String EXTRA_SPEED_OUTPUT = "sfo";
    private static final String EXTRA_OFFSET_OUTPUT = "omo";
    private static final String EXTRA_VOLUME_OUTPUT = "kvvo";

    /**
     * maxDuration is in output (playback) milliseconds, the source span divided by playbackSpeed,
     * while offsetMs and totalDuration are in source-video milliseconds.
     */
    private int maxDuration;
    private int minDuration;
    private int maxDurationLimit;
    private int offsetMs;
    private float playbackSpeed = 1.0F;
    private String videoPath;

    private boolean durationChangeAllowed;
    private boolean keepPlayingOnPause;
    private boolean speedChangeAllowed;
    /**
     * Limits the playback-error toast to one per activity instance.
     */
    private boolean toastShown;

    private boolean keepAudio;

    private float cropX;
    private float cropY;

    private float aspectRatio;
    private float cropWidth;
    private float cropHeight;

    /**
     * Source video length in milliseconds, read once in onCreate.
     */
    private int totalDuration;

    private RangeBar rangeBar;
    private LinearLayout thumbnailStrip;
    private SeekBar speedSeekBar;
    private SeekBar volumeSeekBar;
    private ImageView volumeIcon;
    private TextView rangeText;
    private TextView durationText;
    private float volume = 1.0F;

    /**
     * Static, so it is shared by every instance of the activity; created lazily on the thumbnail
     * background thread with capacity 5 and keyed by path plus thumbnail count.
     */
    private static MemoryCache thumbnailCache;

    private static final String TAG = VideoTrimActivity.class.getSimpleName();

    private MoviePlayerController moviePlayer;
    private GlMoviePlayerView moviePlayerView;
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * One shared instance, so scheduleScriptCreation can cancel a pending rebuild before posting a
     * new one; on IOException the activity shows a toast and closes.
     */
    private Runnable scriptRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Duration is passed in output milliseconds, while offsetMs stays in source
                // milliseconds.
                VideoTimeline script = VideoClipUtils.createTimeline(aspectRatio, videoPath,
                    offsetMs, getUserPlayDuration(),
                    cropWidth, cropHeight, cropX, cropY, playbackSpeed, volume, null);

                moviePlayer.setTimeline(script);
            } catch (IOException e) {
                Logger2.logException(TAG, "error creating script: ", e);
                Toast.makeText(VideoTrimActivity.this, R.string.vt_video_creation_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Background of the volume bar: an outlined wedge rising from left to right, with a filled
     * wedge whose width and height both scale with volume.
     */
    private class VolumeBarDrawable extends Drawable {

        private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path p = new Path();

        VolumeBarDrawable() {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xffAAAAAA);

            strokePaint.setColor(0xff666666);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(DensityUtils.dpToPx(VideoTrimActivity.this, 1));
        }

        @Override
        public void draw(Canvas canvas) {
            int height = canvas.getHeight();
            int width = canvas.getWidth();
            int horizontalPadding = (int) DensityUtils.dpToPx(VideoTrimActivity.this, 4);

            int zeroY = height / 2;
            int verticalSpan = zeroY - (int) DensityUtils.dpToPx(VideoTrimActivity.this, 2);
            int startX = horizontalPadding;
            int endX = width - horizontalPadding;

            // Example: width 216 px with 8 px padding and volume 0.5 gives volumeX = 0.5 * 200 + 8
            // = 108, and the fill reaches half of verticalSpan there.
            float volumeX = volume * (width - horizontalPadding * 2) + startX;

            // At zero volume the filled path would be degenerate, so only the outline is drawn.
            if (volume > 0) {
                p.reset();
                p.moveTo(startX, zeroY);
                p.lineTo(volumeX, zeroY);
                p.lineTo(volumeX, zeroY - volume * verticalSpan);
                p.close();
                canvas.drawPath(p, fillPaint);
            }

            // The outline is drawn after the fill so it stays visible on top of it.
            p.reset();
            p.moveTo(startX, zeroY);
            p.lineTo(endX, zeroY);
            p.lineTo(endX, zeroY - verticalSpan);
            p.close();

            canvas.drawPath(p, strokePaint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Alpha and color filters are ignored; the paint colors are fixed.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
    }

    /**
     * Background of the speed bar: a short vertical tick at the horizontal center, which lines up
     * with the middle step (progress 2, 1x speed).
     */
    private class LineHandleDrawable extends Drawable {

        private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private int lineHalfLength;

        LineHandleDrawable() {
            linePaint.setColor(Color.DKGRAY);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(DensityUtils.dpToPx(VideoTrimActivity.this, 2));

            lineHalfLength = (int) DensityUtils.dpToPx(VideoTrimActivity.this, 8);
        }

        @Override
        public void draw(Canvas canvas) {
            int height = canvas.getHeight();
            int width = canvas.getWidth();

            int x = width / 2;
            int zeroY = height / 2;

            canvas.drawLine(x, zeroY - lineHalfLength, x, zeroY + lineHalfLength, linePaint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
    }

    /**
     * Polls every 50 ms and reposts itself only while the player is playing, so the chain stops on
     * its own at pause or completion; onPlaybackStarted starts it again.
     */
    private void scheduleTimeUpdate() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (moviePlayer.isPlaying()) {
                    // The view's time factor is scaled by output duration and speed back to source
                    // milliseconds; e.g. factor 0.5, user duration 4000 ms, speed 2, offset 1000
                    // gives 0.5 * 4000 * 2 + 1000 = 5000.
                    int currentPos = (int) (moviePlayerView.
                        getCurrentTimeFactor() * getUserPlayDuration() * playbackSpeed) + offsetMs;
                    rangeBar.setCurrentPosition(currentPos);

                    String rangeRepr = TimeUtils.formatDuration(Locale.getDefault(),
                        currentPos, TimeUtils.TimeFormat.MM_SS);
                    rangeText.setText(rangeRepr);

                    scheduleTimeUpdate();
                }
            }
        }, 50);
    }

    /**
     * Output-millisecond length of the clip: maxDuration capped by the source remaining after
     * offsetMs, divided by speed; e.g. total 10000, offset 4000, speed 2 gives 6000 / 2 = 3000, so
     * maxDuration 5000 yields 3000.
     */
    private int getUserPlayDuration() {
        // Note offsetMs <= videoFileDurationMs
        int ret = maxDuration;
        int actualDuration = (int) ((totalDuration - offsetMs) / playbackSpeed);
        ret = (int) Math.min(ret, actualDuration);
        return ret;
    }

    public static int getMaxDurationExtra(Intent intent) {
        return intent.getIntExtra(EXTRA_DURATION_MAX_OUTPUT, -1);
    }

    public static int getOffsetExtra(Intent intent) {
        return intent.getIntExtra(EXTRA_OFFSET_OUTPUT, -1);
    }

    /**
     * Source-millisecond counterpart of getUserPlayDuration; with the same numbers, min(5000 * 2,
     * 6000) = 6000. The range bar and range labels use this value.
     */
    private long getPlayDuration() {
        return (long) Math.min(maxDuration * playbackSpeed, totalDuration - offsetMs);
    }

    public static float getSpeedExtra(Intent intent) {
        return intent.getFloatExtra(EXTRA_SPEED_OUTPUT, -1);
    }

    public static float getVolumeExtra(Intent intent) {
        return intent.getFloatExtra(EXTRA_VOLUME_OUTPUT, -1);
    }

    /**
     * Called last in onCreate, because the view setup reads aspectRatio and the first timeline
     * build reads every trim field; this activity receives all player callbacks.
     */
    private void initPlayer() {
        moviePlayerView = findViewById(R.id.kv_movie);
        moviePlayer = new MoviePlayerController(moviePlayerView, new TimelinePlayer(this));
        moviePlayer.setCompletionListener(this);
        moviePlayer.setStateListener(this);
        moviePlayer.setErrorListener(this);
        moviePlayer.setRetryListener(this);

        moviePlayerView.setShowTimeLine(GlMoviePlayerView.TimeLineMode.SLIDER_ON_PAUSE);
        moviePlayerView.setMovieScaleType(GlMoviePlayerView.MovieScaleType.FIT_CENTER);
        moviePlayerView.setMovieAspectRatio(aspectRatio);
        moviePlayerView.setShowPlayButton(true);
        moviePlayerView.setShowShareButton(false);

        scheduleScriptCreation();
    }

    /**
     * Used as the toolbar's inset listener so its height equals the system-bar top inset; the
     * insets are returned unconsumed so other views still receive them.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // the view's height follows the top inset
        lp.height = bars.top;
        return insets;
    }

    /**
     * Besides pausing, it clears the position marker (-1) and restores the start–end range text,
     * which scheduleTimeUpdate had replaced with the current position.
     */
    private void pausePlayback() {
        if (moviePlayer.isPlaying()) {
            moviePlayer.pause();
            rangeBar.setCurrentPosition(-1);
            updateTimeLabels();
        }
    }

    private void resumePlayback() {
        if (!moviePlayer.isPlaying()) {
            moviePlayer.play();
        }
    }

    /**
     * Runs once, after the first layout, so the strip's size is known. Example: width 1000 and
     * height 120 give 1000 / 120 + 1 = 9 thumbnails, each 1000 / 9 = 111 px wide.
     */
    private void loadThumbnails() {
        int viewHeight = thumbnailStrip.getHeight();
        int viewWidth = thumbnailStrip.getWidth();

        // One extra thumbnail covers the remainder of the width
        final int thumbnailCount = viewWidth / viewHeight + 1;

        final ImageView[] thumbnailViews = new ImageView[thumbnailCount];
        final int thumbWidth = (int) ((float) viewWidth / thumbnailCount);

        for (int i = 0; i < thumbnailCount; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbWidth, viewHeight);
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            iv.setBackgroundColor(0x60FFFFFF);
            thumbnailStrip.addView(iv);

            thumbnailViews[i] = iv;

            // A 1 px wide transparent spacer goes between consecutive thumbnails, with none after
            // the last.
            if (i < thumbnailCount - 1) {
                View spaceView = new View(this);
                spaceView.setBackgroundColor(Color.TRANSPARENT);
                thumbnailStrip.addView(spaceView, 1, viewHeight);
            }
        }

        // Frames are extracted off the UI thread, and each index is published as soon as it is
        // ready, so the strip fills in progressively.
        new AsyncTask<String, Integer, Void>() {

            private Bitmap[] thumbnails = new Bitmap[thumbnailCount];

            @Override
            protected Void doInBackground(String... params) {
                String videoPath = params[0];
                // The count is part of the key, so strips of different widths do not share cached
                // arrays.
                String key = videoPath + ":" + thumbnails.length;
                if (thumbnailCache == null) {
                    thumbnailCache = new MemoryCache(5);
                }

                if (thumbnailCache.get(key) != null) {
                    thumbnails = (Bitmap[]) thumbnailCache.get(key);
                    for (int i = 0; i < thumbnailCount; i++) {
                        publishProgress(i);
                    }
                } else {
                    Uri videoUri = Uri.parse(videoPath);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(VideoTrimActivity.this, videoUri);

                    for (int i = 0; i < thumbnailCount; i++) {
                        // Evenly spaced sample times starting at 0; the cast to long before
                        // multiplying by 1000 keeps the microsecond value from overflowing int.
                        // Example: 9000 ms and 9 thumbnails give i * 1,000,000 µs.
                        long timeUs = (long) totalDuration * 1000 / thumbnailCount * i;
                        Bitmap bitmap = retriever.getFrameAtTime(timeUs);
                        if (bitmap != null) {
                            // Width is set to thumbWidth and height scaled to keep the frame's
                            // aspect ratio; CENTER_CROP then fits it to the view.
                            int scaledHeight = bitmap.getHeight() * thumbWidth / bitmap.getWidth();
                            thumbnails[i] = Bitmap.createScaledBitmap(bitmap, thumbWidth, scaledHeight, false);
                        } else {
                            Logger2.log(TAG, "Can't get thumbnail # " + i
                                + " at time: " + timeUs + " us.");
                            // A missing frame reuses the previous one; a missing first frame stays
                            // null, leaving the view's translucent background.
                            if (i > 0) {
                                thumbnails[i] = thumbnails[i - 1];
                            }
                        }
                        publishProgress(i);
                    }
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Logger2.log(TAG, "Can't release retriever: " + e);
                    }

                    thumbnailCache.put(key, thumbnails);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread, so touching the ImageView here is allowed.
                int index = values[0];
                Bitmap bitmap = thumbnails[index];
                thumbnailViews[index].setImageBitmap(bitmap);
            }
        }.execute(videoPath);

    }

    /**
     * Clears the current timeline and debounces the rebuild by 500 ms, so a burst of edits builds
     * only the last state.
     */
    private void scheduleScriptCreation() {
        moviePlayer.setTimeline(null);
        handler.removeCallbacks(scriptRunnable);
        handler.postDelayed(scriptRunnable, 500);
    }

    /**
     * Back confirms the current selection with RESULT_OK, just like the handle icon attached to
     * the range bar.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vt_activity);

        View rootView = findViewById(R.id.kv_content);
        WindowInsetsHelper.apply(this, rootView);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.kv_toolbar), VideoTrimActivity::applyTopInset);
        ((Toolbar) findViewById(R.id.kv_toolbar)).setOnMenuItemClickListener(this);

        Bundle inputArgs = getIntent().getExtras();
        videoPath = inputArgs.getString(EXTRA_VIDEO_PATH_INPUT);

        // Any early finish below, such as a missing file, reports a cancelled result.
        setResult(RESULT_CANCELED);

        if (!FileUtils.pathExists(videoPath)) {
            Toast.makeText(this, R.string.vt_video_input_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        maxDuration = inputArgs.getInt(EXTRA_DURATION_MAX_INPUT, -1);
        maxDurationLimit = inputArgs.getInt(EXTRA_DURATION_MAX_LIMIT_INPUT, -1);
        minDuration = inputArgs.getInt(EXTRA_DURATION_MIN_INPUT, -1);
        offsetMs = inputArgs.getInt(EXTRA_OFFSET_INPUT, 0);
        playbackSpeed = inputArgs.getFloat(EXTRA_SPEED_INPUT, 1);
        volume = inputArgs.getFloat(EXTRA_VOLUME_INPUT, 1);

        keepPlayingOnPause = inputArgs.getBoolean(EXTRA_LEAVE_PLAYER_ON_PAUSE);
        keepAudio = inputArgs.getBoolean(EXTRA_KEEP_VIDEO_AUDIO);

        int toolbarTitleId = inputArgs.getInt(EXTRA_TITLE_RESID, 0);
        if (toolbarTitleId != 0) {
            setTitle(toolbarTitleId);
        }

        durationChangeAllowed = inputArgs.getBoolean(EXTRA_DURATION_CHANGE_ALLOWED_INPUT, false);
        speedChangeAllowed = inputArgs.getBoolean(EXTRA_SPEED_CHANGE_ALLOWED_INPUT, false);

        // Without crop info, the aspect ratio comes from the video info cache with a 16:9
        // fallback, and fixed crop values are used.
        float[] cropInfo = inputArgs.getFloatArray(EXTRA_CROP_INFO);

        if (cropInfo != null) {
            this.aspectRatio = cropInfo[0];
            this.cropX = cropInfo[1];
            this.cropY = cropInfo[2];
            this.cropWidth = cropInfo[3];
            this.cropHeight = cropInfo[4];
        } else {
            this.aspectRatio = VideoInfoCache.getInstance().getAspectRatioOr(videoPath, (float) 16 / 9);
            this.cropX = 0;
            this.cropY = 1;
            this.cropWidth = 0.5F;
            this.cropHeight = 0.5F;
        }

        try {
            this.totalDuration = (int) VideoInfoCache.getInstance().getDurationMs(videoPath);
        } catch (IOException e) {
            Logger2.log(TAG, "Failed to get video totalVideoDuration for: " + videoPath);
            finish();
        }

        // An offset beyond the video's end is reset to the start.
        if (offsetMs > this.totalDuration) {
            offsetMs = 0;
        }
        findViewById(R.id.kv_timeline_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pausePlayback();
            }
        });

        thumbnailStrip = findViewById(R.id.kv_thumbnail_strip);

        // The listener removes itself so thumbnails are loaded only once, after the strip has a
        // measured size.
        thumbnailStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                thumbnailStrip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                loadThumbnails();
            }
        });

        rangeBar = findViewById(R.id.kv_range);
        rangeBar.setRangeChangeAllowed(durationChangeAllowed);
        updateRangeBar();
        // Touch starts log an analytics event, touch ends pause playback, and user-driven progress
        // changes apply the new range.
        rangeBar.setOnSeekBarChangeListener(new RangeBar.OnRangeChangeListener() {

            @Override
            public void onFromTouchStart(RangeBar sb) {
                AnalyticsHolder.getInstance().logEvent("videoTrimActivity_durationChanged", "from");
            }

            @Override
            public void onFromTouchEnd(RangeBar sb) {
                pausePlayback();
            }

            @Override
            public void onRangeTouchStart(RangeBar sb) {
                AnalyticsHolder.getInstance().logEvent("videoTrimActivity_durationChanged", "range");
            }

            @Override
            public void onRangeTouchEnd(RangeBar sb) {
                pausePlayback();
            }

            @Override
            public void onRangeProgressChanged(RangeBar sb, int progressFrom, int progressTo, boolean fromUser) {
                if (fromUser) {
                    applyRangeSelection();
                }
            }

            @Override
            public void onToTouchStart(RangeBar rangeBar) {
                AnalyticsHolder.getInstance().logEvent("videoTrimActivity_durationChanged", "to");
            }

            @Override
            public void onFromProgressChanged(RangeBar sb, int progress, boolean fromUser) {
                if (fromUser) {
                    applyRangeSelection();
                }
            }

            @Override
            public void onToTouchEnd(RangeBar rangeBar) {
                pausePlayback();
            }

            @Override
            public void onToProgressChanged(RangeBar sb, int progress, boolean fromUser) {
                if (fromUser) {
                    applyRangeSelection();
                }
            }
        });

        // Icon attached to the range bar; tapping it returns the result.
        BitmapSource bitmapSource = new BitmapSource(this);
        bitmapSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        bitmapSource.setIconResource(R.drawable.vt_timeline_handle);
        bitmapSource.attachTo(rangeBar, BitmapSource.HorizontalAlignment.INNER_RIGHT, -1000,
            BitmapSource.VerticalAlignment.CENTER_ON_TOP, 0);
        bitmapSource.show();

        if (speedChangeAllowed) {
            findViewById(R.id.kv_speed_container).setVisibility(View.VISIBLE);

            speedSeekBar = (SeekBar) findViewById(R.id.xv_speed_seek_bar);
            LineHandleDrawable underHandleDrawable = new LineHandleDrawable();
            speedSeekBar.setBackground(underHandleDrawable);

            // Buckets the incoming speed into the five steps: below 0.75 is 0, below 1 is 1, above
            // 1.75 is 4, above 1 is 3, exactly 1 is 2. E.g. 1.2 maps to step 3, but playbackSpeed
            // stays 1.2 until the user moves the bar, because setProgress reports fromUser false.
            int initialProgress = 2;
            if (playbackSpeed < 0.75F) {
                initialProgress = 0;
            } else if (playbackSpeed < 1) {
                initialProgress = 1;
            } else if (playbackSpeed > 1.75) {
                initialProgress = 4;
            } else if (playbackSpeed > 1) {
                initialProgress = 3;
            }

            speedSeekBar.setProgress(initialProgress);
            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The range limits, the volume view (volume applies only at 1x), the timeline
                    // and the labels all depend on speed. maxDuration stays fixed in output ms, so
                    // the source span changes; e.g. 3000 ms at 2x covers 6000 source ms, capped by
                    // the remaining video.
                    if (fromUser) {
                        pausePlayback();
                        // center is 1
                        if (progress == 0) {
                            playbackSpeed = 0.5F;
                        } else if (progress == 1) {
                            playbackSpeed = 0.75F;
                        } else if (progress == 2) {
                            playbackSpeed = 1;
                        } else if (progress == 3) {
                            playbackSpeed = 1.5F;
                        } else {
                            playbackSpeed = 2;
                        }
                        updateRangeBar();
                        updateVolumeView();
                        scheduleScriptCreation();
                        updateTimeLabels();
                        AnalyticsHolder.getInstance().logEvent("videoTrimActivity_speedChanged", String.valueOf(playbackSpeed));
                    }
                }
            });
        }

        rangeText = (TextView) findViewById(R.id.kv_range_footer);
        durationText = (TextView) findViewById(R.id.kv_duration_text);

        toastShown = false;

        volumeSeekBar = findViewById(R.id.kv_volume_seek_bar);
        volumeSeekBar.setMax(10);
        // Ten steps of 0.1; the thumb is made invisible because the wedge background shows the
        // level, and mutate keeps that alpha change from reaching other users of the same
        // drawable.
        volumeSeekBar.getThumb().mutate().setAlpha(0);
        // Truncates, e.g. volume 0.75 gives progress 7.
        volumeSeekBar.setProgress((int) (volume * 10));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private float volumeAtStart;

            // The timeline is rebuilt once per drag, and only if the volume actually changed.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (volume != volumeAtStart) {
                    scheduleScriptCreation();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                volumeAtStart = volume;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Volume can only be edited at 1x speed.
                if (fromUser && playbackSpeed == 1) {
                    float newVolume = progress / 10F;
                    if (volume != newVolume) {
                        pausePlayback();
                        volume = newVolume;
                        updateVolumeView();
                        AnalyticsHolder.getInstance().logEvent("videoTrimActivity_volumeChanged", String.valueOf(volume));
                    }
                }

            }
        });

        volumeIcon = (ImageView) findViewById(R.id.kv_volume_icon);
        updateVolumeView();

        updateTimeLabels();
        initPlayer();
    }

    /**
     * Removing every pending callback stops both the delayed timeline rebuild and the position
     * poll from running after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (moviePlayer != null) {
            moviePlayer.release();
        }
    }

    /**
     * No menu items are handled here; returning false leaves them to default handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // moviePlayer stays null if onCreate finished before initPlayer, hence the null checks.
        if (moviePlayer != null) {
            moviePlayer.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (moviePlayer != null) {
            moviePlayer.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHolder.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHolder.getInstance().onActivityStop(this);
    }

    /**
     * The range text shows source times, start to start + getPlayDuration(); the duration text
     * shows output length, and anything under one second is written as tenths, e.g. 750 ms gives
     * "0.7".
     */
    private void updateTimeLabels() {
        String rangeRepr = TimeUtils.formatDuration(Locale.getDefault(),
            offsetMs, TimeUtils.TimeFormat.MM_SS) + " - ";
        rangeRepr += TimeUtils.formatDuration(Locale.getDefault(),
            offsetMs + getPlayDuration(), TimeUtils.TimeFormat.MM_SS);
        rangeText.setText(rangeRepr);

        String playDurationRepr;
        if (getUserPlayDuration() < 1000) {
            playDurationRepr = "0." + (getUserPlayDuration() / 100);
        } else {
            playDurationRepr = TimeUtils.formatDuration(Locale.getDefault(),
                getUserPlayDuration(), TimeUtils.TimeFormat.MM_SS);
        }

        durationText.setText(playDurationRepr);
    }

    /**
     * Limits given in output ms are scaled by speed to source ms for the bar; e.g. a 10000 ms
     * limit at 0.5x becomes 5000. Then the bar spans the whole video, with the selection from
     * offsetMs to offsetMs + getPlayDuration().
     */
    private void updateRangeBar() {
        if (durationChangeAllowed) {
            if (maxDurationLimit != -1) {
                rangeBar.setMaxProgressRange((int) (maxDurationLimit * playbackSpeed));
            }
            if (minDuration != -1) {
                rangeBar.setMinProgressRange((int) (minDuration * playbackSpeed));
            }
        }

        rangeBar.setRange(totalDuration, offsetMs,
            (int) (offsetMs + getPlayDuration()));
    }

    private void updateVolumeView() {
        // A new drawable is set each time so the bar is redrawn with the current volume.
        volumeSeekBar.setBackground(new VolumeBarDrawable());
        // The muted icon is shown when volume is 0 or speed is not 1x, and the lighter tint shows
        // that volume cannot be edited at that speed.
        if (volume == 0 || playbackSpeed != 1) {
            volumeIcon.setImageResource(R.drawable.vt_volume_0);
        } else if (volume <= 0.5F) {
            volumeIcon.setImageResource(R.drawable.vt_volume_1);
        } else {
            volumeIcon.setImageResource(R.drawable.vt_volume_2);
        }

        if (playbackSpeed == 1) {
            volumeIcon.setColorFilter(0xff888888);
        } else {
            volumeIcon.setColorFilter(0xffAAAAAA);
        }
    }

    @Override
    public void onLoadingStarted(MoviePlayerController controller) {
        // Do nothing
    }

    /**
     * The offset comes from the bar and is clamped to the video length; when duration is editable,
     * the source span is converted to output ms, e.g. 2000 to 8000 at 1.5x gives 4000.
     */
    void applyRangeSelection() {
        offsetMs = rangeBar.getProgressFrom();
        offsetMs = Interpolation.clampInt(offsetMs, 0, totalDuration);
        if (durationChangeAllowed) {
            maxDuration = (int) ((rangeBar.getProgressTo() - rangeBar.getProgressFrom()) / playbackSpeed);
        }
        updateRangeBar();
        scheduleScriptCreation();
        updateTimeLabels();
    }

    @Override
    public void onPlayerTouched(MoviePlayerController controller) {
        pausePlayback();
    }

    /**
     * Offset and volume are always returned; duration (in output ms) and speed only when the
     * matching change flag was set.
     */
    void returnResult() {
        Intent data = new Intent();
        data.putExtra(EXTRA_OFFSET_OUTPUT, offsetMs);
        if (durationChangeAllowed) {
            data.putExtra(EXTRA_DURATION_MAX_OUTPUT, getUserPlayDuration());
        }
        if (speedChangeAllowed) {
            data.putExtra(EXTRA_SPEED_OUTPUT, playbackSpeed);
        }
        data.putExtra(EXTRA_VOLUME_OUTPUT, volume);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Either starts playback again to loop or just clears the position marker.
     */
    @Override
    public void onPlaybackCompleted(MoviePlayerController controller) {
        if (keepPlayingOnPause) {
            resumePlayback();
        } else {
            rangeBar.setCurrentPosition(-1);
        }
    }

    @Override
    public void onPlaybackStarted(MoviePlayerController controller) {
        scheduleTimeUpdate();
    }

    /**
     * Errors are handled like a completion, so with keepPlayingOnPause playback is attempted
     * again.
     */
    @Override
    public void onPlaybackError(MoviePlayerController controller) {
        if (!toastShown) {
            Toast.makeText(VideoTrimActivity.this, R.string.vt_video_creation_failed, Toast.LENGTH_SHORT).show();
            toastShown = true;
        }
        onPlaybackCompleted(controller);
    }

    @Override
    public void onPlaybackPaused(MoviePlayerController controller) {
        rangeBar.setCurrentPosition(-1);
        updateTimeLabels();
    }

    /**
     * Playback starts automatically as soon as each new timeline is ready.
     */
    @Override
    public void onPlayerReady(MoviePlayerController controller) {
        resumePlayback();
    }

    /**
     * Chainable setters that write the input extras; a video path must be set, since onCreate
     * finishes when the path does not exist.
     */
    public static class VideoTrimIntentBuilder {
        private Intent intent;

        public VideoTrimIntentBuilder(Context context) {
            intent = new Intent(context, VideoTrimActivity.class);
        }

        public VideoTrimIntentBuilder setTitleResId(int titleResId) {
            intent.putExtra(EXTRA_TITLE_RESID, titleResId);
            return this;
        }

        public VideoTrimIntentBuilder setDurationChangeAllowed() {
            intent.putExtra(EXTRA_DURATION_CHANGE_ALLOWED_INPUT, true);
            return this;
        }

        public VideoTrimIntentBuilder setSpeedChangeAllowed() {
            intent.putExtra(EXTRA_SPEED_CHANGE_ALLOWED_INPUT, true);
            return this;
        }

        public VideoTrimIntentBuilder setKeepAudio() {
            intent.putExtra(EXTRA_KEEP_VIDEO_AUDIO, true);
            return this;
        }

        /**
         * Order must match the indexes onCreate reads from EXTRA_CROP_INFO.
         */
        public VideoTrimIntentBuilder setCropInfo(float aspectRatio, float cropX, float cropY, float cropWidth, float cropHeight) {
            float[] cropInfo = new float[]{aspectRatio, cropX, cropY, cropWidth, cropHeight};
            intent.putExtra(EXTRA_CROP_INFO, cropInfo);
            return this;
        }

        public VideoTrimIntentBuilder setMaxDuration(int maxDuration) {
            intent.putExtra(EXTRA_DURATION_MAX_INPUT, maxDuration);
            return this;
        }

        public VideoTrimIntentBuilder setMinDuration(int minDuration) {
            intent.putExtra(EXTRA_DURATION_MIN_INPUT, minDuration);
            return this;
        }

        public Intent build() {
            return intent;
        }

        public VideoTrimIntentBuilder setKeepPlayingOnPause() {
            intent.putExtra(EXTRA_LEAVE_PLAYER_ON_PAUSE, true);
            return this;
        }

        public VideoTrimIntentBuilder setOffset(int offset) {
            intent.putExtra(EXTRA_OFFSET_INPUT, offset);
            return this;
        }

        public VideoTrimIntentBuilder setSpeed(float speed) {
            intent.putExtra(EXTRA_SPEED_INPUT, speed);
            return this;
        }

        public VideoTrimIntentBuilder setVideoPath(String videoPath) {
            intent.putExtra(EXTRA_VIDEO_PATH_INPUT, videoPath);
            return this;
        }

        public VideoTrimIntentBuilder setVolume(float volume) {
            intent.putExtra(EXTRA_VOLUME_INPUT, volume);
            return this;
        }
    }
}
