package com.ixneren.video.rendering;

import android.content.Context;

import audio.AudioData;
import ffmpeg.VideoAudioMuxer;

import com.ixneren.common.android.video.VideoTimeline;

/**
 * A render job of the {@link VideoRenderingService}: the timeline to encode at the profile's size
 * and bit rate into the temp path, whose audio is then mixed in by the muxer into the output path.
 */
public class MuxRequest {
  private final String jobId;
  private final VideoTimeline timeline;
  private final VideoProfile profile;
  private final String tempPath;
  private final String outputPath;
  private AudioData audioData;
  private Context context;

  /**
   * What a job needs done after the video is encoded.
   */
  public class Settings {
    /** The timeline has music, voice-over, sound effects or video sound to mix in. */
    public boolean needsMuxing() {
      return getAudioData().hasItems();
    }
  }

  public MuxRequest(String jobId, VideoTimeline timeline, VideoProfile profile, String tempPath, String outputPath) {
    this.jobId = jobId;
    this.timeline = timeline;
    this.profile = profile;
    this.tempPath = tempPath;
    this.outputPath = outputPath;
  }

  /** Set by the service when the job is submitted; the encoder plays the timeline with it. */
  void setContext(Context context) {
    this.context = context;
  }

  Context getContext() {
    return context;
  }

  public String getJobId() {
    return jobId;
  }

  VideoTimeline getTimeline() {
    return timeline;
  }

  VideoProfile getProfile() {
    return profile;
  }

  /** Where the encoder writes the video without sound. */
  public String getTempPath() {
    return tempPath;
  }

  public String getOutputPath() {
    return outputPath;
  }

  /** The video the muxer mixes the audio into: the encoder's output. */
  public String getVideoPath() {
    return tempPath;
  }

  public synchronized AudioData getAudioData() {
    if (audioData == null) {
      audioData = AudioData.fromMovieScript(timeline);
    }
    return audioData;
  }

  /** The length of the video in ms. */
  public Long getDuration() {
    return (long) timeline.getDuration();
  }

  public Renderer getRenderer() {
    return new Renderer();
  }

  public Settings getSettings() {
    return new Settings();
  }

  public VideoAudioMuxer getMuxer() {
    return new FfmpegVideoAudioMuxer();
  }

  @Override
  public String toString() {
    return "MuxRequest{jobId=" + jobId + ", profile=" + profile + ", durationMs=" + timeline.getDuration()
        + ", tempPath=" + tempPath + ", outputPath=" + outputPath + "}";
  }
}
