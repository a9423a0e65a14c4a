package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;

/**
 * Leaves every pixel untouched and wraps the given bitmap in a CanvasTarget, so callers get the
 * same result type as from the other filters.
 */
public class IdentityFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle giftParams) throws FilterException {
		return CanvasTarget.ofBitmap(sourceBitmap);
	}

}
