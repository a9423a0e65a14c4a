/*
 * Plays a scripted movie inside a frame fitted to frameWidthToHeightRatio. On every draw it asks a
 * TimelineRenderer for the bitmap at the current millisecond, and it keeps itself redrawing while
 * the movie runs. Timing uses the wall clock: playbackStart is the origin, and playStartedAt holds
 * the moment playback was held (zero while running), so pause, resume, seek and finish all shift
 * or freeze these two values. The controls are a timeline bar with a thumb, a play button and an
 * optional share button; they fade in while held and fade out after resume. Nothing plays until
 * replay or replayAfterDelay sets a start time, and onSizeChanged builds the button bitmaps and
 * the renderer from the script and share listener set by then.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.PerformanceMonitor;
import com.ixneren.common.android.ThemeUtils;
import geometry.Interpolation;

/**
 * View that renders a movie frame by frame and handles the playback.
 *
 */
public class MoviePlayerView extends View {
    /**
     * onPlaybackStarted and onFinish fire from onDraw, onPlaybackPaused from pause,
     * onPlaybackResumed from play, and onSeekEnd when a slider drag is released.
     */
    public interface PlayStateListener {
        /**
         * Notifies that the playing has started.
         */
        void onPlaybackStarted(MoviePlayerView view);

        /**
         * Notifies that playback was stopped at the given position.
         */
        void onPlaybackPaused(MoviePlayerView view, int positionMs);

        /**
         * Notifies that playback continues after a stop.
         */
        void onPlaybackResumed(MoviePlayerView view);

        /**
         * Notifies that the user just finished seeking.
         */
        void onSeekEnd(MoviePlayerView view, int newPositionMs);

        /**
         * Notifies that the playing has finished.
         */
        void onFinish(MoviePlayerView view);
    }

    /**
     * Called after each drawn frame while running, with the elapsed milliseconds shown; it is not
     * called while held or on the frame that finishes.
     */
    public interface OnDrawFrameListener {
        void onFrameDrawn(MoviePlayerView view, int position);
    }

    /**
     * The control the current touch gesture pressed; set on ACTION_DOWN, read on move and up, and
     * reset to NONE on every ACTION_UP.
     */
    private enum ActiveControl {
        NONE, PLAY, SHARE, SLIDER
    }

    /**
     * The fitted movie rectangle in view coordinates, recomputed by updateFrame; frame drawing,
     * buttons, track and hit tests all use it.
     */
    private RectF frame = new RectF();
    private Bitmap playButtonBitmap;
    private Bitmap playButtonPressedBitmap;
    private Bitmap shareButtonBitmap;
    private Bitmap shareButtonPressedBitmap;

    private int buttonSize;
    private int buttonTop;
    private int playButtonLeft;
    private int shareButtonLeft;

    private int backgroundColor = 0xFF333333;
    private Paint backgroundPaint = new Paint();

    /**
     * Clock origin in ms: while running, the position is now minus this value. Zero means never
     * started, so onDraw draws only the background. After replayAfterDelay it may lie in the
     * future.
     */
    private long playbackStart = 0L;
    /**
     * Time playback was held (paused, or stopped at the end), or zero while running; while
     * nonzero, the held position is this value minus playbackStart.
     */
    private long playStartedAt = 0L;
    /**
     * Time of the last resume, which drives the 200 ms fade-out of the controls; reset to zero
     * once that fade is over.
     */
    private long pausedAt = 0L;
    /**
     * startNotified guards onPlaybackStarted and endNotified guards onFinish, so each fires once
     * per run.
     */
    private boolean startNotified = false;
    private boolean endNotified = false;

    private Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float trackHeight;
    private float thumbRadius;
    private float thumbDotRadius;

    private OnDrawFrameListener drawFrameListener;
    private PlayStateListener playStateListener;
    private TimelineRenderer renderer;
    private TimelineBuilder script;
    private View.OnClickListener shareClickListener = null;

    private PerformanceMonitor controlsHelper;
    private int accentColor;

