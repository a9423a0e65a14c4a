/*
 * Makes a media source whose bitmap is one line of text centered on an optional translucent
 * background, sized relative to a base length. loadBitmap renders once and caches the result,
 * getBitmap and isLoaded read that cache, and release drops it so the next load renders again.
 * getKey builds its key string on the first call and returns the same string after that.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.imaging.LoadError;
import com.ixneren.common.android.TextLayout;

public class TextOverlay extends MediaSource {
  private String text;
  private float widthRatio;
  private float heightRatio;
  private Bitmap cachedBitmap = null;
  private int backgroundColor = 0x60000000;
  private int textColor = 0xFFFFFFFF;
  private String cacheKey = null;
  private float textSizeRatio = 0.05f;

  public TextOverlay(String text, float widthRatio, float heightRatio) {
    super();
    this.text = text;

    this.widthRatio = widthRatio;
    this.heightRatio = heightRatio;
  }

  @Override
  public Bitmap getBitmap() {
    return cachedBitmap;
  }

  @Override
  public String getKey() {
    if(cacheKey==null) {
      // The key joins the text, both ratios, both colors and the text size ratio with separators.
      cacheKey = "smtext/"+text+"/"+widthRatio+","+heightRatio+","+backgroundColor+","+textColor+","+textSizeRatio;
    }
    return cacheKey;
  }

  @Override
  public float getAspectRatio(Context context) {
    // Example: ratios 0.8 and 0.1 give 8.
    return widthRatio / heightRatio;
  }
  
  @Override
  public boolean isLoaded() {
    return cachedBitmap != null;
  }

  @Override
  public Bitmap loadBitmap(Context context, int baseLength, int maxDimension) {
    if(cachedBitmap!=null) {
      return cachedBitmap;
    }
    
    try {
      // Example: baseLength 1000 with ratios 0.8 and 0.1 gives an 800x100 bitmap and, at ratio
      // 0.05, 40 px text.
      int width = (int) (baseLength * widthRatio);
      int height = (int) (baseLength * heightRatio);
      
      cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(cachedBitmap);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      if (backgroundColor != 0) {
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);
      }
      paint.setTextSize(width * textSizeRatio);
      paint.setColor(textColor);
      float textX = TextLayout.getAlignedX(0, width, TextLayout.HorizontalAlign.CENTER, paint, text);
      float textY = TextLayout.getAlignedY(0, height, TextLayout.VerticalAlign.CENTER, paint);
      canvas.drawText(text, textX, textY, paint);
    } catch (OutOfMemoryError e) {
      // The error is recorded with setError; if the allocation itself failed, cachedBitmap stays
      // null and isLoaded stays false.
      setError(LoadError.OUT_OF_MEMORY);
    }
    
    return cachedBitmap;
  }

  @Override
  public void release(Context context) {
    cachedBitmap = null;

  }
  
  public TextOverlay withBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
    return this;
  }
  
  public TextOverlay withTextSizeRatio(float textSizeRatio) {
    this.textSizeRatio = textSizeRatio;
    return this;
  }

  // The collage promo's names for the two setters above.

  public TextOverlay setOutlineWidth(float textSizeRatio) {
    return withTextSizeRatio(textSizeRatio);
  }

  public TextOverlay setOutlineColor(int backgroundColor) {
    return withBackgroundColor(backgroundColor);
  }
}
