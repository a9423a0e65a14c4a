/*
 * Renders brush stamps onto an Android canvas. createBrushBitmap builds a square ARGB stamp whose
 * size comes from the brush radius times the scale given at construction. drawBrush either copies
 * that stamp centred on a point, or, for types 2 and 3, uses only the stamp's width as a radius:
 * type 2 clears pixels and type 3 paints the source bitmap through a circle. The three Paint
 * objects are shared and reconfigured on each call.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.ixneren.common.android.media.model.DrawingBrush;

import geometry.FloatMath;

public class BrushRenderer {
  private Paint fillPaint;
  private Paint shaderPaint;
  private Paint eraserPaint;
  private int scale;
  
  public BrushRenderer(int scale) {
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.scale = scale;
    fillPaint.setStyle(Paint.Style.FILL);
    eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
  }
  
  public Bitmap createBrushBitmap(DrawingBrush db) {
    // The radius is scaled and rounded, and the bitmap side is twice that. For example, radius 2.5
    // at scale 3 gives r=8 (7.5 rounded), a 16x16 bitmap and a centre at padding 8.
    int r = Math.round(db.getRadius() * scale);
    int s = FloatMath.max(r * 2, 1);
    Bitmap bitmap;
    bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    fillPaint.setColor(db.getColor());
    int padding = s / 2;
    
    switch (db.getType()) {
    case 0:
      float relBlur = db.getBlurSize();
      // The blur is a fraction of the radius. For example, r=8 with blur size 0.25 gives blur 2,
      // and the circle below is drawn with radius 6, which leaves room for the softened edge.
      float blur = r * relBlur;
      if (blur == 0) {
        fillPaint.setMaskFilter(null);
      } else {
        // Any style other than 1 softens both sides of the edge (NORMAL). Style 1 uses INNER,
        // which blurs only inside the shape.
        if (db.getBlurStyle() != 1) {
          fillPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        } else {
          fillPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.INNER));
        }
      }
      canvas.drawCircle(padding, padding, r - blur, fillPaint);      
      
      break;
    case 1:
      // Builds a slanted band that runs from the left edge to the right edge and rises by r across
      // the stamp, with a thickness of 2*blurIn. For example, r=10 puts the left side at padding+5
      // plus or minus 1.2 and the right side at padding-5 plus or minus 1.2.
      float blurOut = 0.1f * r;
      float blurIn = 0.12f * r;
      Path path = new Path();
      path.moveTo(padding - r, padding - blurIn + r * 0.5f);
      path.lineTo(padding - r,  padding + blurIn + r * 0.5f);
      path.lineTo(padding + r,  padding + blurIn - r * 0.5f);
      path.lineTo(padding + r,  padding - blurIn - r * 0.5f);
      path.close();
      
      fillPaint.setMaskFilter(new BlurMaskFilter(blurOut, BlurMaskFilter.Blur.NORMAL));
      canvas.drawPath(path, fillPaint);
      break;
    // For any other type the bitmap stays fully transparent.
    default:
        break;
    }
    
    return bitmap;
  }
  
  
  public void drawBrush(Bitmap sourceBitmap, Canvas canvas, float x, float y, DrawingBrush brush, Bitmap brushBitmap) {
    // A null stamp draws nothing, even for types 2 and 3, which only read its width.
    if (brushBitmap == null) {
      return;
    }
    float halfBrushWidth = brushBitmap.getWidth() * 0.5f;
    
    if (brush.getType() == 2) {
      
      // The CLEAR xfermode makes the circle transparent instead of painting over it.
      canvas.drawCircle(x, y, halfBrushWidth, eraserPaint);
    } else if (brush.getType() == 3) {
      float effectSize = brush.getBlurSize() * halfBrushWidth;
      int colorAlpha = Color.alpha(brush.getColor());

      // The shader maps the source bitmap in canvas coordinates with no offset, so the circle
      // shows source pixels at the same position. CLAMP repeats edge pixels outside the bitmap,
      // and the brush colour's alpha sets how opaque the copy is.
      BitmapShader bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      shaderPaint.setShader(bitmapShader);
      if (effectSize > 0) {
        shaderPaint.setMaskFilter(new BlurMaskFilter(effectSize, BlurMaskFilter.Blur.NORMAL));
      } else {
        shaderPaint.setMaskFilter(null);
      }
      shaderPaint.setAlpha(colorAlpha);
      canvas.drawCircle(x, y, halfBrushWidth, shaderPaint);
      
      
    } else {
      // Offsetting by half the width centres the stamp on x,y.
      canvas.drawBitmap(brushBitmap, x - halfBrushWidth, y -halfBrushWidth, null);
    }
  }
  


}
