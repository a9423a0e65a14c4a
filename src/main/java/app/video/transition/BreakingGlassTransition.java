/*
 * Shatters the outgoing slide into falling glass shards. A radial crack pattern is built once in a
 * static list. Then each shard gets a clone of the previous layer, masked by the shard path and
 * optionally overlaid with a white outline bitmap. Each clone waits a random delay, then tilts and
 * falls with acceleration while a breaking-glass sound is queued at the start frame. The outgoing
 * slide freezes first and the incoming slide moves at once.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;

import canvas.effects.EffectBuilder;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.SoundEffect;

import geometry.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BreakingGlassTransition extends Transition {
  public static BreakingGlassTransition INSTANCE = new BreakingGlassTransition();
  /**
   * Shared by all pieces, so the fall speeds up over its maxPieceDelay window.
   */
  private static final Interpolator accelerator = new AccelerateInterpolator(1.5f);

  /**
   * Unit-square Path objects, filled on the first buildShards call and reused by every later
   * apply, so the random crack layout is fixed for the process lifetime.
   */
  private static List shards;
  private Matrix matrix;
  /**
   * White, mostly opaque 4-pixel stroke that draws each shard's edge on its texture.
   */
  private Paint shardLinesPaint;

  private BreakingGlassTransition() {
    super("bg", EffectResources.BREAKING_GLASS_TRANSITION_ID);
    matrix = new Matrix();
    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_IMMEDIATELY);

    this.shardLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.shardLinesPaint.setStyle(Paint.Style.STROKE);
    this.shardLinesPaint.setColor(0xffffffff);
    this.shardLinesPaint.setAlpha(230);
    this.shardLinesPaint.setStrokeWidth(4);
  }

  /**
   * Takes x,y pairs in unit-square coordinates and closes them into one polygon appended to
   * shards; a trailing odd value would be ignored by the loop bound.
   */
  private void addShard(float ... pp) {
    Path path = new Path();

    assert(pp.length % 2 == 0);
    path.moveTo(pp[0], pp[1]);
    for (int i = 2; i < pp.length - 1; i += 2) {
      path.lineTo(pp[i], pp[i + 1]);
    }
    path.close();

    shards.add(path);
  }
  
  private VideoObject renderShardTexture(VideoTimeline vt,
                                         Path shardPath,
                                         float w,
                                         int startMs,
                                         int durationMs) {
    // Copied because the transform below would otherwise rescale the cached unit-square path.
    Path shardPathCopy = new Path(shardPath);

    final int SHARD_BITMAP_WIDTH = 16 * 24;
    Bitmap shardBitmap = Bitmap.createBitmap(
        SHARD_BITMAP_WIDTH,
        (int)(SHARD_BITMAP_WIDTH / w),
        Bitmap.Config.ARGB_8888);
    Canvas shardCanvas = new Canvas(shardBitmap);
    int bitmapWidth = shardCanvas.getWidth();
    int bitmapHeight = shardCanvas.getHeight();
    matrix.reset();
    // Maps the unit square onto the whole bitmap, so the outline lines up with the mask built from
    // the same path.
    matrix.postScale(bitmapWidth, bitmapHeight);
    shardPathCopy.transform(matrix);

    shardCanvas.drawPath(shardPathCopy, shardLinesPaint);

    return vt.addBitmapClip(shardBitmap, startMs, durationMs);
  }
  
  private int scaleDuration(int duration) {
    return Math.min(1600, (int)(duration * 0.5f)); 
  }

  /**
   * Locks on the instance but fills a static list; the null check makes later calls return at
   * once.
   */
  private void buildShards(final Random rand) {
    synchronized(this) {
      if (shards != null) {
        return;
      }
      shards = new ArrayList();

      // Points lie on the unit square's border, addressed by a position along its
      // perimeter: 0..1 top, 1..2 right, 2..3 bottom, 3..4 left.
      float oldP1 = 0;
      float oldP2 = 0;
      // The shared inner point where every crack meets, kept between 0.35 and 0.65 on both axes.
      float p3 = 0.35f + 0.3f * rand.nextFloat();
      float p4 = 0.35f + 0.3f * rand.nextFloat();
      float p5 = 0;
      float perimeter = 4;
      while (p5 < perimeter) {
        // Each step advances 0.2 to 0.7 along the perimeter and is clamped to 4, which maps back
        // to (0,0) and closes the ring. Because a step is below 1, no edge is skipped.
        p5 = Math.min(4, p5 + 0.5f * rand.nextFloat() + 0.2f);
        float p6;
        float p7;
        // (p8, p9) is the corner passed since the previous point, or the current point again
        float p8;
        float p9;
        if (p5 < 1) {
          p6 = p5;
          p7 = 0;
          p8 = p5;
          p9 = 0;
        } else if (p5 < 2) {
          p6 = 1;
          p7 = p5 - 1;
          p8 = 1;
          // If the previous point was still on the top edge, the shard must include corner (1,0),
          // or its polygon would cut off that corner. The same test on the next edges adds (1,1)
          // and (0,1).
          p9 = oldP1 < 1 ? 0 : p7;
        } else if (p5 < 3) {
          p6 = 1 - (p5 - 2);
          p7 = 1;
          p8 = oldP2 < 1 ? 1 : p6;
          p9 = 1;
        } else {
          p6 = 0;
          p7 = 1 - (p5 - 3);
          p8 = 0;
          p9 = oldP1 > 0 ? 1 : p7;
        }

        // Each shard is previous border point, centre, current border point, then corner. For
        // example, previous (0.8,0) and current (1,0.3) give the quad (0.8,0), centre, (1,0.3),
        // (1,0).
        addShard(
            oldP1, oldP2,
            p3, p4,
            p6, p7,
            p8, p9);

        oldP1 = p6;
        oldP2 = p7;
      }
    }
  }



  @Override
  public void apply(Context context,
                    VideoTimeline vt,
                    TimelineLayer previousLayer,
                    TimelineLayer currentLayer,
                    int duration,
                    int color,
                    final Random random) {
    float w = currentLayer.getPreferredSize(context);

    // Runs before the null check, so even the first slide fills the shard cache from its random
    // source.
    buildShards(random);
    if (previousLayer == null) {
      return;
    }

    int fromF = currentLayer.getStartFrame();
    int transDuration = scaleDuration(duration);
    // random.nextInt needs a positive bound here, so slide durations under 4 ms would throw.
    int maxPieceDelay = transDuration / 2;
    
    SoundEffect glassSound = SoundEffect.BREAKING_GLASS;
    vt.addText(
        glassSound.getCode(),
        fromF,
        glassSound.getDurationMs(),
        AppStoragePaths.getSoundFile(context, glassSound.getFileName()),
        glassSound.getVolume());
    RectF tempBb = new RectF();

    final boolean renderShardTextures =
      AppInfo.getAvailableMemory() >= 384 * 384 * 4 * 10 * shards.size();
    for (Object object : shards) {
      Path p = (Path)object;

      // Random start frame of this piece's fall, within the first half of the transition.
      int pieceDelay = fromF + random.nextInt(maxPieceDelay);
      
      TimelineLayer cloned = previousLayer.cloneWithRange(fromF, transDuration);

      vt.addClip(cloned);

      if (renderShardTextures) {
        VideoObject shardTexture = renderShardTexture(vt, p, w, fromF, transDuration);
        cloned.addChild(shardTexture);
      }

      vt.setMask(cloned, EffectBuilder.createPathVideo(p, duration), currentLayer.getStartFrame());

      Point2 currentPos = cloned.getPositionAt(fromF);
      float cx = currentPos.x;
      float cy = currentPos.y;

      // Fall target above or below the frame, scaled by the inverse of the preferred size.
      float fy = -2.5f / w;
      
      cloned.setPositionBounds(cx, cy, cx, fy);


      // Holds the piece in place until its delay, then reaches fy over maxPieceDelay using the
      // accelerator.
      cloned.animatePosition(pieceDelay, cx, cy);
      cloned.animatePosition(pieceDelay + maxPieceDelay, cx, fy, accelerator);

      p.computeBounds(tempBb, false);

      // Shard centre relative to the middle of the unit square, used as the pivot for its spin.
      float centerX = tempBb.centerX() - 0.5f;
      float centerY = tempBb.centerY() - 0.5f;
      // A small initial tilt between -3 and 2 degrees, held until the piece starts falling.
      int initialRotZ = random.nextInt(6) - 3;
      cloned.animateRotationZAround(initialRotZ, random.nextInt(90) - 45, centerX, centerY, null);
      cloned.animateRotationZ(pieceDelay, initialRotZ);
      
      // Tips each piece back by up to 89 degrees in depth, settling back to 0 at its delay.
      cloned.setRotationXOffset(0, -random.nextInt(90));
      cloned.animateRotationX(pieceDelay, 0);
    }
  }

  @Override
  public int getDuration(int slideDurationMs) {
    // Reports no duration or prelude whatever the slide length.
    return 0;
  }

  @Override
  public int getPreludeDuration(int slideDurationMs) {
    return 0;
  }
}
