package canvas.effects;

import android.graphics.Bitmap;

/**
 * A convenience base class for effects that only need the alpha channel for the mask.
 */
public abstract class Alpha8Effect extends Effect {
	
	/**
	 * An ALPHA_8 bitmap stores only alpha, so drawn colors count only by opacity.
	 */
	@Override
	public Bitmap.Config getConfig() {
		return Bitmap.Config.ALPHA_8;
	}
}
