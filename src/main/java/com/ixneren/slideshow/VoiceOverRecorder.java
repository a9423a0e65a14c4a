/*
 * Drives the voice-over panel of the slideshow editor. It inflates the panel, links the record
 * button to a MediaRecorder, plays the slideshow preview while the microphone records, and copies
 * a finished take into the project on a background task. setProject must run before the panel is
 * used, because slideshow, projectId and listener are read by most methods. The record button
 * calls back in order: the countdown start prepares the recorder into a temp file, recording start
 * starts the recorder and the player, and recording stop stops both and saves. The prepared and
 * recording flags carry state between these steps, and volume is shared by the seek bar, the icon
 * and VolumeBarDrawable.
 */
package com.ixneren.slideshow;

import app.ids.EffectResources;
import ids.Layouts;
import app.ids.ResourceIds;
import ids.ViewIds;
import app.util.FileUtils;
import app.util.TimeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.MoviePlayerController;
import com.ixneren.slideshow.model.Slideshow;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

class VoiceOverRecorder {
    private static final String TAG = "N";

    /**
     * onVoiceOverSaved gets the new file name, or null when the voice-over was deleted or no free
     * name was found. onVolumeChanged gets a value from 0 to 1 once a drag ends with a changed
     * value.
     */
    interface VoiceOverListener {
        void onVoiceOverSaved(String filename);
        void onVolumeChanged(float volume);
    }

    private Activity activity;

    private SlideshowEditorFragment host = null;
    private GlMoviePlayerView moviePlayerView;

    private View rootView;

    private Slideshow slideshow;
    private String projectId;

    private MoviePlayerController playerController;

    private RecordButton recordButton;
    private RecordButtonBackgroundLayout recordBackground;
    private View recordingInfo;
    private TextView timeText;
    private ImageView volumeIcon;
    private SeekBar volumeSeekBar;
    private ImageView deleteButton;
    private View hintView;

    /**
     * Non-null only between startRecording and releaseRecorder; getLevel reports 0 whenever it is
     * null.
     */
    MediaRecorder recorder = null;
    /**
     * Set once prepare succeeds and cleared at the end of stopRecording; beginRecording does
     * nothing while it is false.
     */
    private boolean prepared = false;
    /**
     * True only after recorder.start succeeded; stopRecording saves the take only when it is set.
     */
    private boolean recording = false;
    /**
     * The recorder's output. saveRecording hands it to the background task and clears this field.
     */
    private File tempVoiceFile = null;
    /**
     * Wall-clock start of the take in ms, used by saveRecording to measure the length.
     */
    private long recordStartTime = 0;
    /**
     * Set by setProject and cleared by deactivate; the delayed layout step in showVoiceOver and
     * the panel's onActivate check it.
     */
    private boolean active = false;

    /**
     * Ranges from 0 to 1 in steps of one tenth, taken from seek bar progress 0 to 10.
     */
    private float volume;
    /**
     * Bound to the looper of the thread that builds this object; it runs the time updates and the
     * delayed player layout.
     */
    private Handler handler = new Handler();
    private VoiceOverListener listener;

    VoiceOverRecorder(SlideshowEditorFragment host, ViewGroup parent, GlMoviePlayerView moviePlayerView, MoviePlayerController playerController) {
        this.host = host;
        this.activity = host.getActivity();
        this.moviePlayerView = moviePlayerView;
        this.playerController = playerController;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When parent is not null, inflate attaches the panel and returns parent itself, so the
        // panel root is looked up by id.
        View inflatedRootView = inflater.inflate(Layouts.voiceOverPanel, parent);
        if (parent == null) {
            rootView = inflatedRootView;
        } else {
            rootView = parent.findViewById(ViewIds.voiceOverRoot);
        }
        recordBackground = (RecordButtonBackgroundLayout) rootView.findViewById(ViewIds.recordButtonBackground);
        recordButton = (RecordButton) rootView.findViewById(ViewIds.recordButton);
        recordButton.setRecorder(new RecordButton.Recorder() {
            @Override
            public void onCountdownStarted() {
                deleteButton.setVisibility(View.GONE);
                startRecording();
            }

            @Override
            public int getLevel() {
                // getMaxAmplitude gives the peak since its previous call, so each poll reads a
                // fresh level.
                return recorder == null ? 0 : recorder.getMaxAmplitude();
            }

            @Override
            public void onRecordingStopped() {
                stopRecording();
            }

            @Override
            public void onRecordingStarted() {
                beginRecording();
            }

            @Override
            public void onCountdownCancelled() {
                resetRecordingUi();
            }
        });

        timeText = (TextView) rootView.findViewById(ViewIds.recordTime);
        timeText.setVisibility(View.INVISIBLE);

        recordingInfo = rootView.findViewById(ViewIds.recordingIndicator);
        recordingInfo.setVisibility(View.INVISIBLE);

        hintView = rootView.findViewById(ViewIds.voiceOverHint);
        // The hint bubble shows only while the preferences hold a 'v' timestamp event.
        if (AppPreferences.getInstance(activity).hasTimestampEvent('v')) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setBackground(new BubbleDrawable(activity));
        } else {
            hintView.setVisibility(View.GONE);
        }

