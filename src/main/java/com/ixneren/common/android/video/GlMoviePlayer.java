/*
 * Plays a layered timeline with OpenGL: still-image layers, video clips and scissor layers.
 * setTimeline indexes a timeline into a LoadedMovie, which holds one texture handle per media
 * source, one player slot per video source and the list of tracks for each second. On the GL
 * thread, onDrawFrame reads the time from a shared PlaybackClock, then seeks, loads and updates
 * the video renderers and prefetches the coming seconds. It draws either a spinner or the tracks
 * active at that time, and afterwards frees resources that have gone far out of range. play,
 * pause, seek and stop only change the clock and flags, or queue a detached movie in
 * pendingMovies; that movie's GL resources are freed at the start of the next frame.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import app.imaging.LoadError;
import app.util.Clocks;
import app.util.ThreadUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import geometry.Interpolation;
import concurrency.CancelSignal;
import gl.GlErrorChecker;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer that plays a video timeline.
 */
public class GlMoviePlayer implements GLSurfaceView.Renderer {

    /**
     * Start and end of the time range in which a resource is used.
     */
    static abstract class TimeRange {
        /**
         * Both ends stay null until updateRange first widens them from a track that uses the
         * resource. The end is exclusive, as in the tracks' end frames.
         */
        private Integer start = null;
        private Integer end = null;
        public Integer getStart() {
            return start;
        }
        public Integer getEnd() {
            return end;
        }
        public void setStart(int start) {
            this.start = start;
        }
        public void setEnd(int end) {
            this.end = end;
        }
    }

    /**
     * Wraps a video renderer that knows how to update frames for a specific range on the timeline.
     *
     */
    static class PlayerSlot extends TimeRange {
        private VideoFrameRenderer renderer;
        /**
         * Ensures that only one caller starts building the renderer for this slot, whether it is a
         * background prefetch or a synchronous load. reset clears the flag so that a released slot
         * can be loaded again.
         */
        private AtomicBoolean initStarted = new AtomicBoolean(false);
        /**
         * Called by releaseExpired after the renderer has been released, so the next loadVideo for
         * this source creates a fresh renderer.
         */
        void reset() {
            renderer = null;
            initStarted.set(false);
        }
        VideoFrameRenderer getRenderer() {
            return renderer;
        }
        boolean tryStartInit() {
            // Returns true only for the first caller since construction or since the last reset;
            // every later caller gets false and must not create a renderer.
            return initStarted.compareAndSet(false, true);
        }
        void setRenderer(VideoFrameRenderer renderer) {
            this.renderer = renderer;
        }
    }

    /**
     * An OpenGL texture id with its buffer and the time range in which it is used.
     *
     */
    static class TextureHandle extends TimeRange {
        /**
         * Zero means no GL texture is attached. evictUnused writes zero back after it queues the
         * id for deletion, so isLoaded becomes false again.
         */
        private int textureId = 0;
        private FloatBuffer buffer = null;
        public int getTextureId() {
            return textureId;
        }
        FloatBuffer getBuffer() {
            return buffer;
        }
        boolean isLoaded() {
            return textureId != 0;
        }
        public void setTextureId(int textureId) {
            this.textureId = textureId;
        }
        void setBuffer(FloatBuffer buffer) {
            this.buffer = buffer;
        }
    }

    /**
     * Per-track geometry buffers, shared with the renderers. applyEffect rewrites maskTextureId on
     * every frame the track is drawn.
     */
    static class VertexBuffers {
        private FloatBuffer positions = null;
        private FloatBuffer texCoords = null;
        private int maskTextureId = 0;
        FloatBuffer getTexCoords() {
            return texCoords;
        }
        FloatBuffer getPositions() {
            return positions;
        }
        public int getMaskTextureId() {
            return maskTextureId;
        }
        void setTexCoords(FloatBuffer texCoords) {
            this.texCoords = texCoords;
        }
        void setPositions(FloatBuffer positions) {
            this.positions = positions;
        }
        public void setMaskTextureId(int maskTextureId) {
            this.maskTextureId = maskTextureId;
        }
    }

    /**
     * Prepared rendering data for a particular timeline.
     */
    private class LoadedMovie {
        /**
         * Length of the timeline in milliseconds. The frame time is clamped to 0..durationMs-1.
         */
        private int durationMs;
        /**
         * Video sources that have at least one TrimmedClip, added through addTrackForSource.
         * seekVideos, releaseUnused, readiness checks and releaseMovies iterate over them.
         */
        private UniqueEffectList sources;
        /**
         * Maps each VideoSource to its single PlayerSlot, so all clips cut from the same video
         * share one decoder and one time range.
         */
        private Map slots;
        /**
         * Maps each image or effect MediaSource to its TextureHandle. Entries are created in the
         * first constructor pass, and the second pass widens their ranges.
         */
        private Map textures;
        /**
         * Maps each image or video track object to its own VertexBuffers. A track object that
         * appears twice gets only one entry.
         */
        private Map imageBuffers;
        private List imageTracks;
        private List videoTracks;
        /**
         * Maps each VideoSource to its clips, in the order the timeline lists them; seekVideos
         * depends on this order.
         */
        private Map tracksBySource;
        /**
         * Index is the whole second of the timeline. Each list holds every track whose time span
         * touches that second, in timeline order, which is also the draw order.
         */
        private List[] tracksByFrame;   // second -> list of tracks
        private TextureCache textureCache;
        /**
         * Set when the timeline contains any ScissorLayer; onDrawFrame then turns on the GL
         * scissor test for the whole frame.
         */
        private boolean hasScissor = false;
        /**
         * Stays true until prefetchRange gets past its early returns. Until then, onDrawFrame
         * requests seconds 0 and 1 on every frame, which covers the case where the view has no
         * size yet.
         */
        private boolean initialPrefetch = true;

