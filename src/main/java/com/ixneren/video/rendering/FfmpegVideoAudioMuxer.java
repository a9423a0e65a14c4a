/*
 * Builds and runs ffmpeg command lines that mix an AudioData description (background music,
 * foreground music and voice-over tracks, and sound-effect plays) into one audio stream,
 * optionally combined with a video input. executeMuxCommand adds the -i inputs in a fixed order:
 * background tracks, then the video, then foreground and voice-over tracks, then effects. The
 * filter builders rely on that order to compute input indices. muxWithFallback first pre-mixes
 * trailing items into temporary files until the item count fits the current input limit, and on a
 * retryable failure it retries with the next smaller limit from maxInputsLevels. Two
 * SharedPreferences-backed helpers remember the limit that worked for each job id and the distinct
 * ffmpeg error codes seen before the next success.
 */
package com.ixneren.video.rendering;

import ffmpeg.FfmpegRunner;
import ffmpeg.VideoAudioMuxer;

import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.StringUtils;
import app.util.Stopwatch;

import audio.AudioData;
import audio.AudioEvent;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.video.AudioEffectObject;
import com.ixneren.common.android.video.AudioTrackObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class muxes audio and video together using the FFMPEG command line.
 *
 * <p>It has special fallback logic in case a muxing with N inputs files failed. It repeats the
 * muxing with N/2 and then mixes the resulted files.
 */
public class FfmpegVideoAudioMuxer implements VideoAudioMuxer {
  private static final String logTag = "b";
  /**
   * Input limits tried in order. muxWithFallback's level argument is an index into this array, so
   * level 0 allows 20 inputs and level 2 allows 5. Element 0 also sizes the amix chunks in
   * mixInGroups.
   */
  private static final int[] maxInputsLevels = new int[] {20, 10, 5};
  /**
   * Neutral volume. A background volume span whose closing value equals it ends without opening a
   * new span, and merged temporary tracks are added at this volume.
   */
  private static float unityVolume = 1.0f;

  /**
   * Appends one timed volume step. Event times are timeline milliseconds. Subtracting startFrame
   * makes them relative to the track's own start, because this filter runs before the adelay added
   * later; dividing by 1000 then gives seconds. Example: start 3000, end 5000, startFrame 1000,
   * volume 0.5 gives volume=enable='between(t,2.0,4.0)':volume=0.500, with a trailing comma the
   * caller removes.
   */
  private static void appendVolumeFilter(
      final StringBuilder filter, float start, float end, float volume, int startFrame) {
    start -= startFrame;
    end -= startFrame;
    start /= 1000;
    end /= 1000;
    filter.append(
        String.format(Locale.ENGLISH, "volume=enable='between(t,%s,%s)':volume=%.3f,", start, end, volume));
  }

  /**
   * Returns the BACKGROUND_MUSIC tracks in getTracks order. executeMuxCommand adds them as inputs
   * 0..n-1 in this same order, so a track's position here is its ffmpeg input index.
   */
  private static List getBackgroundMusicTracks(AudioData audioData) {
    List<AudioTrackObject> backgroundTracks = new ArrayList<>();
    for (AudioTrackObject track : audioData.getTracks()) {
      if(track.getTrackType() == AudioTrackObject.TrackType.BACKGROUND_MUSIC) {
        backgroundTracks.add(track);
      }
    }
    return backgroundTracks;
  }

