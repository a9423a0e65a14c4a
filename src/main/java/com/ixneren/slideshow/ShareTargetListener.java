/*
 * Handles taps in the share panel's app grid. A tapped app gets the share intent aimed at its
 * component, and the choice is sent to analytics. For two specific packages, a warning dialog may
 * come first; its dismiss listener stores the checkbox state and then launches the share. Tapping
 * the custom header item marks the video as saved. Once it is saved, a tap opens the viewer if one
 * exists and closes the render dialog.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.KpiAnalytics;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.SaveButton;
import com.ixneren.common.android.RemoteConfig;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.ids.ViewIds;

import java.io.File;

/**
* Listener of the share panel: launches the chosen share target, or saves the slideshow to the gallery.
*/
class ShareTargetListener implements com.ixneren.common.android.AppChooserGrid.Listener
{
	final Intent viewIntent;
	final Intent shareIntent;
	/**
	 * True when some activity can open viewIntent; it picks the saved message and decides whether
	 * a later tap opens the viewer.
	 */
	final boolean hasViewer;
	final ShareIntentTask task;
	final MessageLogger logger;
	ShareTargetListener(ShareIntentTask shareIntentTask, boolean z, Intent intent, Intent intent1, MessageLogger q_)
	{
		task = shareIntentTask;
		hasViewer = z;
		viewIntent = intent;
		shareIntent = intent1;
		logger = q_;
	}

	@Override
	public void onAppSelected(String s, String s1)
	{
		shareIntent.setClassName(s, s1);
		AnalyticsHolder.getInstance().trackUserEventWithParams("slideshowShareUsing", s);
		KpiAnalytics.getLogger().logShare(s, null);
		final AppPreferences preferences = AppPreferences.getInstance(task.context);
		if (s.equals("com.facebook.katana") && preferences.isShowFreeUpsell())
		{
			try
			{
				Activity activity = task.fragment.getActivity();
				if (task.fragment.mediaLibrary.getSound(task.fragment.slideshowState.getSoundId()).isCopyrighted() && SlideRenderer.getTotalDurationMs(task.fragment.slideshowState.getSlideshow()) > 30000)
				{
					View dialogView = View.inflate(activity, LayoutIds.dialog_message_checkbox, null);
					final CheckBox checkBox = (CheckBox)dialogView.findViewById(ViewIds.checkbox);
					// The checkbox starts checked, and the dismiss listener stores its negation,
					// so leaving it checked turns this dialog off for later shares.
					checkBox.setChecked(true);
					checkBox.setText(ResourceIds.dont_show_again);
					AlertDialog.Builder builder = new AlertDialog.Builder(task.fragment.getActivity());
					builder.setView(dialogView);
					builder.setMessage(ResourceIds.facebook_share_warning);
					builder.setPositiveButton(android.R.string.ok, null);
					Dialog dialog = builder.create();
					dialog.setOnDismissListener(new FacebookDismissListener(this, preferences, checkBox));
					dialog.show();
					return;
				} else
				{
					task.launchShareIntent(shareIntent);
					return;
				}
			} catch (Throwable throwable)
			{
				// Any failure while checking is logged, and the share then proceeds without the
				// dialog.
				logger.logException(throwable);
			}
			task.launchShareIntent(shareIntent);
			return;
		} else
		if (s.equals("com.google.android.gm") && preferences.isShowPremiumUpsell())
		{
			try
			{
				// The limit is read from remote config in MB, and a non-numeric value throws and
				// is caught below. The file size drops fractions at each division: 27,000,000
				// bytes gives 26367 KB, then 25 MB, so with a limit of 25 no dialog appears.
				int i = Integer.valueOf(RemoteConfig.getInstance().getString("gmailMaxAttachmentSizeMB")).intValue();
				Activity activity1 = task.fragment.getActivity();
				if (new File(SlideshowFiles.getVideoPath(activity1, task.fragment.documentId)).length() / 1024L / 1024L > (long)i)
				{
					View dialogView = View.inflate(activity1, LayoutIds.dialog_message_checkbox, null);
					final CheckBox checkBox = (CheckBox)dialogView.findViewById(ViewIds.checkbox);
					checkBox.setChecked(true);
					checkBox.setText(ResourceIds.dont_show_again);
					AlertDialog.Builder builder = new AlertDialog.Builder(task.fragment.getActivity());
					builder.setView(dialogView);
					builder.setMessage(ResourceIds.gmail_attachment_too_large);
					builder.setPositiveButton(android.R.string.ok, null);
					Dialog dialog = builder.create();
					dialog.setOnDismissListener(new GmailDismissListener(this, preferences, checkBox));
					dialog.show();
					return;
				} else
				{
					task.launchShareIntent(shareIntent);
					return;
				}
			} catch (Throwable throwable)
			{
				logger.logException(throwable);
			}
			task.launchShareIntent(shareIntent);
			return;
		} else
		{
			task.launchShareIntent(shareIntent);
			return;
		}
	}

	@Override
	public void onCustomSelected(int i)
	{
		// A tap after saving opens the viewer, if any, and closes the render dialog instead of
		// saving again.
		if (task.fragment.saveButton.getState() == SaveButton.SaveState.SAVED)
		{
			if (hasViewer)
			{
				task.fragment.startActivity(viewIntent);
			}
			task.fragment.dismissRenderDialog();
			return;
		}
		AnalyticsHolder.getInstance().trackUserEventWithParams("slideshowShareUsing", "gallery");
		KpiAnalytics.getLogger().logShare("save", null);
		MainActivity mainActivity = task.fragment.getMainActivity();
		// No file is written here. The button moves to SAVED only when the main activity exists
		// and showPostShareWall returns false, so a shown wall leaves the item ready to be tapped
		// again.
		if (mainActivity != null && !mainActivity.showPostShareWall(ResourceIds.gallery_save_prompt))
		{
			task.fragment.saveButton.setState(SaveButton.SaveState.SAVED);
			if (hasViewer)
			{
				task.fragment.statusText.setText(ResourceIds.saved_with_viewer);
				return;
			} else {
				task.fragment.statusText.setText(ResourceIds.saved_to_gallery);
			}
		}
	}
}
