/*
 * Full-screen preview that plays one slide as a short video and closes when playback ends or
 * fails. IntentBuilder packs the slide as JSON with the aspect ratio and draft id; onCreate
 * unpacks them and sets up a GL player view driven by MoviePlayerController. Playback starts after
 * the first layout, when the timeline is built from these values. The activity's pause, resume and
 * destroy are passed on to the controller.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.imaging.TimelinePlayer;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.MoviePlayerController;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideshowJson;

import java.io.IOException;

public class SlideEditViewVideoPlayerActivity extends AppCompatActivity
        implements MoviePlayerController.ErrorListener, MoviePlayerController.CompletionListener {

    private static final String TAG = "SlideEditViewVideoPlayerActivity";

    private float aspectRatio;
    private Slide slide;
    private String draftId;

    private MoviePlayerController playerController;
    private GlMoviePlayerView moviePlayerView;

    /**
     * The extra keys written here must match those read in onCreate.
     */
    public static class IntentBuilder {
        private Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(context, SlideEditViewVideoPlayerActivity.class);
        }

        public Intent build() {
            return intent;
        }

        public IntentBuilder setSlide(Slide slide) {
            // Stored as JSON, so the slide is rebuilt from a string and is not the same instance.
            intent.putExtra("ss", SlideshowJson.slideToJson(slide));
            return this;
        }

        public IntentBuilder setAspectRatio(float aspectRatio) {
            intent.putExtra("ar", aspectRatio);
            return this;
        }

        public IntentBuilder setDraftId(String draftId) {
            intent.putExtra("did", draftId);
            return this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_slide_edit_view_video_player);

        // Expects an intent from IntentBuilder; without any extras this is null and the reads
        // below throw. A missing "ar" reads as 0.
        Bundle extras = getIntent().getExtras();
        draftId = extras.getString("did");
        aspectRatio = extras.getFloat("ar");
        slide = SlideshowJson.parseSlide(extras.getString("ss"));

        ImageView close = (ImageView) findViewById(R2.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moviePlayerView = (GlMoviePlayerView) findViewById(R2.id.movie_player);
        moviePlayerView.setShowTimeLine(GlMoviePlayerView.TimeLineMode.THIN_LINE);
        moviePlayerView.setMovieScaleType(GlMoviePlayerView.MovieScaleType.FIT_CENTER);
        moviePlayerView.setMovieAspectRatio(aspectRatio);
        moviePlayerView.setShowPlayButton(false);
        moviePlayerView.setShowShareButton(false);

        // The controller drives the view; the activity listens for its errors and for the end of
        // the movie.
        playerController = new MoviePlayerController(moviePlayerView, new TimelinePlayer(this));
        playerController.setErrorListener(this);
        playerController.setCompletionListener(this);

        //wait for the first layout so the view is ready to draw
        moviePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the timeline is built and played only once, not on every later
                // layout.
                moviePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                try{
                    VideoTimeline timeline = buildScript();
                    playerController.setMovie(timeline);
                    playerController.play();
                } catch (IOException ioe) {
                    Logger2.error(TAG, "failed generating script: ", ioe);
                    // A failed build cancels the activity instead of leaving an empty player open.
                    setResult(RESULT_CANCELED);
                    SlideEditViewVideoPlayerActivity.this.finish();
                }
            }
        });
    }

    private VideoTimeline buildScript() throws IOException {
        return SlideRenderer.createSingleSlideVideo(this, slide, aspectRatio, draftId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerController.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped before release so playback ends before the controller's resources go.
        playerController.stop();
        playerController.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerController.pause();
    }

    @Override
    public void onMovieEnded(MoviePlayerController moviePlayerController) {
        // The preview closes itself once the slide finishes.
        finish();
    }

    @Override
    public void onMovieStarted(MoviePlayerController moviePlayerController) {
    }

    @Override
    public void onMoviePaused(MoviePlayerController moviePlayerController) {
    }

    @Override
    public void onMovieError(MoviePlayerController moviePlayerController) {
        finish();
    }
}
