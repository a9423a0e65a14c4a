/*
 * Carries a render failure with a Reason category that callers read back through getReason.
 */
package com.ixneren.video.rendering;

import com.ixneren.common.Proguard;

import java.io.IOException;

public class VideoRenderingException extends Exception {
  public enum Reason implements Proguard.Keep {
    ENCODING,
    FILE_NOT_FOUND_PHOTO,
    FILE_NOT_FOUND_VIDEO,
    OUT_OF_MEMORY,
    TIMEOUT, AUDIO_MIXING, FILE_SYSTEM_IS_FULL, OTHER
  }

  private Reason reason;
  public VideoRenderingException(String message, Reason reason) {
    super(message);
    this.reason = reason;
  }

  public VideoRenderingException(Throwable t, Reason reason) {
    super(t);

    // Only an OTHER reason is upgraded, so a specific reason passed by the caller is kept; an
    // IOException message containing ENOSPC becomes FILE_SYSTEM_IS_FULL.
    if ((t instanceof IOException) && (reason == Reason.OTHER) && (t.getMessage() != null)
        && (t.getMessage().indexOf("ENOSPC") >= 0)) {
      reason = Reason.FILE_SYSTEM_IS_FULL;
    }

    this.reason = reason;
  }

  public Reason getReason() {
    return reason;
  }
}
