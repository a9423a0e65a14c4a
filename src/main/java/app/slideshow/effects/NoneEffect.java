/*
 * Adds nothing to the timeline, so the NONE effect leaves it unchanged.
 */
package app.slideshow.effects;

import com.ixneren.common.android.video.VideoTimeline;

public class NoneEffect extends Effect {

	@Override
	public void applyEffect(VideoTimeline timeline, RenderContext renderContext) {
		// none.
	}

}