        /**
         * Builds the index in two passes. The first pass creates the slots and texture handles;
         * the second fills ranges and the per-second lists. The order matters: updateRange
         * dereferences map entries that must already exist.
         */
        @SuppressWarnings("unchecked")
        public LoadedMovie(VideoTimeline timeline) {
            slots = new HashMap();
            textures = new HashMap();
            imageBuffers = new HashMap();
            tracksBySource = new HashMap();
            durationMs = timeline.getDuration();
            List<TimelineLayer> tracks = timeline.getClips();
            // Rounds up to whole seconds: 2500 ms gives 3 seconds, 3000 ms gives 3, and 0 ms gives
            // 0, which leaves the per-second arrays empty.
            int numSecs = (durationMs + 999) / 1000;
            textureCache = new TextureCache(numSecs, tracks);
            videoTracks = new ArrayList();
            sources = new UniqueEffectList();
            imageTracks = new ArrayList();
            for (TimelineLayer track : tracks) {
                if (track instanceof VideoObject) {
                    VideoObject vo = (VideoObject) track;
                    if (imageBuffers.get(vo) == null){
                        imageBuffers.put(vo, new VertexBuffers());
                    }
                    MediaSource src = vo.getSource();
                    // Registering the image source and each effect source creates the
                    // TextureHandle that updateRange and prefetchTexture later look up.
                    registerSource(src);
                    List<TimelineLayer.EffectEntry> effects = track.getEffects();
                    for (Iterator iterator2 = effects.iterator(); iterator2.hasNext();) {
                        TimelineLayer.EffectEntry entry = (TimelineLayer.EffectEntry) iterator2.next();
                        registerSource(entry.getEffect().getSource());
                    }
                }
                else {
                    if (track instanceof TrimmedClip) {
                        TrimmedClip trimmedClip = (TrimmedClip) track;
                        VideoSource src = trimmedClip.getSource();
                        // Clips that share a VideoSource reuse the first PlayerSlot created for
                        // it.
                        if (slots.get(src) == null) {
                            slots.put(src, new PlayerSlot());
                        }
                        List<TimelineLayer.EffectEntry> effects = track.getEffects();
                        for (Iterator iterator3 = effects.iterator(); iterator3.hasNext();) {
                            TimelineLayer.EffectEntry entry = (TimelineLayer.EffectEntry) iterator3.next();
                            registerSource(entry.getEffect().getSource());
                        }
                    }
                }
            }
            // One list per second, filled in the second pass below.
            tracksByFrame = new List[numSecs];
            for (int i = 0; i < numSecs; i++) {
                tracksByFrame[i] = new ArrayList();
            }
            for (TimelineLayer track : tracks) {
                // Covers the seconds from the track's start through the second of its last frame,
                // with an exclusive end: a track from 1500 to 3000 lands in seconds 1 and 2,
                // because (3000-1)/1000 is 2.
                int prefetchSecond = track.getStartFrame()/1000;
                int lastFrameSecond = (track.getEndFrame() - 1)/1000;
                if (track instanceof TrimmedClip) {
                    videoTracks.add((TrimmedClip) track);
                    TrimmedClip trimmedClip = (TrimmedClip) track;
                    if (imageBuffers.get(trimmedClip) == null) {
                        imageBuffers.put(trimmedClip, new VertexBuffers());
                    }
                    
                    VideoSource src = trimmedClip.getSource();
                    // Groups the clip under its source and widens the source's slot range; its
                    // effect textures get the same range.
                    addTrackForSource(src, trimmedClip);
                    updateRange(track.getStartFrame(), track.getEndFrame(), (TimeRange) slots.get(src));
                    
                    List<TimelineLayer.EffectEntry> effects = track.getEffects();
                    for (Iterator iterator3 = effects.iterator(); iterator3.hasNext();) {
                        TimelineLayer.EffectEntry entry = (TimelineLayer.EffectEntry) iterator3.next();
                        updateRange(track.getStartFrame(), track.getEndFrame(), (TimeRange) textures.get(entry.getEffect().getSource()));
                    }
                }
                else {
                    if (track instanceof VideoObject) {
                        VideoObject vo = (VideoObject) track;
                        imageTracks.add(vo);
                        // The image texture and each effect texture are kept in use for the full
                        // span of this track.
                        updateRange(track.getStartFrame(), track.getEndFrame(), (TimeRange) textures.get(vo.getSource()));
                        List<TimelineLayer.EffectEntry> effects = track.getEffects();
                        for (Iterator iterator3 = effects.iterator(); iterator3.hasNext();) {
                            TimelineLayer.EffectEntry entry = (TimelineLayer.EffectEntry) iterator3.next();
                            updateRange(track.getStartFrame(), track.getEndFrame(), (TimeRange) textures.get(entry.getEffect().getSource()));
                        }
                    }
                    else {
                        if (track instanceof ScissorLayer) {
                            hasScissor = true;
                        }
                    }
                }
                while(prefetchSecond <= lastFrameSecond) {
                    // A track that runs past the timeline duration is still indexed, but only up
                    // to the last existing second.
                    if (prefetchSecond < tracksByFrame.length) {
                        tracksByFrame[prefetchSecond].add(track);
                    }
                    prefetchSecond++;
                }
            }
        }

        private void registerSource(MediaSource src) {
            // A null source is ignored and a CroppedSource aborts building the movie. Any other
            // source gets exactly one handle, whatever number of tracks use it.
            if (src == null) {
                return;
            }
            else if (src instanceof CroppedSource) {
                throw new UnsupportedOperationException("CutBitmap not supported by gl player");
            }
            if (textures.get(src) == null) {
                TextureHandle textureHandle = new TextureHandle();
                textures.put(src, textureHandle);
            }
        }

        private void addTrackForSource(VideoSource src, TrimmedClip track) {
            // Records the source once in sources and appends the clip to that source's list,
            // creating the list on first use.
            sources.addIfAbsent(src);
            List list = (List) tracksBySource.get(src);
            if (list == null) {
                list = new ArrayList();
               tracksBySource.put(src, list);
            }
            list.add(track);
        }

        /**
         * Updates start and end for a track source with a larger range.
         */
        private void updateRange(int start, int end, TimeRange range) {
            // Only ever widens the range. For example, a range of 1000..3000 merged with a track
            // from 500..2000 becomes 500..3000.
            Integer curStart = range.getStart();
            if (curStart == null || start < curStart) {
                range.setStart(start);
            }
            Integer curEnd = range.getEnd();
            if (curEnd == null || end > curEnd) {
                range.setEnd(end);
            }            
        }
    }

    /**
     * Keep handled to textures needed for each second of the movie and evict all other.
     */
    class TextureCache {
        /**
         * Maps a source key to the image source drawn under that key. drawTrack fills it through
         * addTrackSource, and evictUnused empties it.
         */
        public Map cache = new HashMap();
        /**
         * For each second, holds the keys of the image sources that must stay loaded during it.
         */
        public Set[] keepSets;
        /**
         * Starts at -1 so the first evictUnused call always runs an eviction pass.
         */
        public int currentSecond = -1;
        /**
         * Scratch array for the ids passed to one glDeleteTextures call; it holds up to 256 ids
         * per pass.
         */
        private int[] evictIds = new int[256];

        public TextureCache(int numSeconds, List<TimelineLayer> tracks) {
            // Only VideoObject sources are listed here, so effect and mask textures are never kept
            // or evicted by this cache.
            keepSets = new Set[numSeconds];
            for (int i = 0; i < numSeconds; i++) {
                keepSets[i] = new HashSet();
            }
            for (Iterator iterator = tracks.iterator(); iterator.hasNext();) {
                TimelineLayer track = (TimelineLayer) iterator.next();
                if (!(track instanceof VideoObject)) {
                    continue;
                }
                VideoObject vo = (VideoObject) track;
                MediaSource src = vo.getSource();
                int startSecond = track.getStartFrame()/1000;
                int lastFrameSecond = (track.getEndFrame() - 1)/1000;
                // Keeps a source from five seconds before its track starts until the track's last
                // second. For example, a track from 7000 to 9000 keeps its key in seconds 2
                // through 8, clipped at 0 and at the array length.
                for (int second = Math.max(0, startSecond - 5); second <= lastFrameSecond; second++) {
                    if (second < keepSets.length) {
                        String k = src.getKey();
                        if (k != null) {
                            keepSets[second].add(k);
                        }
                    }
                }
            }
        }

        private void addSource(Context context, MediaSource src) {
            // The first source seen for a key is kept; later sources with an equal key are
            // ignored.
            String key = src.getKey();
            MediaSource existing = (MediaSource) cache.get(key);
            if (existing == null) {
                cache.put(key, src);
            }
        }
        