  /**
   * Builds the chain for one background track read from input trackIndex: timed volume steps from
   * its CHANGE_VOLUME events, then a delay by startFrame, then an optional fade-out. When nothing
   * applies it returns an empty graph with the raw label [i:a]; otherwise it returns the chain
   * ending in [BGi];.
   */
  private static FilterResult buildBackgroundTrackFilter(AudioData audioData,
                                                         int trackIndex,
                                                         AudioTrackObject backgroundTrack) throws RenderException {
    String inOutFilter = String.format(Locale.ENGLISH, "[%d:a]", trackIndex);
    StringBuilder trackFilter = new StringBuilder(inOutFilter);

    int startFrame = backgroundTrack.getStartFrame();
    float lastVolumeChangeStart = -1, lastVolumeChangeEnd = -1, lastVolume = -1;
    // State 2 means a span has both ends; it is emitted right after the inner loop and the state
    // is reset there.
    int volumeChangeState = 0; //0 - end, 1 - wait for set
    AudioEvent lastVolumeChangeEndEvent = null;

    // Pairs consecutive CHANGE_VOLUME events of this track into spans: one event opens a span at
    // its time and value, and the next one closes it. Example: events (0 ms, 0.3) and (4000 ms,
    // 0.6) give a 0–4 s span at 0.3, and because 0.6 is not unity a second span opens at 4000 ms
    // at 0.6.
    for (List<AudioEvent> audioEvents : audioData.getTimeline().values()) {
      for (AudioEvent audioEvent : audioEvents) {
        if(audioEvent.getTrackId() != backgroundTrack.getId() || audioEvent.getType() != AudioEvent.AudioEventType.CHANGE_VOLUME) {
          continue;
        }

        if(volumeChangeState == 0) {
          volumeChangeState++; //1
          lastVolumeChangeStart = audioEvent.getTime();
          lastVolume = audioEvent.getValue();
        } else if (volumeChangeState == 1) {
          volumeChangeState++; //2
          lastVolumeChangeEnd = audioEvent.getTime();
          lastVolumeChangeEndEvent = audioEvent;
          // Leaving this list here lets the completed span be emitted below before another one can
          // open; later events in the same list are not examined.
          break;
        } else {
          throw new RenderException("Invalid audioData. Got weird change volume directive: " + audioData.toString());
        }
      }
      if(volumeChangeState == 2) {
        appendVolumeFilter(trackFilter, lastVolumeChangeStart, lastVolumeChangeEnd, lastVolume, startFrame);
        float endVolume = lastVolumeChangeEndEvent.getValue();
        // A closing value other than unity becomes the level of a new span that starts where this
        // one ended. A closing value of unity returns to the idle state.
        if(endVolume != unityVolume) {
          volumeChangeState = 1;
          lastVolumeChangeStart = lastVolumeChangeEnd;
          lastVolume = endVolume;
        } else {
          volumeChangeState = 0;
        }
      }
    }

    // A span still open after all events lasts until the track's stop time as given by
    // findStopTime.
    if(volumeChangeState == 1) {
      appendVolumeFilter(trackFilter, lastVolumeChangeStart, audioData.findStopTime(backgroundTrack.getId()), lastVolume, startFrame);
    }

    // adelay takes milliseconds per channel, and the same value is given for both channels.
    if(startFrame != 0) {
      trackFilter.append(
          String.format(Locale.ENGLISH, "adelay=%d|%d,", startFrame, startFrame)
      );
    }

    // The fade start comes from the event time and the fade length from the event value, both
    // converted from milliseconds to seconds. The fade comes after adelay, so its start is
    // measured on the delayed timeline.
    AudioEvent fadeOutEvent = audioData.findFadeOut(backgroundTrack.getId());
    if(fadeOutEvent != null) {
      trackFilter.append(String.format(Locale.ENGLISH,
          "afade=t=out:st=%.3f:d=%.3f,",
          fadeOutEvent.getTime() /1000f,
          fadeOutEvent.getValue() / 1000f));
    }

    // No filter was appended, so the raw input label goes straight to the mix and no chain is
    // emitted.
    if(trackFilter.toString().equals(inOutFilter)) {
      return new FilterResult("", inOutFilter);
    }

    String outFilter = String.format(Locale.ENGLISH, "[BG%d]", trackIndex);
    // Replaces the trailing comma left by the last filter with the output label and a chain
    // terminator.
    trackFilter.deleteCharAt(trackFilter.lastIndexOf(","))
        .append(outFilter)
        .append(";");
    return new FilterResult(trackFilter.toString(), outFilter);
  }

  private static FilterChain buildBackgroundMixFilter(AudioData audioData) throws RenderException {
    final List<AudioTrackObject> backgroundTracks = getBackgroundMusicTracks(audioData);
    // With no background tracks, a mono anullsrc labelled [SILENCE] is the only background input,
    // so the label list handed to the mix is never empty.
    if(backgroundTracks.isEmpty()) {
      //no background sound
      return new FilterChain("anullsrc=cl=mono[SILENCE];", Arrays.asList("[SILENCE]"));
    }

    //build the filter. Create separate filters for each background track, apply delays for each track, then mix them together
    StringBuilder filterBuilder = new StringBuilder();
    List<String> labels = new ArrayList<>();

    // trackIndex counts background tracks only. This matches their input indices because
    // executeMuxCommand adds them first.
    int trackIndex = 0;
    for (AudioTrackObject audioTrackObject : backgroundTracks) {
      final FilterResult filterFilterResult = buildBackgroundTrackFilter(audioData, trackIndex, audioTrackObject);
      filterBuilder.append(filterFilterResult.filter);
      labels.add(filterFilterResult.label);

      trackIndex++;
    }

    return new FilterChain(filterBuilder.toString(), labels);
  }

