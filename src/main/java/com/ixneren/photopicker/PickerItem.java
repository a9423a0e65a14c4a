/*
 * A grid cell's media, adding its source and section name to MediaInfo. Only the first
 * constructor, used for local media with a content-resolver id, sets url, which serves as the
 * section name. The other two leave it null. isVideo depends only on the media type passed to
 * MediaInfo.
 */
package com.ixneren.photopicker;

import com.ixneren.common.android.SectionedImageGridView;

import image.loader.MediaInfo;

class PickerItem extends MediaInfo implements SectionedImageGridView.SectionItem {
	private String url;
	private PhotoSource source;
	
	PickerItem(PhotoSource source, String url, long contentResolverImageId, String fullMediaUri, MediaType mediaType, long timeCreated) {
		super(contentResolverImageId, fullMediaUri, mediaType, timeCreated);
		this.source = source;
		this.url = url;
	}
	
	PickerItem(PhotoSource source, String fullImageUri, String thumbnailUri) {
		super(fullImageUri, thumbnailUri);
		this.source = source;
	}
	
	PickerItem(PhotoSource source, String uri, String thumbnailUri, MediaType type) {
		// The creation time is passed as 0.
		super(uri, thumbnailUri, type, 0);
		this.source = source;
	}

	@Override
	public String getSectionName() {
		return url;
	}
	
	public PhotoSource getSource() {
		return source;
	}

	public boolean isVideo () {
		return getMediaType() == MediaType.VIDEO;
	}
}