        volumeIcon = (ImageView) rootView.findViewById(ViewIds.volumeIcon);

        volumeSeekBar = (SeekBar) rootView.findViewById(ViewIds.volumeSeekBar);
        // Progress 0 to 10 maps to volume in tenths, so 7 gives 0.7. The thumb is made fully
        // transparent because VolumeBarDrawable draws the level itself.
        volumeSeekBar.setMax(10);
        volumeSeekBar.getThumb().mutate().setAlpha(0);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private float startVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float newVolume = progress / 10f;
                // Redraws only on a real change, including changes made by setProgress in
                // showVoiceOver.
                if (volume != newVolume) {
                    volume = newVolume;
                    updateVolumeBar();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startVolume = volume;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener hears once per drag, and only if the value ended different from
                // where the drag began.
                if (volume != startVolume && listener != null) {
                    listener.onVolumeChanged(volume);
                }
            }
        });

        deleteButton = (ImageView) rootView.findViewById(ViewIds.deleteVoiceOver);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(ResourceIds.deleteVoiceOverQuestion);
                builder.setNegativeButton(activity.getString(android.R.string.no), null);
                builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is deleted first. The listener is then told null, the button is
                        // refreshed and the rendered config is removed.
                        deleteOldVoiceOver();

                        if (listener != null) {
                            listener.onVoiceOverSaved(null);
                        }
                        updateDeleteButton();
                        deleteRenderedConfig();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Reschedules itself every 50 ms while the player is playing. The first check after playback
     * stops ends the loop.
     */
    private void updateTimeDisplay() {
        String currentTime = TimeUtils.formatDuration(Locale.getDefault(), moviePlayerView.getCurrentTime(), TimeUtils.TimeFormat.MM_SSs);
        timeText.setText(currentTime);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerController.isPlaying()) {
                    updateTimeDisplay();
                }
            }
        }, 50);

    }

    /**
     * Reads the name currently stored in the slideshow, so saveRecording calls it before telling
     * the listener the new name.
     */
    private void deleteOldVoiceOver() {
        String oldFileName = slideshow.getVoiceOverFileName();
        if (oldFileName != null) {
            String oldVoiceOverPath = SlideshowFiles.getVoiceOverPath(activity, projectId, oldFileName);
            File oldVoiceOverFile = new File(oldVoiceOverPath);
            if (oldVoiceOverFile.exists()) {
                oldVoiceOverFile.delete();
            }
        }
    }

    /**
     * Called whenever the voice-over changes or is removed.
     */
    private void deleteRenderedConfig() {
        FileUtils.deleteFile(SlideshowFiles.getConfigPath(activity, projectId));
    }

    /**
     * Nulling the field makes getLevel return 0 and makes repeated calls harmless.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void startRecording() {

        // Any temp file left from an earlier take that was not saved is removed, and a new temp
        // path is used each time.
        if (tempVoiceFile != null) {
            tempVoiceFile.delete();
        }
        tempVoiceFile = new File(AppStoragePaths.createTempPath(activity));

        releaseRecorder();
        recorder = new MediaRecorder();
        // MediaRecorder needs source, then output format, then encoder, then output file, all
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(tempVoiceFile);
        try {
            recorder.prepare();
            prepared = true;
        } catch (IOException e) {
            // stays unprepared, so the recording will not start
            Logger2.error(TAG, "Recorder prepare failed " + e);
            releaseRecorder();
            AppInfo.showToast(activity, ResourceIds.voiceOverSaveFailed);
            recordButton.showStopped();
            resetRecordingUi();
            return;
        }

        // The UI goes to the active state once prepare succeeded.
        recordBackground.setState(RecordButtonBackgroundLayout.RecordState.ACTIVE);
        timeText.setVisibility(View.VISIBLE);
        recordingInfo.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.GONE);
    }

    private void saveRecording() {
        // The length is wall-clock time since beginRecording set recordStartTime.
        long endRecordTime = System.currentTimeMillis();
        long voiceLenMillis = endRecordTime - recordStartTime;
        recordStartTime = 0;
        if (voiceLenMillis < 1000) {
            // recordings shorter than one second are not saved
            updateDeleteButton();
            return;
        }

        // Takes longer than 60000 ms are reported to the main activity but are still saved.
        if(voiceLenMillis > 60000) {
            host.getMainActivity().onLongVoiceOver();
        }

        // Clearing the field hands the file to the task, so the next startRecording cannot delete
        // a file that is still being copied.
        final File voiceFile = tempVoiceFile;
        tempVoiceFile = null;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the UI thread, so the listener calls inside it happen on that
                // background thread.
                if (voiceFile == null || voiceFile.length() == 0) {
                    ReporterHolder.getReporter().reportException(new IllegalStateException("Voice temp file does not exist or it is empty."));
                    return false;
                }

                String filename = generateVoiceFileName();

                // When no free name is found after five tries, the old voice-over and config are
                // removed anyway and the listener is told null.
                if (filename == null) {
                    deleteRenderedConfig();
                    deleteOldVoiceOver();
                    if (listener != null) {
                        listener.onVoiceOverSaved(null);
                        if (voiceFile != null) {
                            voiceFile.delete();
                        }
                    }
                    ReporterHolder.getReporter().reportException(new IllegalStateException("Failed to get name for new voice file."));
                    return false;
                }

                String filePath = SlideshowFiles.getVoiceOverPath(activity, projectId, filename);

                try {
                    // If the copy fails, the old voice-over and config stay in place, because they
                    // are deleted only after this line.
                    FileUtils.copyFileByPath(voiceFile.getAbsolutePath(), filePath);

                    // The old config and voice-over are removed only once the new take is in
                    // the project.
                    deleteRenderedConfig();
                    deleteOldVoiceOver();

                    if (listener != null) {
                        listener.onVoiceOverSaved(filename);
                    }

                    if (voiceFile != null) {
                        voiceFile.delete();
                    }
                } catch (IOException e) {
                    Logger2.error(TAG, "IO Error while saving " + e);
                    ReporterHolder.getReporter().reportException(e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean saveSucceeded) {
                // Runs on the UI thread; it stops here if the main activity is gone.
                if (host.getMainActivity() == null) {
                    return;
                }
                AnalyticsHolder.getInstance().logResult("voice_over_recording", saveSucceeded);
                if (!saveSucceeded) {
                    AppInfo.showToast(activity, ResourceIds.voiceOverSaveFailed);
                }
                updateDeleteButton();
                host.getMainActivity().refreshPreview();
            }
        }.execute();
    }

    /**
     * Visible only when the slideshow names a voice-over file and that file exists on disk.
     */
    private void updateDeleteButton() {
        String voiceOverFileName = slideshow.getVoiceOverFileName();
        int visibility = View.GONE;
        if (voiceOverFileName != null
                && FileUtils.pathExists(SlideshowFiles.getVoiceOverPath(activity, projectId, voiceOverFileName))) {
            visibility = View.VISIBLE;
        }
        deleteButton.setVisibility(visibility);
    }

    private void showVoiceOver() {
        recordButton.showStopped();
        // The stored volume is truncated to tenths; for example 0.55 gives progress 5, which shows
        // as 0.5.
        volumeSeekBar.setProgress((int) (slideshow.getVoiceOverVolume() * 10));

        updateVolumeBar();

        updateDeleteButton();

        // After 400 ms it reads the preview's measured size. It gives up if the host is no longer
        // visible or deactivate ran in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // if the fragment is not visible don't show the video.
                if (!host.isVisible()) {
                    return;
                }
                // if the voice overlay track is not active don't show the video.
                if (!active) {
                    return;
                }

                float aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();

                View previewImage = rootView.findViewById(ViewIds.previewImage);
                int previewHeight = previewImage.getHeight();
                // The player is fitted inside previewImage by aspect ratio. With a 1000x800
                // preview, ratio 0.75 gives 600x800, while 16:9 switches to width-bound sizing and
                // gives 1000x562.
                int previewWidth = (int) (previewHeight * aspectRatio);

                if (aspectRatio > 1) {
                    previewWidth = previewImage.getWidth();
                    previewHeight = (int) (previewWidth / aspectRatio);
                }

                int[] previewPos = new int[2];
                previewImage.getLocationInWindow(previewPos);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moviePlayerView.getLayoutParams();

                layoutParams.width = previewWidth;
                layoutParams.height = previewHeight;

                int[] moviePlayerParentPos = new int[2];
                ((View)moviePlayerView.getParent()).getLocationInWindow(moviePlayerParentPos);

                // Centers the player over previewImage, with window positions converted to the
                // player parent's frame. Preview top 300, height 800, player height 562 and parent
                // top 100 give 300 + 400 - 281 - 100 = 319.
                layoutParams.topMargin = previewPos[1] + previewImage.getHeight() / 2 - previewHeight / 2 - moviePlayerParentPos[1];
                int leftOrRightMargin = previewPos[0] + previewImage.getWidth() / 2 - previewWidth / 2 - moviePlayerParentPos[0];

                if(moviePlayerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    layoutParams.rightMargin = leftOrRightMargin;
                } else {
                    layoutParams.leftMargin = leftOrRightMargin;
                }

                host.setEditorMode(SlideshowEditorFragment.EditorMode.VOICE_OVER);
                moviePlayerView.setVisibility(View.VISIBLE);
            }
        }, 400);

        // Starts the time display loop.
        updateTimeDisplay();
    }

    /**
     * Does nothing unless prepare succeeded. If start throws, recording stays false, so
     * stopRecording will not save anything.
     */
    private void beginRecording() {
        if (!prepared) {
            return;
        }
        try {
            recorder.start();
        } catch (IllegalStateException e) {
            return;
        }

        // Playback starts with the microphone, so the take lines up with the slideshow from the
        // current position.
        playerController.play();
        updateTimeDisplay();
        deleteButton.setVisibility(View.GONE);

        recordStartTime = System.currentTimeMillis();
        recording = true;
    }

    /**
     * The player is always paused and rewound to 0, and the recording UI is reset, before the
     * recorder state is checked.
     */
    private void stopRecording() {
        playerController.pause();
        playerController.seekTo(0);
        updateTimeDisplay();

        recordBackground.setState(RecordButtonBackgroundLayout.RecordState.STOPPED);
        timeText.setVisibility(View.INVISIBLE);
        recordingInfo.setVisibility(View.INVISIBLE);

        // Never prepared: only the recorder is released.
        if (!prepared) {
            releaseRecorder();
            return;
        }
        try {
            // If stop throws, for example when almost no audio was captured, both flags are reset
            // and nothing is saved. The temp file is left for the next startRecording to delete.
            recorder.stop();
        } catch (Exception e) {
            prepared = false;
            recording = false;
            releaseRecorder();
            return;
        }
        releaseRecorder();

        // Only a take that actually started is saved.
        if (recording) {
            saveRecording();

            AppPreferences preferences = AppPreferences.getInstance(activity);
            if (preferences.hasTimestampEvent('v')) {
                preferences.addTimestampEvent('v').save();
            }
        } else {
            // Prepared but never started: the temp file reference is dropped without saving.
            tempVoiceFile = null;
        }
        // Clearing both flags means a later call, such as deactivate after the button already
        // stopped, only releases and returns.
        prepared = false;
        recording = false;
    }

    /**
     * Draws a right triangle outline for full volume, with a filled triangle inside whose width
     * and height scale with the current volume. It reads the outer volume field each time it
     * draws.
     */
    private class VolumeBarDrawable extends Drawable {
        private Paint fillPaint;
        private Paint strokePaint;
        Path path = new Path();

        VolumeBarDrawable() {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xffaaaaaa);

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(0xff666666);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(DensityUtils.dpToPx(activity, 1));
        }

        @Override
        public void draw(Canvas canvas) {
            int midY = canvas.getHeight() / 2;
            int width = canvas.getWidth();

            int paddingX = (int) DensityUtils.dpToPx(activity, 4);
            // The triangle rises to 2 dp below the top. At 1 px per dp on a 200x40 canvas, midY is
            // 20, paddingY is 18, and a volume of 0.5 puts midX at 4 + 192 × 0.5 = 100 with the
            // fill reaching y = 11.
            int paddingY = midY - (int) DensityUtils.dpToPx(activity, 2);

            float startX = paddingX;
            float midX = startX + (width - paddingX * 2) * volume;
            float endX = width - paddingX;

            path.reset();

            path.moveTo(startX, midY);
            path.lineTo(midX, midY);
            path.lineTo(midX, midY - paddingY * volume);
            path.close();

            canvas.drawPath(path, fillPaint);

            path.reset();

            path.moveTo(startX, midY);
            path.lineTo(endX, midY);
            path.lineTo(endX, midY - paddingY);
            path.close();

            canvas.drawPath(path, strokePaint);
        }

        /**
         * Alpha and color filter are ignored; the drawable always reports TRANSLUCENT.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private void updateVolumeBar() {
        // A new drawable is set each time so the bar redraws with the current volume. Exactly 0
        // switches to the muted icon.
        volumeSeekBar.setBackground(new VolumeBarDrawable());
        if (volume == 0) {
            volumeIcon.setImageResource(EffectResources.volumeOff);
        } else {
            volumeIcon.setImageResource(EffectResources.volumeOn);
        }
    }

    /**
     * Returns the panel to its stopped look without touching the recorder.
     */
    private void resetRecordingUi() {
        updateDeleteButton();
        recordBackground.setState(RecordButtonBackgroundLayout.RecordState.STOPPED);
        timeText.setVisibility(View.INVISIBLE);
        recordingInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * active is cleared first so a pending delayed layout step does nothing, then any recording is
     * stopped.
     */
    void deactivate() {
        active = false;
        stopRecording();
    }

    /**
     * Stores the project state, then switches panels. Its onActivate shows the voice-over only
     * while active is still set and otherwise hides the panel; start and end restore the editor
     * layout.
     */
    public void setProject(String projectId, Slideshow slideshow, VoiceOverListener listener) {
        this.slideshow = slideshow;
        this.projectId = projectId;
        this.listener = listener;
        active = true;
        host.getMainActivity().getPanelSwitcher().switchTo(116, new ImageTrack.Listener() {
            @Override
            public void onStart() {
                host.restoreEditorLayout();
            }

            @Override
            public void onActivate() {
                if (active) {
                    showVoiceOver();
                } else {
                    host.hideVoiceOverPanel();
                }
            }

            @Override
            public void onEnd() {
                host.restoreEditorLayout();
            }
        });
    }

    /**
     * Tries up to five random names from "vo_0.wav" to "vo_9999.wav" in the project's voice-over
     * folder. It returns null if all five already exist.
     */
    public String generateVoiceFileName() {
        for (int i = 0; i < 5; i++) {
            String fileName = "vo_" + (int) (Math.random() * 10000) + ".wav";

            String fullFileName = SlideshowFiles.getVoiceOverPath(activity, projectId, fileName);
            if (!FileUtils.pathExists(fullFileName)) {
                return fileName;
            }
        }
        return null;
    }

    void onPause() {
    }

    void onDestroy() {
        // Frees the microphone if a recorder is still held.
        releaseRecorder();
    }

    void cancelRecordButton() {
        recordButton.stopRecording();
    }

    void onResume() {
        // Restarts the time display loop.
        updateTimeDisplay();
    }

    /**
     * Draws a filled rounded rectangle with a downward triangular tail centered at the bottom. The
     * rectangle leaves 8 dp of tail height below it and uses an 8 dp corner radius; the color is a
     * blend of red and half-transparent white.
     */
    static class BubbleDrawable extends Drawable {
        private RectF bounds = new RectF();
        private Path path = new Path();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float tailHeight;
        private float radius;

        BubbleDrawable(Context context) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ThemeUtils.blendColors(0xfff44336, 0x80ffffff));

            radius = DensityUtils.dpToPx(context, 8);
            tailHeight = DensityUtils.dpToPx(context, 8);
        }

        @Override
        public void draw(Canvas canvas) {
            bounds.set(0, 0, canvas.getWidth(), canvas.getHeight() - tailHeight);
            canvas.drawRoundRect(bounds, radius, radius, paint);

            path.reset();

            // getWidth() / 2 is integer division before the result becomes a float, so an odd
            // width rounds down.
            float midX = canvas.getWidth() / 2;
            float midY = canvas.getHeight();
            path.moveTo(midX, midY);
            path.lineTo(midX + tailHeight, midY - tailHeight);
            path.lineTo(midX - tailHeight, midY - tailHeight);
            path.close();

            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
