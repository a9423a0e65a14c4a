/*
 * Burns from one clip to the next with a seeded fire simulation. A FireState spreads heat over a
 * grid and records NUM_FRAMES frames side by side in two wide strips: an ALPHA_8 mask and an ARGB
 * fire overlay. FireExitingOverlay and FireEnteringOverlay share one FireState; whichever is
 * initialised first runs the simulation, later calls reuse it, and the strips are dropped only
 * after both are released. apply masks either a copy of the exiting clip, burning holes in it, or
 * the entering clip itself when there is no exiting clip. It then lays the overlay over that span
 * and adds a sound cue.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.ids.EffectResources;
import com.ixneren.common.android.AppStoragePaths;
import android.graphics.Point;
import com.ixneren.common.android.video.MaskTrack;
import com.ixneren.common.android.video.TiledBitmapSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SoundEffect;
import canvas.effects.Alpha8Effect;
import canvas.effects.ArgbEffect;
import canvas.effects.EffectBuilder;
import geometry.FloatMath;
import geometry.Interpolation;
import geometry.Point2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class FireTransition extends Transition {

  public static FireTransition INSTANCE = new FireTransition();

  private FireTransition() {
    super("fire", EffectResources.transitionFire);

    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  @Override
  public void apply(Context context, final VideoTimeline videoTimeline, final TimelineLayer exitingMediaClip, final TimelineLayer enteringMediaClip, final int slowDown, final int aspectRatioIndex, final Random rand) {
    int fireSnippetDuration = durationFor(slowDown);
    // With no exiting clip the mask reveals the entering clip where it burns; otherwise it cuts
    // holes in a copy of the exiting clip.
    FireState fireState = new FireState(NUM_FRAMES, rand, exitingMediaClip == null ? FireState.FireMode.CLIP_ENTERING_OBJECT : FireState.FireMode.HOLE_IN_EXITING_OBJECT);

    SoundEffect fireSoundEffect = SoundEffect.FLAME_ARROW;
    // The sound effect is added through addText with its code, length, file and volume, starting
    // with the entering clip.
    videoTimeline.addText(fireSoundEffect.getCode(), enteringMediaClip.getStartFrame(), fireSoundEffect.getDurationMs(), AppStoragePaths.getSoundFile(context, fireSoundEffect.getFileName()), fireSoundEffect.getVolume());

    TimelineLayer clipTrack = null;
    if (exitingMediaClip == null) {
      int fireOverlayWidth = 512;
      int fireOverlayHeight = 512;
      TiledBitmapSource mask = EffectBuilder.renderEffect(NUM_FRAMES, new FireExitingOverlay(fireState), fireOverlayWidth, fireOverlayHeight, enteringMediaClip.getPreferredSize(context));

      MaskTrack maskTrack = new MaskTrack(fireSnippetDuration, mask);
      enteringMediaClip.addEffect(maskTrack, enteringMediaClip.getStartFrame());
    } else {
      // Copy of the exiting clip covering the burn, beginning at the entering clip's first frame.
      clipTrack = exitingMediaClip.cloneWithRange(enteringMediaClip.getStartFrame(), fireSnippetDuration);
      videoTimeline.addClip(clipTrack);

      int fireOverlayWidth = 512;
      int fireOverlayHeight = 512;
      TiledBitmapSource mask = EffectBuilder.renderEffect(NUM_FRAMES, new FireExitingOverlay(fireState), fireOverlayWidth, fireOverlayHeight, enteringMediaClip.getPreferredSize(context));

      clipTrack.addEffect(new MaskTrack(fireSnippetDuration, mask), enteringMediaClip.getStartFrame());
    }

    int fireOverlayWidth = 512;
    int fireOverlayHeight = 512;
    TiledBitmapSource source = EffectBuilder.renderEffect(NUM_FRAMES, new FireEnteringOverlay(fireState), fireOverlayWidth, fireOverlayHeight, enteringMediaClip.getPreferredSize(context));

    Point2 position;
    TimelineLayer overlayTrackItem = videoTimeline.addImageClip(source, enteringMediaClip.getStartFrame(), fireSnippetDuration);
    if (exitingMediaClip == null) {
      overlayTrackItem.setScaleX(1f);
    } else {
      // The overlay takes the copy's scale and position at its first frame so the flames line up
      // with the holes.
      overlayTrackItem.setScaleX(clipTrack.getScaleXAt(clipTrack.getStartFrame()));
      position = clipTrack.getPositionAt(clipTrack.getStartFrame());
      overlayTrackItem.setPosition(position.x, position.y);
    }
  }

  @Override
  public int getDuration(int slowdown) {
    return durationFor(slowdown);
  }

  @Override
  public int getPreludeDuration(int slowdown) {
    // No prelude: the whole burn starts at the entering clip's first frame.
    return 0;
  }

  public int durationFor(int slowdown) {
    // 40% of the slowdown, capped at 2000: 3000 gives 1200.
    return FloatMath.min(2000, (int) (0.4f * slowdown));
  }

  private static class FireState {
    private static final int[] NEIGHBOR_DX = {-1, 0, 1, 0};
    private static final int[] NEIGHBOR_DY = {0, -1, 0, 1};
    private static final int[] PALETTE = {
        0xFF220300,
        0xFF350501,
        0xFF450901,
        0xFF5F1202,
        0xFF781A00,
        0xFF962B00,
        0xFFB44702,
        0xFFE36609,
        0xFFFF8F0E,
        0xFFFAAE34,
        0xFFFEC254,
        0xFFFCD878,
        0xFFFFEA8F,
        0xFFFFFCBB,
        0xFFFFFFDD
    };

    /**
     * Drawn once from the caller's Random. prepare reseeds from it, so a rebuild after reset
     * replays the same fire.
     */
    int seed;
    private Random random;
    private Bitmap maskBitmap;
    private Bitmap overlayBitmap;
    private int frames;
    private int lastLevel = -1;
    /**
     * grid[x][y] holds heat: 0 is unburnt, 1 to 99 is burning, and 100 is burnt out.
     */
    private int[][] grid;
    private int width;
    private int height;
    private FireMode mode;
    private int spreadsPerStep;
    /**
     * Burning cells as Points; only these are heated and painted.
     */
    private Set activeCells = new HashSet();
    /**
     * Set when either effect starts or draws and cleared on its release; reset happens only once
     * both are false.
     */
    private boolean exitingActive = false;
    private boolean enteringActive = false;

    FireState(int frames, Random rand, FireMode mode) {
      this.frames = frames;
      seed = rand.nextInt();
      this.mode = mode;
    }

    private void spread(Bitmap masks, Bitmap fireOverlay) {
      Set newCells = new HashSet();
      Set burntOut = new HashSet();
      Iterator iterator = activeCells.iterator();
      while (iterator.hasNext()) {
        Point p = (Point) iterator.next();
        int x = p.x;
        int y = p.y;

        // Each step adds 5 to 11 heat to every active cell.
        int heat = (int) (random.nextFloat() * 7.0f) + 5;
        int currentHeat = grid[x][y];
        int newHeat = currentHeat + heat;
        // At 100 the cell is burnt out: its overlay pixel clears and it leaves the active set
        // after this pass.
        if (newHeat >= 100) {
          grid[x][y] = 100;
          burntOut.add(p);
          fireOverlay.setPixel(x, y, Color.TRANSPARENT);
          continue;
        } else {
          grid[x][y] = newHeat;

          // Only the step that crosses 40 touches the mask. Transparent punches a hole in hole
          // mode, and green marks an opaque pixel in clip mode.
          if (newHeat >= 40 && currentHeat < 40) {
            if (mode == FireState.FireMode.HOLE_IN_EXITING_OBJECT) {
              masks.setPixel(x, y, Color.TRANSPARENT);
            } else {
              masks.setPixel(x, y, Color.GREEN);
            }
          }

          for (int i = 0; i < NEIGHBOR_DX.length; i++) {
            int neighborX = x + NEIGHBOR_DX[i];
            int neighborY = y + NEIGHBOR_DY[i];
            if (neighborX < 0 || neighborY < 0 || neighborX >= width || neighborY >= height) {
              continue;
            }

            // Only unburnt neighbours can catch, each with chance 0.5; heat 1 marks them so they
            // are not added twice.
            if (grid[neighborX][neighborY] == 0) {
              if (random.nextFloat() < 0.5f) {
                grid[neighborX][neighborY] = 1;
                newCells.add(new Point(neighborX, neighborY));
              }
            }
          }
        }
      }

      // Changes are applied after the loop so the set is not modified while it is being iterated.
      activeCells.addAll(newCells);
      activeCells.removeAll(burntOut);
    }

    private void paintFrame(int level, Bitmap mask, Bitmap fireOverlay) {
      // Levels must rise. A repeated or earlier level leaves the bitmaps unchanged, and a jump of
      // several levels runs the matching number of spreads.
      if (level <= lastLevel) {
        return;
      }

      int delta = level - lastLevel;
      lastLevel = level;

      for (int i = 0; i < spreadsPerStep * delta; i++) {
        spread(mask, fireOverlay);
      }

      Iterator iterator = activeCells.iterator();
      while (iterator.hasNext()) {
        Point p = (Point) iterator.next();
        int x = p.x;
        int y = p.y;
        int heat = grid[x][y];
        // Colour by heat. Up to 15 gives a dark tone fading in from alpha 60 to 255, and up to 40
        // gives the same tone opaque. From 41 to 70 palette entries rise to the brightest at 55
        // and fall back, and above 70 the dark tone fades out from 255 to 30.
        if (heat <= 15) {
          float alpha = Interpolation.remap(0, 15, heat, 60, 255);
          fireOverlay.setPixel(x, y, (Math.max(0, Math.min(255, (int) alpha)) << 24) | 0x290302);
        } else if (heat <= 40) {
          fireOverlay.setPixel(x, y, 0xFF290302);
        } else if (heat > 70) {
          float alpha = Interpolation.remap(70, 100, heat, 255, 30);
          fireOverlay.setPixel(x, y, (Math.max(0, Math.min(255, (int) alpha)) << 24) | 0x290302);
        } else {
          float t;
          if (heat <= 55) {
            t = Interpolation.remap(40, 55, heat, 0, 1);
          } else {
            t = Interpolation.remap(55, 70, heat, 1, 0);
          }

          // t × 15 is clamped, so t = 1 picks the last of the 15 entries instead of running past
          // the end.
          int index = Math.max(0, (int) (t * PALETTE.length));
          int color = PALETTE[Math.min(PALETTE.length - 1, index)];
          fireOverlay.setPixel(x, y, color);
        }
      }
    }

    private synchronized void prepare(int width, int height) {
      // Synchronized and runs once: the first of the two effects to start builds both strips, and
      // later calls return at once.
      if (maskBitmap != null) {
        return;
      }

      this.width = width;
      this.height = height;

      Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      if (mode == FireMode.HOLE_IN_EXITING_OBJECT) {
        // In hole mode the mask starts fully opaque and burning cells clear it; in clip mode it
        // starts transparent.
        mask.eraseColor(Color.GREEN);
      }

      Bitmap fireOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

      // Each strip holds all frames side by side, with frame i at x = i × width.
      maskBitmap = Bitmap.createBitmap(frames * width, height, Bitmap.Config.ALPHA_8);
      Canvas maskCanvas = new Canvas(maskBitmap);

      overlayBitmap = Bitmap.createBitmap(frames * width, height, Bitmap.Config.ARGB_8888);
      Canvas overlayCanvas = new Canvas(overlayBitmap);

      grid = new int[width][height];

      // The spread count comes from the larger side: 512 × 512 gives round(523.8) = 524, and
      // round(524 × 1.5 / 30) = 26 spreads per frame.
      int interestRating = FloatMath.roundAwayFromZero(Math.max(width, height) + 11.764706f);
      spreadsPerStep = FloatMath.roundAwayFromZero(interestRating * 1.5f / frames);

      random = new Random(seed);
      // The ignition point is a random cell from the seeded generator.
      ignite((int) (random.nextFloat() * width), (int) (random.nextFloat() * height));
      for (int frame = 0; frame < frames; frame++) {
        // mask and fireOverlay accumulate over frames, so each copy into the strips is a snapshot
        // taken after that frame's spreads.
        paintFrame(frame, mask, fireOverlay);

        float x = width * frame;
        maskCanvas.drawBitmap(mask, x, 0, null);
        overlayCanvas.drawBitmap(fireOverlay, x, 0, null);
      }
    }

    /**
     * The strips survive until the other side is also inactive, so one release cannot drop data
     * the other effect still draws.
     */
    private synchronized void releaseExiting() {
      if (exitingActive) {
        exitingActive = false;
        if (!enteringActive) {
          reset();
        }
      }
    }

    private void reset() {
      maskBitmap = null;
      overlayBitmap = null;
      lastLevel = -1;
      grid = null;
      activeCells.clear();
    }

    private synchronized void releaseEntering() {
      if (enteringActive) {
        enteringActive = false;
        if (!exitingActive) {
          reset();
        }
      }
    }

    public void ignite(int x, int y) {
      grid[x][y] = 1;
      activeCells.add(new Point(x, y));
    }

    void drawExiting(Canvas c, int time) {
      exitingActive = true;
      // Shifting left by time × width puts frame time at the canvas origin; prepare must have run
      // first.
      c.drawBitmap(maskBitmap, -time * width, 0, null);
    }

    void drawEntering(Canvas c, int time) {
      enteringActive = true;
      c.drawBitmap(overlayBitmap, -time * width, 0, null);
    }

    void startExiting(int width, int height) {
      exitingActive = true;
      prepare(width, height);
    }

    void startEntering(int width, int height) {
      enteringActive = true;
      prepare(width, height);
    }

    enum FireMode {
      HOLE_IN_EXITING_OBJECT,
      CLIP_ENTERING_OBJECT
    }
  }

  private static class FireExitingOverlay extends Alpha8Effect {
    private FireState state;

    public FireExitingOverlay(FireState state) {
      this.state = state;
    }

    @Override
    public void draw(Context context, final Canvas c, final int frame, final int totalFrames) {
      state.drawExiting(c, frame);
    }

    @Override
    public String getName() {
      return String.valueOf(hashCode());
    }

    @Override
    public void init(final Context context, final int totalFrames, final int outputWidth, final int outputHeight) {
      state.startExiting(outputWidth, outputHeight);
    }

    @Override
    public void release() {
      state.releaseExiting();
    }
  }

  private static class FireEnteringOverlay extends ArgbEffect {
    private FireState state;

    public FireEnteringOverlay(FireState state) {
      this.state = state;
    }

    @Override
    public void draw(Context context, final Canvas c, final int frame, final int totalFrames) {
      state.drawEntering(c, frame);
    }

    @Override
    public void init(final Context context, final int totalFrames, final int outputWidth, final int outputHeight) {
      state.startEntering(outputWidth, outputHeight);
    }

    @Override
    public void release() {
      state.releaseEntering();
    }
  }

  /**
   * Frame count for both the simulation and the rendered effects.
   */
  private static final int NUM_FRAMES = 30;
}
