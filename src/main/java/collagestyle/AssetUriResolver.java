package collagestyle;

import android.content.Context;

import com.ixneren.common.android.media.model.AssetUri;

/**
 * Finds the asset of a collage image that is given by id rather than by path.
 */
public interface AssetUriResolver {
  AssetUri getAssetUri(Context context, String path);
}