    private ActiveControl activeControl = ActiveControl.NONE;
    /**
     * Distance from the left edge of the thumb hit window to the finger at grab time, so dragging
     * keeps the thumb under the same point of the finger.
     */
    private float sliderGrabOffset;

    private boolean pauseEnabled = true;
    private int gravity = Gravity.CENTER;
    private boolean showTimeLine = true;

    private int frameBackgroundColor = 0xff000000;
    private float frameWidthToHeightRatio = 1.0f;
    private boolean showButtonsAtEnd = false;

    public MoviePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Paints a disc 0.88 of the bitmap width across (radius 88 for a 200 px bitmap), then the path
     * in the fill color and again in translucent white. The paint is left in FILL style with the
     * white color set.
     */
    private void drawButton(Bitmap bitmap, Path path, Paint paint, int fillColor) {
        Canvas iconCanvas = new Canvas(bitmap);

        float bgSize = bitmap.getWidth() * 0.88f;
        float bgRadius = bgSize * 0.5f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        iconCanvas.drawCircle(bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f, bgRadius, paint);

        iconCanvas.drawPath(path, paint);
        paint.setColor(0xC0FFFFFF);
        iconCanvas.drawPath(path, paint);
    }

    /**
     * Control sizes are fixed in dp here, while the button bitmaps in buildButtons scale with the
     * frame instead.
     */
    private void init(Context context) {
        buttonSize = (int) DensityUtils.dpToPx(context, 48);
        thumbRadius = DensityUtils.dpToPx(context, 18);
        thumbDotRadius = DensityUtils.dpToPx(context, 6);
        trackHeight = DensityUtils.dpToPx(context, 3);

        controlsHelper = new PerformanceMonitor(context);

        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        accentColor = ThemeUtils.getAccentColor(context);
    }

    /**
     * Initializes buttons, tracker, etc
     */
    private void buildButtons() {
        // The frame must be current first, since every bitmap size and position below is derived
        // from it.
        updateFrame();

        // Example: an 800x450 frame gives max(200, 90) = 200 px bitmaps and scaffoldHeight 100.
        int bitmapSize = Math.max((int) (frame.width() * 0.25f), (int) (frame.height() * 0.2f));
        int scaffoldHeight = (int) (bitmapSize * 0.5f);
        playButtonBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        playButtonPressedBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);

        // For 200 px, verticalMargin 66 and horizontalMargin 10 give a right-pointing triangle
        // with corners (76,66), (144,100) and (76,134).
        int verticalMargin = (int) (0.33f * bitmapSize);
        float horizontalMargin = 0.05f * bitmapSize;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        path.moveTo(verticalMargin + horizontalMargin, verticalMargin);
        path.lineTo(bitmapSize - verticalMargin + horizontalMargin, scaffoldHeight);
        path.lineTo(verticalMargin + horizontalMargin, bitmapSize - verticalMargin);
        path.close();
        drawButton(playButtonBitmap, path, paint, 0x80333333);
        drawButton(playButtonPressedBitmap, path, paint, accentColor);

        // Centers the bitmaps vertically in the frame: a 450 px frame at top 0 gives buttonTop 225
        // - 100 = 125.
        buttonTop = ((int) (frame.top + frame.bottom) / 2) - scaffoldHeight;

        // Share bitmaps are built only here, so a share listener set after layout shows no button
        // until the next rebuild through onSizeChanged or setFrameWidthToHeightRatio.
        if (shareClickListener != null) {
            shareButtonBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            shareButtonPressedBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);

