package com.ixneren.video.rendering;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.video.VideoSupportVerifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Supported video codecs.
 */
public enum VideoCodec implements Proguard.Keep {
  AVC ("video/avc", "mp4"),
  HEVC ("video/hevc", "mp4"),
  MPEG4 ("video/mp4v-es", "mp4");

  /**
   * Built once at class load from every constant, keyed by the exact, case-sensitive mime string.
   */
  private static Map<String, VideoCodec> valuesByMimeType;
  static {
    VideoCodec[] values = values();
    valuesByMimeType = new HashMap<>(values.length);
    for (VideoCodec v : values) {
      valuesByMimeType.put(v.getMimeType(), v);
    }
  }

  private final String mimeType;
  private final String extension;

  VideoCodec(String mimeType, String extension) {
    this.mimeType = mimeType;
    this.extension = extension;
  }

  /**
   * Parsing a mime type to its corresponding enum value
   * @param mimeType The mime type to parse
   * @return The corresponding enum value, or null if none exists
   */
  public static VideoCodec fromMimeType(String mimeType) {
    // Returns null for a null argument or any string other than the three mime types above.
    VideoCodec codec = valuesByMimeType.get(mimeType);
    return codec;
  }

  /**
   * Returns the best available video codec available on the device
   */
  public static VideoCodec getBestCodec() {
    VideoCodec result;
    VideoSupportVerifier videoSupportVerifier = VideoSupportVerifier.getInstance();
    String mimeType = videoSupportVerifier.getVideoMimeType();
    if (mimeType != null) {
      // Can still be null when the device reports a mime type that none of the constants carry.
      result = VideoCodec.fromMimeType(mimeType);
    } else {
      // No usable encoder was reported, so this is logged and MPEG4 is returned anyway as the
      // fallback.
      ReporterHolder.getReporter().logException(new IllegalStateException("No encoder type supported on the device"));
      result = MPEG4;
    }

    return result;
  }

  public String getExtension() {
    return extension;
  }

  public String getMimeType() {
    return mimeType;
  }
}
