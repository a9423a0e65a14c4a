package com.ixneren.common.android.media.model;

/**
 * How an animated sticker's sprite sheet is cut into frames and played.
 */
public interface StickerSpec {

  /**
   * How the frames are played over time.
   */
  enum PlayMode {
    /** 0..n-1, then again. */
    LOOP,
    /** 0..n-1 with a duration per frame, then again. */
    VARYING_DURATION_LOOP,
    /** 0..n-1..0, then again. */
    ROUND_TRIP,
    /** 0..n-1..0 once. */
    ROUND_TRIP_ONCE,
    /** 0..n-1 once. */
    ONCE,
    /** The frames listed in the indices, once. */
    RANDOM_ACCESS,
    /** The frames listed in the indices, then again. */
    RANDOM_ACCESS_LOOP
  }

  String getId();

  /** Width of one frame (tile) in the sheet, in pixels. */
  int getFullWidth();

  /** Height of one frame (tile) in the sheet, in pixels. */
  int getFullHeight();

  /** Number of frames (tiles) in the sheet. */
  int getTileSize();

  /** Number of frames the play mode steps through. */
  int getCount();

  PlayMode getPlayMode();

  /** The frame order of the random-access modes. */
  int[] getIndices();

  /** The frame durations of VARYING_DURATION_LOOP, in milliseconds. */
  int[] getFrameDurations();
}