            path = new Path();
            // Three dots at 32%/50%, 62%/35% and 62%/65% of the bitmap are joined by two bars 4%
            // thick; WINDING fill makes the overlapping subpaths fill as one shape.
            path.setFillType(Path.FillType.WINDING);
            float shareDotRadius = bitmapSize * 0.06f;
            float shareGap = bitmapSize * 0.02f;
            float shareNodeLeft = bitmapSize * 0.32f;
            float shareNodeRight = bitmapSize * 0.62f;
            float shareNodeTop = bitmapSize * 0.35f;
            float shareNodeBottom = bitmapSize - shareNodeTop;
            float shareCenterY = bitmapSize * 0.50f;
            path.addCircle(shareNodeLeft, shareCenterY, shareDotRadius, Path.Direction.CW);
            path.addCircle(shareNodeRight, shareNodeTop, shareDotRadius, Path.Direction.CW);
            path.addCircle(shareNodeRight, shareNodeBottom, shareDotRadius, Path.Direction.CW);

            path.moveTo(shareNodeLeft, shareCenterY - shareGap);
            path.lineTo(shareNodeRight, shareNodeTop - shareGap);
            path.lineTo(shareNodeRight, shareNodeTop + shareGap);
            path.lineTo(shareNodeLeft, shareCenterY + shareGap);

            path.close();

            path.moveTo(shareNodeLeft, shareCenterY - shareGap);
            path.lineTo(shareNodeRight, shareNodeBottom - shareGap);
            path.lineTo(shareNodeRight, shareNodeBottom + shareGap);
            path.lineTo(shareNodeLeft, shareCenterY + shareGap);

            path.close();

