/*
 * Where a PickerItem came from; the grid uses it to choose loading and editing.
 */
package com.ixneren.photopicker;

public enum PhotoSource {
	GALLERY,
	FACES,
	VIDEOS,
	FACEBOOK,
	IMAGE_SEARCH,
	INSTAGRAM,
	UNKNOWN,
	IXNEREN,
}