  /**
   * Builds one branch per PLAY_EFFECT event. Each effect file is an input, numbered from
   * startInput in getEffects order, and asplit copies it once per play, since a filter label can
   * be consumed only once. Each copy [id_n] is then delayed and scaled as needed, and the label of
   * every play is returned for the mix.
   */
  private static FilterChain buildPlayEffectFilter(AudioData audioData, int startInput) {
    final StringBuilder filterBuilder = new StringBuilder();
    // Play count per effect, keyed by name hash. It numbers the copies while the events are walked
    // and later sets each asplit's output count.
    Map<Integer, Integer> effectPlays = new HashMap<>();
    final List<String> effectFilters = new ArrayList<>();

    for (AudioEffectObject audioSoundEffect : audioData.getEffects()) {
      final Integer effectUniqueId = audioSoundEffect.getNameHash();
      effectPlays.put(effectUniqueId, 0);

      for (List<AudioEvent> audioEvents : audioData.getTimeline().values()) {
        for (AudioEvent audioEvent : audioEvents) {
          if(audioEvent.getTrackId() != effectUniqueId || audioEvent.getType() != AudioEvent.AudioEventType.PLAY_EFFECT) {
            continue;
          }

          final float effectVolume = audioEvent.getValue();
          // n is the 0-based play number of this effect, so labels run [id_0], [id_1] and so on in
          // timeline order.
          final Integer effectPlayNumber = effectPlays.get(effectUniqueId);
          effectPlays.put(effectUniqueId, effectPlayNumber + 1);

          final String outputFilterName = String.format(
              Locale.ENGLISH, "[%s_%d_final]", effectUniqueId, effectPlayNumber);
          String lastFilterOutputName = outputFilterName;
          final int delayInMilli = audioEvent.getTime();

          // Example: effect 42 played as its second play at 1500 ms with volume 0.5 gives
          // [42_1]adelay=1500|1500,volume=0.50[42_1_final];.
          if(audioEvent.getTime() > 0) {
            filterBuilder.append(String.format(
                Locale.ENGLISH,
                "[%s_%d]adelay=%d|%d",
                effectUniqueId,
                effectPlayNumber,
                delayInMilli,
                delayInMilli));

            if(effectVolume != 1.0f) {
              filterBuilder.append(String.format(
                  Locale.ENGLISH,
                  ",volume=%.2f",
                  effectVolume));
            }

            filterBuilder.append(String.format(
                Locale.ENGLISH,
                "%s;",
                outputFilterName));
          } else if(effectVolume != 1.0f) {
            // A play at time 0 needs only a volume filter, and only when its volume differs from
            // 1.
            filterBuilder.append(String.format(
                Locale.ENGLISH,
                "[%s_%d]volume=%.2f%s;",
                effectUniqueId,
                effectPlayNumber,
                effectVolume,
                outputFilterName));
          } else {
            // A play at time 0 at full volume needs no filter, so the split copy's label itself is
            // handed to the mix.
            lastFilterOutputName = String.format(Locale.ENGLISH, "[%s_%d]", effectUniqueId, effectPlayNumber);
          }

          effectFilters.add(lastFilterOutputName);
        }
      }
    }

    // effectPlays gets an entry for every effect even when it has no plays, so this block runs
    // whenever there are effects.
    if(!effectPlays.isEmpty()) {
      final StringBuilder splitFilBuilder = new StringBuilder();
      //build the split
      int inputIndex = 0;
      // Walks the effects in the same order their inputs were added, so startInput + inputIndex is
      // the effect's ffmpeg input. Example: effect 42 at input 5 with two plays gives
      // [5:a]asplit=2[42_0][42_1];.
      for(AudioEffectObject audioEffectObject : audioData.getEffects()) {
        int effectUniqueId = audioEffectObject.getNameHash();
        final Integer effectPlayNumber = effectPlays.get(effectUniqueId);
        splitFilBuilder.append(String.format(
            Locale.ENGLISH,
            "[%d:a]asplit=%d",
            startInput + inputIndex,
            effectPlayNumber));
        for (int filterIndex = 0; filterIndex < effectPlayNumber; filterIndex++) {
          splitFilBuilder.append(String.format(Locale.ENGLISH, "[%s_%d]", effectUniqueId, filterIndex));
        }
        splitFilBuilder.append(";");
        inputIndex++;
      }

      // The split chains go first in the graph, ahead of the per-play chains that consume their
      // outputs.
      filterBuilder.insert(0, splitFilBuilder);
    }

    return new FilterChain(filterBuilder.toString(), effectFilters);
  }

