package com.ixneren.common.android.media.model;

import android.graphics.Bitmap;

/**
 * A sticker whose image is a sprite sheet of frames (tiles, row by row), played in a play mode
 * over a cycle. The picker shows a smaller preview sheet with its own frames and timing.
 */
public class AnimatedSticker extends Sticker implements StickerSpec {

  /** The timing of one sprite sheet. */
  private static class Animation {
    final int count;
    final int tileWidth;
    final int tileHeight;
    final int cycleMs;
    final PlayMode mode;
    final int[] frames;
    final int[] frameDurations;

    Animation(int count, int tileWidth, int tileHeight, int cycleMs, String modeId, int[] frames,
        int[] frameDurations) {
      this.count = count;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.cycleMs = cycleMs;
      this.mode = parse(modeId);
      this.frames = frames;
      this.frameDurations = frameDurations;
    }

    private static PlayMode parse(String id) {
      if (id == null) {
        return null;
      }
      try {
        return PlayMode.valueOf(id);
      } catch (IllegalArgumentException e) {
        return null;
      }
    }

    /**
     * The sheet frame shown elapsedMs after the start; loop wraps a finished one-shot mode
     * around instead of holding its last frame.
     */
    long frameAt(long elapsedMs, boolean loop) {
      if (count <= 0) {
        return 0;
      }
      if (mode == PlayMode.VARYING_DURATION_LOOP && frameDurations != null && frameDurations.length > 0) {
        long total = 0;
        for (int d : frameDurations) {
          total += Math.max(1, d);
        }
        long t = elapsedMs % total;
        for (int i = 0; i < frameDurations.length; i++) {
          t -= Math.max(1, frameDurations[i]);
          if (t < 0) {
            return Math.min(i, count - 1);
          }
        }
        return count - 1;
      }
      boolean indexed = (mode == PlayMode.RANDOM_ACCESS || mode == PlayMode.RANDOM_ACCESS_LOOP)
          && frames != null && frames.length > 0;
      int steps = indexed ? frames.length : count;
      boolean roundTrip = mode == null || mode == PlayMode.ROUND_TRIP || mode == PlayMode.ROUND_TRIP_ONCE;
      int cycleSteps = roundTrip ? Math.max(1, 2 * steps - 2) : steps;
      int stepMs = Math.max(1, cycleMs / Math.max(1, cycleSteps));
      long step = elapsedMs / stepMs;
      boolean once = mode == PlayMode.ONCE || mode == PlayMode.ROUND_TRIP_ONCE || mode == PlayMode.RANDOM_ACCESS;
      if (once && !loop && step >= cycleSteps) {
        step = roundTrip ? 0 : cycleSteps - 1;
      }
      step %= cycleSteps;
      if (roundTrip && step >= steps) {
        step = cycleSteps - step;
      }
      return indexed ? frames[(int) step] : step;
    }

    /** Tile index of the sheet, cut out. */
    Bitmap tile(Bitmap sheet, int index) {
      if (sheet == null || tileWidth <= 0 || tileHeight <= 0 || sheet.getWidth() < tileWidth) {
        return sheet;
      }
      int perRow = sheet.getWidth() / tileWidth;
      int x = (index % perRow) * tileWidth;
      int y = (index / perRow) * tileHeight;
      if (index < 0 || y + tileHeight > sheet.getHeight()) {
        return sheet;
      }
      return Bitmap.createBitmap(sheet, x, y, tileWidth, tileHeight);
    }
  }

  private final Animation animation;
  private final Animation preview;
  /** Frame shown as the still image; -1 for the middle one. */
  private final int thumbnail;
  private final AssetUri spriteUri;

  public AnimatedSticker(String id, AssetUri uri, float naturalWidth, String colorizeMode,
      int numberOfTiles, int tileWidth, int tileHeight, int cycleDurationMs, String animationModeId,
      int thumbnail, int[] frames, int[] frameDurations, AssetUri spriteUri,
      int previewNumberOfTiles, int previewTileWidth, int previewTileHeight,
      int previewCycleDurationMs, String previewAnimationModeId, int[] previewFrames,
      int[] previewFrameDurations, boolean hidden, boolean gif) {
    super(id, uri, naturalWidth, 5, hidden, colorizeMode);
    animation = new Animation(numberOfTiles, tileWidth, tileHeight, cycleDurationMs,
        animationModeId, frames, frameDurations);
    preview = new Animation(previewNumberOfTiles, previewTileWidth, previewTileHeight,
        previewCycleDurationMs, previewAnimationModeId, previewFrames, previewFrameDurations);
    this.thumbnail = thumbnail;
    this.spriteUri = spriteUri;
  }

  // ---- the sticker's own sheet

  @Override
  public int getFullWidth() {
    return animation.tileWidth;
  }

  @Override
  public int getFullHeight() {
    return animation.tileHeight;
  }

  @Override
  public int getTileSize() {
    return animation.count;
  }

  @Override
  public int getCount() {
    return animation.count;
  }

  @Override
  public PlayMode getPlayMode() {
    return animation.mode;
  }

  @Override
  public int[] getIndices() {
    return animation.frames;
  }

  @Override
  public int[] getFrameDurations() {
    return animation.frameDurations;
  }

  /** Number of frames in the sheet. */
  public int getSize() {
    return animation.count;
  }

  /** The frame used as the still image, or -1 when the sticker names none. */
  public int getPivot() {
    return thumbnail;
  }

  /** The given frame of the sheet. */
  public Bitmap applyPivot(Bitmap sheet, int frame) {
    return animation.tile(sheet, frame);
  }

  /**
   * The frame of the sheet shown now, for a sticker placed at startTimeMs (System.currentTimeMillis); one step of
   * the editor's animation of the sticker.
   */
  public int getOpacity(long startTimeMs, boolean loop) {
    return (int) animation.frameAt(System.currentTimeMillis() - startTimeMs, loop);
  }

  /** The given frame of the sheet, as getOpacity names it. */
  public Bitmap applyOpacity(Bitmap sheet, int frame) {
    return animation.tile(sheet, frame);
  }

  // ---- the picker's preview sheet

  public AssetUri getSpriteUri() {
    return spriteUri;
  }

  public int getFrameWidth() {
    return preview.tileWidth;
  }

  public int getFrameHeight() {
    return preview.tileHeight;
  }

  /** The preview frame shown now, for a preview started at loadTime (System.currentTimeMillis). */
  public long getFrameIndex(long loadTime, boolean loop) {
    return preview.frameAt(System.currentTimeMillis() - loadTime, loop);
  }
}
