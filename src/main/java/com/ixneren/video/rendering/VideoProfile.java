/*
 * Fifteen output presets in five shapes (square, 4:3, 16:9, 3:4, 9:16), each with three size
 * tiers. Renderer reads the width and height for the encoder format, and the bit rate for
 * KEY_BIT_RATE.
 */
package com.ixneren.video.rendering;

/**
 * The output size and bit rate of a rendered video.
 */
public enum VideoProfile {
  V1080x1080_10Mbps(1080, 1080, 10),
  V800x800_4Mbps(800, 800, 4),
  V640x640_2Mbps(640, 640, 2),
  V1024x768_8Mbps(1024, 768, 8),
  V800x600_4Mbps(800, 600, 4),
  V480x360_2Mbps(480, 360, 2),
  V1920x1080_17Mbps(1920, 1080, 17),
  V1280x720_8Mbps(1280, 720, 8),
  V640x360_2Mbps(640, 360, 2),
  V768x1024_8Mbps(768, 1024, 8),
  V600x800_4Mbps(600, 800, 4),
  V360x480_2Mbps(360, 480, 2),
  V1080x1920_17Mbps(1080, 1920, 17),
  V720x1280_8Mbps(720, 1280, 8),
  V360x640_2Mbps(360, 640, 2);

  private final int width;
  private final int height;
  private final int bitRate;

  VideoProfile(int width, int height, int mbps) {
    this.width = width;
    this.height = height;
    // Megabits per second are stored as bits per second, so 17 becomes 17,000,000, which still
    // fits in an int.
    this.bitRate = mbps * 1000000;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** In bits per second. */
  public int getBitRate() {
    return bitRate;
  }
}
