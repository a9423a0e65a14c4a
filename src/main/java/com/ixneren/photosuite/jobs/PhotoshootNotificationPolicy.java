/*
 * Provides one shared policy that allows photoshoot notifications only while PhotoshootSettings
 * reports isSpnEnabled for the given context; JobType registers it for both photoshoot types.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;

import policy.NotificationPolicy;

import com.ixneren.common.android.photoshoot.PhotoshootSettings;

class PhotoshootNotificationPolicy implements NotificationPolicy{
	
	private static PhotoshootNotificationPolicy instance = new PhotoshootNotificationPolicy();
	
	static PhotoshootNotificationPolicy getInstance() {
		return instance;
	}
	
	@Override
	public boolean isAllowed(Context context) {
		return PhotoshootSettings.getInstance(context).isSpnEnabled();
	}
}
