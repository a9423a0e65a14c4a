/*
 * Builds an audio playback plan from a video timeline and holds it as a list of tracks, a list of
 * effects and a time-ordered map of audio events. fromMovieScript registers background,
 * voice-over, effect and video-clip audio with their start events. It adds background stop events
 * before deriving the volume changes and fade-out for background music, because that step reads
 * the start and stop events already in the map. The static helpers change the instance they are
 * given through addTrack, storeEffect and addEvent. takeLast splits the newest items, together
 * with their events, into a new instance.
 */
package audio;

import android.util.SparseArray;
import android.util.SparseIntArray;

import audio.AudioEvent.AudioEventType;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.video.AudioEffectObject;
import com.ixneren.common.android.video.AudioTrackObject;
import com.ixneren.common.android.video.AudioTrackObject.TrackType;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.TrimmedClip;
import com.ixneren.common.android.video.VideoInfoCache;
import com.ixneren.common.android.video.VideoSource;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.common.android.video.VideoTimeline.FadeOutMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AudioData {

    private static final String TAG = "b";
    /**
     * Effects in insertion order; getItemCount and takeLast count them after the tracks.
     */
    private List<AudioEffectObject> effects;
    /**
     * Events grouped by time in ascending key order. Events that share a time keep the order they
     * were added in, and moveTail prunes keys left with no events.
     */
    private TreeMap<Integer, List<AudioEvent>> timeline;
    private List<AudioTrackObject> tracks;
    /**
     * Running count of effects seen per name hash, used to give repeated effects distinct names.
     */
    private SparseIntArray counts;

    public AudioData() {
        this.tracks = new ArrayList();
        this.effects = new ArrayList();
        this.counts = new SparseIntArray();
        this.timeline = new TreeMap();
    }

    /**
     * Each effect is copied under its name plus "_" and the running count for its name hash, so
     * two effects named "boom" become "boom_1" and "boom_2". The copy is stored unless an equal
     * effect is already listed, and a PLAY_EFFECT event is added at its start frame with the
     * copy's name hash and volume.
     */
    private static void addEffectEvent(AudioData audioData, AudioEffectObject audioEffectObject) {
        AudioEffectObject audioEffectObject2 = audioEffectObject;
        int i = audioData.counts.get(audioEffectObject2.getNameHash()) + 1;
        audioData.counts.put(audioEffectObject2.getNameHash(), i);
        if (i >= 1) {
            audioEffectObject2 = new AudioEffectObject(audioEffectObject2.getName() + "_" + i, audioEffectObject2.getStartFrame(), audioEffectObject2.getDuration(), audioEffectObject2.getFilePath(), audioEffectObject2.getVolume());
        }
        if (!audioData.effects.contains(audioEffectObject2)) {
            audioData.storeEffect(audioEffectObject2);
        }
        audioData.addEvent(new AudioEvent(audioEffectObject2.getStartFrame(), AudioEventType.PLAY_EFFECT, audioEffectObject2.getNameHash(), audioEffectObject2.getVolume()));
    }

    private void storeEffect(AudioEffectObject audioEffectObject) {
        this.effects.add(audioEffectObject);
    }

    /**
     * Adds volume changes for every background track and, when fading is enabled, a fade-out for
     * the last one. The caller only invokes this with at least one track, since the last element
     * is read by index.
     */
    private static void addBackgroundMusicEvents(VideoTimeline videoTimeline, SparseArray<AudioTrackObject> sparseArray, AudioData audioData, float f) {
        int i = 0;
        int duration = videoTimeline.getDuration();
        // Fading applies only in FADE_OUT_BACKGROUND_MUSIC mode on timelines longer than 6000 ms.
        boolean z = videoTimeline.getFadeOutMode() == FadeOutMode.FADE_OUT_BACKGROUND_MUSIC && duration > 6000;
        // The cutoff passed on limits where volume changes are added. With fading it is the full
        // duration, otherwise it is duration minus 3000, so a 10000 ms timeline without fading
        // gets changes only up to 7000.
        int i2 = z ? duration : duration - 3000;
        while (i < sparseArray.size()) {
            addVolumeChanges((AudioTrackObject) sparseArray.valueAt(i), audioData, i2, f);
            i++;
        }
        // SparseArray keeps its keys sorted, so this is the background track with the latest start
        // offset.
        AudioTrackObject audioTrackObject = (AudioTrackObject) sparseArray.valueAt(sparseArray.size() - 1);
        if (z) {
            // The event starts 3000 ms before the end and its value carries the fade length, so a
            // 10000 ms timeline fades from 7000.
            audioData.addEvent(new AudioEvent(duration - 3000, AudioEventType.FADE_OUT, audioTrackObject.getId(), 3000.0f));
        }
    }

    // Lowers the track's volume while foreground music plays and restores it when that music stops
    private static void addVolumeChanges(AudioTrackObject audioTrackObject, AudioData audioData, int i, float f) {
        // The first pass finds the volume in effect when the track starts. It replays foreground
        // starts and stops up to and including the first time at which this track has any event.
        Iterator<List<AudioEvent>> it3 = audioData.getTimeline().values().iterator();
        float f3 = f;
        // Id of the foreground track currently lowering the volume, or -1 when none is.
        int i3 = -1;
        while (it3.hasNext()) {
            List<AudioEvent> list = it3.next();
            int size = list.size();
            AudioEvent startEvent = null;
            AudioEvent stopEvent = null;
            boolean z = false;
            for (int i4 = 0; i4 < size; i4++) {
                AudioEvent audioEvent = list.get(i4);
                if (audioEvent.getTrackId() == audioTrackObject.getId()) {
                    z = true;
                } else if ((audioEvent.getType() == AudioEventType.STOP_PLAYING || audioEvent.getType() == AudioEventType.START_PLAYING) && audioData.getTrack(audioEvent.getTrackId()).getTrackType() == TrackType.FOREGROUND_MUSIC) {
                    if (audioEvent.getType() == AudioEventType.STOP_PLAYING) {
                        stopEvent = audioEvent;
                    }
                    if (audioEvent.getType() == AudioEventType.START_PLAYING) {
                        startEvent = audioEvent;
                    }
                }
            }
            // A foreground start in a time slot wins over a stop in the same slot. The reduced
            // volume is the base volume times one minus the foreground volume, so 0.8 under a 0.5
            // foreground becomes 0.4.
            if (startEvent != null) {
                i3 = startEvent.getTrackId();
                f3 = f * Math.min(1.0f, 1.0f - startEvent.getValue());
            } else if (stopEvent != null && stopEvent.getTrackId() == i3) {
                f3 = f;
                i3 = -1;
            }
            if (z) {
                break;
            }
        }
        // A CHANGE_VOLUME event at the start offset is added only when the volume found for the
        // start differs from the base value.
        if (f3 != f) {
            audioData.addEvent(new AudioEvent(audioTrackObject.getStartOffset(), AudioEventType.CHANGE_VOLUME, audioTrackObject.getId(), f3));
        }
        // The second pass walks times from the track's start offset up to the cutoff and ends
        // early at this track's own STOP_PLAYING event. It emits a CHANGE_VOLUME each time the
        // computed volume changes.
        for (Map.Entry<Integer, List<AudioEvent>> entry : audioData.getTimeline().entrySet()) {
            Integer num = entry.getKey();
            if (num.intValue() > i) {
                return;
            }
            if (num.intValue() < audioTrackObject.getStartOffset()) {
                continue;
            }
            List<AudioEvent> list2 = entry.getValue();
            int size2 = list2.size();
            AudioEvent startEvent2 = null;
            AudioEvent stopEvent2 = null;
            for (int i5 = 0; i5 < size2; i5++) {
                AudioEvent audioEvent2 = list2.get(i5);
                if (audioEvent2.getTrackId() == audioTrackObject.getId() && audioEvent2.getType() == AudioEventType.STOP_PLAYING) {
                    return;
                }
                if ((audioEvent2.getType() == AudioEventType.STOP_PLAYING || audioEvent2.getType() == AudioEventType.START_PLAYING) && audioData.getTrack(audioEvent2.getTrackId()).getTrackType() == TrackType.FOREGROUND_MUSIC) {
                    if (audioEvent2.getType() == AudioEventType.STOP_PLAYING) {
                        stopEvent2 = audioEvent2;
                    }
                    if (audioEvent2.getType() == AudioEventType.START_PLAYING) {
                        startEvent2 = audioEvent2;
                    }
                }
            }
            float f4;
            if (startEvent2 != null) {
                i3 = startEvent2.getTrackId();
                f4 = f * Math.min(1.0f, 1.0f - startEvent2.getValue());
            } else if (stopEvent2 != null && stopEvent2.getTrackId() == i3) {
                i3 = -1;
                f4 = f;
            } else {
                f4 = f3;
            }
            if (f4 != f3) {
                // num is an existing key, so addEvent only appends to that key's list and the
                // TreeMap iteration is not disturbed.
                audioData.addEvent(new AudioEvent(num, AudioEventType.CHANGE_VOLUME, audioTrackObject.getId(), f4));
                f3 = f4;
            }
        }
    }

    /**
     * Background and voice-over tracks are keyed by start offset, so a later track with the same
     * offset replaces an earlier one. Each group is then processed in ascending offset order.
     */
    public static AudioData fromMovieScript(VideoTimeline videoTimeline) {
        SparseArray<AudioTrackObject> sparseArray = new SparseArray<>(5);
        SparseArray<AudioTrackObject> sparseArray2 = new SparseArray<>(5);
        float f = 0.0f;
        for (TimelineLayer timelineLayer : (List<TimelineLayer>) videoTimeline.getClips()) {
            if (timelineLayer instanceof AudioTrackObject) {
                AudioTrackObject audioTrackObject = (AudioTrackObject) timelineLayer;
                if (audioTrackObject.getTrackType() == TrackType.BACKGROUND_MUSIC) {
                    sparseArray.put(audioTrackObject.getStartOffset(), audioTrackObject);
                } else if (audioTrackObject.getTrackType() == TrackType.VOICE_OVER) {
                    sparseArray2.put(audioTrackObject.getStartOffset(), audioTrackObject);
                    // Keeps the loudest voice-over volume, which sets the background level below.
                    f = Math.max(f, audioTrackObject.getVolume());
                }
            }
        }
        float f2 = 1.0f;
        // Background volume is 1.05 minus the loudest voice-over, capped at 1. A 0.8 voice-over
        // gives 0.25, and no voice-over gives 1.
        float min = Math.min(1.0f, 1.05f - f);
        AudioData audioData = new AudioData();
        for (int i = 0; i < sparseArray.size(); i++) {
            AudioTrackObject audioTrackObject2 = (AudioTrackObject) sparseArray.valueAt(i);
            audioData.addTrack(audioTrackObject2);
            audioData.addEvent(new AudioEvent(audioTrackObject2.getStartOffset(), AudioEventType.START_PLAYING, audioTrackObject2.getId(), min));
        }
        for (int i = 0; i < sparseArray2.size(); i++) {
            AudioTrackObject audioTrackObject3 = (AudioTrackObject) sparseArray2.valueAt(i);
            audioData.addTrack(audioTrackObject3);
            audioData.addEvent(new AudioEvent(audioTrackObject3.getStartOffset(), AudioEventType.START_PLAYING, audioTrackObject3.getId(), audioTrackObject3.getVolume()));
        }
        // Clips sharing a VideoSource are merged into one span from the earliest start to the
        // latest end, so each source yields a single foreground track.
        Map<VideoSource, Span> hashMap = new HashMap<>();
        for (TimelineLayer timelineLayer2 : (List<TimelineLayer>) videoTimeline.getClips()) {
            if (timelineLayer2 instanceof AudioEffectObject) {
                addEffectEvent(audioData, (AudioEffectObject) timelineLayer2);
            }
            if (timelineLayer2 instanceof TrimmedClip) {
                TrimmedClip trimmedClip = (TrimmedClip) timelineLayer2;
                VideoSource source = trimmedClip.getSource();
                // The speed factor must equal 1.0 and the volume be non-zero. The volume becomes
                // the START_PLAYING value below.
                if (source.getSpeedFactor() == f2 && source.getVolume() != 0.0f && !trimmedClip.hasExcludedRanges()) {
                    boolean hasAudio;
                    try {
                        hasAudio = VideoInfoCache.getInstance().hasAudio(source.getPath());
                    } catch (IOException e) {
                        ReporterHolder.getReporter().report(e);
                        hasAudio = false;
                    }
                    if (!hasAudio) {
                        new StringBuilder().append("Not adding audio for [").append(source.getPath()).append("] because it has no audio");
                    } else if (hashMap.containsKey(source)) {
                        Span span = hashMap.get(source);
                        if (trimmedClip.getEndFrame() > span.end) {
                            span.end = trimmedClip.getEndFrame();
                        }
                        if (trimmedClip.getStartFrame() < span.start) {
                            span.start = trimmedClip.getStartFrame();
                        }
                    } else {
                        Span span2 = new Span();
                        span2.start = trimmedClip.getStartFrame();
                        span2.end = trimmedClip.getEndFrame();
                        hashMap.put(source, span2);
                    }
                }
            }
            f2 = 1.0f;
        }
        for (Map.Entry<VideoSource, Span> entry : hashMap.entrySet()) {
            VideoSource videoSource = entry.getKey();
            Span span3 = entry.getValue();
            // The track id is derived from the source hash, and its start and stop events use the
            // same id.
            int abs = Math.abs(videoSource.hashCode());
            int i2 = span3.end - span3.start;
            int i3 = i2;
            int i4 = i2;
            try {
                // The track length is the shorter of the merged span and the file duration.
                i2 = (int) VideoInfoCache.getInstance().getDurationMs(videoSource.getPath());
                if (i2 < i4) {
                    i3 = i2;
                } else {
                    i3 = i4;
                }
            } catch (IOException e2) {
                // The failing call left i2 at the span length, so all three values equal the span
                // length and the flag below depends only on the start offset.
                int i5 = i2;
                i2 = i3;
                i3 = i5;
                Logger2.error(TAG, "error getting video duration: ", e2);
            }
            // Set when the start offset is non-zero or the span is shorter than the reported
            // duration. A span of 4000 with a duration of 10000 sets it.
            boolean z = videoSource.getStartOffsetMs() != 0 || i3 != i2;
            audioData.addTrack(new AudioTrackObject(abs, videoSource.getPath(), z, span3.start, videoSource.getStartOffsetMs(), i3, videoSource.getVolume(), TrackType.FOREGROUND_MUSIC));
            audioData.addEvent(new AudioEvent(span3.start, AudioEventType.START_PLAYING, abs, videoSource.getVolume()));
            // The stop time is capped at the span end: a span from 2000 to 8000 over a 4000 ms
            // file stops at 6000.
            audioData.addEvent(new AudioEvent(Math.min(span3.start + i3, span3.end), AudioEventType.STOP_PLAYING, abs, 0.0f));
        }
        // Background stop events are added before addBackgroundMusicEvents because the volume pass
        // ends each track at its own STOP_PLAYING. Each stop is capped at the timeline duration.
        if (sparseArray.size() > 0) {
            for (int i = 0; i < sparseArray.size(); i++) {
                AudioTrackObject audioTrackObject4 = (AudioTrackObject) sparseArray.valueAt(i);
                audioData.addEvent(new AudioEvent(Math.min(videoTimeline.getDuration(), audioTrackObject4.getStartOffset() + audioTrackObject4.getDuration()), AudioEventType.STOP_PLAYING, audioTrackObject4.getId(), 0.0f));
            }
            addBackgroundMusicEvents(videoTimeline, sparseArray, audioData, min);
        }
        // Voice-over stops are added last and are also capped at the timeline duration.
        for (int i = 0; i < sparseArray2.size(); i++) {
            AudioTrackObject audioTrackObject5 = (AudioTrackObject) sparseArray2.valueAt(i);
            audioData.addEvent(new AudioEvent(Math.min(videoTimeline.getDuration(), audioTrackObject5.getStartOffset() + audioTrackObject5.getDuration()), AudioEventType.STOP_PLAYING, audioTrackObject5.getId(), 0.0f));
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Audio data from movie script: ").append(audioData);
        return audioData;
    }

    /**
     * Moves the last i entries of the chosen list into the target, newest first. It also moves
     * every event whose track id matches a moved track's id or a moved effect's name hash. A count
     * of zero or less does nothing.
     */
    private void moveTail(AudioData to, ListType listType, int i) {
        int i2;
        if (i > 0) {
            Set hashSet = new HashSet();
            List tracks = listType == ListType.TRACKS ? this.tracks : this.effects;
            int size = tracks.size() - 1;
            // Walking from the end keeps the remaining indices valid while removing.
            for (i2 = size; i2 > size - i; i2--) {
                TimelineLayer timelineLayer = (TimelineLayer) tracks.get(i2);
                if (timelineLayer instanceof AudioTrackObject) {
                    AudioTrackObject audioTrackObject = (AudioTrackObject) timelineLayer;
                    to.addTrack(audioTrackObject);
                    hashSet.add(Integer.valueOf(audioTrackObject.getId()));
                } else {
                    AudioEffectObject audioEffectObject = (AudioEffectObject) timelineLayer;
                    to.storeEffect(audioEffectObject);
                    hashSet.add(Integer.valueOf(audioEffectObject.getNameHash()));
                }
                tracks.remove(i2);
            }
            // Events are moved in ascending time order, so the target timeline keeps the same
            // grouping and order.
            for (Map.Entry<Integer, List<AudioEvent>> value : this.timeline.entrySet()) {
                Iterator it = ((List) value.getValue()).iterator();
                while (it.hasNext()) {
                    AudioEvent audioEvent = (AudioEvent) it.next();
                    if (hashSet.contains(Integer.valueOf(audioEvent.getTrackId()))) {
                        it.remove();
                        to.addEvent(audioEvent);
                    }
                }
            }
            // Times left with no events are removed so the timeline holds no empty slots.
            Iterator it2 = this.timeline.entrySet().iterator();
            while (it2.hasNext()) {
                if (((List) ((Map.Entry) it2.next()).getValue()).isEmpty()) {
                    it2.remove();
                }
            }
        }
    }

    private static String describeTimeline(TreeMap<Integer, List<AudioEvent>> treeMap) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<Integer, List<AudioEvent>> entry : treeMap.entrySet()) {
            stringBuilder.append("Key: ").append(entry.getKey()).append(". Value: ").append(Arrays.toString(((List) entry.getValue()).toArray())).append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * Events at the same time share one list and are appended in call order.
     */
    public void addEvent(AudioEvent audioEvent) {
        int c = audioEvent.getTime();
        List list = (List) this.timeline.get(c);
        if (list == null) {
            list = new ArrayList();
            list.add(audioEvent);
            this.timeline.put(c, list);
            return;
        }
        list.add(audioEvent);
    }

    public void addTrack(AudioTrackObject audioTrackObject) {
        this.tracks.add(audioTrackObject);
    }

    /**
     * Keys are walked in ascending order, so this returns the earliest STOP_PLAYING time for the
     * id, or null if there is none.
     */
    public Integer findStopTime(int i) {
        for (List it : getTimeline().values()) {
            int size = it.size();
            for (int i2 = 0; i2 < size; i2++) {
                AudioEvent audioEvent = (AudioEvent) it.get(i2);
                if (audioEvent.getType() == AudioEventType.STOP_PLAYING && audioEvent.getTrackId() == i) {
                    return Integer.valueOf(audioEvent.getTime());
                }
            }
        }
        return null;
    }

    /**
     * Returns the earliest FADE_OUT event for the track id, or null.
     */
    public AudioEvent findFadeOut(int i) {
        for (List it : getTimeline().values()) {
            Iterator it2 = it.iterator();
            while (it2.hasNext()) {
                AudioEvent audioEvent = (AudioEvent) it2.next();
                if (audioEvent.getType() == AudioEventType.FADE_OUT && audioEvent.getTrackId() == i) {
                    return audioEvent;
                }
            }
        }
        return null;
    }

    /**
     * Read-only view backed by the live list.
     */
    public List<AudioEffectObject> getEffects() {
        return Collections.unmodifiableList(this.effects);
    }

    public int getItemCount() {
        return this.tracks.size() + this.effects.size();
    }

    /**
     * Returns the live map, so changes made through it alter this object's timeline.
     */
    public TreeMap<Integer, List<AudioEvent>> getTimeline() {
        return this.timeline;
    }

    /**
     * Linear search that returns the first track with the id. On a miss it reports an
     * IllegalStateException listing the ids seen and returns null.
     */
    public AudioTrackObject getTrack(int i) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (AudioTrackObject audioTrackObject : this.tracks) {
            int id = audioTrackObject.getId();
            stringBuilder.append(id).append(" ");
            if (id == i) {
                return audioTrackObject;
            }
        }
        ReporterHolder.getReporter().report(new IllegalStateException("Couldn't find [" + i + "] in [" + stringBuilder.toString() + "]"));
        return null;
    }

    public List<AudioTrackObject> getTracks() {
        return Collections.unmodifiableList(this.tracks);
    }

    public boolean hasItems() {
        return getItemCount() > 0;
    }

    public boolean isEmpty() {
        return this.tracks.isEmpty() && this.effects.isEmpty();
    }

    /**
     * Takes tracks before effects: with 3 tracks and 2 effects, takeLast(4) moves all 3 tracks and
     * the last effect. The moved items and their events leave this instance.
     */
    public AudioData takeLast(int i) {
        int min = Math.min(this.tracks.size(), i);
        AudioData audioData = new AudioData();
        moveTail(audioData, ListType.TRACKS, min);
        moveTail(audioData, ListType.EFFECTS, i - min);
        return audioData;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AudioData{tracks=").append(Arrays.toString(this.tracks.toArray(new AudioTrackObject[0]))).append(", timeline=").append(describeTimeline(this.timeline)).append("}");
        return stringBuilder.toString();
    }

    /**
     * Merged frame range of one video source's clips.
     */
    private static class Span {
        int start;
        int end;
    }

    private enum ListType {
        TRACKS,
        EFFECTS
    }
}
