package com.ixneren.photosuite.editor;

import android.content.Context;

import com.ixneren.photopicker.PhotoPickerActivity;

import app.tasks.ConfigProvider;

public abstract class PhotoPickerHelper {

	public static PhotoPickerActivity.IntentBuilder openPhotoPicker(final Context context, final String editorMode) {
		// The second argument is the folder for images that the picker downloads.
		PhotoPickerActivity.IntentBuilder intentBuilder = new PhotoPickerActivity.IntentBuilder(context);
		ConfigProvider.getConfig();
		intentBuilder.setLocalBasePath(editorMode);
		return intentBuilder;
	}
	
}