        void evictUnused(LoadedMovie movie, Context context, int second) {
            // A zero-length movie has no per-second sets; the problem is reported and nothing is
            // evicted.
            if (keepSets == null || keepSets.length == 0) {
                ReporterHolder.getReporter().reportException(new IllegalStateException("Nothing to evict, probably empty movie"));
                return;
            }
            // Runs at most once per second of playback. Repeated frames within the same second do
            // nothing.
            if (currentSecond != second) {
                Set keepSet = keepSets[second];
                Iterator iterator = cache.keySet().iterator();
                int numEvict = 0;
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Every cached source whose key is not needed in this second is released. Its
                    // texture id is then cleared and collected for one batched delete.
                    if (!keepSet.contains(key)) {
                        MediaSource src = (MediaSource) cache.get(key);
                        src.release(context);
                        int textureId = ((TextureHandle) movie.textures.get(src)).textureId;
                        if (textureId != 0) {
                            ((TextureHandle) movie.textures.get(src)).textureId = 0;
                            evictIds[numEvict] = textureId;
                            numEvict++;
                        }
                        // Removes the entry through the iterator, so the cache can be changed
                        // while it is being walked.
                        iterator.remove();
                    }
                }
                if (numEvict > 0) {
                    // Deletes all evicted textures in one call. This needs the current GL context,
                    // so it is only valid on the render thread.
                    GLES20.glDeleteTextures(numEvict, evictIds, 0);
                    GlErrorChecker.checkError("glDeleteTextures evict");
                }
                currentSecond = second;
            }
        }
        
