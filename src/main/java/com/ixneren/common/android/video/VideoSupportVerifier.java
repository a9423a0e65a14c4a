/*
 * Decides on a background thread whether the device may use video features and which encoder MIME
 * types it supports, caching the answers in shared preferences so later launches skip codec
 * probing. initialize must run before getInstance returns anything but null, and until the
 * background work finishes the getters report the defaults: verification passed, AVC and MPEG-4
 * supported, H.265 not. The volatile fields make the background writes visible to other threads.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.ReporterHolder;

import app.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoSupportVerifier {

  private static VideoSupportVerifier instance;

  private volatile boolean passedVerification = true;

  private volatile boolean supportsH265 = false;
  private volatile boolean supportsAvc = true;
  private volatile boolean supportsMpeg4 = true;

  private VideoSupportVerifier(final Context context) {
    AppInfo.runInBackground(new Runnable() {
      @Override
      public void run() {
        SharedPreferences preferences = context.getSharedPreferences("VideoSupportVerifier", Context.MODE_PRIVATE);
        // Cached values are used only when all four keys exist, so a run interrupted before
        // writing every key probes again on the next launch.
        if (preferences.contains("PassedVideoVerification")
            && preferences.contains("SupportsH265VideoFormat")
            && preferences.contains("SupportsAvc5VideoFormat")
            && preferences.contains("SupportsMpeg64VideoFormat")) {
          passedVerification = preferences.getBoolean("PassedVideoVerification", true);
          supportsH265 = preferences.getBoolean("SupportsH265VideoFormat", false);
          supportsAvc = preferences.getBoolean("SupportsAvc5VideoFormat", true);
          supportsMpeg4 = preferences.getBoolean("SupportsMpeg64VideoFormat", true);
        } else {
          try {
            runVerification(context);
          }catch(Exception e){
            ReporterHolder.getReporter().report(e);
          }
        }
      }
    });
  }

  private void runVerification(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("VideoSupportVerifier", Context.MODE_PRIVATE);
    String json = RemoteConfig.getInstance().getString("blockedCodecsByMime");
    Map<String, List<String>> blockedCodecsByMime;
    try {
      // If parsing throws, the exception is reported and an empty map is used, so verification
      // passes.
      blockedCodecsByMime = JsonUtils.parseMap(json);
    } catch (Exception e) {
      ReporterHolder.getReporter().report(e);
      blockedCodecsByMime = new HashMap<String, List<String>>();
    }

    for (Map.Entry<String, List<String>> entry: blockedCodecsByMime.entrySet()) {
      try {
        // For each MIME type the decoder the platform picks is named and released at once;
        // verification fails only if that name is on the type's block list, and any failure while
        // probing a type is just reported.
        MediaCodec mediaCodec = MediaCodec.createDecoderByType(entry.getKey());
        String codecName = mediaCodec.getName();
        mediaCodec.release();
        if (entry.getValue().contains(codecName)) {
          ReporterHolder.getReporter().report(new IllegalStateException("Blocked device from video support. Decoder " +
              codecName + " for type " + entry.getKey()));
          passedVerification = false;
        }
      } catch (Throwable t) {
        ReporterHolder.getReporter().report(t);
      }
    }

    // The pass flag is written before encoder probing, so an interruption after this point still
    // leaves encoder keys missing and forces a re-run.
    preferences.edit().putBoolean("PassedVideoVerification", passedVerification).apply();


    final String MIME_H265 = "video/hevc";
    supportsH265 = checkEncoderSupport(preferences, MIME_H265, "SupportsH265VideoFormat");

    final String MIME_AVC = "video/avc";
    supportsAvc = checkEncoderSupport(preferences, MIME_AVC, "SupportsAvc5VideoFormat");

    final String MIME_MPEG4 = "video/mp4v-es";
    supportsMpeg4 = checkEncoderSupport(preferences, MIME_MPEG4, "SupportsMpeg64VideoFormat");
  }

  public static VideoSupportVerifier getInstance() {
    return instance;
  }

  public static String[] getConfigKeys() {
    // Pairs the remote config key with its default JSON value, a map from MIME type to blocked
    // decoder names.
    return new String[] {
      "blockedCodecsByMime",  //Map<String, List<String>> mime -> codecName
        "{\"video/avc\":[\"OMX.SEC.avc.dec\"]}"
    };
  }

  public static void initialize(Context context) {
    instance = new VideoSupportVerifier(context);
  }


  private boolean checkEncoderSupport(SharedPreferences preferences, String mimeType, String keyInPreferences) {
    boolean supported = false;
    try {
      // Creating an encoder is the test: success means supported, any Throwable means not, and
      // either result is stored under the given key.
      MediaCodec mediaCodec = MediaCodec.createEncoderByType(mimeType);
      supported = true;
      mediaCodec.release();

    } catch (Throwable t) {
      // no encoder for this mime type
    }
    preferences.edit().putBoolean(keyInPreferences, supported).apply();
    return supported;
  }

  public String getVideoMimeType() {
    // Prefers AVC, then MPEG-4, and returns null when neither encoder was found.
    if (supportsAvc) {
      return "video/avc";
    } else if (supportsMpeg4) {
      return "video/mp4v-es";
    } else {
      return null;
    }

  }

  public boolean isH265Supported() {
    return supportsH265;
  }

  public boolean isPassedVerification() {
    return passedVerification;
  }
}