  /**
   * Concatenates the background, foreground and effect chains and mixes all their labels, in that
   * order. firstBackgroundIndex is passed to buildForegroundFilter as its first input index.
   */
  private static FilterResult buildFilterGraph(AudioData audioData, int firstBackgroundIndex, int firstEffectIndex) throws RenderException {
    final List<String> mixFiltersToMerge = new ArrayList<>();

    final FilterChain backgroundFilter = buildBackgroundMixFilter(audioData);
    final String backgroundTracksFilter = backgroundFilter.graph;
    final List<String> backgroundTracksLabels = backgroundFilter.labels;
    mixFiltersToMerge.addAll(backgroundTracksLabels);

    final FilterChain foregroundFilter = buildForegroundFilter(audioData, firstBackgroundIndex);
    final String foregroundAudioFilter = foregroundFilter.graph;

    final FilterChain effectsFilter = buildPlayEffectFilter(audioData, firstEffectIndex);
    final String playEffectFilter = effectsFilter.graph;

    final List<String> mixInputsLabels = foregroundFilter.labels;
    mixFiltersToMerge.addAll(mixInputsLabels);
    final List<String> effectFilters = effectsFilter.labels;
    mixFiltersToMerge.addAll(effectFilters);

    // The returned label is the single mixed stream that executeMuxCommand maps to the output.
    final FilterResult mixFilterResult = mixInGroups(mixFiltersToMerge);
    final String mixFilter = mixFilterResult.filter;
    final String mixOutputLabel = mixFilterResult.label;

    StringBuilder mixedFilter = new StringBuilder()
        .append(backgroundTracksFilter)
        .append(foregroundAudioFilter)
        .append(playEffectFilter)
        .append(mixFilter);

    return new FilterResult(mixedFilter.toString(), mixOutputLabel);
  }

  /**
   * Builds chains for FOREGROUND_MUSIC and VOICE_OVER tracks, numbering inputs from startIndex in
   * getTracks order, which matches the order executeMuxCommand adds them. Each chain trims, then
   * delays, then scales. A track that needs none of these contributes its raw [i:a] label and no
   * chain.
   */
  private static FilterChain buildForegroundFilter(AudioData audioData, int startIndex) {
    StringBuilder filter = new StringBuilder();
    List<String> filterLabels = new ArrayList<>();
    int trackIndex = startIndex;
    for(AudioTrackObject trackObject : audioData.getTracks()) {
      //handle foreground music and voice over here
      if(trackObject.getTrackType() != AudioTrackObject.TrackType.FOREGROUND_MUSIC &&
          trackObject.getTrackType() != AudioTrackObject.TrackType.VOICE_OVER) {
        continue;
      }
      int startFrame = trackObject.getStartFrame();
      String inOutFilter = String.format(Locale.ENGLISH, "[%d:a]", trackIndex);
      StringBuilder trackFilter = new StringBuilder(inOutFilter);
      // atrim takes start and end in seconds: offset 2000 ms and duration 5000 ms give
      // atrim=2.000:7.000. Trimming comes before adelay so the added delay is not cut off.
      if(trackObject.isTrimmed()) {
        trackFilter.append(
            String.format(Locale.ENGLISH, "atrim=%.3f:%.3f,", trackObject.getStartOffset() / 1000f, ((float) trackObject.getDuration() + trackObject.getStartOffset()) / 1000f)
        );
      }
      if(startFrame != 0) {
        trackFilter.append(
            String.format(Locale.ENGLISH, "adelay=%d|%d,", startFrame, startFrame)
        );
      }
      if(trackObject.getVolume() != 1.0f) {
        trackFilter.append(
            String.format(Locale.ENGLISH, "volume=%.3f,", trackObject.getVolume())
        );
      }
      if(trackFilter.toString().equals(inOutFilter)) {
        //no filter
        filterLabels.add(inOutFilter);
      } else {
        String outFilter = String.format(Locale.ENGLISH, "[FG%d]", trackIndex);
        trackFilter.deleteCharAt(trackFilter.lastIndexOf(","))
            .append(outFilter)
            .append(";");
        filterLabels.add(outFilter);
        filter.append(trackFilter);
      }

      trackIndex++;
    }
    return new FilterChain(filter.toString(), filterLabels);
  }

