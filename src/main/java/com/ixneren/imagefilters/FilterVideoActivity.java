/*
 * Lets the user pick a colour filter for a video, previews it, and hands the chosen filter name
 * back to the caller. Callers build the launch intent with IntentBuilder, and onCreate reads the
 * path, duration, orientation, scale, crop values and starting filter from its extras. Each icon
 * click turns a list position into a filter name, moves the highlight, and rebuilds the player's
 * timeline through applyFilter and buildFilterScript. The first timeline is built after the player
 * view's first layout. Tapping the done popup stores the name under "fo", which getFilterName
 * reads back; backing out or a timeline failure leaves the result at 0.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import app.imaging.TimelinePlayer;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.BitmapSource;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.MoviePlayerController;
import com.ixneren.common.android.video.VideoClipUtils;
import com.ixneren.common.android.video.VideoFilters;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.common.android.video.VideoTimeline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilterVideoActivity extends AppCompatActivity implements MoviePlayerController.CompletionListener {
    /**
     * List order sets the icon positions: a click's position indexes this list, and
     * selectCurrentFilterIcon searches it to find a name's position. The static block fills it
     * once per class load, so all instances share it.
     */
    private static List filterItems;
    private static String TAG;
    private HorizontalIconListView filterList;
    private GlMoviePlayerView moviePlayerView;
    private BannerManager adsHelper;
    private float centerX;
    private float centerY;
    private MoviePlayerController moviePlayer;
    private int mediaDuration;
    private int mediaOrientation;
    private float sourceScale;
    /**
     * Holds the name of a VideoFilters.FilterType constant, not the enum itself. The name goes
     * into the timeline, the result intent and the analytics events.
     */
    private String selectedFilter;
    private float offsetX;
    private String videoPath;
    /**
     * Set together with offsetX, zoom, centerX and centerY in onCreate, either from the five-float
     * crop extra or from defaults.
     */
    private float movieAspectRatio;
    private float zoom;

    /**
     * Pairs a video filter with its icon; the icon list is built from these icons in the same
     * order.
     */
    private static class FilterItem {
        private VideoFilters.FilterType filterType;
        private HorizontalIconListView.IconItem icon;

        FilterItem(VideoFilters.FilterType filterType, int nameRes, int iconRes) {
            this.filterType = filterType;
            icon = new HorizontalIconListView.IconItem(nameRes, iconRes);
        }
    }

    static {
        FilterVideoActivity.TAG = FilterVideoActivity.class.getSimpleName();
        FilterVideoActivity.filterItems = new ArrayList();
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.NONE, TitleRes.none, StringRes.none));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.B_W, TitleRes.blackWhite, StringRes.blackWhite));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.COOL, TitleRes.cool, StringRes.cool));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.LOFI, TitleRes.lofi, StringRes.lofi));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.GOLD, TitleRes.champaign, StringRes.champaign));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.BLUISH, TitleRes.bluish, StringRes.bluish));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.GREENISH, TitleRes.greenish, StringRes.greenish));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.REDDISH, TitleRes.reddish, StringRes.reddish));
        FilterVideoActivity.filterItems.add(new FilterItem(VideoFilters.FilterType.NEGATIVE, TitleRes.negative, StringRes.negative));
    }

    /**
     * Linear search by enum name; the first match is highlighted, e.g. "COOL" selects position 2.
     * A null name or one not in filterItems leaves the current selection unchanged.
     */
    private void selectCurrentFilterIcon() {
        if (selectedFilter != null) {
            int v = 0;
            while (v < FilterVideoActivity.filterItems.size()) {
                if (((FilterItem) FilterVideoActivity.filterItems.get(v)).filterType.name().equals(selectedFilter)) {
                    filterList.setSelectedIndex(v);
                    return;
                }
                ++v;
            }
        }
    }

    /**
     * Builds from the fields set in onCreate, so it must run after they are filled. Its
     * IOException is handled by applyFilter.
     */
    private VideoTimeline buildFilterScript() throws IOException {
        return VideoClipUtils.createTimeline(movieAspectRatio, videoPath, mediaOrientation, mediaDuration, centerX, centerY, offsetX, zoom, sourceScale, 1f, selectedFilter);
    }

    /**
     * Reads the name that finishWithResult stores under "fo", from the intent the caller receives
     * back.
     */
    public static String getFilterName(final Intent intent) {
        return intent.getStringExtra("fo");
    }

    private void pausePlayer() {
        if (moviePlayer.isPlaying()) {
            moviePlayer.pause();
        }
    }

    private void resumePlayer() {
        if (!moviePlayer.isPlaying()) {
            moviePlayer.play();
        }
    }

    /**
     * Replaces the result 0 set in onCreate with this intent before finishing.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("fo", selectedFilter);

        AnalyticsHolder.getInstance().logEvent("videoFilterUsed", selectedFilter);

        setResult(-1, data);
        finish();
    }

    /**
     * Swaps in a timeline for the current filter and crop. If building fails, the activity ends
     * with result 0, the same code a plain back press gives.
     */
    private void applyFilter() {
        try {
            VideoTimeline timeline = buildFilterScript();
            moviePlayer.setTimeline(timeline);
        } catch (IOException e) {
            Logger2.error(TAG, "failed generating script: ", e);
            setResult(0);
            finish();
        }
    }

    @Override
    public void onPrepared(final MoviePlayerController moviePlayerController) {
    }

    @Override
    public void onCompleted(final MoviePlayerController moviePlayerController) {
        // Playback is paused once the timeline reaches its end.
        pausePlayer();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.filterVideoLayout);

        WindowInsetsHelper.apply(this, findViewById(IdRes.root));

        filterList = (HorizontalIconListView) findViewById(IdRes.filterList);

        // Icons are copied in filterItems order, so position n in the view maps to
        // filterItems.get(n).
        List<HorizontalIconListView.IconItem> filterIcons = new ArrayList<>(filterItems.size());
        for (FilterItem filterItem : (List<FilterItem>) filterItems) {
            filterIcons.add(filterItem.icon);
        }
        filterList.setIcons(filterIcons);


        Bundle extras = getIntent().getExtras();

        // These keys match the ones IntentBuilder writes. Missing keys give a null path, duration
        // 0, orientation 0, scale 1 and the NONE filter.
        videoPath = extras.getString("ksvp");
        mediaDuration = extras.getInt("kdmi");
        mediaOrientation = extras.getInt("komi", 0);
        sourceScale = extras.getFloat("ksfi", 1f);

        // Array order is aspect ratio, x offset, zoom, centre x, centre y, exactly as withCropInfo
        // writes it.
        float[] cropInfo = extras.getFloatArray("kcinf");
        if (cropInfo != null) {
            movieAspectRatio = cropInfo[0];
            offsetX = cropInfo[1];
            zoom = cropInfo[2];
            centerX = cropInfo[3];
            centerY = cropInfo[4];
        } else {
            // Without crop info, the aspect ratio comes from VideoInfoCache, falling back to 16/9
            // (about 1.78), with no offset, zoom 1 and the centre at (0.5, 0.5).
            movieAspectRatio = VideoInfoCache.getInstance().getAspectRatioOr(videoPath, 16f / 9f);
            offsetX = 0f;
            zoom = 1f;
            centerX = 0.5f;
            centerY = 0.5f;
        }

        selectedFilter = extras.getString("kfi", VideoFilters.FilterType.NONE.name());

        filterList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
            @Override
            public void onIconClick(int pos) {
                // A click at position 3, for example, sets "LOFI", highlights position 3, pauses
                // playback and rebuilds the timeline with that filter.
                AnalyticsHolder.getInstance().logEvent("videoFilterClick", String.valueOf(pos));
                selectedFilter = ((FilterItem) filterItems.get(pos)).filterType.name();
                selectCurrentFilterIcon();

                ReporterHolder.getReporter().log("applyVideoFilter:" + selectedFilter);

                pausePlayer();
                applyFilter();
            }
        });

        selectCurrentFilterIcon();

        setResult(0); // in case user just clicks the back button

        // Clicking the popup hides it and returns the selected filter; this is the only place in
        // the class that calls finishWithResult.
        final BitmapSource popup = new BitmapSource(this);
        popup.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View viewArg0) {
                popup.hide();
                finishWithResult();
            }
        });
        popup.setContentResource(TitleRes.donePopup);
        popup.setAnchor(filterList, BitmapSource.HorizontalAnchor.INNER_RIGHT, -1000, BitmapSource.VerticalAnchor.OUTER_TOP, -1000);
        popup.show();

        // Setup video player
        moviePlayerView = (GlMoviePlayerView) findViewById(IdRes.moviePlayerView);
        moviePlayerView.setShowTimeLine(GlMoviePlayerView.TimeLineMode.SLIDER_ON_PAUSE);
        moviePlayerView.setMovieScaleType(GlMoviePlayerView.MovieScaleType.FIT_CENTER);
        moviePlayerView.setMovieAspectRatio(movieAspectRatio);
        moviePlayerView.setShowPlayButton(true);
        moviePlayerView.setShowShareButton(false);
        // The controller drives the view through a TimelinePlayer and reports its events to this
        // activity as listener.
        moviePlayer = new MoviePlayerController(moviePlayerView, new TimelinePlayer(this));
        moviePlayer.setListener(this);

        // The listener removes itself first, so the first timeline is built exactly once, after
        // the view has been laid out rather than during onCreate.
        moviePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                moviePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyFilter();
            }
        });

        adsHelper = BannerManager.create(this);
    }

    @Override
    protected void onDestroy() {
        adsHelper.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == 16908332) {
            // Finishing here keeps whatever result is already set, so it behaves like a back
            // press.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        adsHelper.pause();
        // Pauses unconditionally; onResume does not restart playback, so it resumes only through
        // the player's controls or the onResumed callback.
        moviePlayer.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adsHelper.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHolder.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHolder.getInstance().onActivityStop(this);
    }

    @Override
    public void onResumed(final MoviePlayerController moviePlayerController) {
        // Plays only if the controller is not already playing.
        resumePlayer();
    }

    /**
     * withCropInfo returns the builder for chaining, while every other setter returns the Intent
     * itself, so one of those setters or build() ends a chain.
     */
    public static class IntentBuilder {
        private Intent intent;

        public IntentBuilder(Context context) {
            this.intent = new Intent(context, FilterVideoActivity.class);
        }

        public IntentBuilder withCropInfo(float movieAspectRatioArg, float offsetXArg, float zoomArg, float centerXArg, float centerYArg) {
            // The element order must match the indexes onCreate reads.
            intent.putExtra("kcinf", new float[]{movieAspectRatioArg, offsetXArg, zoomArg, centerXArg, centerYArg});
            return this;
        }

        public Intent build() {
            return intent;
        }

        public Intent withMediaDuration(int durationIsMillis) {
            intent.putExtra("kdmi", durationIsMillis);
            return intent;
        }

        public Intent withFilterName(String filterNameArg) {
            intent.putExtra("kfi", filterNameArg);
            return intent;
        }

        public Intent withMediaOrientation(int orientation) {
            intent.putExtra("komi", orientation);
            return intent;
        }

        public Intent withVideoPath(String videoPath) {
            intent.putExtra("ksvp", videoPath);
            return intent;
        }

        public Intent withSourceScale(float scale) {
            intent.putExtra("ksfi", scale);
            return intent;
        }
    }
}
