/*
 * Shows title lines in a staggered sequence like credits: each line gets its own sprite whose clip
 * starts a fixed stagger after the previous one and lasts for a window of several staggers, with
 * alpha fades at both ends. countPerLine sets how many rows are visible at once, and createSprite
 * and addToTimeline derive the same stagger from it so clip windows and alpha keys line up;
 * applyBounds places the first rows for a static frame.
 */
package app.textanimation;

import android.content.Context;

import com.ixneren.common.android.TextLayout.HorizontalAlign;
import com.ixneren.common.android.TextLayout.VerticalAlign;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;
import com.ixneren.slideshow.model.SlideTitle;

public class CreditsAnimation extends LineTitleRenderer {

	public CreditsAnimation(int id) {
		super("credits", id);
	}
	
	/**
	 * Clamps the line count to 5..10, divides by aspect ratio and truncates: 3 lines at 16:9 give
	 * 5 / 1.78 → 2, and 20 lines give 10 / 1.78 → 5.
	 */
	private int countPerLine(int lines, float aspectRatio) {
		int rowCount = Math.max(5, Math.min(10, lines));
		return (int) (rowCount / aspectRatio);
	}
	
	@Override
	public FontModifier getDefaultFontModifier() {
		return FontModifier.REGULAR;
	}
	
	@Override
	void addToTimeline(Context context, EffectContext effectContext,
			VideoTimeline timeline, LineLayout layout,
			int timelineStartFrame, int duration) {
		float aspectRatio = timeline.getAspectRatio();
		int lines = layout.getCount();
		int perLine = countPerLine(lines, aspectRatio);
		
		// Stagger chosen so the last line's window, starting at (lines - 1)·d and lasting
		// perLine·d, ends at 90% of the duration; the default 600000 frames with 10 lines and 5
		// rows gives d ≈ 38571.
		float dForEach = duration * 0.9f / (lines + perLine - 1);
		int scrollOutDuration = (int) (dForEach * perLine);
		// Fade length is a tenth of the window, capped at 250 frames.
		int scrollOutAtom = Math.min(250, scrollOutDuration / 10);
		
		for (LineItem item : layout.getItems()) {
			TimelineLayer layer = item.getSprite();
			int start = (int) (item.getIndex() * dForEach) + timelineStartFrame;
			
			layer.setPositionBounds(0, -1f / aspectRatio, 0, 1f / aspectRatio);
			
			// Invisible at first, opaque once the fade-in ends, and keyed opaque again
			// scrollOutAtom before the window closes.
			layer.setAlpha(0f);
			layer.animateAlpha(start + scrollOutAtom, 1f);
			layer.animateAlpha(start + scrollOutDuration - scrollOutAtom, 1f);
		}
	}
	
	
	@Override
	VideoObject createSprite(float aspectRatio, int lines, SlideTitle word, Context context, MediaSource wordDrawable, int timelineStartFrame, int duration, int line, String textLine) {
		int perLine = countPerLine(lines, aspectRatio);
		// Same stagger as addToTimeline, so the clip for line n starts n·dX after the start and
		// lasts perLine·dX.
		float dX = duration * 0.9f / (lines + perLine - 1);
		float dY = perLine * dX;
		return VideoObject.create(wordDrawable, timelineStartFrame + (int) (dX * line), (int) dY);
	}
	
	@Override
	Placement computeFitMetrics(LineLayout layout, float aspectRatio) {
		Placement result = new Placement(0.8f, countPerLine(layout.getCount(), aspectRatio), 1f);
		result.setHorizontalAlign(HorizontalAlign.CENTER, 0);
		result.setVerticalAlign(VerticalAlign.BOTTOM, -1f / aspectRatio);
		
		return result;
	}
	
	@Override
	int getDefaultDuration(SlideTitle word) {
		return 600000;
	}
	
	@Override
	void applyBounds(Context context, LineLayout layout,
			EffectContext effectContext, float aspectRatio) {
		
		int lines = layout.getCount();
		int perLine = countPerLine(lines, aspectRatio);
		// vertical spacing between the visible rows
		float dy = (2 / aspectRatio) / perLine;
		
		// The frame height 2/aspectRatio is split into perLine slots and the first perLine items
		// sit at slot centres from the top (16:9 with 5 rows: dy = 0.225, row 0 at 0.45); later
		// items are hidden.
		for (int i = 0; i < layout.getItems().size(); i++) {
			LineItem item = layout.getItems().get(i);
			TimelineLayer child = item.getSprite();
			if (child == null) {
				continue;
			}
			if (i < perLine) {
				child.setPosition(0f, 1 / aspectRatio - (i + 0.5f) * dy);
			} else {
				child.setAlpha(0f);
			}
		}
	}


}