  /**
   * Mixes the labels in chunks of at most maxInputsLevels[0] + 2 = 22 per amix, each into MIXED_k,
   * and joins several chunks with one more amix into [MIXED]. Example: 30 labels give chunks of 22
   * and 8, producing MIXED_0 and MIXED_1, then [MIXED_0][MIXED_1]amix...[MIXED]. The list is never
   * empty here because the background chain always supplies at least one label.
   */
  private static FilterResult mixInGroups(List<String> mixFiltersToMerge) {
    final StringBuilder mixFilterBuilder = new StringBuilder();
    final List<String> mixedLabels = new ArrayList<>();

    int currentCounterFrom = 0;
    int currentCounter = 0;
    String outputLabelName;
    while (true) {
      final int numberOfLabels = mixFiltersToMerge.size();
      // Takes the next chunk: 22 labels, or whatever remains.
      int nextCounter = currentCounterFrom + Math.min(maxInputsLevels[0] + 2, numberOfLabels - currentCounterFrom);
      final List<String> subLabels = mixFiltersToMerge.subList(currentCounterFrom, nextCounter);
      outputLabelName = String.format(Locale.ENGLISH, "MIXED_%d", currentCounter);
      final FilterResult mixFilterResult = buildAmixFilter(subLabels, outputLabelName);
      mixFilterBuilder.append(mixFilterResult.filter);
      mixedLabels.add(mixFilterResult.label);
      currentCounter++;
      currentCounterFrom = nextCounter;
      mixFilterBuilder.append(";");

      if (mixFiltersToMerge.size() == currentCounterFrom) {
        break;
      }
    }

    if (currentCounter > 1) {
      //add a final mix to join all the mixes
      final FilterResult mixFilterResult = buildAmixFilter(mixedLabels, "MIXED");
      mixFilterBuilder.append(mixFilterResult.filter);
      return new FilterResult(mixFilterBuilder.toString(), "[MIXED]");
    } else {
      // With a single chunk there is no final mix, so the trailing separator is removed and
      // [MIXED_0] is the output label.
      return new FilterResult(mixFilterBuilder.deleteCharAt(mixFilterBuilder.lastIndexOf(";")).toString(), String.format(Locale.ENGLISH, "[%s]", outputLabelName));
    }
  }

