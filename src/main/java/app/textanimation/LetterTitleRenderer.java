/*
 * Turns the slide title into one sprite per visible letter. Each letter is placed in normalized
 * coordinates: x runs from -1 to 1 across a 1024-wide virtual frame, and y runs from 1/aspect to
 * -1/aspect. buildLetterLayout does the sizing and placement for both paths. drawPreview builds
 * the layout, runs the adjustLetters hook, draws the sprites and then runs the drawOverlay hook.
 * addAnimatedLayer adds every sprite to the timeline as a clip and then hands the layout to the
 * subclass's addToTimeline. LetterGlyphProvider is the MediaSource behind each sprite: it renders
 * its glyph only when loadBitmap is called, and letters with equal cache ids share one provider.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import app.imaging.LoadError;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;
import geometry.FloatMath;
import geometry.Interpolation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders a title as individually placed letters, one sprite per letter.
 */
abstract class LetterTitleRenderer extends SlideEffect {

  public LetterTitleRenderer(String name, int id) {
    super(name, id);
  }

  /**
   * Sizes the text so the widest line fits the width and all lines fit the height, then positions
   * every drawn letter. A first pass over the lines creates the shared glyph providers; a second
   * pass creates the items that use them.
   */
  private LetterLayout buildLetterLayout(Context context, EffectContext effectContext, int width, int height, int startFrame, int endFrame) {
    String[] lines = splitLines(effectContext.getTitle());
    // Lines share the height evenly: a height of 600 split over 3 lines gives 200 each.
    float lineHeight = (float)height / lines.length;

    // Starts at 1 so that charWidth never divides by zero when every line is empty.
    int maxNumChars = 1;
    for (String line : lines) {
      maxNumChars = Math.max(maxNumChars, line.length());
    }

    float charWidth = (float) width / maxNumChars;

    // The base glyph size is the tighter of line height and per-character width; for example,
    // 1800/12 = 150 against a line height of 200 gives 150.
    float sizeToFitWidth = FloatMath.min(lineHeight, charWidth);
    Paint paint = createEffectPaint(context, effectContext, sizeToFitWidth);

    // Providers are keyed by cache id, so identical segments drawn with the same paint share one
    // glyph bitmap. The second pass looks them up with the same id.
    Map<String, LetterGlyphProvider> letterBitmapProviders = new HashMap<String, LetterGlyphProvider>();
    for (String line : lines) {
      String[] letters = TextLayout.splitLetters(line);

      for (int i = 0; i < letters.length; i++) {
        // Whitespace letters get neither a provider nor a sprite.
        if (letters[i].trim().length() > 0) {
          String cacheId = LetterGlyphProvider.cacheIdFor(letters, i, paint);
          
          if (letterBitmapProviders.get(cacheId) == null) {
            letterBitmapProviders.put(cacheId, new LetterGlyphProvider(letters, i, paint));
          }
        }
      }
    }
    
    float maxLineWidth = 0;
    for (String line : lines) {
      maxLineWidth = Math.max(maxLineWidth, TextLayout.measureWidth(line, paint));
    }
        
    // Placement works in a virtual frame 1024 wide whose height keeps the canvas aspect ratio. For
    // 1800x1012 the aspect is about 1.778, so heightSize is 575.
    float videoSize = 1024;
    int heightSize = (int) (videoSize/((float)width/height));

    float padding = 0.9f;
      
    // Scales the base size by the tighter of two ratios: 90% of the virtual width over the widest
    // line, and 90% of the virtual height over the stacked lines. For example, 921/900 ≈ 1.023
    // beats 517/(2×150) ≈ 1.72, so letterSize ≈ 153.5.
    float letterSize = sizeToFitWidth * Math.min((int) (videoSize * padding) / maxLineWidth, (int) (heightSize * padding) / (lines.length * sizeToFitWidth));
    Paint typefacePaint = createEffectPaint(context, effectContext, letterSize);
    
    // The sprite's horizontal scale is twice the fitted text size divided by getMaxTextureSize().
    float oldScale = typefacePaint.getTextSize() * 2 / getMaxTextureSize();
        
    Paint metrics = new Paint();
    // Letter bounds are measured with a small paint (at most 50, or a tenth of the height) and
    // later scaled by letterSize/textSize. A height of 300 gives a measuring size of 30.
    int textSize = Math.min(50, height / 10);
    metrics.setTextSize(textSize);
    metrics.setTypeface(loadTypeface(context, effectContext.getTitle()));

    List<LetterItem> items = new ArrayList<LetterItem>();

    // Starts the first line (n-1)/2 line spacings above the vertical centre, so the block is
    // centred. With 3 lines, letterSize 100 and heightSize 575, this gives 287 - 100 = 187.
    float lineY = heightSize/2 - (lines.length - 1) * letterSize * 0.5f;
    
    int lineIndex = 0;

    for (String line : lines) {
      // Maps the virtual y from [0, heightSize] onto [1/aspect, -1/aspect], so the top of the
      // frame is positive.
      float y = Interpolation.remap(0, heightSize, lineY, 1/((float)width/height), -1/((float)width/height));
      String[] letters = TextLayout.splitLetters(line);

      // Holds a left,right pair per letter at indexes 2i and 2i+1; a pair of two zeros marks a
      // letter that is not drawn.
      int[] letterWidths = TextLayout.getCharBounds(line, metrics);
      int minLeft = Integer.MAX_VALUE;
      int maxRight = Integer.MIN_VALUE;
      // Finds the horizontal extent of the drawn letters, whose centre is used to centre the line.
      // If no letter is drawn, the extremes stay untouched, but every letter is then skipped
      // below.
      for (int i = 0; i < letterWidths.length; i += 2) {
        if (letterWidths[i] != 0 || letterWidths[i + 1] != 0) {
          minLeft = Math.min(minLeft, letterWidths[i]);
          maxRight = Math.max(maxRight, letterWidths[i + 1]);
        }
      }

      float mid = (minLeft + maxRight) * 0.5f;
      float videoMid = videoSize * 0.5f;

      for (int i = 0; i < letters.length; i++) {
        String ch = letters[i];
        if (ch.trim().length() > 0) {

          int left = letterWidths[2 * i];
          int right = letterWidths[2 * i + 1];
          if (left == 0 && right == 0) {
            //  not drawn
            continue;
          }
          // Offsets the letter centre from the line centre, scales it to letterSize and maps it
          // from [0, 1024] to [-1, 1]. For example, centre 40, mid 100 and ratio 150/30 give -300
          // + 512 = 212, which maps to about -0.586.
          float x = Interpolation.remap(0, videoSize, ((left + right) * 0.5f - mid) * letterSize / textSize + videoMid, -1, 1);

          // Uses the same letters, index and paint as the first pass, so the id matches. A miss is
          // reported and that letter is skipped instead of failing the whole layout.
          String cacheId = LetterGlyphProvider.cacheIdFor(letters, i, paint);
          LetterGlyphProvider bitmapProvider = letterBitmapProviders.get(cacheId);
          if (bitmapProvider == null) {
            String msg = "No bitmap provider for base letter cache id [" + cacheId + "]";
            ReporterHolder.getReporter().report(new IllegalStateException(msg));
            continue;
          }
          
          // Each letter gets its own sprite even when glyph providers are shared.
          VideoObject vo = VideoObject.create(bitmapProvider, startFrame, endFrame);
          vo.setScaleX(oldScale);
          vo.markReady();
          vo.setPosition(x, y);
          // charIndex counts positions in the split line, blanks included.
          LetterItem item = new LetterItem(vo, ch, lineIndex, i);
          items.add(item);
        }
      }

      lineIndex++;
      // Advances by the text size of the paint built for letterSize, the spacing that the start
      // value at 92 assumes.
      lineY += typefacePaint.getTextSize();
    }
    
    return new LetterLayout(items, lines);
  }
  
