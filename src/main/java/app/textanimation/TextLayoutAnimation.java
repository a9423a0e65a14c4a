/*
 * Base for title effects that animate word by word: the title is split into lines and
 * space-separated words, each word becomes its own clip backed by a lazily rendered bitmap, and
 * every clip is scaled and positioned so the words reassemble their lines. layoutWords works in
 * two passes, first creating the clips and asking the subclass for a Placement, then measuring
 * each line at a 60 px text size to derive per-word aspect ratios and column spans, which
 * scaleWords and positionWords turn into x scale and position. drawPreview and addAnimatedLayer
 * both build the layout this way and then hand the groups to the subclass hooks layoutFrames or
 * applyAnimation.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.TextLayout.HorizontalAlign;
import com.ixneren.common.android.TextLayout.VerticalAlign;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;

import app.imaging.LoadError;
import geometry.FloatMath;

import java.util.ArrayList;
import java.util.List;

abstract class TextLayoutAnimation extends SlideEffect {
	/**
	 * Media source for one word: keeps its own copy of the paint and renders the word into a
	 * cropped bitmap only when loadBitmap is called.
	 */
	static class WordDrawable extends MediaSource {
		private String text;
		private Paint paint;
		private Bitmap bitmap;
		private String cacheKey;
		private WordStyle style = WordStyle.NORMAL;

		/**
		 * 0 means not set; layoutWords sets it from measurement, and a successful load replaces it
		 * with the rendered bitmap's own ratio.
		 */
		private float aspectRatio = 0f;

		public WordDrawable(String text, Paint paint) {
			this.text = text;
			// The copy matters because layoutWords later changes the shared paint's text size to
			// 60 for measuring.
			this.paint = new Paint(paint);
			cacheKey = "Word/" + text + "/" + hashCode();
		}
		
		private void setAspectRatio(float aspectRatio) {
			this.aspectRatio = aspectRatio;
		}

		@Override
		public Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		public String getKey() {
			return cacheKey;
		}

		@Override
		public float getAspectRatio(Context context) {
			// Callers must not ask before layoutWords or loadBitmap has set a ratio.
			if (aspectRatio == 0) {
				throw new IllegalStateException("Aspect ration should have been set");
			}
			return aspectRatio;
		}

		@Override
		public boolean isLoaded() {
			return bitmap != null;
		}

		@Override
		public Bitmap loadBitmap(Context context, int width, int height) {
			// Renders once; later calls return the same bitmap until release clears it. On
			// OutOfMemoryError the error is recorded on the source and null is returned.
			if (bitmap == null) {
				paint.setAntiAlias(true);

				try {
					bitmap = renderStyledWord(text, paint, width, height, style);
					aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
				} catch (OutOfMemoryError oome) {
					setError(LoadError.OUT_OF_MEMORY);
				}
				
			}
			return bitmap;
		}

		@Override
		public void release(Context context) {
			bitmap = null;
		}
		
		private static Bitmap renderStyledWord(String text,
				Paint paint,
				int width,
				int height,
				WordStyle wordStyle) {
			// Text size is the smallest of the target height, 2.5 px of width per character and
			// 400: for a 500×200 target and "hello", 500·2.5/5 = 250, so 200 is used.
			float textSize = FloatMath.min(Math.min(height, 
						width * 2.5f / text.length()),
					400f);
			paint.setTextSize(textSize);
			Bitmap wordBitmap = renderText(text, paint);
			// Only the horizontal content bounds are used; the full rendered height is kept.
			int[] contentBounds = SlideEffect.findContentBounds(wordBitmap);
			int left = contentBounds[0];
			int right = contentBounds[1];
			int contentWidth = right - left + 1;
			
			// 10% padding on each side
			int cropWidth = Math.max(1, FloatMath.round(contentWidth + 2f * (textSize * .1f)));
			Bitmap croppedWordBitmap = SlideEffect.createBitmap(cropWidth, wordBitmap.getHeight());
			Canvas canvas = new Canvas(croppedWordBitmap);
			// Shifts the ink so its leftmost column lands at the padding width.
			int dx = (int) (0.1f * textSize - left);

			// Inverse style fills the whole crop with the text colour, then DST_OUT erases it
			// wherever the glyphs are opaque, leaving the word as a cut-out.
			if (wordStyle == WordStyle.INVERSE) {
				Paint blockPaint = new Paint();
				blockPaint.setStyle(Paint.Style.FILL);
				blockPaint.setColor(paint.getColor());
				canvas.drawRect(0, 0, croppedWordBitmap.getWidth(), croppedWordBitmap.getHeight(), blockPaint);
				blockPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				canvas.drawBitmap(wordBitmap, dx, 0, blockPaint);
			} else {
				canvas.drawBitmap(wordBitmap, dx, 0, null);
			}

			// Border stroke is 8% of the text size, drawn along the crop's outer edge.
			if (wordStyle == WordStyle.BORDER) {
				Paint borderPaint = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(paint.getColor());
				borderPaint.setStrokeWidth(0.08f * textSize);
				canvas.drawRect(0, 0, croppedWordBitmap.getWidth() - 1, croppedWordBitmap.getHeight() - 1, borderPaint);
			}

			// Underline sits at 85% of the height, inset at both ends by the same 10% padding, 5%
			// of the text size thick.
			if (wordStyle == WordStyle.UNDERLINE) {
				Paint underlinePaint = new Paint();
				underlinePaint.setStyle(Paint.Style.STROKE);
				underlinePaint.setColor(paint.getColor());
				underlinePaint.setStrokeWidth(textSize * 0.05f);
				float y = croppedWordBitmap.getHeight() * 0.85f;
				canvas.drawLine(0.1f * textSize, y, croppedWordBitmap.getWidth() - 0.1f*textSize, y, underlinePaint);
			}

			return croppedWordBitmap;
		}

		private static Bitmap renderText(String text, Paint paint) {
			final float fontSize = paint.getTextSize();
			// Padding by one font size on each side and 1.2 font sizes of height leave room around
			// the glyphs before renderStyledWord crops to the actual ink.
			int width = FloatMath.roundAwayFromZero(TextLayout.getTextWidth(text, paint) + 2f * fontSize);
			int height = FloatMath.roundAwayFromZero(fontSize * 1.2f);
			Bitmap bitmap = SlideEffect.createBitmap(width, height);
			float x = TextLayout.getTextX(0, width, TextLayout.HorizontalAlign.CENTER, paint, text);
			float y = TextLayout.getTextY(0, height, TextLayout.VerticalAlign.CENTER, paint);
			Canvas canvas = new Canvas(bitmap);

			canvas.drawText(text, x, y, paint);

			return bitmap;
		}
	}

	enum WordStyle {
		NORMAL, INVERSE, BORDER, UNDERLINE
	}

	/**
	 * Per-word layout record. Columns are pixel positions measured at text size 60: startX/endX
	 * span the word, minColumn/maxColumn the whole line's ink, relativeWidth is the word's width
	 * over 60 and relativeHeight the line's span over 60; order is the 1-based position among the
	 * line's measured words, and scale is the word's aspect ratio.
	 */
	static class WordPlacement {
		private VideoObject view;
		private int line;
		private String string;
		private String lineText;
		/**
		 * Character index of the word within lineText.
		 */
		private int offset;

		private float minColumn;
		private float maxColumn;
		private float relativeWidth;
		private float relativeHeight;

		private float startX;
		private float endX;

		private int order;
		private float textSize;

		private float scale;

		public WordPlacement(VideoObject view, int line, String lineText, String word, int offset) {
			this.view = view;
			this.line = line;
			this.lineText = lineText;
			this.string = word;
			this.offset = offset;
		}

		public int getLine() {
			return line;
		}

		public VideoObject getView() {
			return view;
		}

		public float getScale() {
			return scale;
		}
	}

	static class LineGroups {
		private List<WordPlacement> items;
		private int lineCount;

		private LineGroups(List<WordPlacement> items, int lineCount) {
			this.items = items;
			this.lineCount = lineCount;
		}

		public int getLineCount() {
			return lineCount;
		}

		/**
		 * Placements with a null view are left out.
		 */
		public List<VideoObject> getViews() {
			List<VideoObject> result = new ArrayList<VideoObject>();
			for (WordPlacement placement : items) {
				VideoObject child = placement.getView();
				if (child != null) {
					result.add(child);
				}
			}
			return result;
		}

		public List<WordPlacement> getItems() {
			return items;
		}

		/**
		 * Keeps list order, which follows word order within the line.
		 */
		public List<WordPlacement> getItemsOnLine(int line) {
			List<WordPlacement> itemsInLine = new ArrayList<WordPlacement>();
			for (WordPlacement placement : items) {
				if (placement.line == line) {
					itemsInLine.add(placement);
				}
			}
			return itemsInLine;
		}
	}

	public TextLayoutAnimation(String name, int id) {
		super(name, id);
	}

	private static final Placement defaultLayout = new Placement();

	private LineGroups layoutWords(Context context, EffectContext effectContext, int canvasWidth, int canvasHeight, int timelineStartFrame, int timelineEndFrame) {
		// Empty or whitespace-only lines produce no words but still take a line number, so blank
		// lines keep their vertical slot.
		String[] lines = splitLines(effectContext.getTitle());
		float aspectRatio = (float)canvasWidth / canvasHeight;
		// The 100 text size only reaches the WordDrawable copies; measurement below uses 60.
		Paint paint = createEffectPaint(context, effectContext, 100f);
		List<WordPlacement> words = new ArrayList<WordPlacement>();
		int lineNumber = 0;
		for (String line : lines) {
			if (line.trim().length() > 0) {
				int offset = 0;
				// Words are split on the space character alone; tabs and other whitespace stay
				// inside words.
				while (true) {
					// skip the spaces before each word
					while (offset < line.length() && line.charAt(offset) == ' ') {
						offset++;
					}
					if (offset >= line.length()) {
						break;
					}
					int endOffset = offset;
					while (endOffset < line.length() && line.charAt(endOffset) != ' ') {
						endOffset++;
					}
					String word = line.substring(offset, endOffset);
					WordDrawable cachedWord = new WordDrawable(word, paint);
					VideoObject wordView = createWordDrawable(context, effectContext, cachedWord, timelineStartFrame, timelineEndFrame, lineNumber, word);
					wordView.markReady();
					words.add(new WordPlacement(wordView, lineNumber, line, word, offset));
					// Stepping one past endOffset skips the delimiting space; any further spaces
					// are skipped at the top of the loop.
					offset = endOffset + 1;
				}
			}
			lineNumber++;
		}

		int lineCount = lineNumber;
		LineGroups groups = new LineGroups(words, lineCount);
		// The subclass chooses scales, line count and alignment here, but its result is only read
		// after the measuring pass.
		Placement placement = createLayout(groups, aspectRatio);

		paint.setTextSize(60f);
		int lineNumber2 = 0;
		for (String line : lines) {
			if (line.length() != 0) {

				List<WordPlacement> lineWords = groups.getItemsOnLine(lineNumber2);
				List<String> stringsLine = new ArrayList<String>();
				int nonEmpty = 0;

				// the gap before each word is measured as a separate string
				for (WordPlacement wp : lineWords) {
					String wps = wp.string;
					// For the line "a  bc" this yields "a", "  ", "bc": the gap between offsets 1
					// and 3 is measured, so "bc" keeps its place in the line.
					if (wp.offset > nonEmpty) {
						stringsLine.add(line.substring(nonEmpty, wp.offset));
					}
					stringsLine.add(wps);
					nonEmpty = wp.offset + wps.length();
				}

				// Bounds come back as start/end pairs, one pair per measured string.
				int[] bounds = TextLayout.getWordBounds(stringsLine.toArray(new String[0]), paint);

				int minColumn = Integer.MAX_VALUE;
				int maxColumn = Integer.MIN_VALUE;
				// Pairs equal to (0, 0) count as empty and are skipped, both here and when
				// matching pairs to words below.
				for (int i = 0; i < bounds.length; i += 2) {
					if (bounds[i] != 0 || bounds[i + 1] != 0) {
						minColumn = Math.min(minColumn, bounds[i]);
						maxColumn = Math.max(maxColumn, bounds[i + 1]);
					}
				}

				int wordOrder = 0;
				// Non-empty pairs are matched to words in order; the loop stops once every word on
				// the line has one.
				for (int i = 0; i < bounds.length && wordOrder < lineWords.size(); i += 2) {
					if (bounds[i] != 0 || bounds[i + 1] != 0) {
						WordPlacement placementInformation = lineWords.get(wordOrder);
						wordOrder++;
						final int wordWidth = bounds[i + 1] - bounds[i] + 1;
						final float scaleCorrection = 20f;
						final float wordHeight = 72f;
						// A 100-px-wide word gives (20 + 100) / 72 ≈ 1.67; getAspectRatio reports
						// this until loadBitmap replaces it with the rendered bitmap's ratio.
						float aspect =  (scaleCorrection + wordWidth) / wordHeight;
						WordDrawable wordDrawable = (WordDrawable) placementInformation.getView().getSource();
						wordDrawable.setAspectRatio(aspect);
						placementInformation.scale = aspect;
						placementInformation.relativeWidth = wordWidth / 60f;
						placementInformation.minColumn = minColumn;
						placementInformation.maxColumn = maxColumn;
						placementInformation.textSize = 60f;
						placementInformation.startX = bounds[i];
						placementInformation.endX = bounds[i + 1];
						// Assigned after the increment, so order starts at 1.
						placementInformation.order = wordOrder;
						placementInformation.relativeHeight = (maxColumn - minColumn + 1) / 60f;
					}
				}
			}
			lineNumber2++;
		}

		float scX = placement.getScaleX();
		float scY = placement.getScaleY();

		int splitLines = placement.getLineCount();

		// Scaling must come first, because positionWords reads each layer's x scale at its start
		// frame.
		scaleWords(groups, aspectRatio, scX, scY, splitLines);

		positionWords(groups, aspectRatio,
				placement.getHorizontalAlign(),
				placement.getHorizontalOffset(),
				placement.getVerticalAlign(),
				placement.getVerticalOffset());

		return groups;
	}
	
	@Override
	public final void drawPreview(Context context, Canvas canvas, EffectContext effectContext) {
		int fw = canvas.getWidth();
		int fh = canvas.getHeight();
		
		// Preview layout uses start frame 0 and length 0.
		LineGroups groups = layoutWords(context, effectContext, fw, fh, 0, 0);
		
		float aspectRatio = (float) fw / fh;
		
		layoutFrames(context, groups, effectContext, aspectRatio /* w / h */);
		
		drawLayers(context, canvas, groups.getViews());
		drawOverlay(context, groups, effectContext, canvas);
	}
	
	@Override
	public final void addAnimatedLayer(Context context,
			VideoTimeline timeline,
			int timelineStartFrame,
			int timelineEndFrame,
			EffectContext effectContext) {

		// Length is the effect's default duration, limited to timelineEndFrame.
		int duration = FloatMath.min(timelineEndFrame, getDuration(effectContext.getTitle()));
		// Layout runs on a fixed 1800-px-wide canvas; at 16:9 the height is 1012.
		int canvasWidth = 1800;
		int canvasHeight = (int) (canvasWidth / timeline.getAspectRatio());
		// The word clips get duration as their length through createWordDrawable, and
		// applyAnimation receives the same value.
		LineGroups groups = layoutWords(context, effectContext, canvasWidth, canvasHeight, timelineStartFrame, duration);

		for (WordPlacement child : groups.getItems()) {
			// Clips are added to the timeline before applyAnimation keys them.
			timeline.addClip(child.getView());
		}
		applyAnimation(context, effectContext, timeline, groups, timelineStartFrame, duration);
	}

	abstract void layoutFrames(Context context, LineGroups groups, EffectContext effectContext, float aspectRatio /* w / h */);

	/**
	 * Called before measurement; the returned Placement's scales, line count and alignment drive
	 * scaleWords and positionWords.
	 */
	abstract Placement createLayout(LineGroups groups, float aspectRatio);

	abstract void applyAnimation(Context context, EffectContext effectContext, VideoTimeline timeline, LineGroups groups, int timelineStartFrame, int timelineEndFrame);

	void positionWords(LineGroups groups,
			float aspectRatio,
			HorizontalAlign horizontalAlign,
			float horizontalOffset,
			VerticalAlign verticalAlign,
			float verticalOffset) {
		
		// Works in a reference frame 2048 px wide and 2048/aspectRatio tall, with normalised y
		// running from h at the top to -h at the bottom.
		float lines = groups.getLineCount();
		float h = 1f / aspectRatio; 

		float fw = 2048f;
		float fh = 2048f / aspectRatio;

		for (WordPlacement placement : groups.getItems()) {
			TimelineLayer layer = placement.getView();
			
			float scx = layer.getScaleXAt(layer.getStartFrame());

			// Turns the word's start-frame x scale into a row pitch in reference pixels: its pixel
			// width over the word's aspect ratio, divided by 1.2.
			float srel = scx * fw / placement.scale / 1.2f;

			float y = h;
			float bottom = -h;
			// tmp is the anchor row: verticalOffset carried from the range h..-h onto pixel rows
			// 0..fh, so rows grow downward.
			float tmp = FloatMath.remap(y, bottom, verticalOffset, 0, fh);
			float dy;
			// TOP hangs the rows below the anchor, BOTTOM stacks them so the last row ends on it,
			// and CENTER centres the block on it; each row centre, (line + 0.5) pitches into the
			// block, is mapped back to normalised y.
			switch (verticalAlign) {
				case TOP: {
					dy = FloatMath.remap(0, fh, tmp + (placement.getLine() + 0.5f) * srel, y, bottom);
					break;
				}
				case BOTTOM: {
					dy = FloatMath.remap(0, fh, tmp - (lines - placement.getLine() - 0.5f) * srel, y, bottom);
					break;
				}
				case CENTER: {
					dy = FloatMath.remap(0, fh, tmp - (lines * 0.5f - (placement.getLine() + 0.5f)) * srel, y, bottom);
					break;
				}
				default: {
					dy = 0;
				}
			}

			// Width of the whole line, not the word: its measured column span scaled from 60-px
			// text to the row pitch.
			float wordWidth = (placement.maxColumn - placement.minColumn + 1f) * srel / placement.textSize;

			float leftMargin = 0;
			float right = fw - leftMargin;
			// The offset -1..1 is mapped across the reference width; LEFT moves the line's centre
			// right by half its width so its left edge sits on the anchor, RIGHT does the
			// opposite.
			float dx = FloatMath.remap(-1, 1, horizontalOffset, leftMargin, right);
			switch (horizontalAlign) {
				case LEFT: {
					dx += wordWidth / 2;
					break;
				}
				case RIGHT: {
					dx -= wordWidth / 2;
					break;
				}
				case CENTER: {
					break;
				}
				default: {
					dx = 0;
				}
			}

			float left = dx - wordWidth / 2;
			float right2 = dx + wordWidth / 2;

			// The word's centre column is placed proportionally within the line's span, so words
			// keep the spacing they had in the measured line.
			float charNumberF = (placement.startX + placement.endX) * 0.5f;
			float midX = FloatMath.remap(placement.minColumn, placement.maxColumn, charNumberF, left, right2);

			// Back to -1..1 for the layer's x position.
			float midRel = FloatMath.remap(0, fw, midX, -1, 1);

			layer.setPosition(midRel, dy);
		}
	}

	void scaleWords(LineGroups groups,
			float aspectRatio,
			float scX,
			float scY,
			int lines) {
		// Here fw is the reference frame height, 2048/aspectRatio.
		float fw = 2048f / aspectRatio;

		// relativeHeight holds a line's measured span, so this picks the widest line.
		WordPlacement longest = null;
		for (WordPlacement placement : groups.getItems()) {
			if (longest == null || placement.relativeHeight > longest.relativeHeight) {
				longest = placement;
			}
		}

		float bitmapHeight = 2048;
		// Reference pixels per text-size unit: the widest line fills a scX share of 2048 unless
		// that many rows would overflow a scY share of the height; for scX 0.8 and a 600-px line,
		// 0.8·2048/10 = 163.84, and at 16:9 with scY 0.7 and 2 lines the cap 1152·0.7/2 = 403.2
		// does not apply.
		float scale = scX * bitmapHeight / longest.relativeHeight;
		float aspect = fw * scY / lines;

		if (scale > aspect) {
			scale = aspect;
		}

		for (WordPlacement placement : groups.getItems()) {
			float textWidth = (float) (placement.endX - placement.startX + 1);
			float wordWidth = placement.maxColumn - placement.minColumn + 1;

			float marginRel = 0.1f * scale * 2f;

			float mul = placement.relativeHeight;

			// relativeHeight·textWidth/wordWidth reduces to the word's width over 60, so x scale
			// is (scale·width/60 + 0.2·scale)/2048, matching the 10% padding per side of the
			// rendered crop; a 120-px word in the example above gives (327.68 + 32.77)/2048 ≈
			// 0.176.
			float res = (mul * scale * textWidth / wordWidth + marginRel) / bitmapHeight;

			placement.getView().setScaleX(res);
		}
	}

	/**
	 * Hook for drawing over the preview after the word layers; does nothing by default.
	 */
	void drawOverlay(Context context, LineGroups groups,
			EffectContext effectContext, Canvas canvas) {
	}

	/**
	 * Default length in frames; addAnimatedLayer uses the smaller of this and timelineEndFrame.
	 */
	int getDuration(SlideTitle word) {
		return 6000;
	}

	/**
	 * Default clip spans duration frames from timelineStartFrame for every word; overrides can
	 * give each word its own timing.
	 */
	VideoObject createWordDrawable(Context context,
			EffectContext effectContext,
			MediaSource wordDrawable,
			int timelineStartFrame,
			int duration,
			int line,
			String word) {
		return VideoObject.create(wordDrawable, timelineStartFrame, duration);
	}
}