  /**
   * Reads the container duration in milliseconds through MediaMetadataRetriever. A missing
   * duration is reported as an IOException, which muxWithFallback turns into a RenderException.
   * The retriever is released in every case.
   */
  private long readDurationMs(Context c, String path) throws IOException {
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

    try {
      mediaMetadataRetriever.setDataSource(c, Uri.parse(path));

      String durationString = mediaMetadataRetriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_DURATION);
      if(durationString != null) {
        return Long.parseLong(durationString);
      }
      throw new IOException("Can't get duration for: " + path);
    } finally {
      mediaMetadataRetriever.release();
    }
  }

  /**
   * amix scales each input down by the number of inputs, so volume=N restores their original
   * level. The very large dropout_transition spreads any renormalization when an input ends over a
   * huge span. Example: three labels give [a][b][c]amix=inputs=3:...,volume=3[out].
   */
  private static FilterResult buildAmixFilter(List<String> subLabels, String outputLabelName) {
    final StringBuilder tmpFilterBuilder = new StringBuilder();
    for(String label : subLabels) {
      tmpFilterBuilder.append(label);
    }
    final int numberOfLabels = subLabels.size();
    tmpFilterBuilder.append(String.format(
        Locale.ENGLISH,
        "amix=inputs=%d:duration=longest:dropout_transition=1000000,volume=%d[%s]",
        numberOfLabels, numberOfLabels, outputLabelName
    ));
    return new FilterResult(tmpFilterBuilder.toString(), "[" + outputLabelName + "]");
  }

  /**
   * Mixes at the limit maxInputsLevels[currentFallbackLevel]. Excess items are pre-mixed into
   * temporary files that are added back as unity-volume foreground tracks, and then the final
   * command runs. A retryable RenderException restarts the attempt at the next level. Temporary
   * files from this attempt are deleted in finally, whatever the outcome.
   */
  private void muxWithFallback(Context c, String inputAudioPath, final AudioData originalAudioData, final String outputAudioPath, Long videoDuration, String jobId, int currentFallbackLevel) throws RenderException {
    Stopwatch invokeSingleFfmpegStopwatch = Stopwatch.start("invokeSingleFfmpeg");

    originalAudioData.hasItems();

    int maxNumberOfInputs = maxInputsLevels[currentFallbackLevel];

    List<String> filesToDelete = new ArrayList<>();

    try {
      int loopAggregateFilesCount = 0;

      while(originalAudioData.getItemCount() > maxNumberOfInputs) {
        // Sized so that replacing the merged items with one track lands exactly on the limit: 25
        // items at limit 20 merge 6, and 25 - 6 + 1 = 20. The count is at least 2 and at most the
        // limit, so one pre-mix never exceeds the limit.
        int noTracksToMerge = Math.max(2, originalAudioData.getItemCount() - maxNumberOfInputs + 1);
        noTracksToMerge = Math.min(noTracksToMerge, maxNumberOfInputs);
        final AudioData subTracksToSum = originalAudioData.takeLast(noTracksToMerge);

        // Names include the level and the pass count, so files from a retry at another level get
        // different names.
        String tmpFilePath = FileUtils.getParentPath(outputAudioPath) + "/tmpAudio" + currentFallbackLevel + "_" + loopAggregateFilesCount + ".mp4";
        filesToDelete.add(tmpFilePath);

        // Pre-mixes without video. The measured length becomes the duration of the track that
        // replaces the merged items.
        executeMuxCommand(c, null, subTracksToSum, tmpFilePath, videoDuration);
        int tmpAudioDurationInMilli = (int) readDurationMs(c, tmpFilePath);

        // The merged track starts at 0 with offset 0 and unity volume, since the delays and
        // volumes of its items are already applied in the file. Its id comes from the path's hash.
        AudioTrackObject audioTrackObject = new AudioTrackObject(Math.abs(tmpFilePath.hashCode()),
            tmpFilePath,
            false,
            0,
            0,
            tmpAudioDurationInMilli,
            unityVolume,
            AudioTrackObject.TrackType.FOREGROUND_MUSIC);

        originalAudioData.addTrack(audioTrackObject);
        loopAggregateFilesCount++;
      }

      executeMuxCommand(c, inputAudioPath, originalAudioData, outputAudioPath, videoDuration);
      new StringBuilder().append("took: ").append(invokeSingleFfmpegStopwatch.stop().toString());
      // Only a success below level 0 stores its limit, so the next run with this job id starts at
      // the limit that worked.
      if (currentFallbackLevel > 0) {
        InputLimitStore.setMaxInputs(c, jobId, maxNumberOfInputs);
      }
    } catch (RenderException iae) {
      // Retries only errors marked retryable, and only while a smaller limit remains; otherwise
      // the error propagates.
      if (iae.isRetryable() && currentFallbackLevel < maxInputsLevels.length - 1) {
        ReporterHolder.getReporter().logMessage("Mixing fallbacked from level: " + currentFallbackLevel);
        currentFallbackLevel++;
        muxWithFallback(c, inputAudioPath, originalAudioData, outputAudioPath, videoDuration, jobId, currentFallbackLevel);
      } else {
        throw iae;
      }
    } catch (IOException e) {
      String message = "Error mixing down tracks. ";
      Logger2.error(logTag, message, e);
      throw new RenderException(message, e);
    } finally {
      //delete the files
      for(String tmpFilePath : filesToDelete) {
        new StringBuilder().append("deleting temp file: ").append(tmpFilePath);
        new File(tmpFilePath).delete();
      }
    }
  }

  /**
   * Input indices are fixed by the order inputs are added here: background tracks at 0..B-1, the
   * video at B when present, then foreground and voice-over tracks, then effects. The filter
   * builders and the video -map depend on these indices, so reordering the -i arguments needs
   * matching changes there.
   */
  private void executeMuxCommand(Context c, String inputVideoPath, final AudioData audioData, final String outputVideoPath, Long videoDuration) throws RenderException {
    boolean hasVideo = (inputVideoPath != null);
    boolean useAvc = FfmpegRunner.isAvcSupported();
    new StringBuilder().append("VideoRenderer created, will create MPEG4/").append(useAvc ? "AVC" : "VISUAL");

    ArrayList<String> cmd = new ArrayList<>();
    cmd.add("-hide_banner");

    int inputIndex = 0;

    List<AudioTrackObject> backgroundTracks = getBackgroundMusicTracks(audioData);

    for (AudioTrackObject audioTrack : backgroundTracks) {
      cmd.add("-i");
      final String audioTrackFile = audioTrack.getFilePath();
      cmd.add(audioTrackFile);
      // A missing background or effect file fails with a fileNotFound RenderException. Foreground
      // files take the other path in checkFileExists.
      checkFileExists(audioTrackFile, false);
      inputIndex++;
    }

    if(hasVideo) {
      cmd.add("-i");
      cmd.add(inputVideoPath);
      checkFileExists(inputVideoPath, false);
    }

    int firstForegroundInputIndex = inputIndex + (hasVideo ? 1 : 0);
    inputIndex = firstForegroundInputIndex;

    for (AudioTrackObject audioTrackObject : audioData.getTracks()) {
      if(audioTrackObject.getTrackType() == AudioTrackObject.TrackType.FOREGROUND_MUSIC ||
          audioTrackObject.getTrackType() == AudioTrackObject.TrackType.VOICE_OVER) {
        cmd.add("-i");
        cmd.add(audioTrackObject.getFilePath());
        checkFileExists(audioTrackObject.getFilePath(), true);

        inputIndex++;
      }
    }

    // Effects are the last inputs, and buildPlayEffectFilter numbers them from here in getEffects
    // order.
    int firstEffectInputIndex = inputIndex;
    for (AudioEffectObject audioEffectObject : audioData.getEffects()) {
      cmd.add("-i");
      String audioEffectObjectFilePath = audioEffectObject.getFilePath();
      cmd.add(audioEffectObjectFilePath);
      checkFileExists(audioEffectObjectFilePath, false);
    }

    cmd.add("-filter_complex");
    FilterResult filterFilterResult = buildFilterGraph(audioData, firstForegroundInputIndex, firstEffectInputIndex);
    String filter = filterFilterResult.filter;
    cmd.add(filter);

    if(hasVideo) {
      cmd.add("-map");
      // The video input sits right after the background inputs, so its index equals their count.
      cmd.add(String.format(Locale.ENGLISH, "%d:v", backgroundTracks.size()));
    }

    String audioMapLabel = filterFilterResult.label;
    cmd.add("-map");
    cmd.add(audioMapLabel + ":a");

    if(hasVideo) {
      if(!useAvc) {
        cmd.add("-vcodec");
        cmd.add("mpeg4");
      }
      cmd.add("-vcodec");
      cmd.add("copy");
    } else {
      cmd.add("-vn");
    }
    cmd.add("-y");

    // -t limits the output to the given duration, converted from milliseconds to seconds: 90500 ms
    // gives 90.50.
    if (videoDuration != null) {
      cmd.add("-t");
      cmd.add(String.format(Locale.ENGLISH, "%.2f", (float) videoDuration.longValue() / 1000.0));
    }
    cmd.add(outputVideoPath);

    String[] cmdArray = (String[]) cmd.toArray(new String[0]);
    String cmdLine = Arrays.toString(cmdArray);

    MessageLogger logger = ReporterHolder.getReporter();
    logger.logMessage("Mux cmdline: " + cmdLine);

    new StringBuilder().append("cmdline: ").append(cmdLine);
    try {
      // A non-zero exit records the code for later reporting, logs ffmpeg's last output and throws
      // with the code as a string. A zero exit reports any codes recorded earlier and clears them.
      int ffmpegOperationResult = FfmpegRunner.run(c, cmdArray);
      if (ffmpegOperationResult != 0) {
        AnalyticsHolder.getInstance().logEvent("error_vrl_mux_failed_reason", String.valueOf(ffmpegOperationResult));
        ErrorCodeStore.recordErrorCode(c, ffmpegOperationResult);
        String log = FfmpegRunner.getLastLog();
        logger.logMessage("Ffmpeg log:\n" + log);
        throw new RenderException("Muxing audio failed, error: " + ffmpegOperationResult, String.valueOf(ffmpegOperationResult), null);
      } else {
        ErrorCodeStore.reportAndClearErrors(c);
      }
    } catch (Error e) {
      Logger2.error(logTag, "ffmpeg got unix signal: ", e);
      logger.logMessage("Got bad unix signal. cmdline: " + cmdLine);

      logger.logException(e);
      String log = FfmpegRunner.getLastLog();
      ReporterHolder.getReporter().logMessage(log);
      throw new RenderException(e.getMessage(), "java.lang.Error", e.getMessage());
    }
  }

  /**
   * ignorable selects the exception type. True throws MissingFileException, which is used for
   * foreground and voice-over files; false throws a RenderException with code fileNotFound.
   */
  private void checkFileExists(String path, boolean ignorable) throws RenderException {
    final File file = new File(path);
    if(!file.exists()) {
      if (ignorable) {
        throw new MissingFileException(path);
      } else {
        throw new RenderException("File not found: " + path, "fileNotFound", null);
      }
    }
  }

  /**
   * Starts at the fallback level remembered for the request's job id, or at level 0 when none is
   * stored.
   */
  @Override
  public void muxRequest(Context c, MuxRequest request) throws RenderException {
    muxWithFallback(
        c,
        request.getVideoPath(),
        request.getAudioData(),
        request.getOutputPath(),
        request.getDuration(),
        request.getJobId(),
        InputLimitStore.getMaxInputs(c, request.getJobId()));
  }

  /**
   * Mixes audio only, with no video input, and limits the output to timeLineDuration milliseconds.
   */
  @Override
  public void muxTimeline(Context c, AudioData audioData, String outputAudioPath, long timeLineDuration, String jobId) throws RenderException {
    muxWithFallback(
        c,
        null,
        audioData,
        outputAudioPath,
        timeLineDuration,
        jobId,
        InputLimitStore.getMaxInputs(c, jobId));
  }

  @Override
  public String toString() {
    return "FfmpegVideoAudioMuxer";
  }

  /**
   * Keeps the distinct non-zero ffmpeg exit codes seen since the last successful mux as a JSON
   * string set in SharedPreferences. The next success logs them as one analytics event and removes
   * them.
   */
  abstract static class ErrorCodeStore {
    public static void recordErrorCode(Context c, int errorCode) {
      final String codeString = String.valueOf(errorCode);

      SharedPreferences prefs = c.getSharedPreferences("error_detector", Context.MODE_PRIVATE);
      Set<String> errorCodes = JsonUtils.stringToSet(prefs.getString("ERROR_CODES", null));

      if(errorCodes == null) {
        errorCodes = new HashSet<>();
      }

      // Each code is stored once; a repeated code leaves the preferences unwritten.
      if(errorCodes.contains(codeString)) {
        return;
      }

      errorCodes.add(codeString);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("ERROR_CODES", JsonUtils.setToString(errorCodes));
      editor.apply();
    }

    static void reportAndClearErrors(Context c) {
      SharedPreferences prefs = c.getSharedPreferences("error_detector", Context.MODE_PRIVATE);
      String errorCodes = prefs.getString("ERROR_CODES", null);
      if(!StringUtils.isEmpty(errorCodes)) {
        AnalyticsHolder.getInstance().logEvent("error_mux_recovered_from", errorCodes);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("ERROR_CODES");
        editor.apply();
      }
    }
  }

  /**
   * Stores, per job id, the input limit (not the level index) that last succeeded after a
   * fallback, and maps it back to a level when read.
   */
  private abstract static class InputLimitStore {
    static int getMaxInputs(Context c, String sceneId) {
      final SharedPreferences prefs = c.getSharedPreferences("fallbackPrefs", Context.MODE_PRIVATE);
      // The stored limit becomes the first level whose limit does not exceed it. No entry defaults
      // to 20 and gives level 0, 10 gives level 1, 7 gives level 2, and a value below 5 falls
      // through to the last level.
      int maxInputs = prefs.getInt("maxAllowedInputsPerJobId_" + sceneId, maxInputsLevels[0]);
      for(int i = 0; i < maxInputsLevels.length; i++) {
        if(maxInputsLevels[i] <= maxInputs) {
          return i;
        }
      }
      return maxInputsLevels.length - 1;
    }

    static void setMaxInputs(Context c, String sceneId, int maxInputs) {
      SharedPreferences prefs = c.getSharedPreferences("fallbackPrefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("maxAllowedInputsPerJobId_" + sceneId, maxInputs);
      editor.apply();
    }
  }

  /**
   * A filter graph fragment together with the labels of the streams it leaves for the final mix.
   */
  private static class FilterChain {
    String graph;
    List<String> labels;

    FilterChain(String graph, List<String> labels) {
      this.graph = graph;
      this.labels = labels;
    }
  }

  /**
   * A filter graph fragment together with the single output label it produces. The fragment is
   * empty when the label names a raw input.
   */
  private static class FilterResult {
    String filter;
    String label;

    FilterResult(String filter, String label) {
      this.filter = filter;
      this.label = label;
    }
  }
}