        public void addTrackSource(Context context, VideoObject track) {
            MediaSource src = track.getSource();
            if (src != null) {
                addSource(context, src);
            }
        }
    }

    /**
     * Keeps the playback position as two timestamps. When endTime is 0 the player is playing and
     * the position is now minus startTime; when endTime is non-zero it is paused at endTime minus
     * startTime. All methods are synchronized because the GL thread and control callers share the
     * clock.
     */
    private static class PlaybackClock {
        private long startTime;
        private long endTime;
        public synchronized void copyTo(long[] a) {
            // Copies both fields under one lock, so a caller never sees a start from one update
            // and an end from another.
            a[0] = startTime;
            a[1] = endTime;
        }
        public synchronized long getEndTime() {
            return endTime;
        }
        public synchronized void set(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
        public synchronized void setEndTime(long endTime) {
            this.endTime = endTime;
            
        }
        public synchronized void seekTo(int positionMs) {
            // Moves the paused position by shifting the start. With endTime 50000 and positionMs
            // 2000, startTime becomes 48000, so the position reads 2000.
            this.startTime = endTime - positionMs;
        }
    }

    /**
     * Once set, every later onDrawFrame returns at once, so rendering stops for good.
     */
    private Exception renderError = null;
    private String tag = "GlMoviePlayer";
    private Context appContext;
    private boolean prefetchEnabled;
    /**
     * Created in onSurfaceCreated. Each spans 1000 ms, and drawing it with a time in 0..999
     * animates it.
     */
    private VideoObject spinner, fadeInSpinner;
    private ViewInvalidator viewInvalidator;
    private FrameListener frameListener;
    private ErrorListener errorListener;
    private CompletionListener completionListener;
    private Clocks.Clock systemClock;
    /**
     * Set by onSurfaceChanged. While they are 0, prefetching is skipped and positionSpinner does
     * nothing.
     */
    private int viewWidth, viewHeight;
    private VideoTextureRenderer renderer;

    /**
     * Source key to the computed scale, filled by getScale. Entries stay across setTimeline calls.
     */
    private Map scaleCache = new HashMap();

    // timing
    private PlaybackClock playbackClock = new PlaybackClock();
    /**
     * Separate scratch arrays for the draw path and for getPosition, so the two threads never
     * write the same array.
     */
    private long[] drawTimes = new long[2];
    private long[] positionTimes = new long[2];
    /**
     * Time of the last drawn frame. getPosition uses it while playing, and end-of-movie detection
     * compares it with the runtime end.
     */
    private int lastPositionMs;
    /**
     * Start time of the spinner animation; it is reset by setTimeline and seek.
     */
    private long baseTimeMs;

    private LoadedMovie movie = null;
    /**
     * Movies detached by setTimeline or stop that still wait for releaseMovies.
     */
    private List pendingMovies = Collections.synchronizedList(new ArrayList());
    /**
     * Key to TextureLoader for texture loads in progress. Each loader receives this map.
     * onDrawFrame treats a non-empty map as loading in progress.
     */
    private Map loaders = Collections.synchronizedMap(new HashMap());
    private TextureHandle spinnerTexture = new TextureHandle();
    private VertexBuffers spinnerBuffers = new VertexBuffers();
    /**
     * Second of the last frame that triggered prefetchRange for the next two seconds.
     */
    private int lastSecond;
    /**
     * -1 means the spinner is centred on the full view height.
     */
    private int contentHeight = -1;

    /**
     * Shared by every VideoFrameRenderer and background prefetcher created by this player.
     */
    private Map renderCache = new HashMap();

    /**
     * Readiness computed by the last drawn frame; isReady returns it only while paused with a
     * movie.
     */
    private boolean ready;
    /**
     * Set by seek and consumed by the next onDrawFrame, so video seeking happens on the GL thread.
     */
    private boolean seekPending = false;
    private EglContextInfo eglContextInfo;
    /**
     * Cleared at the start of each frame and then set from the tracks drawn in that frame.
     */
    private LoadError loadError;
    private MediaType mediaType;

    public enum MediaType {
        PHOTO, VIDEO;
    }

    public interface ViewInvalidator {
        void invalidate();
    }

    public interface ErrorListener {
        void onError(Exception e);
    }

    public interface CompletionListener {
        void onComplete();
    }

    public interface FrameListener {
        void onFrame();
    }

    public GlMoviePlayer(Context context, Clocks.Clock systemClock, boolean prefetchEnabled) {
        // Starts paused at position 0, because start and end are both now.
        this.appContext = context.getApplicationContext();
        this.systemClock = systemClock;
        this.prefetchEnabled = prefetchEnabled;
        long now = systemClock.getCurrentTimeMillis();
        playbackClock.set(now, now);
        renderer = new VideoTextureRenderer(context);
        PackageManager pm = context.getPackageManager();
        boolean hasAep = pm.hasSystemFeature(PackageManager.FEATURE_OPENGLES_EXTENSION_PACK);
        ReporterHolder.getReporter().setProperty("OpenGLSupportsAEP", String.valueOf(hasAep));
    }

    private boolean isStale(TimeRange item, long timeMs) {
        // A range counts as stale when the time is more than 3100 ms before its start or more than
        // 100 ms after its end. For a range of 5000..8000, that is before 1900 or after 8100.
        return timeMs < (item.getStart() - 3100L) || timeMs > (item.getEnd() + 100L);
    }

    public boolean isPaused() {
        // A non-zero end time means the clock is frozen.
        return playbackClock.getEndTime() != 0;
    }

    private void prefetchTexture(LoadedMovie movie, MediaSource src) {
        // Does nothing if the texture is already loaded or a loader for the same key is already
        // registered. Otherwise it loads the texture on a new thread at the scale from getScale.
        if (!((TextureHandle) movie.textures.get(src)).isLoaded()) {
            String key = src.getKey();
            if (!loaders.containsKey(key)) {
                TextureHandle textureHandle = (TextureHandle) movie.textures.get(src);
                float scale = getScale(movie, src);
                TextureLoader task = new TextureLoader(eglContextInfo, appContext, src, scale, viewWidth, viewHeight, textureHandle, loaders);
                try {
                    new Thread(task).start();
                }
                catch (OutOfMemoryError e) {
                    Logger2.warn(tag, "OOM when trying to create a prefetcher thread.");
                }
            }
        }
    }

    private void prefetchRange(int startSecond, int endSecond) {
        // Prefetching needs a known view size and a movie. Returning here leaves initialPrefetch
        // set, so the first two seconds are requested again on the next frame.
        if (!prefetchEnabled || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        LoadedMovie movie = this.movie;
        if (movie == null) {
            return;
        }
        movie.initialPrefetch = false;
        // Both ends of the range are inclusive. Seconds past the end of the movie are skipped by
        // the check below.
        for (int second = startSecond; second <= endSecond; second++) {
            if (second < movie.tracksByFrame.length) {   // skip unreferenced seconds
                for (TimelineLayer track : (List<TimelineLayer>) movie.tracksByFrame[second]) {
                    if (track instanceof VideoObject) {
                        VideoObject vo = (VideoObject) track;
                        prefetchTexture(movie, vo.getSource());
                        List entries = vo.getEffects();
                        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                            TimelineLayer.EffectEntry entry = (TimelineLayer.EffectEntry) iterator.next();
                            prefetchTexture(movie, entry.getEffect().getSource());
                        }
                    } else {
                        if (track instanceof TrimmedClip) {
                            TrimmedClip trimmedClip = (TrimmedClip) track;
                            VideoSource src = trimmedClip.getSource();
                            PlayerSlot slot = (PlayerSlot) movie.slots.get(src);
                            if (slot.getRenderer() == null) {
                                // Starts renderer creation on a background thread. If creation has
                                // already started, loadVideo does nothing.
                                loadVideo(movie, trimmedClip, true);
                            }
                            List entries = trimmedClip.getEffects();
                            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                                TimelineLayer.EffectEntry entry = (TimelineLayer.EffectEntry) iterator.next();
                                prefetchTexture(movie, entry.getEffect().getSource());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the video renderer for the clip's source, either on a background thread or blocking on this one.
     */
    private void loadVideo(LoadedMovie movie, TrimmedClip trimmedClip, boolean useBackgroundThread) {
        // Does nothing for a null source or when the slot already has a renderer. Otherwise
        // tryStartInit lets only one caller build it. With useBackgroundThread, a
        // GlThreadVideoPrefetcher is started; otherwise the renderer is built on the calling
        // thread. If a background build is still running, a synchronous call returns with the
        // renderer still null, and drawTrack then skips the clip.
        final VideoSource src = trimmedClip.getSource();
        if (src == null) {
            return;
        }
        PlayerSlot slot = (PlayerSlot) movie.slots.get(src);
        if (slot.getRenderer() == null) {
            if (slot.tryStartInit()) {
                if (useBackgroundThread) {
                    GlThreadVideoPrefetcher prefetch = new GlThreadVideoPrefetcher(eglContextInfo, src, viewWidth, viewHeight, systemClock, renderCache, slot);
                    new Thread(prefetch).start();
                }
                else {
                    try {
                        slot.setRenderer(new VideoFrameRenderer(systemClock, src, renderCache, viewWidth, viewHeight));
                    }
                    catch (IOException ioe) {
                        // A file that cannot be opened gets a NullRenderer carrying
                        // FILE_NOT_FOUND, so playback goes on and drawTrack reports that code
                        // through getLoadError.
                        ReporterHolder.getReporter().reportException(new IllegalStateException("Couldn't load user video. Assuming the user deleted it. " + ioe.getMessage() + " " + src.getPath()));
                        slot.setRenderer(new NullRenderer(LoadError.FILE_NOT_FOUND));
                    }
                    catch (OutOfMemoryError e) {
                        ReporterHolder.getReporter().reportException(e);
                        // Running out of memory is handled the same way, with the OUT_OF_MEMORY
                        // code.
                        slot.setRenderer(new NullRenderer(LoadError.OUT_OF_MEMORY));
                    }
                }
            }
        }
    }

    private float getScale(LoadedMovie movie, MediaSource src) {
        // Returns the largest scale any use of the source needs, cached by key. For an image
        // track, the scale is maxScale divided by the bounds width, or maxScale alone without
        // bounds: width 0.5 with maxScale 2 gives 4. Use as an effect source in an image or video
        // track raises the result to at least 1.0. A source used nowhere gets 0.
        String key = src.getKey();
        if (scaleCache.get(key) != null) {
            return ((Float) scaleCache.get(key)).floatValue();
        }
        float scale = 0f;
        Iterator iterator3 = movie.imageTracks.iterator();
        while (iterator3.hasNext()) {
            VideoObject entry = (VideoObject) iterator3.next();
            if (entry.getSource() == src) {
                RectF bounds = entry.getBounds();
                float instanceScale;
                if (bounds == null) {
                    instanceScale = 1.0f;
                }
                else {
                    instanceScale = 1/bounds.width();
                }
                float instanceMax = entry.getMaxScale();
                scale = Math.max(scale, instanceMax * instanceScale);
            }
            else {
                // if any effect of this track uses the source, assume 1.0
                List effects = entry.getEffects();
                for (Iterator iterator = effects.iterator(); iterator.hasNext();) {
                    TimelineLayer.EffectEntry effectEntry = (TimelineLayer.EffectEntry) iterator.next();
                    if (effectEntry.getEffect().getSource() == src) {
                        scale = Math.max(scale, 1.0f);
                    }
                }
            }
        }
        // if any effect of a video track uses the source, assume 1.0
        if (scale == 0f) {
            List<TrimmedClip> videoTracks = movie.videoTracks;
            // Only reached when no image track used the source; the loops stop as soon as one
            // effect matches.
            for (int i = 0; i < videoTracks.size() && scale == 0f; i++) {
                List effects = videoTracks.get(i).getEffects();
                for (int k = 0; k < effects.size() && scale == 0f; k++) {
                    TimelineLayer.EffectEntry  entry = (TimelineLayer.EffectEntry) effects.get(k);
                    if (entry.getEffect().getSource() == src) {
                        scale = 1f;
                    }
                }
            }
        }
        // The result is cached even when it is 0.
        scaleCache.put(key, scale);
        return scale;
    }

    private void invalidateView() {
        // Reads the field once, so a concurrent setViewInvalidator cannot change it between the
        // null check and the call.
        ViewInvalidator invalidator = viewInvalidator;
        if (invalidator != null) {
            invalidator.invalidate();
        }
    }

    private void releaseUnused(int timeMs, LoadedMovie movie) {
        // Pauses the renderer of every source that has no active clip at timeMs. The renderers
        // stay allocated; releaseExpired frees them later once they are out of range.
        for (Iterator iterator = movie.sources.iterator(); iterator.hasNext();) {
            VideoSource src = (VideoSource) iterator.next();
            List tracks = (List) movie.tracksBySource.get(src);
            boolean active = false;
            for (Iterator iterator2 = tracks.iterator(); iterator2.hasNext();) {
                TimelineLayer track = (TimelineLayer) iterator2.next();
                if (track.isActive(timeMs)) {
                    active = true;
                    break;
                }
            }
            if (!active) {
                PlayerSlot slot = (PlayerSlot) movie.slots.get(src);
                VideoFrameRenderer renderer = slot.getRenderer();
                if (renderer != null && renderer.isPlaying()) {
                    renderer.pauseIfPlaying();
                }
            }
        }
    }
    
    private void seekVideos(int timeMs) {
        // For each video source, computes how far into the source file timeMs falls and seeks its
        // renderer there.
        LoadedMovie clip = this.movie; // capture in case we get setTimeline() from other thread
        if (clip == null) {
            return;
        }
        for (Iterator iterator = clip.sources.iterator(); iterator.hasNext();) {
            VideoSource src = (VideoSource) iterator.next();
            List tracks = (List) clip.tracksBySource.get(src);
            // The source's span runs from its earliest clip start to its latest clip end.
            int startSrc = ((TrimmedClip) tracks.get(0)).getStartFrame();
            int endSrc = 0;
            for (Iterator iterator2 = tracks.iterator(); iterator2.hasNext();) {
                TrimmedClip track = (TrimmedClip) iterator2.next();
                endSrc = Math.max(endSrc, track.getEndFrame());
                startSrc = Math.min(startSrc, track.getStartFrame());
            }
            if (startSrc <= timeMs && endSrc > timeMs) {  // source is active in this time
                // Sums the effective length of the clips that ended before timeMs, plus the part
                // of the current clip up to timeMs. Starting each piece at max(preLen, start)
                // keeps overlapping parts from being counted twice. For clips of 0..2000 and
                // 3000..5000 at timeMs 4000, the offset is the effective length of 0..2000 plus
                // that of 3000..4000. The walk follows the clips' list order and stops at the
                // first clip that has not ended.
                int preLen = startSrc;
                int offset = 0;
                for (Iterator iterator2 = tracks.iterator(); iterator2.hasNext();) {
                    TrimmedClip track = (TrimmedClip) iterator2.next();
                    if (track.getEndFrame() < timeMs) {
                        if (track.getEndFrame() > preLen) {
                            offset += track.getEffectiveLength(Math.max(preLen, track.getStartFrame()), track.getEndFrame());
                            preLen = track.getEndFrame();
                        }
                    }
                    else {
                        if (track.getStartFrame() <= timeMs) {
                            offset += track.getEffectiveLength(Math.max(preLen, track.getStartFrame()), timeMs);
                        }
                        break;
                    }
                }
                // Builds the renderer on the GL thread if needed, so the seek below can take
                // effect in this frame.
                loadVideo(clip, (TrimmedClip) tracks.get(0), false);
                PlayerSlot slot = (PlayerSlot) clip.slots.get(src);
                VideoFrameRenderer renderer = slot.getRenderer();
                if (renderer != null) {
                    // Converts timeline time into file time. With a speed factor of 1 and a start
                    // offset of 500, an offset of 3000 seeks to 3500.
                    int adjustedOffset = (int) (offset * src.getSpeedFactor() + src.getStartOffsetMs());
                    renderer.seekTo(adjustedOffset);
                }
            }
            else {
                // Sources whose clips all start later are seeked to their start offset. Sources that
                // have already ended are left alone.
                if (startSrc > timeMs) {
                    PlayerSlot slot = (PlayerSlot) clip.slots.get(src);
                    VideoFrameRenderer renderer = slot.getRenderer();
                    if (renderer != null) {
                        renderer.seekTo(src.getStartOffsetMs());
                    }
                }
            }
        }
    }
    
    private void releaseMovies(boolean releaseGl, boolean releaseSystem) {
        // Drains the queue one movie at a time. The emptiness check and the removal run under the
        // list's lock, so a movie added concurrently is either taken now or left for the next
        // call.
        while (pendingMovies.size() > 0) {
            LoadedMovie current;
            synchronized (pendingMovies) {
                if (pendingMovies.isEmpty()) {
                    break;
                }
                current = (LoadedMovie) pendingMovies.remove(0);
            }
            for (Iterator iterator = current.textures.keySet().iterator(); iterator.hasNext();) {
                MediaSource src = (MediaSource) iterator.next();
                // Every texture source is released. GL textures are deleted only when releaseGl is
                // set, because stop calls this method from a thread that may not own the GL
                // context.
                src.release(appContext);
                if (releaseGl) {
                    TextureHandle textureHandle = (TextureHandle)current.textures.get(src);
                    if (textureHandle != null) {
                        renderer.deleteTexture(textureHandle);
                    }
                }
            }
            current.textures.clear();
            for (Iterator iterator = current.sources.iterator(); iterator.hasNext();) {
                VideoSource src = (VideoSource) iterator.next();
                VideoFrameRenderer renderer = ((PlayerSlot) current.slots.get(src)).getRenderer();
                if (renderer != null) {
                    // The flags are passed through to each renderer's release.
                    renderer.release(releaseGl, releaseSystem);
                }
            }
            current.sources.clear();
            current.slots.clear();
        }
    }
    
    private void positionSpinner() {
        // Nothing can be placed before the surface has a size.
        if (viewHeight == 0) {
            return;
        }
        int height = contentHeight == -1 ? viewHeight : contentHeight;
        // Centres the spinner on the content area, in units where the view width spans 2. With
        // viewHeight 1000, contentHeight 600 and viewWidth 500, y is (500 - 300) / 500 * 2 = 0.8.
        float y = (((float) (viewHeight / 2)) - height / 2) / viewWidth * 2;
        if (spinner != null) {
            spinner.setPosition(0f, y);
        }
    }

    private void drawTrack(int timeMs, LoadedMovie movie, boolean paused, TimelineLayer track) {
        // Draws one active track. Image tracks use their texture, any mask from applyEffect and
        // the scale from getScale. Each image source drawn is registered in the texture cache so
        // evictUnused can later release it.
        if (track instanceof VideoObject) {
            VideoObject i = (VideoObject) track;
            TextureHandle textureHandle = (TextureHandle) movie.textures.get(i.getSource());
            VertexBuffers imageBuffer = (VertexBuffers) movie.imageBuffers.get(i);
            float scale = getScale(movie, i.getSource());
            TextureHandle maskHandle = applyEffect(timeMs, movie, i, imageBuffer);
            renderer.drawImage(i, textureHandle, maskHandle, imageBuffer, timeMs, scale);
            if (loadError == null) {
                // An error is recorded only while none has been seen this frame. loadError ends up
                // as the first non-null error among the drawn tracks, with mediaType from the
                // track that set it. If there are no errors, mediaType comes from the last drawn
                // track.
                loadError = i.getSource().getError();
                mediaType = MediaType.PHOTO ;
            }
            movie.textureCache.addTrackSource(appContext, i);
        }
        else {
            if (track instanceof TrimmedClip) {
                TrimmedClip trimmedClip = (TrimmedClip) track;
                VertexBuffers imageBuffers = (VertexBuffers) movie.imageBuffers.get(trimmedClip);
                PlayerSlot slot = ((PlayerSlot) movie.slots.get(trimmedClip.getSource()));
                VideoFrameRenderer renderer = slot.getRenderer();
                // A clip is skipped until its renderer exists.
                if (renderer != null) {  // this might be null if render hasn't initialized yet
                    applyEffect(timeMs, movie, trimmedClip, imageBuffers);
                    // A clip's video stays still when the player is paused or when the clip
                    // excludes this time.
                    boolean pauseVideo = paused || trimmedClip.isExcluded(timeMs);
                    renderer.setViewSize(viewWidth, viewHeight);
                    renderer.setPaused(pauseVideo);
                    renderer.draw(trimmedClip, imageBuffers, timeMs);
                    if (loadError == null) {
                        loadError = renderer.getErrorCode();
                        mediaType = MediaType.VIDEO ;
                    }
                }
            }
            else {
                if (track instanceof ScissorLayer) {
                    ((ScissorLayer)track).applyScissor(viewWidth, viewHeight, timeMs);
                }
            }
        }
    }

    private TextureHandle applyEffect(int timeMs, LoadedMovie movie, TimelineLayer track, VertexBuffers imageBuffer) {
        // The mask texture id resets to 0 on every call, so a track without a current effect keeps
        // none set here.
        imageBuffer.setMaskTextureId(0);
        TextureHandle maskTextureHandle = null;
        // The effect active at timeMs decides the mask. Its texture is loaded synchronously on the
        // GL thread when missing, then advanced to the time since the effect began. The mask id is
        // written only if loading succeeded. Returns null when no effect is active.
        TimelineLayer.EffectEntry effect = track.getEffectAt(timeMs);
        if (effect != null) {
            MaskTrack.MaskFrame maskFrame = effect.getEffect().createFrame();
            MediaSource maskSrc = maskFrame.getSource();
            maskTextureHandle = (TextureHandle) movie.textures.get(maskSrc);
            if (!maskTextureHandle.isLoaded()) {
                MediaSource effectiveMask = track.getEffectAt(timeMs).getEffect().getSource();
                VideoTextureRenderer.loadTexture(appContext, maskTextureHandle, effectiveMask, viewWidth, viewHeight);
            }
            effect.getEffect().fillFrame(maskFrame, timeMs - effect.getStartFrame());
            if (maskTextureHandle.isLoaded()) {
                imageBuffer.setMaskTextureId(maskTextureHandle.getTextureId());
            }
        }
        return maskTextureHandle;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Rendering stops entirely after the first error.
        if (renderError != null) {
            return;
        }
        // Frees the GL resources of detached movies here, because this thread owns the GL context.
        releaseMovies(true, true);
        List tracksThisSecond = null;
        loadError = null;
        mediaType = null;
        GlErrorChecker.clearErrors();
        // Takes a consistent snapshot of the clock. The time is end minus start while paused and
        // now minus start while playing.
        playbackClock.copyTo(drawTimes);
        long startTime = drawTimes[0];
        long endTime = drawTimes[1];
        int timeMs = (int) ((endTime != 0 ? endTime : systemClock.getCurrentTimeMillis()) - startTime);
        // All work in this frame uses this one reference, so a concurrent setTimeline or stop
        // cannot swap the movie midway.
        LoadedMovie movie = this.movie; // capture in case we get setTimeline() from other thread
        if (movie != null) {
            if (seekPending) {
                seekPending = false;
                seekVideos(timeMs);
            }
            // Active clips get their renderer built synchronously on this thread, unless a
            // background build has already claimed the slot.
            for (Iterator iterator = movie.videoTracks.iterator(); iterator.hasNext();) {
               TrimmedClip trimmedClip = (TrimmedClip) iterator.next();
               if (trimmedClip.isActive(timeMs)) {
                   loadVideo(movie, trimmedClip, false);
               }
            }
            Collection streams = movie.slots.values();
            boolean updated = false;
            // Every slot's renderer is asked for a new frame. A redraw is requested if any of them
            // produced one.
            for (Iterator iterator = streams.iterator(); iterator.hasNext();) {
                PlayerSlot slot = (PlayerSlot) iterator.next();
                VideoFrameRenderer renderer = slot.getRenderer();
                if (renderer != null) {
                    updated |= renderer.updateFrame();
                }
            }
            if (updated) {
                invalidateView();
            }
            // The first active clip whose source loops takes over the frame time from its decoder:
            // the decoder's frame time minus the source start offset plus the clip start. For a
            // clip starting at 2000 with offset 500 and a decoder at 1700, the time becomes 3200.
            // The clock itself is not changed.
            boolean seek = false;
            for (Iterator iterator = movie.videoTracks.iterator(); iterator.hasNext();) {
               TrimmedClip trimmedClip = (TrimmedClip) iterator.next();
               if (!trimmedClip.isActive(timeMs) || !trimmedClip.getSource().isLooping()) {
                   continue;
               }
               VideoFrameRenderer renderer = ((PlayerSlot) movie.slots.get(trimmedClip.getSource())).getRenderer();
               if (renderer != null) {
                   int newTime = renderer.getCurrentFrameMs() - trimmedClip.getSource().getStartOffsetMs() + trimmedClip.getStartFrame();
                   if (newTime != timeMs) {
                       timeMs = newTime;
                       seek = true;
                   }
               }
               // only the first active looping clip is checked
               break;
            }
            if (seek) {
               for (Iterator iterator = movie.videoTracks.iterator(); iterator.hasNext();) {
                   TrimmedClip trimmedClip = (TrimmedClip) iterator.next();
                   // Renderers are loaded again for the clips that are active at the corrected
                   // time.
                   if (trimmedClip.isActive(timeMs)) {
                       loadVideo(movie, trimmedClip, false);
                   }
               }
            }
        }
        // With scissor layers present, the test starts out covering the whole view, and each
        // ScissorLayer narrows it when drawn.
        if (movie != null && movie.hasScissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(0, 0, viewWidth, viewHeight);
        }
        else {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GlErrorChecker.checkError("glClear");
        int runtimeEnd = 0;
        if (movie != null) {
            try {
                if (movie.initialPrefetch) {
                    // Prefetching can run here before the clamp, because it only uses whole
                    // seconds.
                    prefetchRange(0, 1);  // prefetch first 2 seconds
                }
                runtimeEnd = movie.durationMs - 1;
                // With durationMs 5000, the time is clamped to 0..4999, so newSecond is at most 4
                // and stays inside tracksByFrame.
                timeMs = Interpolation.clampInt(timeMs, 0, runtimeEnd);
                int newSecond = timeMs / 1000;
                movie.textureCache.evictUnused(movie, appContext, newSecond);
                if (lastSecond != newSecond) {
                    lastSecond = newSecond;
                    // Entering a new second prefetches the two after it: second 3 prefetches
                    // seconds 4 and 5.
                    prefetchRange(newSecond + 1, newSecond + 2);
                }
                boolean paused = isPaused();
                // not ready until all background loading tasks have finished
                boolean newReady = loaders.isEmpty();
                if (!newReady) {
                    List loaderKeys = new ArrayList(loaders.keySet());
                    for (Iterator iterator = loaderKeys.iterator(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        TextureLoader loader = (TextureLoader) loaders.get(key);
                        if (loader != null) {
                            Long timestamp = loader.getTimestamp();
                            if (timestamp != null) {
                                long now = System.currentTimeMillis();
                                // A loader pending for more than 10 seconds of wall-clock time
                                // raises an exception. The catch below stores it as renderError,
                                // which stops rendering and notifies the error listener.
                                if (now - timestamp > 10000L) {
                                    throw new RuntimeException("Waiting over 10 seconds for ["+loader+"], user is probably seeing an infinite progress bar");
                                }
                            }
                        }
                    }
                    newReady = loaders.isEmpty();
                }
                // check all video to see if they have decoded their necessary frames
                for (Iterator iterator = movie.sources.iterator(); iterator.hasNext() && newReady;) {
                    VideoSource src = (VideoSource) iterator.next();
                    for (Iterator iterator2 = ((List) movie.tracksBySource.get(src)).iterator(); iterator2.hasNext() && newReady;) {
                        TrimmedClip trimmedClip = (TrimmedClip) iterator2.next();
                        boolean isActive = trimmedClip.isActive(timeMs);
                        VideoFrameRenderer renderer = ((PlayerSlot) movie.slots.get(src)).getRenderer();
                        if (isActive && (renderer == null || !renderer.isReady())) {
                            newReady = false;
                        }
                    }
                }
                // Stored before the empty-movie check, so isReady can report true for a movie with
                // no seconds.
                ready = newReady;
                boolean hasTracks = movie.tracksByFrame != null && movie.tracksByFrame.length > 0;
                if (!hasTracks) {
                    // A zero-length movie counts as paused and not ready, so only the spinner is
                    // drawn.
                    ReporterHolder.getReporter().reportException(new IllegalStateException("No objects to play, probably empty movie"));
                    newReady = false;  // not ready and render nothing but the spinner
                    paused = true;
                }
                else {
                    tracksThisSecond = movie.tracksByFrame[newSecond];
                }
                // While paused and not ready, only the spinner is drawn. During the first second
                // after setTimeline or seek it is the fading spinner, afterwards the plain one.
                // The time since baseTimeMs, modulo 1000, drives its one-second animation. While
                // playing, tracks are drawn even when not ready.
                if (!newReady && paused) {
                    int timePassed = (int) (systemClock.getCurrentTimeMillis() - baseTimeMs);
                    int frameSinceStart = timePassed % 1000;
                    if (timePassed < 1000) {
                        renderer.drawImage(fadeInSpinner, spinnerTexture, null, spinnerBuffers, frameSinceStart, 1);
                    }
                    else {
                        renderer.drawImage(spinner, spinnerTexture, null, spinnerBuffers, frameSinceStart, 1);
                    }
    
                    invalidateView(); // animating
                }
                else {
                    // Draws the active tracks of this second in timeline order; later tracks are
                    // drawn over earlier ones.
                    for (Iterator iterator = tracksThisSecond.iterator(); iterator.hasNext();) {
                        TimelineLayer track = (TimelineLayer) iterator.next();
                        if (track.isActive(timeMs)) {
                            drawTrack(timeMs, movie, paused, track);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure while preparing or drawing is kept and handled after glFinish.
                renderError = e;
            }
            // Runs even after an error, so videos that have left their time are still paused.
            releaseUnused(timeMs, movie);
        }
        GLES20.glFinish();
        if (renderError == null) {
            boolean shouldLoop = false;
            if (movie != null) {
                // End of movie: the clock is playing, this frame reached the last millisecond, and
                // the previous frame was at or before it. The clock is then frozen at runtimeEnd
                // through set(now - runtimeEnd, now); with durationMs 5000 it freezes at 4999,
                // which isFinished reports.
                shouldLoop  = endTime == 0 && timeMs >= runtimeEnd && lastPositionMs <= runtimeEnd;
                lastPositionMs = timeMs;
                if (frameListener != null) {
                    frameListener.onFrame();
                }
                if (shouldLoop) {
                    // pause stops the decoders; the set call after it then overwrites the clock
                    // pause just wrote.
                    GlMoviePlayer.this.pause();
                    long now = systemClock.getCurrentTimeMillis();
                    playbackClock.set(now - runtimeEnd, now);
                    if (completionListener != null) {
                        completionListener.onComplete();
                    }
                }
            }
            // While playing, each frame asks for the next one.
            if (!isPaused()) {
                invalidateView();
            }
            if (movie != null) {
                // Resources that have gone far out of range are freed only after a frame without
                // errors.
                releaseExpired(movie, timeMs);
            }
        }
        else {
            // Reported at most once per error, because the next frame returns at its first check.
            ReporterHolder.getReporter().reportException(renderError);
            if (errorListener != null) {
               errorListener.onError(renderError);
            }
        }
    }

    /**
     * Releases video renderers and textures whose time range is far from the given time.
     * @param movie
     * @param timeMs
     */
    private void releaseExpired(LoadedMovie movie, long timeMs) {
        // Video renderers out of range are released with GL resources only, and their slot is
        // reset so it can load again. Loaded textures out of range have their source released and
        // their texture deleted. With a slot range of 5000..8000, its renderer is freed at 8101 ms
        // or at 1899 ms.
        Set playerSlots = movie.slots.entrySet();
        for (Iterator iterator = playerSlots.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            PlayerSlot slot = (PlayerSlot) entry.getValue();
            VideoFrameRenderer renderer = slot.getRenderer();
            if (renderer != null && isStale(slot, timeMs)) {
                renderer.release(true, false);
                slot.reset();
            }
        }
        Set textureMappings = movie.textures.entrySet();
        for (Iterator iterator = textureMappings.iterator(); iterator.hasNext();) {
            Map.Entry item = (Map.Entry)iterator.next();
            TextureHandle textureItem = (TextureHandle) item.getValue();
            if (textureItem.isLoaded() && isStale(textureItem, timeMs)) {
                MediaSource src = (MediaSource) item.getKey();
                src.release(appContext);
                renderer.deleteTexture(textureItem);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The size is also the trigger for prefetching, which is skipped while it is zero.
        this.viewWidth = width;
        this.viewHeight = height;
        positionSpinner();
        GLES20.glViewport(0, 0, width, height);
        renderer.setViewSize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Sets up blending without depth or dither, clears to opaque black, and initialises the
        // texture renderer. It then builds the spinner image, which needs this GL context.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GlErrorChecker.checkError("glClearColor");
        renderer.init();
        // create spinner
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // On a 400 by 400 bitmap, the stroke is 28 px wide and the circle radius is 180 px. The
        // white-to-black sweep around the centre makes the ring's gradient.
        p.setStrokeWidth(400 * 0.07f);
        p.setStyle(Paint.Style.STROKE);
        p.setShader(new SweepGradient(200, 200, new int[] {Color.WHITE,Color.BLACK} , null));
        c.drawCircle(200, 200, 400 * 0.45f, p);
        BitmapSource src = new BitmapSource(bitmap);
        // Both spinners share one bitmap source and span 0..1000 ms. The fade-in copy also gets an
        // alpha range and an alpha animation.
        spinner = VideoObject.create(src, 0, 1000);
        spinner.setScaleX(0.25f);
        spinner.setRotationZOffset(360, 0);
        fadeInSpinner = VideoObject.create(src, 0, 1000);
        fadeInSpinner.setScaleX(0.25f);
        fadeInSpinner.setRotationZOffset(360, 0);
        fadeInSpinner.setAlphaRange(0, 1);
        fadeInSpinner.animateAlpha(600, 0);  // slowly fade in
    }

    public void setContentHeight(int contentHeight) {
        // Repositions the spinner at once. Before the surface has a size, positionSpinner does
        // nothing.
        this.contentHeight = contentHeight;
        positionSpinner();
    }

    public void play() {
        if (this.movie == null) {
            return;
        }
        long[] times = new long[2];
        // Does nothing when already playing. Resuming shifts the start so the paused position
        // carries on: paused at start 10000 and end 13000 (position 3000) and resumed at 20000,
        // the clock becomes start 17000 with end 0.
        playbackClock.copyTo(times);
        long startTime = times[0];
        long endTime = times[1];
        if (endTime == 0) {
            return;
        }
        long timePassed = endTime - startTime;
        long now = systemClock.getCurrentTimeMillis();
        long playStart = now - timePassed;
        playbackClock.set(playStart, 0);
        invalidateView();
    }

    public void waitForFrame(int timeMs, CancelSignal cancelSignal) {
        LoadedMovie in = this.movie;
        if (in == null) {
            return;
        }
        // Blocks the calling thread until every clip active at timeMs has a ready renderer, or
        // until cancelSignal fires. timeMs must lie inside the movie, because the second indexes
        // tracksByFrame without a bounds check.
        int second = timeMs / 1000;
        List watchList = new ArrayList();
        for (Iterator iterator = in.tracksByFrame[second].iterator(); iterator.hasNext();) {
            TimelineLayer track = (TimelineLayer) iterator.next();
            if (track.isActive(timeMs)) {
                if (track instanceof TrimmedClip) {
                    TrimmedClip trimmedClip = (TrimmedClip) track;
                    // Builds missing renderers on the calling thread before waiting on them.
                    loadVideo(in, trimmedClip, false);
                    watchList.add(in.slots.get(trimmedClip.getSource()));
                }
            }
        }
        boolean ready = false;
        while (!ready && !cancelSignal.isCancelled()) {
            ready = true;
            for (Iterator iterator = watchList.iterator(); iterator.hasNext();) {
                PlayerSlot slot = (PlayerSlot) iterator.next();
                VideoFrameRenderer renderer = slot.getRenderer();
                // A slot without a renderer, for example while a background build runs, keeps the
                // loop waiting. A renderer that is not ready is asked to decode.
                if (renderer != null) {
                    if (renderer.isReady()) {
                        continue;
                    }
                    else {
                        renderer.updateFrame();
                    }
                }
                ready = false;
            }
            if (!ready) {
                // Polls every 10 ms.
                ThreadUtils.sleep(10);
            }
        }
    }
    
    public void stop() {
        if (this.movie == null) {
            return;
        }
        // Rewinds to a paused position of 0 and detaches the movie. Its resources are released at
        // once, without GL calls, because this may not be the GL thread.
        long now = systemClock.getCurrentTimeMillis();
        playbackClock.set(now, now);
        LoadedMovie current = this.movie;
        if (current != null) {
            this.movie = null;
            pendingMovies.add(current);
        }
        releaseMovies(false, false);
    }

    int getPosition() {
        if (this.movie == null) {
            return 0;
        }
        playbackClock.copyTo(positionTimes);
        long startTime = positionTimes[0];
        long endTime = positionTimes[1];
        // While paused, this is the frozen clock position. While playing, it is the time of the
        // last drawn frame.
        return isPaused() ?  (int) (endTime - startTime) : lastPositionMs;
    }

    /**
     * @return progress between 0.0 and 1.0
     */
    float getProgress() {
        LoadedMovie movie = this.movie;
        if (movie == null) {
            return 0;
        }
        // For example, position 2500 of a 5000 ms movie gives 0.5.
        return (float) getPosition() / movie.durationMs;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public LoadError getLoadError() {
        return loadError;
    }

    boolean hasMovie() {
        return this.movie != null;
    }

    /**
     * True once playback has completed: the clock is then frozen at the last millisecond.
     */
    boolean isFinished() {
        LoadedMovie movie = this.movie;
        // Completion freezes the clock at durationMs - 1, so any paused position at or past that
        // counts as finished.
        return movie != null && isPaused() && getPosition() >= movie.durationMs - 1;
    }
    
    public boolean isReady() {
        // A playing player, or one with no movie, is always ready. Otherwise the result is the
        // readiness of the last frame.
        if (!isPaused()) {
            return true;
        }
        if (this.movie == null) {
            return true;
        }
        return ready;
    }
    
    void pause() {
        // Does nothing when already paused. It pauses each decoder, freezes the clock at now and
        // redraws.
        if (isPaused()) {
            return;
        }
        LoadedMovie clip = movie;
        if (clip != null) {
            Collection streams = clip.slots.values();  // hold reference to avoid a null pointer.
            for (Iterator iterator = streams.iterator(); iterator.hasNext();) {
                PlayerSlot slot = (PlayerSlot) iterator.next();
                VideoFrameRenderer renderer = slot.getRenderer();
                if (renderer != null) {
                    renderer.pauseIfPlaying();
                }
            }
        }
        playbackClock.setEndTime(systemClock.getCurrentTimeMillis());
        invalidateView();
    }
    
    public void seek(float seekTowardFraction) {
        // Only works while paused. The fraction is scaled to the duration and clamped to
        // 0..durationMs-1: 0.5 of 5000 gives 2500, and 1.2 gives 4999. Resetting baseTimeMs
        // restarts the spinner fade, and seekPending makes the next frame seek the videos.
        LoadedMovie clip = this.movie;  // hold reference to avoid a null pointer.
        if (clip == null) {
            return;
        }
        if (!isPaused()) {
            return;
        }
        int lastFrame = clip.durationMs;
        int position = Interpolation.clampInt((int) (seekTowardFraction * lastFrame), 0, lastFrame - 1);
        playbackClock.seekTo(position);
        lastPositionMs = 0;
        baseTimeMs = systemClock.getCurrentTimeMillis();
        seekPending = true;
        invalidateView();
    }

    public void setViewInvalidator(ViewInvalidator viewInvalidator) {
        this.viewInvalidator = viewInvalidator;
    }
    
    public void setEglContextInfo(EglContextInfo eglContextInfo) {
        this.eglContextInfo = eglContextInfo;
    }
    
    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }
    
    /**
     * Will prepare the movie for rendering on the thread that created the EGLContext.
     */
     public void setTimeline(VideoTimeline vmTimeline) {
        // The old movie is queued so its resources are freed on the GL thread. The new index is
        // built on the calling thread. If building it throws, movie stays null.
        LoadedMovie prevMovie = this.movie; // for later disposal
        if (prevMovie != null) {
            this.movie = null;
            pendingMovies.add(prevMovie);
        }
        long now = systemClock.getCurrentTimeMillis();
        LoadedMovie loadedMovie = vmTimeline != null ? new LoadedMovie(vmTimeline) : null;
        this.movie = loadedMovie;
        // Every new timeline starts paused at 0 and not ready. Setting lastSecond to 0 leaves the
        // first two seconds to the initial prefetch.
        playbackClock.set(now, now);
        lastSecond = 0;
        baseTimeMs = now;
        ready = false;
        seekPending = false;
        invalidateView();
    }
}
