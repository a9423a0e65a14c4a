/*
 * Turns each non-blank line of the slide title into one sprite and fits the stack of lines into
 * the frame. layoutLines creates a LineBitmapProvider and sprite per line, asks the subclass for a
 * Placement, then calls scaleLines and positionLines in that order. drawPreview and
 * addAnimatedLayer both start from layoutLines: the first then calls applyBounds and the
 * background and foreground hooks around drawLayers, while the second adds each sprite as a clip
 * before calling addToTimeline. Horizontal positions span [-1, 1] over a 2048-unit virtual width;
 * vertical positions span 1/aspect to -1/aspect.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import app.imaging.LoadError;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;
import geometry.FloatMath;
import geometry.Interpolation;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the title as lines of text, scaling to fit the page.
 */
abstract class LineTitleRenderer extends SlideEffect {
  private static final Placement fitHelper = new Placement();
    
  public LineTitleRenderer(String name, int transitionId) {
    super(name, transitionId);
  }
  
  /**
   * Blank lines get no item but still advance i, so each item keeps its original line index and
   * the layout count includes the blanks.
   */
  private LineLayout layoutLines(Context context, EffectContext effectContext, int width, int height, int startFrame, int endFrame) {
    String[] lines = splitLines(effectContext.getTitle());
    
    float aspectRatio = (float)width / height;
    
    // A base paint only; renderLine sets the real size for each bitmap.
    float textSize = 100;
    Paint paint = createEffectPaint(context, effectContext, textSize);  
    List<LineItem> items = new ArrayList<LineItem>();
    
    int i = 0;
        
    for (String line : lines) {      
      if (line.trim().length() > 0) {
        LineBitmapProvider bitmapProvider = new LineBitmapProvider(line, paint);

        // Subclasses can override createSprite, which receives the line number and line count.
        VideoObject vo = createSprite(aspectRatio, lines.length, effectContext.getTitle(), context, bitmapProvider, startFrame, endFrame, i, line);

        vo.markReady();
      
        LineItem item = new LineItem(vo, i, line);
        // The stored width is the line bitmap's aspect ratio, not pixels. scaleLines compares
        // lines by it, and positionLines derives line height from it.
        float aspect = vo.getSource().getAspectRatio(context);
        item.setWidth(aspect);
        items.add(item);
      }
      i++;
    }
    
    LineLayout layout = new LineLayout(items, i);
    
    // now handle the proper scaling and positioning ...
    Placement placement = computeFitMetrics(layout, aspectRatio);

    scaleLines(layout, aspectRatio, placement.getScaleX(), placement.getScaleY(), placement.getLineCount());
    positionLines(layout, aspectRatio, placement.getHorizontalAlign(), placement.getHorizontalOffset(), placement.getVerticalAlign(), placement.getVerticalOffset());

    return layout;
  }
  
  @Override
  public final void drawPreview(Context context, Canvas canvas, EffectContext effectContext) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    
    // Unlike the letter renderer, the hooks and drawing run even when there are no items.
    LineLayout layout = layoutLines(context, effectContext, width, height, 0, 0);
    
    float aspectRatio = (float)width / height;
    
    applyBounds(context, layout, effectContext, aspectRatio);
        
    drawBackground(context, layout, effectContext, canvas);
    
    List<VideoObject> sprites = layout.getSprites();
    drawLayers(context, canvas, sprites);

