package com.ixneren.photosuite.editor;

import android.content.Context;

import com.ixneren.photopicker.PhotoPickerActivity;

import app.tasks.ConfigProvider;

public abstract class PhotoPickerHelper {

	public static PhotoPickerActivity.IntentBuilder openPhotoPicker(final Context context, final String editorMode) {
		new PhotoPickerActivity.IntentBuilder(context).prepare();
		ConfigProvider.getConfig();
		throw null;
	}
	
}