            drawButton(shareButtonBitmap, path, paint, 0x80333333);
            drawButton(shareButtonPressedBitmap, path, paint, accentColor);
        }

        int frameCenterX = ((int) (frame.left + frame.right)) / 2;

        // A single button is centered. With two buttons and a 200 px bitmap, play spans center-220
        // to center-20 and share spans center+20 to center+220, leaving a 40 px gap.
        if (shareButtonBitmap == null) {
            playButtonLeft = frameCenterX - (bitmapSize / 2);
        } else {
            playButtonLeft = frameCenterX - (int)(bitmapSize * 1.1f);
            shareButtonLeft = frameCenterX + (int)(bitmapSize * 0.1f);
        }

        // The renderer is sized to the frame, so it is recreated whenever the buttons are rebuilt
        // for a new size.
        if (script != null) {
            renderer = new TimelineRenderer(getContext(), (int) frame.width(), (int) frame.height(), script, TimelineRenderer.RenderQuality.LOW_AND_FAST);
            renderer.setBackgroundColor(frameBackgroundColor);
            renderer.setPerformanceMonitor(controlsHelper);
        }
    }

    /**
     * Buttons show only while held, hide after the end unless showButtonsAtEnd is set, and hide
     * while the slider is dragged.
     */
    private boolean areButtonsVisible() {
        if (playStartedAt == 0) {
            return false;
        }

        if (endNotified && !showButtonsAtEnd) {
            return false;
        }

        return activeControl != ActiveControl.SLIDER;
    }

    /**
     * Fits the largest rectangle of frameWidthToHeightRatio into the view. Example: ratio 1.0 in a
     * 1080x1920 view caps the height at 1080, and with vertical centering top becomes
     * (1920-1080)/2 = 420.
     */
    public void updateFrame() {
        int width = getWidth();
        int height = getHeight();

        if (height > (width / frameWidthToHeightRatio)) {
            height = (int)(width / frameWidthToHeightRatio);
        } else {
            if(width > (height * frameWidthToHeightRatio)) {
                width = (int)(height * frameWidthToHeightRatio);
            }
        }

        // Only exact centering is honored on each axis; any other gravity pins the frame to the
        // left or top edge.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            frame.left = (getWidth() - width) / 2;
        } else {
            frame.left = 0;
        }

        frame.right = frame.left + width;

        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            frame.top = (getHeight() - height) / 2;
        } else {
            frame.top = 0;
        }

        frame.bottom = frame.top + height;
    }

    /**
     * True whenever a hold time is recorded, which includes the state after the movie finishes;
     * false before the first start.
     */
    public boolean isPaused() {
        return playStartedAt != 0;
    }

    /**
     * Records the hold time and reports the held position to onPlaybackPaused. Does nothing if a position is
     * already held.
     */
    public void pause() {
        if (isPaused()) {
            return;
        }

        // The reported position is hold time minus playbackStart, e.g. started at 10000 and paused
        // at 13000 gives 3000.
        playStartedAt = System.currentTimeMillis();
        if (playStateListener != null) {
            playStateListener.onPlaybackPaused(this, (int) (playStartedAt - playbackStart));
        }
        setKeepScreenOn(false);

        invalidate();
    }

    public void play() {
        if (!isPaused()) {
            return;
        }

        long n = System.currentTimeMillis();

        // if finished, replay!
        if (((playStartedAt - playbackStart) >= renderer.getDuration())) {
            replay();
            return;
        }

        // time it to offset the elapsed time
        playbackStart = n - (playStartedAt - playbackStart);

        // Starts the controls' fade-out in onDraw.
        pausedAt = n;
        if (playStateListener != null) {
            playStateListener.onPlaybackResumed(this);
        }

        // Clearing the hold returns to running, and resetting endNotified lets onFinish fire again
        // at the end.
        playStartedAt = 0L;
        endNotified = false;
        setKeepScreenOn(true);
        invalidate();
    }

    /**
     * Returns 0 while no renderer exists yet.
     */
    protected long getDuration() {
        if (renderer != null) {
            return renderer.getDuration();
        }

        return 0L;
    }

    public int getFrameHeight() {
        return (int) frame.height();
    }

    public int getFrameLeft() {
        return (int) frame.left;
    }

    public int getFrameTop() {
        return (int) frame.top;
    }

    public int getFrameWidth() {
        return (int) frame.width();
    }

    int getMovieHeight() {
        return (int) frame.height();
    }

    int getMovieWidth() {
        return (int) frame.width();
    }

    public void replay() {
        replayAfterDelay(0);
    }

    /**
     * playbackStart may lie in the future. onDraw shows frame 0 until then, then restarts the
     * clock and fires onPlaybackStarted.
     */
    public void replayAfterDelay(int delay) {
        // delay is in milliseconds.
        playbackStart = System.currentTimeMillis() + delay;
        playStartedAt = 0L;
        pausedAt = 0L;
        // Clearing startNotified makes onDraw fire onPlaybackStarted again once the start time is
        // reached.
        startNotified = false;
        endNotified = false;

        if (renderer != null) {
            renderer.release();
        }

        invalidate();

        setKeepScreenOn(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // A background color of 0 skips the fill.
        if (backgroundPaint.getColor() != 0) {
            canvas.drawRect(0, 0, width, height, backgroundPaint);
        }

        long n = System.currentTimeMillis();
        long elapsed;

        // Until a start time and a renderer exist, only the background is drawn.
        if (renderer == null || playbackStart <= 0) {
            return;
        }

        if (playStartedAt == 0L) {
            elapsed = n - playbackStart;
        } else {
            elapsed = playStartedAt - playbackStart;
        }

        boolean justFinished = false;

        // the start may still lie ahead (delayed replay)
        if (elapsed < 0) {
            elapsed = 0L;
        } else if (!startNotified && playStartedAt == 0L) {
            startNotified = true;
            playbackStart = n;
            if (playStateListener != null) {
                playStateListener.onPlaybackStarted(this);
            }
            elapsed = 0L;
        }
        // While running, invalidate keeps redrawing until the end. At the end the position is
        // clamped to the last millisecond and justFinished is set once.
        if (playStartedAt == 0) {
            if (elapsed < renderer.getDuration()) {
                invalidate();
            } else {
                elapsed = renderer.getDuration() - 1L;
                if (!endNotified) {
                    endNotified = true;
                    justFinished = true;
                }
            }
        }

        // This also clamps a held position: a duration of 5000 gives at most 4999, keeping the
        // requested frame inside the movie.
        elapsed = Math.min(elapsed, renderer.getDuration() - 1L);

        Bitmap frameBitmap = renderer.renderFrame(elapsed);
        if (frameBitmap != null) {
            canvas.drawBitmap(frameBitmap, frame.left, frame.top, null);
        }

        float controlsAlpha = 0f;
        int fadeMs;
        // While held, the controls fade in over 160 ms, so 80 ms after the hold alpha is 0.5.
        // After a resume, they fade out over 200 ms.
        if (playStartedAt != 0L) {
            fadeMs = (int) (n - playStartedAt);
            int fadeTime = 160;
            if (fadeMs < fadeTime) {
                controlsAlpha = Interpolation.remap(0, fadeTime, fadeMs, 0f, 1f);
                invalidate();
            } else {
                controlsAlpha = 1f;
            }
        } else if (pausedAt != 0L) {
            fadeMs = (int) (n - pausedAt);
            int fadeTime = 200;
            if (fadeMs < fadeTime) {
                controlsAlpha = Interpolation.remap(0, fadeTime, fadeMs, 1f, 0f);
            } else {
                pausedAt = 0;
                controlsAlpha = 0;
            }
        }

        // At full alpha the track shrinks by one buttonSize, half on each side, and rises from the
        // bottom edge to half a button above it. An 800 px frame with 144 px buttons gives a 656
        // px track centered 72 px above the bottom.
        float controlsOffset = controlsAlpha * buttonSize;
        float halfControlsOffset = controlsOffset * 0.5f;

        float trackWidth = (frame.width() - controlsOffset);

        // Proportional fill: elapsed 2500 of 5000 on a 656 px track fills 328 px.
        float trackProgressWidth = trackWidth * elapsed / renderer.getDuration();

        float trackY = frame.bottom;
        trackY =
                Interpolation.remap(0f, 1f, controlsAlpha, trackY - (trackHeight * 0.5f), trackY
                        - (0.5f * buttonSize));

        if (showTimeLine) {
            float tl = trackY - (trackHeight * 0.5f);
            controlPaint.setColor(0xd0808080);
            controlPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(frame.left + halfControlsOffset, tl,
                    frame.right - halfControlsOffset, tl + trackHeight, controlPaint);


            controlPaint.setColor(accentColor);
            canvas.drawRect(frame.left + halfControlsOffset, tl, frame.left + halfControlsOffset
                    + trackProgressWidth, tl + trackHeight, controlPaint);

            // The thumb appears only while the controls are visible, in the accent color. It is a
            // translucent disc, more opaque while dragged, with an opaque center dot, and both
            // scale with alpha.
            if (controlsAlpha > 0f) {
                float tlc =
                        (frame.left + halfControlsOffset + trackProgressWidth);

                if (activeControl == ActiveControl.SLIDER) {
                    controlPaint.setAlpha(192);
                } else {
                    controlPaint.setAlpha(128);
                }

                canvas.drawCircle(tlc, trackY, thumbRadius * controlsAlpha, controlPaint);

                controlPaint.setAlpha(255);

                canvas.drawCircle(tlc, trackY, thumbDotRadius * controlsAlpha, controlPaint);

            }
        }

        if (areButtonsVisible()) {

            Paint buttonPaint;
            // During a fade, the non-pressed bitmaps use controlPaint with alpha mapped to 0..255;
            // at full alpha a null paint draws them opaque. Pressed bitmaps are always opaque.
            if (controlsAlpha < 1f) {
                buttonPaint = controlPaint;
                buttonPaint.setAlpha((int) Interpolation.remap(0f, 1f, controlsAlpha, 0f, 255f));
            } else {
                buttonPaint = null;
            }

            // play button
            if ((activeControl == ActiveControl.PLAY) && (playButtonPressedBitmap != null)) {
                canvas.drawBitmap(playButtonPressedBitmap, playButtonLeft, buttonTop, null);
            } else if (playButtonBitmap != null) {
                canvas.drawBitmap(playButtonBitmap, playButtonLeft, buttonTop, buttonPaint);
            }

            // share button
            if ((activeControl == ActiveControl.SHARE) && (shareButtonPressedBitmap != null)) {
                canvas.drawBitmap(shareButtonPressedBitmap, shareButtonLeft, buttonTop, null);
            } else if (shareButtonBitmap != null) {
                canvas.drawBitmap(shareButtonBitmap, shareButtonLeft, buttonTop, buttonPaint);
            }
        }

        // Holding at the end makes the position at least the duration, so the next play()
        // replays. It also starts the controls' fade-in.
        if (justFinished) {
            setKeepScreenOn(false);
            playStartedAt = System.currentTimeMillis();
            invalidate();
            if (playStateListener != null) {
                playStateListener.onFinish(this);
            }
        }

        // Frame callbacks report only running playback.
        if (drawFrameListener != null && !justFinished && !isPaused()) {
            drawFrameListener.onFrameDrawn(this, (int)elapsed);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are skipped because Bitmap.createBitmap rejects a zero width or height.
        if (w == 0 || h == 0) {
            return;
        }

        buildButtons();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        // Every event is consumed except an ACTION_DOWN outside the frame while the background
        // color is 0.
        if (action == MotionEvent.ACTION_DOWN) {

            // click outside the movie frame
            if (!frame.contains(x, y)) {
                // don't process the click if the rest of the screen has no background color
                return backgroundColor != 0;
            }

            // a tap on the running movie stops it, if pausing is enabled
            if (playStartedAt == 0L) {
                if (pauseEnabled) {
                    pause();
                    invalidate();
                }
                return true;
            }

            // While held, a touch in the button row is handled only as a button press. A touch in
            // the row that misses both buttons is still consumed and cannot grab the slider.
            if (areButtonsVisible()) {
                if ((y >= buttonTop) && (y < buttonTop + playButtonBitmap.getHeight())) {
                    // is this the play button?
                    if ((x >= playButtonLeft) && (x < playButtonLeft + playButtonBitmap.getWidth())) {
                        activeControl = ActiveControl.PLAY;
                        invalidate();
                        return true;
                    }

                    if (shareButtonBitmap != null && (x >= shareButtonLeft) && (x < shareButtonLeft + shareButtonBitmap.getWidth())) {
                        activeControl = ActiveControl.SHARE;
                        invalidate();
                        return true;
                    }

                    return true;
                }
            }

            // The grab area is the bottom buttonSize band, and only while held. The hit window
            // starts at tlc, which maps the position over frame.left..frame.right-buttonSize, so
            // its center matches the drawn thumb at full alpha. Example: frame left 0, width 800,
            // 144 px buttons and position 2500 of 5000 give a window from 328 to 472.
            if (showTimeLine && y >= frame.bottom - buttonSize) {
                if (playStartedAt > 0L) {
                    float duration = renderer.getDuration();
                    float pos = playStartedAt - playbackStart;
                    float tlc = Interpolation.remap(0f, duration, pos, frame.left, (frame.left + frame.width())
                            - buttonSize);
                    if (x >= tlc && x <= tlc + buttonSize) {
                        sliderGrabOffset = x - tlc;
                        activeControl = ActiveControl.SLIDER;
                        invalidate();
                    }
                }
            }

            return true;
        } else if ((action == MotionEvent.ACTION_MOVE)) {
            if (activeControl == ActiveControl.SLIDER) {
                if (renderer == null) {
                    return true;
                }

                // Inverse of the grab mapping applied to the finger minus the grab offset: with
                // the example above, x 400 and offset 72 give 328, which maps to 2500 ms.
                float trackProgress = (int) Interpolation.remap(frame.left, (frame.left + frame.width()) - buttonSize,
                        x - sliderGrabOffset, 0f, renderer.getDuration());
                float timeProgress = Interpolation.clamp(trackProgress, 0f, renderer.getDuration());
                int elapsed = (int) timeProgress;

                // A drag to the full duration is ignored and keeps the previous position, so play
                // can resume rather than replay.
                if (elapsed < renderer.getDuration()) {
                    // snap to 50 ms steps
                    int rounded = (elapsed / 50) * 50;
                    if (playStartedAt - playbackStart != rounded) {
                        // Seeking moves the origin so that the held position equals rounded; the
                        // view redraws only on change.
                        playbackStart = playStartedAt - rounded;
                        invalidate();
                    }
                }
            }

            return true;
        } else if (action == MotionEvent.ACTION_UP) {

            // is this the play button?
            if ((activeControl == ActiveControl.PLAY) && (y >= buttonTop) && (y < buttonTop + playButtonBitmap.getHeight())
                    && (x >= playButtonLeft) && (x < playButtonLeft + playButtonBitmap.getWidth())) {
                play();
            }

            if ((activeControl == ActiveControl.SHARE) && (y >= buttonTop) && (y < buttonTop + shareButtonBitmap.getHeight())
                    && (x >= shareButtonLeft) && (x < shareButtonLeft + shareButtonBitmap.getWidth())) {
                shareClickListener.onClick(this);
            }

            if (activeControl == ActiveControl.SLIDER) {
                if (playStateListener != null) {
                    playStateListener.onSeekEnd(this, (int) (playStartedAt - playbackStart));
                }
            }

            // Reset on every up, which ends any press or drag.
            activeControl = ActiveControl.NONE;

            invalidate();
            return true;
        }

        return true;
    }

    public void setAccentColor(int color) {
        // Used by the track and thumb on the next draw; the pressed button bitmaps keep the color
        // they were built with until buildButtons runs again.
        this.accentColor = color;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // A color of 0 also lets taps outside the frame go unconsumed.
        backgroundColor = color;
        backgroundPaint.setColor(color);
    }

    public void setFrameBackgroundColor(int frameBackgroundColor) {
        // Stored for renderers created later, and forwarded to the current one.
        this.frameBackgroundColor = frameBackgroundColor;
        if(renderer!=null) {
            renderer.setBackgroundColor(frameBackgroundColor);
        }
    }

    public void setFrameWidthToHeightRatio(float frameWidthToHeightRatio) {
        this.frameWidthToHeightRatio = frameWidthToHeightRatio;

        // Before layout the ratio is only stored, and onSizeChanged applies it.
        if(getWidth() > 0 && getHeight() > 0) {
            buildButtons();
        }
    }

    public void setGravity(int gravity) {
        // Recomputes the frame but not the button positions or the renderer.
        this.gravity = gravity;
        if(getWidth() > 0 && getHeight() > 0) {
            updateFrame();
            invalidate();
        }
    }

    public void setOnDrawFrameListener(OnDrawFrameListener onDrawFrameListener) {
        this.drawFrameListener = onDrawFrameListener;
    }

    public void setOnPlayStateChangeListener(PlayStateListener listener) {
        this.playStateListener = listener;
    }

    public void setOnShareClickListener(View.OnClickListener shareClickListener) {
        this.shareClickListener = shareClickListener;
    }

    public void setPauseEnabled(boolean pauseEnabled) {
        this.pauseEnabled = pauseEnabled;
        invalidate();
    }

    public void setScript(TimelineBuilder script) {
        this.script = script;
        // Before layout, buildButtons creates the renderer from onSizeChanged instead; the frame
        // used here is the last one computed.
        if ((getWidth() > 0) && (getHeight() > 0)) {
            renderer = new TimelineRenderer(getContext(), (int) frame.width(), (int) frame.height(), script, TimelineRenderer.RenderQuality.LOW_AND_FAST);
            renderer.setBackgroundColor(frameBackgroundColor);
            renderer.setPerformanceMonitor(controlsHelper);
            invalidate();
        }
    }

    public void setShowButtonsAtEnd(boolean showButtonsAtEnd) {
        // Only matters once the movie has reached its end.
        this.showButtonsAtEnd = showButtonsAtEnd;
    }

    public void setShowTimeLine(boolean showTimeLine) {
        // False also disables slider grabbing; no redraw is requested here.
        this.showTimeLine = showTimeLine;
    }


}
