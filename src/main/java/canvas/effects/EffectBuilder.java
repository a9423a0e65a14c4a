/*
 * Renders an Effect into a grid of frames on one large bitmap and wraps the result for video use.
 * fitSize chooses a tile size so that the requested frame count fits in the atlas, and
 * renderEffect combines that tile size with the atlas size. createVideoLayer, createVideo and
 * createPathVideo are the entry points; they fix the atlas at 2048 or 256 pixels square.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixneren.common.android.Dimensions;
import com.ixneren.common.android.video.MaskTrack;
import com.ixneren.common.android.video.TiledBitmapSource;

public abstract class EffectBuilder {
  
  /**
   * Tries 1 to maxCount columns: each tile takes the column width, its height follows from the
   * aspect ratio, and the largest tile whose grid holds maxCount frames wins. For 2048x2048 with
   * ratio 1 and 10 frames, 3 columns give 682px tiles but only 9 cells, while 4 columns give 512px
   * tiles and 16 cells, so the result is 512x512. Returns null when no column count fits.
   */
  public static Dimensions fitSize(int width, int height, float ratio, int maxCount) {
    Dimensions best = null;
    for (int i = 1; i <= maxCount; i++) {
      int testWidth = width / i;
      int testHeight = (int)(testWidth / ratio);
      
      int countX = i;
      int countY = height / testHeight;
      if ((countX * countY) >= maxCount) {
        if (best == null || best.getWidth() * best.getHeight() < testWidth * testHeight) {
          best =  new Dimensions(testWidth, testHeight);
        }
      }
    }
    return best;
  }
  
  private static class PathDrawable extends Alpha8Effect {
    private Path path;
    private Paint paint;
    private Matrix matrix = new Matrix();
    
    PathDrawable(Path path) {
      // Keeps its own copy, so later changes to the caller's path don't affect drawing.
      this.path = new Path(path);
    }
    
    @Override
    public String getName() {
      return "staticpath:" + path;
    }

    @Override
    public void init(Context context, int width, int height, int frames) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Context context, Canvas canvas, int frameIndex, int frames) {
      // Scales by the longer canvas side, so a path given in unit coordinates is stretched to
      // canvas size.
      float max = Math.max(canvas.getWidth(), canvas.getHeight());
      matrix.reset();
      matrix.postScale(max, max);
      path.transform(matrix);
      canvas.drawPath(path, paint);
    }

    @Override
    public void release() {
      paint = null;
    }
  }

  public static MaskTrack createVideoLayer(int frameCount, Alpha8Effect effect, float whRatio, int millis) {
    TiledBitmapSource frames = renderEffect(frameCount, effect, 2048, 2048, whRatio);
    
    return new MaskTrack(millis, frames);
  }
  
  public static TiledBitmapSource createVideo(int frameCount, Effect effect, float whRatio, int millis) {
    int maxVideoSizePixels = 2048;
    
    return renderEffect(frameCount, effect, maxVideoSizePixels, maxVideoSizePixels, whRatio);
  }

  public static MaskTrack createPathVideo(Path path, int millis) {
    // A single frame, so the tile equals the whole 256x256 image.
    Dimensions d = new Dimensions(256, 256);
    TiledBitmapSource frames = createFrameSource(d, d, 1, new PathDrawable(path));
    return new MaskTrack(millis, frames);
  }
  
  public static TiledBitmapSource renderEffect(int selectedFrames, Effect effect, int width, int height, float whRatio) {
    Dimensions dim = fitSize(width, height, whRatio, selectedFrames);
    Dimensions fullImageDim = new Dimensions(width, height);
    return createFrameSource(fullImageDim, dim, selectedFrames, effect);
  }
  
  private static TiledBitmapSource createFrameSource(Dimensions fullImageDim, Dimensions frameResolution, int frameCount, Effect effect) {
    return new TiledBitmapSource(effect, fullImageDim.getWidth(), fullImageDim.getHeight(), frameResolution.getWidth(), frameResolution.getHeight(), frameCount);
  }
 
}