  @Override
  public final void drawPreview(Context context, Canvas canvas, EffectContext effectContext) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    float aspectRatio = (float)width / height;
    
    // Built at canvas size with frames 0..0. The hooks and drawing run only when at least one
    // letter exists, so a blank title draws nothing.
    LetterLayout layout = buildLetterLayout(context, effectContext, width, height, 0, 0);
    
    if (layout.getItems().size() > 0) {
      adjustLetters(context, layout, effectContext, aspectRatio);

      List<VideoObject> sprites = layout.getSprites();
      drawLayers(context, canvas, sprites);
      drawOverlay(context, layout, effectContext, canvas);
    }
  }

  /**
   * Provides subclasses a final chance to adjust letter sizes/position/colors/etc. right before drawing them.
   * @param context Convenient access to context.
   * @param layout The layout with the letters to adjust.
   * @param effectContext  Convenient access to the effect's context.
   * @param aspectRatio  The aspect ratio of the canvas.
   */
  void adjustLetters(Context context, LetterLayout layout, EffectContext effectContext, float aspectRatio) {
    // for subclasses to implement
  }

  
  /**
   * Provides subclasses a place to draw anything above the letters.
   * If possible, it is preferable to adjust letters in {@link #adjustLetters(Context, LetterLayout, EffectContext, float)}
   * @param context Convenient access to the context.
   * @param layout The layout with the drawn letters.
   * @param effectContext Convenient access to the effect's context.
   * @param canvas The canvas to draw on.
   */
  void drawOverlay(Context context, LetterLayout layout, EffectContext effectContext, Canvas canvas) {
    // for subclasses to implement
  }

  @Override
  public final void addAnimatedLayer(Context context, VideoTimeline timeline, int startFrame, int endFrame, EffectContext effectContext) {
    // Caps endFrame at the title's default duration, then lays out at a virtual width of 1800 with
    // the timeline's aspect ratio (16:9 gives a height of 1012).
    endFrame = FloatMath.min(endFrame, getDefaultDuration(effectContext.getTitle()));
    int timeLineWidth = 1800;
    int timeLineHeight = (int) (timeLineWidth / timeline.getAspectRatio());
    LetterLayout layout = buildLetterLayout(context, effectContext, timeLineWidth, timeLineHeight, startFrame, endFrame);
    
    if (layout.getItems().size() > 0) {
      for (LetterItem item : layout.getItems()) {
        // Sprites are added as clips before addToTimeline runs, so subclasses work on sprites that
        // are already on the timeline.
        timeline.addClip(item.sprite);
      }
      addToTimeline(context, effectContext, timeline, layout, startFrame, endFrame);
    }
  }
  /**
   * The cap used by addAnimatedLayer; subclasses can override it per title.
   */
  int getDefaultDuration(SlideTitle title) {
    return 5000;
  }

  /**
   * Adds the video objects to timeline.
   * Most likely you will want to attach an animator to each of the {@link LetterLayout#getSprites()}.
   * The letters are already drawn in the correct position (e.g., so if they are aligned center of the timeline,
   * they are drawn in place).
   *
   * @param context Convenient access to the context.
   * @param effectContext Convenient access to the effect's context.
   * @param timeline The video timeline to add sprites to.
   * @param layout The letters.
   * @param startFrame The first frame in which the objects will be added.
   * @param endFrame The last frame in which the objects will be added.
   */
  abstract void addToTimeline(Context context, EffectContext effectContext, VideoTimeline timeline, LetterLayout layout, int startFrame, int endFrame);
  
  /**
   * Ties a letter's sprite to its text, line index and index within the line, so subclasses can
   * animate by letter or by line.
   */
  static class LetterItem {
    private VideoObject sprite;
    private String text;
    private int lineIndex;
    private int charIndex;
    
    public LetterItem(VideoObject sprite, String text, int lineIndex, int charIndex) {
      this.sprite = sprite;
      this.text = text;
      this.lineIndex = lineIndex;
      this.charIndex = charIndex;
    }     

    public int getCharIndex() {
      return charIndex;
    }

    public String getText() {
      return text;
    }

    public int getLineIndex() {
      return lineIndex;
    }

    public VideoObject getSprite() {
      return sprite;
    }
  }
  
  /**
   * Holds the letter items together with the split title lines, which are stored in the words
   * field.
   */
  static class LetterLayout {
    private List<LetterItem> items;
    private String[] words;
    
    private LetterLayout(List<LetterItem> items, String[] words) {
      this.items = items;
      this.words = words;
    }
 
    public List<LetterItem> getItems() {
      return items;
    }
    

    public String[] getLines() {
      return words;
    }


    /**
     * Builds a new list on each call and leaves out null sprites.
     */
    public List<VideoObject> getSprites() {
      List<VideoObject> sprites = new ArrayList<VideoObject>();
      for (LetterItem item : items) {
        VideoObject vo = item.getSprite();
        if (vo != null) {
          sprites.add(vo);
        }
      }
      return sprites;
    }
  }
  
  /**
   * The MediaSource for one letter's bitmap. The cache id is fixed at construction, the bitmap is
   * rendered on the first loadBitmap, and it is dropped on release.
   */
  static class LetterGlyphProvider extends MediaSource {

    /**
     * The text to draw, plus the range [start, start+length) of the target letter within it. A
     * joining letter also takes in its joining neighbours; for example, [a,b,c] all joining at
     * index 1 gives "abc", start 1, length 1.
     */
    private static class GlyphSegment {

      private String text;
      private int start = 0;
      private int length;
      private boolean isWordPart;

      public GlyphSegment(String[] text, int index) {
        isWordPart = TextLayout.isJoiningLetter(text[index]);
        if (!isWordPart) {
          this.text = text[index];
          length = 1;
        } else {
          this.text = "";

          if (index > 0 && TextLayout.isJoiningLetter(text[index - 1])) {
            this.text += text[index - 1];
            start = this.text.length();
          }
          this.text += text[index];
          length = text[index].length();
          
          if (index < text.length - 1 && TextLayout.isJoiningLetter(text[index + 1])) {
            this.text += text[index + 1];
          }
        }
      }

      @Override
      public String toString() {
        // Feeds the cache id, so segments with the same text, start and length under the same
        // paint map to the same id.
        return text + "/" + start + "/" + length;
      }
    }

    private Bitmap bitmap;
    private GlyphSegment segment;
    private Paint paint;
    private String cacheId;

    /**
     * Only the id is computed here; nothing is drawn until loadBitmap.
     */
    public LetterGlyphProvider(String[] text, int index, Paint paint) {
      this.paint = paint;
      segment = new GlyphSegment(text, index);
      cacheId = buildCacheId(segment, paint);
     
    }

    /**
     * Draws the segment at double size with the target letter in the paint colour and its
     * neighbours in a contrast colour. It erases every other pixel, finds the letter's horizontal
     * extent, and downsamples it centred into a 2×1.1 text-size bitmap.
     */
    private Bitmap renderHighlighted() {
      float textSize = paint.getTextSize();

      float multiplier = 2;
      float highQualityTextSize = textSize * multiplier;
      TextPaint letterPaint = new TextPaint(paint);
      letterPaint.setTextSize(highQualityTextSize);
      // Anti-aliasing is off so the target letter's pixels equal normalColor exactly; blended edge
      // pixels would otherwise fail the test at 373 and be erased.
      letterPaint.setAntiAlias(false);
      String t = segment.text;
      
      // Adds 30% width margin and a height of 1.2× the doubled size.
      int bitmapWidth = (int) (TextLayout.measureWidth(t, letterPaint) * 1.3f);
      int bitmapHeight = FloatMath.roundAwayFromZero(highQualityTextSize * 1.2f);
      Bitmap smallerBitmap = createBitmap(bitmapWidth, bitmapHeight);
      Canvas canvas = new Canvas(smallerBitmap);

      Spannable spannable = new SpannableString(t);    
      int normalColor = paint.getColor();
      int whiteColor = ThemeUtils.contrastColor(normalColor);

      // Colours the target range normally and any text before or after it in the contrast colour;
      // the checks skip empty ranges.
      spannable.setSpan(new ForegroundColorSpan(normalColor), segment.start, segment.start + segment.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (segment.start > 0) {
        spannable.setSpan(new ForegroundColorSpan(whiteColor), 0, segment.start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      if (t.length() - segment.start - segment.length > 0) {
        spannable.setSpan(new ForegroundColorSpan(whiteColor), segment.start + segment.length, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);      
      }

      StaticLayout textLayout = new StaticLayout(spannable, letterPaint, bitmapWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
      textLayout.draw(canvas);

      // left starts at the width and right at 0, so each matching pixel narrows them. If nothing
      // matches, left stays greater than right.
      int left = smallerBitmap.getWidth();
      int right = 0;

      // find the horizontal bounds of the letter and clear every pixel drawn in another color
      // (the neighbouring letters drawn around it)
      int[] pixels = new int[bitmapWidth * bitmapHeight];
      smallerBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
      // Walks the row-major pixel array; pix advances once per pixel.
      for (int y = 0, pix = 0; y < bitmapHeight; y++) {
        for (int x = 0; x < bitmapWidth; x++) {
          int color = pixels[pix];
          if (color != 0) {
            if (color == normalColor) {
              // part of the normal letter
              left = Math.min(left, x);
              right = Math.max(right, x);
            } else {
              // clear it, as it is not part of the letter
              pixels[pix] = 0;
            }
          }
          pix++;
        }
      }
      
      smallerBitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

      // Both render paths produce a bitmap 2 by 1.1 text sizes, which is the 20/11 aspect ratio
      // that getAspectRatio reports.
      int width = FloatMath.roundAwayFromZero(paint.getTextSize() * 2);
      int height = FloatMath.roundAwayFromZero(paint.getTextSize() * 1.1f);
      Bitmap b = createBitmap(width, height);
      Canvas canvas2 = new Canvas(b);

      Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      Matrix m = new Matrix();
      // Moves the letter's horizontal centre and the bitmap's vertical centre to the origin,
      // halves the size (textSize/highQualityTextSize = 0.5), then moves the result to the
      // output's centre.
      m.postTranslate(-(left + right) / 2, -bitmapHeight / 2);
      float scale = textSize / highQualityTextSize;
      m.postScale(scale, scale);
      m.postTranslate(width * 0.5f, height * 0.5f);

      canvas2.drawBitmap(smallerBitmap, m, bitmapPaint);

      return b;
    }

    private Bitmap renderGlyph() {
      if (segment.isWordPart) {
        return renderHighlighted();
      } else {
        return renderPlain();
      }
    }

    /**
     * Draws centred, measures the actual ink and redraws shifted so the ink is centred. For
     * example, width 200 with ink from 90 to 120 gives mid 105 and offset 5, so the text is
     * redrawn 5 to the left.
     */
    private Bitmap renderPlain() {


      int bitmapHeight = FloatMath.roundAwayFromZero(paint.getTextSize() * 1.1f);
      int bitmapWidth = FloatMath.roundAwayFromZero(paint.getTextSize() * 2);
      Bitmap smallerBitmap = createBitmap(bitmapWidth, bitmapHeight);
      Canvas canvas = new Canvas(smallerBitmap);

      String t = segment.text;
      float x = TextLayout.alignX(0, bitmapWidth, TextLayout.HorizontalAlign.CENTER, paint, t);
      float y = TextLayout.alignY(0, bitmapHeight, TextLayout.VerticalAlign.CENTER, paint);
      canvas.drawText(t, x, y, paint);

      int[] rect = findContentBounds(smallerBitmap);
      int mid = (rect[0] + rect[1]) / 2;

      int centerX = (bitmapWidth / 2);

      int offset = mid - centerX;

      if (offset != 0) {
        smallerBitmap.eraseColor(0x00000000);
        canvas.drawText(t, x - offset, y, paint);
      }

      return smallerBitmap;
    }

    private static String buildCacheId(GlyphSegment segment, Paint paint) {
      // Combines the segment's text, start and length with the paint's hashCode.
      return "Letter glyph:" + segment + "/" + paint.hashCode();
    }
    
    /**
     * @return The cache id of the glyph provider that would be used for a given text, index and paint.
     */
    static String cacheIdFor(String[] text, int index, Paint paint) {
      return buildCacheId(new GlyphSegment(text, index), paint);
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
      // A fixed ratio matching the 2×1.1 text-size bitmaps, known without rendering.
      return 20f / 11f;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int wantedWidth, int wantedHeight) {
      // Renders once. On OutOfMemoryError the error is recorded and null is returned, so isLoaded
      // stays false and a later call tries again.
      if (bitmap == null) {
        try {
          bitmap = renderGlyph();
        } catch (OutOfMemoryError oom) {
          setError(LoadError.OUT_OF_MEMORY);
        }
      }
      
      return bitmap;
    }

    @Override
    public void release(Context context) {
      // A later loadBitmap renders the glyph again.
      bitmap = null;
    }

  }


}
