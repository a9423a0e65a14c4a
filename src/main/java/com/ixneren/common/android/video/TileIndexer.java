/*
 * Chooses which tile of a TilesBitmapProvider to show at each frame of a timeline layer.
 * getTileIndex delegates to the current TileMapper. The DEFAULT mapper spreads all tiles evenly
 * over the layer's duration, and each setter swaps in another strategy measured from the layer's
 * start frame: ramp, loop, ping-pong, scaled or plain array, or per-tile durations. Most mappers
 * read the tile count from the source on every call, so they follow its current count. create
 * marks the new object ready before returning it.
 */
package com.ixneren.common.android.video;

/**
 * Assign different tiles to frames according to different timing strategies
 */
public class TileIndexer extends VideoObject {


  interface TileMapper {
    // input a frame and return a tile
    int tileFor(int i);
  }

  // a class to map frames to equally spaced tiles in a dynamic range of [start, start+numberOfFrames]
  private class RampMapper implements TileMapper {
    private int numberOfFrames;

    private RampMapper(int numberOfFrames) {
      this.numberOfFrames = numberOfFrames;
    }

    @Override
    public int tileFor(int frame) {
      int totalNumberOfTiles = ((TilesBitmapProvider) getSource()).getTileCount();

      int dt = (frame - getStartFrame());
      // Frames at or past numberOfFrames after start stay on the last tile. Before that point,
      // with 10 tiles and numberOfFrames 20, frame start+5 gives progress 0.25 and tile 2.
      if (dt >= numberOfFrames) {
        // this frame is beyond numberOfFrames , which is considered to represent the
        // full number of tiles
        return totalNumberOfTiles - 1;
      }

      float progress = (1.0f * (dt % numberOfFrames) / numberOfFrames);
      return (int) (totalNumberOfTiles * progress);
    }
  }

  // similar to RampMapper except when the last tile is reached, jump directly to first tile,
  // starting a periodic sequence
  private class LoopMapper implements TileMapper {
    private int numberOfFrames;

    private LoopMapper(int numberOfFrames) {
      this.numberOfFrames = numberOfFrames;
    }

    @Override
    public int tileFor(int frame) {
      int dt = (frame - getStartFrame());
      // The modulo restarts the sequence every numberOfFrames: with 4 tiles over 8 frames, dt 0 to
      // 7 give tiles 0,0,1,1,2,2,3,3, and dt 8 is back on tile 0.
      float progress = (1.0f * (dt % numberOfFrames) / numberOfFrames);
      int totalNumberOfTiles = ((TilesBitmapProvider) getSource()).getTileCount();
      return (int) (totalNumberOfTiles * progress);
    }
  }

  // similar to PingPongMapper except it runs a single period:
  // i.e. after driving to the last tile and back, it stays on the first tile
  private class PingPongOnceMapper implements TileMapper {
    private int numberOfFrames;

    private PingPongOnceMapper(int numberOfFrames) {
      this.numberOfFrames = numberOfFrames;
    }

    @Override
    public int tileFor(int frame) {
      int dt = (frame - getStartFrame());
      // After one period the result is pinned to tile 0; before that it matches PingPongMapper.
      if (dt >= numberOfFrames) {
        // this frame is beyond the single period, stay on the first tile
        return 0;
      }

      float progress = (1.0f * (dt % numberOfFrames) / numberOfFrames);
      int totalNumberOfTiles = ((TilesBitmapProvider) getSource()).getTileCount();
      int iterations = 2 * totalNumberOfTiles - 2;
      int n = (int) (progress * iterations);
      return (n >= totalNumberOfTiles - 1 ? (totalNumberOfTiles - 1 - (n - (totalNumberOfTiles
          - 1))) : n);
    }
  }

  private class PingPongMapper implements TileMapper {
    private int numberOfFrames;

    private PingPongMapper(int numberOfFrames) {
      this.numberOfFrames = numberOfFrames;
    }

    @Override
    public int tileFor(int frame) {
      int dt = (frame - getStartFrame());
      float progress = (1.0f * (dt % numberOfFrames) / numberOfFrames);
      int totalNumberOfTiles = ((TilesBitmapProvider) getSource()).getTileCount();
      // A period has 2*count-2 steps that go up and then back down without repeating the end
      // tiles: with 4 tiles there are 6 steps, and n 0 to 5 give tiles 0,1,2,3,2,1.
      int iterations = 2 * totalNumberOfTiles - 2;
      int n = (int) (progress * iterations);
      return (n >= totalNumberOfTiles - 1 ? (totalNumberOfTiles - 1 - (n - (totalNumberOfTiles
          - 1))) : n);
    }
  }

