/*
 * Holds a picker source callback with a width, height and position. All four are set once by the
 * constructor and can only be read afterwards, since there are no setters.
 */
package com.ixneren.photosuite.editor;

import com.ixneren.photopicker.PhotoPickerActivity;

public class PhotoPickerEntry {

	private int width;
	private int height;
	
	private PhotoPickerActivity.IntentBuilder.Source callback;
	
	private int position;
	
	public PhotoPickerEntry(final PhotoPickerActivity.IntentBuilder.Source callback, final int width, final int height, final int position) {
		super();
		this.callback = callback;
		this.width = width;
		this.height = height;
		this.position = position;
	}
	
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public PhotoPickerActivity.IntentBuilder.Source getCallback() {
		return callback;
	}
	public int getPosition() {
		return position;
	}

}
