/*
 * Renders the title into a bitmap and breaks it apart. drawPreview cuts the text at a middle row
 * and scatters dots below the cut. addAnimatedLayer places a text clip, a collapsing movie clip, a
 * colour clip and a particle image clip on the timeline. Every path runs computeTextLayout before
 * rendering or scaling, so font size, bitmap size and computeScale's width fraction agree.
 * ParticleRenderer repeats the same centring in init and samples the drawn pixels. On each tick it
 * spawns particles from rows swept from bottom to top, then moves, fades and draws them.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.video.TileIndexer;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import canvas.effects.ArgbEffect;
import canvas.effects.EffectBuilder;

import app.imaging.LoadError;

import geometry.FloatMath;
import geometry.Interpolation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

class DisintegrateEffect extends SlideEffect {

  public DisintegrateEffect(int id) {
    super("disintegrate", id);
  }

  private static class TextMetrics {
    private int width;
    private int height;
    private float fontSize;
  }

  /**
   * Measures at a reference size of 30 and scales uniformly so the block fits 90% of the width and
   * 90% of width/aspectRatio in height. It then pads the bitmap 8% wider and 5% taller. Example:
   * width 1000, aspectRatio 2, a widest line of 200 and two lines (height 60) give scales 4.5 and
   * 7.5. The smaller one wins, so fontSize is 135 and the bitmap is 972 by 283.
   */
  private TextMetrics computeTextLayout(Context context, EffectContext params, float aspectRatio, int width) {
    String[] lines = splitLines(params.getTitle());
    Paint textPaint = createEffectPaint(context, params, 30);

    float textWidth = 0;
    for (String line : lines) {
      textWidth = Math.max(textWidth, TextLayout.measureText(line, textPaint));
    }

    float textHeight = lines.length * 30f;

    float maxTextWidth = 0.9f * width;
    float scale = Math.min(maxTextWidth / textWidth, (maxTextWidth / aspectRatio) / textHeight);

    TextMetrics metrics = new TextMetrics();
    metrics.fontSize = 30f * scale;
    metrics.width = (int)(textWidth * scale * 1.08f);
    metrics.height = (int)(textHeight * scale * 1.05f);
    return metrics;
  }

  // Fraction of the target width the text block covers, shrunk when the block would be too tall.
  private static float computeScale(float aspectRatio, TextMetrics metrics) {
    // v starts at 0.8 for landscape or square targets and 0.9 for portrait ones. aspectRatioAdj is
    // the block's height in target-width units when it is drawn v wide, and r is 80% of the target
    // height in those units. Example: aspectRatio 2 and a 500 by 500 block give v 0.8, r 0.4 and
    // adj 0.8, so v shrinks to 0.4 and the block fills 80% of the height.
    float v = aspectRatio>=1.0f?0.8f:0.9f;
    float r = 1.0f/aspectRatio;
    float aspectRatioAdj = v/metrics.width*metrics.height;
    r*=0.8f;
    if (r<aspectRatioAdj) {
      v = v * (r/aspectRatioAdj);
    }
    return v;
  }

  /**
   * Takes font size and bitmap size from metrics, so the metrics must come from computeTextLayout
   * for the same params.
   */
  private Bitmap renderText(Context context, EffectContext params, TextMetrics metrics) {
    Paint textPaint = createEffectPaint(context, params, metrics.fontSize);

    String[] lines = splitLines(params.getTitle());
    float textWidth = 0;
    for (String line : lines) {
      textWidth = Math.max(textWidth, TextLayout.measureText(line, textPaint));
    }

    Bitmap tmpBitmap = createBitmap(metrics.width, metrics.height);
    Canvas c = new Canvas(tmpBitmap);

    float textBlockBoundTop = 0;
    float textBlockBoundHeight = metrics.height;

    // Starts from the baseline that centres one line and lifts it by half the extra lines' height.
    // With one font-size step per line, the whole block is then centred vertically, and each line
    // is centred horizontally.
    float y = TextLayout.getTextY(textBlockBoundTop, textBlockBoundTop +textBlockBoundHeight, TextLayout.VerticalAlign.CENTER, textPaint) - (lines.length-1)*0.5f*metrics.fontSize;
    for (String line : lines) {
      float x = TextLayout.getTextX(0, metrics.width, TextLayout.HorizontalAlign.CENTER, textPaint, line);
      c.drawText(line, x, y, textPaint);
      y += metrics.fontSize;
    }
    return tmpBitmap;
  }

  @Override
  public void drawPreview(Context context, Canvas canvas, EffectContext params) {
    float aspectRatio = canvas.getWidth() / (float)canvas.getHeight();
    TextMetrics metrics = computeTextLayout(context, params, aspectRatio, canvas.getWidth());

    Bitmap tmpBitmap = renderText(context, params, metrics);

    int w = tmpBitmap.getWidth();
    int h = tmpBitmap.getHeight();

    String[] lines = splitLines(params.getTitle());

    // With an odd line count the middle row lies inside the middle line. With an even count it
    // falls between lines, so the cut moves up half a line. Example: h 283 with two lines gives
    // 141 minus 70, which is row 71.
    int disintegrateYStart = h/2;
    if (lines.length%2==0) {
      disintegrateYStart-=h/lines.length/2;
    }
    Paint clearPaint = new Paint();
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    Canvas tmpCanvas = new Canvas(tmpBitmap);
    // Clearing starts one row below the cut, so the cut row keeps its pixels for the getPixels
    // read that follows.
    tmpCanvas.drawRect(0, disintegrateYStart+1, w, h, clearPaint);

    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(getColor(params));
    int[] array = new int[tmpBitmap.getWidth()];
    // Any non-zero ARGB value in this row counts as text.
    tmpBitmap.getPixels(array, 0, w, 0, disintegrateYStart, w, 1);

    Random random = params.getRandom();

    // Scatter dots below the cut line where the text row had pixels
    for (int x=0; x< tmpBitmap.getWidth(); x++) {
      boolean wasText = array[x] != 0;
      // About 30% of text columns get a dot of radius 6. Each dot is shifted up to 12 px sideways
      // and 6 to 72 px below the cut, with alpha 160 to 255. The random source comes from params.
      if (wasText && random.nextFloat()<0.3f) {
        float dx = Interpolation.remap(0, 1, random.nextFloat(), -12, 12);
        float dy = Interpolation.remap(0, 1, random.nextFloat(), 6, 72);
        int alpha = (int)Interpolation.remap(0, 1, random.nextFloat(), 160, 255);
        p.setAlpha(alpha);
        tmpCanvas.drawCircle(x+dx, disintegrateYStart + dy, 6, p);
      }
    }

    float scale = computeScale(aspectRatio, metrics);
    Matrix m = new Matrix();
    // Centres the bitmap on the origin, scales it so its width is scale times the canvas width,
    // then moves it to the canvas centre.
    m.postTranslate(-w/2, -h/2);
    float canvasScale = scale/tmpBitmap.getWidth()*canvas.getWidth();
    m.postScale(canvasScale, canvasScale);
    m.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);

    canvas.drawBitmap(tmpBitmap, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
  }

  @Override
  public void addAnimatedLayer(Context context, VideoTimeline timeline, int startFrame, int durationFrames, final EffectContext params) {

    float aspectRatio = timeline.getAspectRatio();
    // This layout, made for 80% of the maximum texture size, supplies the scale factors and the
    // reported aspect ratio. The bitmap itself is laid out again at load time for 80% of the
    // requested maxWidth.
    TextMetrics metrics = computeTextLayout(context, params, aspectRatio, (int)(0.8f * getMaxTextureSize()));
    MediaSource mediaSource = new MediaSource() {
      private Bitmap bitmap;
      @Override
      public Bitmap getBitmap() {
        return bitmap;
      }

      @Override
      public String getKey() {
        // Ties the key to this anonymous source instance's hash code.
        return String.valueOf(hashCode());
      }

      @Override
      public boolean isLoaded() {
        return bitmap!=null;
      }

      @Override
      public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
        // Renders once and caches the result. An OutOfMemoryError is recorded through setError and
        // leaves bitmap null, so null is returned and the next call tries again.
        if (bitmap==null) {
          try {
            TextMetrics metrics = computeTextLayout(context, params, aspectRatio, (int)(0.8f * maxWidth));
            bitmap = renderText(context, params, metrics);
          } catch (OutOfMemoryError e) {
            setError(LoadError.OUT_OF_MEMORY);
          }
        }
        return bitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        return metrics.width/(float)metrics.height;
      }

      @Override
      public void release(Context context) {
        // Dropping the bitmap makes isLoaded false, so the next loadBitmap renders again.
        bitmap = null;
      }
    };

    float scale = computeScale(aspectRatio, metrics);

    // content1Scale is the text block's height as a fraction of the target width.
    float content1Scale = scale /metrics.width*metrics.height;

    // Example: 3000 frames give a drop of 2000, a still phase of 1000 and a disintegrate span of
    // 1600. 1000 frames give 750, 250 and 600.
    int dropDurationFrames = (int) FloatMath.min(0.75f*durationFrames, 2000);

    int stagnantTime = FloatMath.min(durationFrames - dropDurationFrames, 4000);

    int disintegrateTime = (int)(0.8f * dropDurationFrames);

    int disintegrateStartFrame = startFrame + stagnantTime;

    // The movie clip starts at the disintegrate frame with vertical scale
    // 2*content1Scale*aspectRatio and collapses to zero across the disintegrate span. It is offset
    // vertically by content1Scale.
    TimelineLayer layer = timeline.addMovieClipAtEnd(disintegrateStartFrame, disintegrateTime);
    layer.setScaleX(1.0f);
    layer.animateScaleY(disintegrateStartFrame, 2*content1Scale*aspectRatio);
    layer.animateScaleY(disintegrateStartFrame+disintegrateTime, 0.0f);
    layer.setPosition(0, content1Scale);

    // The text clip lasts until the disintegrate span ends and is drawn at the width fraction from
    // computeScale.
    layer = timeline.addSourceClip(mediaSource, startFrame, stagnantTime + disintegrateTime);
    layer.setScaleX(scale);

    // The colour clip and the particle clip both run to the end of the drop, which is 20% of the
    // drop past the end of the text clip.
    timeline.addColorClipAtEnd(startFrame, stagnantTime + dropDurationFrames);
    TileIndexer effectLayer = timeline.addImageClip(EffectBuilder.renderEffect(40, new ParticleRenderer(params), 1024, 1024, aspectRatio), disintegrateStartFrame, dropDurationFrames);
    effectLayer.setScaleX(1.0f);
    // The particle clip is marked ready only after its scale is set.
    effectLayer.markReady();
  }

  private class ParticleRenderer extends ArgbEffect {

    private int width;
    private int particleSize;
    private int color;
    private Paint paint;
    private float minRadius;
    private float maxRadius;

    private List particles = new ArrayList();
    /**
     * px holds the full-frame text pixels, row-major with width pixels per row; draw reads it to
     * decide where particles spawn. top and bottom bound the rows of the drawn text block.
     */
    private int[] px;
    private int top;
    private int bottom;
    /**
     * startFrame is the tick at which spawning stops, and durationFrames is each particle's
     * lifetime; init sets both from the effect length.
     */
    private int startFrame;
    private int durationFrames;
    private Random random;
    private int highlightColor;

    ParticleRenderer(EffectContext params) {
      this.params = params;
    }
    private EffectContext params;

    @Override
    public void draw(Context context, Canvas canvas, int tick, int fps) {
      // Iterating backward keeps indexes valid while particles older than durationFrames are
      // removed.
      for (int i = particles.size() - 1; i >= 0; i--) {
        Particle particle = (Particle) particles.get(i);
        int age = tick - particle.frame;

        if (age > durationFrames) {
          particles.remove(i);
        }
      }

      for (Iterator iterator = particles.iterator(); iterator.hasNext(); ) {
        Particle particle = (Particle) iterator.next();
        // Gravity adds 0.2% of particleSize to each particle's downward speed per tick.
        particle.vy += particleSize*0.002f;
      }

      for (Iterator iterator = particles.iterator(); iterator.hasNext(); ) {
        Particle p = (Particle) iterator.next();
        p.x += p.vx;
        p.y += p.vy;
        // Alpha falls linearly from 1 at spawn to 0.1 at the end of the lifetime and is clamped at
        // 0.1 after that.
        p.alpha = Interpolation.remap(0, durationFrames, tick - p.frame, 1, 0.1f);
        p.alpha = Interpolation.clamp(p.alpha, 0.1f, 1);
      }

      // Spawn particles from the text rows swept since the previous tick
      if (tick < startFrame) {
        // t1 is the row reached at this tick, moving linearly from bottom at tick 0 to top at
        // startFrame-1. t2 is one row above the previous tick's row, so consecutive ticks sweep
        // each row once, and rows are only covered if draw runs on every tick. Example: bottom
        // 600, top 400 and startFrame 401 give row 600 at tick 0 and row 599 at tick 1.
        int t1 = (int)Interpolation.remap(0, startFrame-1, tick, bottom, top);
        int t2 = tick == 0 ? bottom : (int)Interpolation.remap(0, startFrame-1, tick-1, bottom, top)-1;
        // Rows are contiguous in px, so i runs straight through rows t1 to t2 without resetting
        // per row.
        int i = t1 * width;
        for (int y = t1; y <= t2; y++) {
          for (int x = 0; x < width; x++) {
            if (px[i++] != 0) {
              Particle p = new Particle(x, y, tick);
              // Horizontal speed is within ±1.5% of particleSize, and vertical speed lies between
              // -2% and +1%. Most particles therefore first rise against gravity.
              p.vx = (random.nextFloat() - 0.5f) * 0.03f * particleSize;
              p.vy = Interpolation.remap(0, 1, random.nextFloat(), -0.02f*particleSize, 0.01f*particleSize);
              particles.add(p);
            }
          }
        }
      }

      paint.setColor(color);
      for (Iterator iterator = particles.iterator(); iterator.hasNext(); ) {
        Particle particle = (Particle) iterator.next();
        // The first pass draws a soft halo. As alpha goes from 0 to 1, paint alpha runs from 10 to
        // 80 and radius from 1.1 times minRadius to maxRadius.
        int a = (int) Interpolation.remap(0, 1, particle.alpha, 10, 80);
        paint.setAlpha(a);
        float r = Interpolation.remap(0, 1, particle.alpha, minRadius *1.1f, maxRadius);
        canvas.drawCircle(particle.x, particle.y, r, paint);
      }

      for (Iterator iterator = particles.iterator(); iterator.hasNext(); ) {
        Particle particle = (Particle) iterator.next();
        // The second pass draws the core at minRadius with alpha 30 to 400, capped at 255, so
        // particles above about 0.61 alpha are opaque. Particles above 0.9 take highlightColor
        // half the time. setAlpha comes after setColor because setColor replaces the alpha.
        int a = Math.min((int)Interpolation.remap(0, 1, particle.alpha, 30, 400), 255);
        if (particle.alpha<=0.9f || random.nextFloat()<=0.5f){
          paint.setColor(color);
        } else {
          paint.setColor(highlightColor);
        }
        paint.setAlpha(a);
        canvas.drawCircle(particle.x, particle.y, minRadius, paint);
      }
    }

    @Override
    public void init(Context context, int durationFrames, int width, int height) {
      this.width = width;
      // Sizes scale with the shorter side: minRadius is 0.4% of it and maxRadius is 2.2 times
      // minRadius.
      particleSize = Math.min(width, height);

      float aspectRatio = width / (float) height;

      TextMetrics metrics = computeTextLayout(context, params, aspectRatio, width);
      Bitmap tmpBitmap = renderText(context, params, metrics);
      color = getColor(params);

      // Draws the text with the same centring and scale as drawPreview, so sampled pixels line up with
      // the shown text.
      Bitmap bitmap = createBitmap(width, height);

      Matrix m = new Matrix();
      Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

      m.postTranslate(-0.5f*tmpBitmap.getWidth(), -0.5f*tmpBitmap.getHeight());
      float scale = computeScale(aspectRatio, metrics);
      scale = scale /tmpBitmap.getWidth()*width;
      m.postScale(scale, scale);
      m.postTranslate(0.5f*width, 0.5f*height);

      Canvas canvas = new Canvas(bitmap);
      canvas.drawBitmap(tmpBitmap, m, p);

      px = new int[width * height];
      bitmap.getPixels(px, 0, width, 0, 0, width, height);

      int bmHeight = (int) (tmpBitmap.getHeight() * scale);
      top = (bitmap.getHeight() - bmHeight) / 2;
      bottom = top + bmHeight;

      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      minRadius = particleSize * 0.004f;
      maxRadius = minRadius * 2.2f;
      // The lifetime is 20% of the effect, and spawning ends when one lifetime remains. A particle
      // spawned on the last spawning tick therefore reaches its lifetime at tick durationFrames -
      // 1.
      this.durationFrames = (int) (durationFrames * 0.2f);
      this.startFrame = durationFrames - this.durationFrames;

      highlightColor = ThemeUtils.withAlpha(color, 0x80ffcc00);

      // This Random is unseeded, unlike the params random that drawPreview uses.
      random = new Random();
    }

    @Override
    public void release() {
      // draw reads px while spawning, so init must run again after release.
      px = null;
      particles.clear();
    }
  }

  static class Particle {
    float x;
    float y;
    float vx = 0;
    float vy = 0;
    int frame;
    float alpha;

    /**
     * Velocity starts at zero and alpha at 1. frame records the spawning tick, which draw uses to
     * compute age.
     */
    Particle(float x, float y, int frame) {
      this.x = x;
      this.y = y;
      this.frame = frame;
      alpha = 1;
    }
  }

}