  private class ScaledArrayMapper implements TileMapper {

    private int[] array;
    private int numberOfFrames;

    public ScaledArrayMapper(int[] array, int numberOfFrames) {
      this.array = array;
      this.numberOfFrames = numberOfFrames;
    }

    @Override
    public int tileFor(int frame) {

      int dt = frame - getStartFrame();
      float progress = (1.0f * (dt % numberOfFrames) / numberOfFrames);

      // Spreads the array entries over one period and repeats: for 3 entries over 30 frames, dt 0
      // to 9 return array[0], 10 to 19 array[1] and 20 to 29 array[2]. The returned values are the
      // entries as they stand, not checked against the tile count.
      int n = (int) (progress * array.length);

      int i = n > (array.length - 1) ? (array.length - 1) : n;
      return array[i];
    }
  }

  private class ArrayMapper implements TileMapper {

    private int[] array;
    private int step;

    public ArrayMapper(int[] array, int length) {
      this.array = array;
      // step is a whole number of frames per entry: a length of 10 with 3 entries gives step 3, so
      // dt 0 to 2 map to array[0], and every dt from 6 on, including past the length, maps to the
      // last entry.
      this.step = length / array.length;
    }

    @Override
    public int tileFor(int frame) {
      int dt = frame - getStartFrame();
      int i = dt / step;
      i = i > (array.length - 1) ? (array.length - 1) : i;
      return array[i];
    }
  }

  private class FrameDurationMapper implements TileMapper {
    private int numberOfFrames;
    private int[] frameDurations;

    private FrameDurationMapper(int numberOfFrames, int[] frameDurations) {
      this.numberOfFrames = numberOfFrames;
      this.frameDurations = frameDurations;
    }

    @Override
    public int tileFor(int frame) {
      int totalNumberOfTiles = ((TilesBitmapProvider) getSource()).getTileCount();

      String msg =
          "Timing mismatch for object: "
              + getSource().getKey()
              + ". Number of tiles = "
              + totalNumberOfTiles
              + ", but number of frameDurations is: "
              + frameDurations.length;

      // Walks the running total of durations within the period: with durations {2,3} and
      // numberOfFrames 5, steps 0 to 1 give tile 0 and 2 to 4 give tile 1. A step past the sum of
      // all durations falls back to the source's last tile.
      int step = (frame - getStartFrame()) % numberOfFrames;
      int totalFrames = 0;
      for (int i = 0; i < frameDurations.length; i++) {
        totalFrames += frameDurations[i];
        if (step < totalFrames) {
          return i;
        }
      }
      return totalNumberOfTiles - 1;
    }
  }

  private final TileMapper DEFAULT;
  private TileMapper mapper;

  private TileIndexer(TilesBitmapProvider tilesBitmapProvider, int start, int end) {
    super(tilesBitmapProvider, start, end);
    DEFAULT = new TileMapper() {

      @Override
      public int tileFor(int frame) {
        // With 10 tiles over a 40-frame duration, frame start+20 gives tile 5; the min keeps
        // frames at or past the end on tile 9.
        float progress = (1.0f * (frame - getStartFrame()) / getDuration());
        int i =
            ((TilesBitmapProvider) getSource()).getTileCount();
        return Math.min((int) (i * progress), i - 1);
      }
    };

    mapper = DEFAULT;
  }

  public static TileIndexer create(
      TilesBitmapProvider tilesBitmapProvider, int startFrame, int duration) {
    // The end frame is startFrame plus duration, the same as in VideoObject.create.
    TileIndexer tileIndexer = new TileIndexer(tilesBitmapProvider, startFrame, duration + startFrame);
    tileIndexer.markReady();
    return tileIndexer;
  }

  int getTileIndex(int frame) {
    return mapper.tileFor(frame);
  }

  public void setLoopMapper(int frameDuration) {
    mapper = new LoopMapper(frameDuration);
  }

  public void setRampMapper(int frameDuration) {
    mapper = new RampMapper(frameDuration);
  }

  public void setScaledArrayMapper(int[] numberOfLoops, int frameDuration) {
    mapper = new ScaledArrayMapper(numberOfLoops, frameDuration);
  }

  public void setArrayMapper(int[] tileIndex, int duration) {
    mapper = new ArrayMapper(tileIndex, duration);
  }

  public void setPingPongMapper(int frameDuration) {
    mapper = new PingPongMapper(frameDuration);
  }

  public void setPingPongOnceMapper(int frameDuration) {
    mapper = new PingPongOnceMapper(frameDuration);
  }

  public void setFrameDurationMapper(int frameDuration, int[] frameDurations) {
    mapper = new FrameDurationMapper(frameDuration, frameDurations);
  }

}