    drawForeground(context, layout, effectContext, canvas);
  }

  /**
   * Adds the lines to the timeline.
   * Most likely you will want to attach an animator to each of the {@link LineLayout#getSprites()}.
   * The lines are already drawn in the correct position (e.g., so if they are aligned center of the timeline,
   * they are drawn in place).
   *
   * @param context Convenient access to the context.
   * @param effectContext Convenient access to the effect's context.
   * @param timeline The video timeline to add sprites to.
   * @param lineLayout The lines.
   * @param startFrame The first frame in which the objects will be added.
   * @param endFrame The last frame in which the objects will be added.
   */
  abstract void addToTimeline(Context context, EffectContext effectContext, VideoTimeline timeline, LineLayout lineLayout, int startFrame, int endFrame);

  @Override
  public final void addAnimatedLayer(Context context, VideoTimeline timeline, int startFrame, int endFrame, EffectContext effectContext) {
    // Caps endFrame at the default duration and lays out at 1800 wide using the timeline's aspect
    // ratio.
    endFrame = FloatMath.min(endFrame, getDefaultDuration(effectContext.getTitle()));
    int timeLineWidth = 1800;
    int timeLineHeight = (int) (timeLineWidth / timeline.getAspectRatio());
    LineLayout lineLayout = layoutLines(context, effectContext, timeLineWidth, timeLineHeight, startFrame, endFrame);
    
    for (LineItem item : lineLayout.getItems()) {
      timeline.addClip(item.sprite);
    }
    addToTimeline(context, effectContext, timeline, lineLayout, startFrame, endFrame);
  } 

  /**
   * Lets subclasses adjust the lines right before they are drawn on a canvas.
   */
  abstract void applyBounds(Context context, LineLayout lineLayout, EffectContext effectContext, float aspectRatio);
  
  /**
   * Computes the scaling and placement to fit the lines into the given aspect ratio.
   * @param aspectRatio The aspect ratio to fit.
   * @return The placement that fits the lines.
   */
  abstract Placement computeFitMetrics(LineLayout layout, float aspectRatio);

  /**
   * Draw any background stuff below the lines.
   * If possible, it is preferable to adjust in {@link #applyBounds(Context, LineLayout, EffectContext, float)}
   */
  void drawBackground(Context context, LineLayout layout, EffectContext effectContext, Canvas canvas) {
    
  }

  /**
   * Draw any foreground stuff above the lines.
   * If possible, it is preferable to adjust in {@link #applyBounds(Context, LineLayout, EffectContext, float)}
   */
  void drawForeground(Context context, LineLayout layout, EffectContext effectContext, Canvas canvas) {
    
  }

  int getDefaultDuration(SlideTitle title) {
    // The cap applied in addAnimatedLayer; subclasses can override it per title.
    return 6000;
  }

  VideoObject createSprite(float aspectRatio, int numLines, SlideTitle title, Context context, MediaSource bitmapProvider, int startFrame, int endFrame, int lineNumber, String line) {
    return VideoObject.create(bitmapProvider, startFrame, endFrame);
  }
  
  /**
   * Scales the longest line (the largest aspect ratio) to scaleX of the 2048 width, limited by the
   * vertical room per line, and scales the other lines in proportion so all share one text height.
   * For example, with scaleX 0.8, longest width 8 and 16:9, 204.8 is under 1152×0.8/3 = 307.2, so
   * a line of width 4 gets 0.4.
   */
  void scaleLines(LineLayout layout, float aspectRatio, float scaleX, float scaleY, int numLines) {    
    
    // set the scales so that the longest line is consistent with the preferred scale
    
    LineItem longestItem = null;
    // With no items longestItem stays null, and there is nothing to scale.
    for (LineItem item : layout.getItems()) {      
      
      if (longestItem == null || item.getWidth() > longestItem.getWidth()) {
        longestItem = item;
      }
    }
    
    if (longestItem == null) {
      return;
    }
    // Multiplying by 2048 and dividing by the aspect ratio converts the target into width per unit
    // of aspect ratio.
    float longestLineScale = scaleX * 2048 / longestItem.getWidth();
    float maxScaleY = 2048 / aspectRatio  * scaleY / numLines;
    if (longestLineScale > maxScaleY) {
      longestLineScale = maxScaleY;
    }
    
    for (LineItem item : layout.getItems()) {
      float scale = item.getWidth() * longestLineScale / 2048;
     
      item.getSprite().setScaleX(scale);
    }
  }

  /**
   * Here textSize is the virtual frame height, 2048/aspect. verticalOffset and horizontalOffset
   * are in output coordinates and are converted into virtual units before the line offsets are
   * added.
   */
  void positionLines(LineLayout layout, float aspectRatio, TextLayout.HorizontalAlign horizontalAlign, float horizontalOffset, TextLayout.VerticalAlign verticalAlign, float verticalOffset) {
   
    float numLines = layout.getCount();
    float textSize = 2048 / aspectRatio;
    for (LineItem item : layout.getItems()) {
      TimelineLayer timelineObject = item.getSprite();
      float lineScale = timelineObject.getScaleXAt(timelineObject.getStartFrame());
      float lineWidth = 2048.0f * lineScale;
      // Virtual width over aspect ratio gives the bitmap height; dividing by 1.2 undoes the 1.2×
      // height margin from renderText, leaving about one text size per line.
      float lineHeight = lineWidth / item.width / 1.2f;
          
      float y = 0;
      float top = 1/aspectRatio;
      float bottom = -1/aspectRatio;
      
      float offY = Interpolation.remap(top, bottom, verticalOffset, 0, textSize);
      switch (verticalAlign) {
      case TOP:
        y = offY + (item.getIndex() + 0.5f) * lineHeight;
        y = Interpolation.remap(0, textSize, y, top, bottom);
        break;
      case BOTTOM:
        y = offY - (numLines - item.getIndex() - 0.5f) * lineHeight;
        y = Interpolation.remap(0, textSize, y, top, bottom);
        break;
      case CENTER:
        y = offY - (numLines * 0.5f - (item.getIndex() + 0.5f)) * lineHeight;
        y = Interpolation.remap(0, textSize, y, top, bottom);
        break;
      }
      

      float x = 0;
      
      switch (horizontalAlign) {
      case LEFT:
        // LEFT treats the offset as the left edge and RIGHT as the right edge, each shifting by
        // half the line width; CENTER uses the offset directly as the centre.
        float offX = Interpolation.remap(-1, 1, horizontalOffset, 0, 2048);
        x = Interpolation.remap(0, 2048, offX + lineWidth / 2.0f, -1, 1);
        break;
      case RIGHT:
        offX = Interpolation.remap(-1, 1, horizontalOffset, 0, 2048);
        x = Interpolation.remap(0, 2048, offX - lineWidth / 2.0f, -1, 1);
        break;
      case CENTER:
        x = horizontalOffset;
        break;
      }
      
      timelineObject.setPosition(x, y);
    }
    
  }
  
  /**
   * Renders a single line of text as a bitmap.
   */
  static class LineBitmapProvider extends MediaSource {

 

    private Bitmap bitmap;
    private Paint paint;
    private String text;
    private String cacheId;
   
    private float aspectRatio = 0;
    
    private LineStyle style = LineStyle.NORMAL;
    
    public LineBitmapProvider(String text, Paint paint) {
      this.text = text;
      // Copies the paint because renderLine and getAspectRatio change its size and anti-aliasing.
      this.paint = new Paint(paint);
      // The key combines the text with this provider's hashCode.
      this.cacheId = "Line/" + text + "/" + hashCode();
    }
 
    public void setStyle(LineStyle style) {
      this.style = style;
    }
    
    private static Bitmap renderLine(String line, Paint paint, int width, int height, LineStyle style) {
      // Uses the smaller of the wanted height and 2.5 × width per character, limited to 400. For
      // example, width 1000, height 120 and 30 characters give about 83.3. The line is never
      // empty, since blank lines get no provider.
      float textSize = FloatMath.limit(Math.min(height, width * 2.5f / line.length()), 400);
      paint.setTextSize(textSize);

      Bitmap tempBitmap = renderText(line, paint);

      int[] rect = findContentBounds(tempBitmap);
      int left = rect[0];
      int right = rect[1];
      // Adds a quarter text size of padding on each side; x shifts the ink's left edge to the
      // padding.
      float padding = textSize * 0.25f;

      Bitmap bitmap = createBitmap(FloatMath.round(right - left + 1 + padding * 2), tempBitmap.getHeight());
      Canvas canvas = new Canvas(bitmap);

      int x = (int) (padding - left);

      // INVERSE fills the whole bitmap with the text colour and then uses DST_OUT to punch the
      // text out of it.
      if (style == LineStyle.INVERSE) {
        Paint solidPaint = new Paint();
        solidPaint.setStyle(Paint.Style.FILL);
        solidPaint.setColor(paint.getColor());
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), solidPaint);

        solidPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        canvas.drawBitmap(tempBitmap, x, 0, solidPaint);
      } else { 
        canvas.drawBitmap(tempBitmap, x, 0, null);
      }
      
      if (style == LineStyle.BORDER) {
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(paint.getColor());
        borderPaint.setStrokeWidth(textSize * 0.08f);
        // Stroked at 8% of the text size around the bitmap's outer pixels.
        canvas.drawRect(0, 0,bitmap.getWidth() - 1, bitmap.getHeight() - 1, borderPaint);

      }
      
      if (style == LineStyle.UNDERLINE) {
        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(paint.getColor());
        linePaint.setStrokeWidth(textSize * 0.05f);

        // The underline sits at 85% of the height, spans the padded ink range and is 5% of the
        // text size thick.
        float y = bitmap.getHeight() * 0.85f;
        canvas.drawLine(padding, y, bitmap.getWidth() - padding, y, linePaint);
      }
      
      return bitmap;
    }

    
    private static Bitmap renderText(String t, Paint paint) {            
      float s = paint.getTextSize();
      // Leaves a margin of two text sizes beyond the measured width and makes the height 1.2× the
      // size; callers trim the result with findContentBounds.
      int bitmapWidth = FloatMath.roundAwayFromZero(TextLayout.measureWidth(t, paint) + 2 * s);
      int bitmapHeight = FloatMath.roundAwayFromZero(s * 1.2f);
      
      Bitmap bitmap = createBitmap(bitmapWidth, bitmapHeight);
      Canvas canvas = new Canvas(bitmap);


      float x = TextLayout.alignX(0, bitmapWidth, TextLayout.HorizontalAlign.LEFT, paint, t);
      float y = TextLayout.alignY(0, bitmapHeight, TextLayout.VerticalAlign.CENTER, paint);
      canvas.drawText(t, x, y, paint);
      
      return bitmap;
    }
    
    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      return cacheId;
    }

    @Override
    public float getAspectRatio(Context context) {
      // Zero means not yet known. Before loading, the ratio is estimated at text size 100 from ink
      // width plus a total padding of half the size, matching renderLine's two quarter-size pads.
      // For example, 450 ink gives 500/120 ≈ 4.17.
      if (aspectRatio == 0) {
        if (bitmap != null) {
          aspectRatio = bitmap.getWidth() / (float)bitmap.getHeight();
        } else {
        
          float textSize = 100;
          paint.setTextSize(textSize);
          paint.setAntiAlias(false);

          Bitmap tempBitmap = renderText(text, paint);

          int[] rect = findContentBounds(tempBitmap);
          int width = rect[1] - rect[0] + 1;

          float padding = textSize * 0.5f;
          aspectRatio = FloatMath.round(width + padding) / (float)tempBitmap.getHeight();
        }
        return aspectRatio;
      } else {
        return aspectRatio;
      }
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int wantedWidth, int wantedHeight) {
      if (bitmap == null) {
        // The final render uses anti-aliasing, which the estimate path switches off on the same
        // paint copy.
        paint.setAntiAlias(true);    
        try {
          Bitmap bm = renderLine(text, paint, wantedWidth, wantedHeight, style);
          bitmap = bm;
          // Replaces any estimate with the ratio of the real bitmap.
          aspectRatio = bitmap.getWidth() / (float)bitmap.getHeight();
        } catch (OutOfMemoryError oom) {
          setError(LoadError.OUT_OF_MEMORY);
        }
      }

      return bitmap;
    }

    @Override
    public void release(Context context) {
      bitmap = null;
    }
  }
  
  /**
   * NORMAL draws only the text; the other styles add a filled box, a border or an underline.
   */
  enum LineStyle {
    NORMAL, INVERSE, BORDER, UNDERLINE
  }
  
  /**
   * Stores layout of each line.
   */
  static class LineItem {
  
    private VideoObject sprite;
    private String text;
    /**
     * The index in the original split lines, blanks included.
     */
    private int i;
    private float width;
    
    public LineItem(VideoObject sprite, int i, String text) {
      this.sprite = sprite;
      this.i = i;
      this.text = text;
    }

    public int getIndex() {
      return i;
    }

    public VideoObject getSprite() {
      return sprite;
    }

    public String getText() {
      return text;
    }
    
    public float getWidth() {
      return width;
    }
    
    void setWidth(float width) {
      this.width = width;
    }
  }

  /**
   * Stores the laid out lines.
   * The number of items may be less than the number of lines,
   * as some lines are empty.
   */
  static class LineLayout {
    private int count; // number of lines, even empty
    private List<LineItem> items;

    private LineLayout(List<LineItem> items, int count) {
      this.items = items;
      this.count = count;
    }
    
    /**
     * Picks the item with the largest preferred size, keeping the first on ties. Returns null when
     * there are no items or no size is above zero.
     */
    public LineItem getLargestItem(Context context) {
      LineItem largestItem = null;
      float largestWidth = 0;
      for (LineItem item : getItems()) {
        float width = item.getSprite().getPreferredSize(context);

        if (width > largestWidth) {
          largestWidth = width;
          largestItem = item;
        }
      }
      return largestItem;
    }
    
    public List<LineItem> getItems() {
      return items;
    }
    
    /** 
     * @return The number of lines.
     */
    public int getCount() {
      return count;
    }
    
    /**
     * Builds a new list on each call and leaves out null sprites.
     */
    public List<VideoObject> getSprites() {
      List<VideoObject> sprites = new ArrayList<VideoObject>();
      for (LineItem item : items) {
        VideoObject vo = item.getSprite();
        if (vo != null) {
          sprites.add(vo);
        }
      }
      return sprites;
    }
  }
}
