/*
 * Builds a shareable URI for the rendered slideshow video off the main thread, then shows the
 * share panel inside the fragment's render dialog. doInBackground hands off to prepareShareUri,
 * which resolves the video path, may wait for the share-target query thread and asks
 * ShareUriHelper for a content URI. onPostExecute passes that result to showShareSheet on the main
 * thread. showShareSheet falls back to a FileProvider URI, shows an error dialog on failure, and
 * otherwise wires an AppChooserGrid to a ShareTargetListener and animates the status panel away.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.SaveButton;
import com.ixneren.common.android.AppChooserGrid;
import com.ixneren.common.android.ShareUriHelper;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.ids.ViewIds;
import app.resources.StringIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
* Asynchronous task which returns an URI that can be used to share the slideshow to another app.
*/
class ShareIntentTask extends AsyncTask<Void, Void, Uri>
{
	final SlideshowEditorFragment fragment;
	boolean alternateMessage;
	final Context context;
	/**
	 * Once this is non-null, showShareSheet shows the error dialog and closes the render dialog
	 * instead of building the share panel.
	 */
	Throwable error;

	ShareIntentTask(SlideshowEditorFragment i_, Context context)
	{
		super();
		fragment = i_;
		this.context = context;
	}

	/**
	 * Every launched share target goes through here, so the render dialog is closed right after
	 * the chosen activity is started.
	 */
	final void launchShareIntent(Intent intent)
	{
		fragment.startActivityForResult(intent, 12);
		fragment.dismissRenderDialog();
	}

	protected Uri prepareShareUri(Void... avoid)
	{
		Thread.currentThread().setName("startShareIntentTask");
		if (context == null)
			return null;
		String s;
		try
		{
			s = SlideshowFiles.getVideoPath(context, fragment.documentId);
		}
		catch (IOException e)
		{
			// A missing gallery file is reported as an IllegalStateException naming the document
			// id, and null is returned instead of a URI.
			IllegalStateException t = new IllegalStateException((new StringBuilder()).append("Gallery file not found for document [").append(fragment.documentId).append("]").toString());
			ReporterHolder.getReporter().logException(t);
			return null;
		}
		// Wait for the share target query to finish if no targets are known yet
		if ((fragment.shareTargets == null || fragment.shareTargets.isEmpty()) && fragment.queryThread != null)
			try
			{
				String s1 = SlideshowEditorFragment.TAG;
				// This runs on the worker thread, so joining blocks only the task and lets the
				// grid receive the fragment's query results as preferred targets. An interrupt is
				// only logged, and the method carries on.
				fragment.queryThread.join();
			}
			catch (InterruptedException t1)
			{
				Logger2.error(SlideshowEditorFragment.TAG, "interrupted: ", t1);
			}
		return ShareUriHelper.getContentUri(context, s, 5000L);
	}

	protected void showShareSheet(Uri uri)
	{
		MessageLogger q_ = ReporterHolder.getReporter();
		// The activity may have finished while the background step ran; in that case nothing is
		// shown.
		if (context == null || AppInfo.isActivityFinishing(fragment.getActivity()))
			return;
		Uri file;
		try
		{
			// The FileProvider URI is built even when a content URI arrived, because it also feeds
			// the view intent used by the save item. Any failure is reported and leaves it null.
			String s = (new StringBuilder(String.valueOf(AppInfo.getPackageName(context)))).append(".provider").toString();
			File videoFile = new File(SlideshowFiles.getVideoPath(context, fragment.documentId));
			file = FileProvider.getUriForFile(context, s, videoFile);
		}
		catch (Exception e)
		{
			q_.logException(e);
			file = null;
		}
		// Fallback order: the content URI from the background step wins, then the FileProvider
		// URI; if both are null, the error is recorded.
		if (uri == null)
		{
			q_.logMessage("Could not get Media content resolver URI for file.");
			if (file != null)
			{
				uri = file;
				q_.logMessage((new StringBuilder("Using file contentResolverUri:")).append(file).toString());
			} else
			{
				error = new IllegalStateException("Can't get share URI from media content, nor from file");
			}
		}
		if (error != null)
		{
			int i;
			if (alternateMessage)
			{
				i = ResourceIds.share_error_alternate;
			} else
			{
				i = ResourceIds.share_error;
			}
			(new AlertDialog.Builder(context)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title).setMessage(i).setPositiveButton(android.R.string.ok, null).show();
			fragment.dismissRenderDialog();
			return;
		}
		// The panel is built only while the render dialog is still showing; if the user closed it
		// meanwhile, the URI is dropped.
		if (fragment.renderDialog != null && fragment.renderDialog.isShowing())
		{
			ArrayList arraylist = new ArrayList(1);
			arraylist.add(uri);
			String s1 = String.format(context.getString(ResourceIds.share_subject_format), new Object[] {
				context.getString(ResourceIds.app_name)
			});
			Intent intent = AppInfo.createShareIntent(context, arraylist, s1);
			Intent intent1 = AppInfo.createViewIntent(file);
			intent1.addFlags(1);
			boolean flag;
			// True when at least one installed activity can handle the view intent for the video
			// file.
			if (!context.getPackageManager().queryIntentActivities(intent1, 0).isEmpty())
			{
				flag = true;
			} else
			{
				flag = false;
			}
			AppChooserGrid shareTargetPanel = new AppChooserGrid(fragment.getActivity(), intent);
			shareTargetPanel.setPackageNames(new String[] {
				"com.whatsapp", "com.google.android.youtube", "com.facebook", "com.ss.android.ugc.trill", "com.instagram.android", "com.google.android.gm"
			});
			LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService("layout_inflater");
			View view = layoutinflater.inflate(LayoutIds.share_save_header, null);
			// The header becomes the grid's custom item. Its status text and save button are kept
			// on the fragment so ShareTargetListener.onCustomSelected can update them later.
			fragment.statusText = (TextView)view.findViewById(ViewIds.save_status_text);
			fragment.saveButton = (SaveButton)view.findViewById(ViewIds.save_button);
			view.setClickable(false);
			fragment.saveButton.setState(SaveButton.SaveState.SAVE);
			fragment.statusText.setText(context.getString(StringIds.save_to_gallery));
			shareTargetPanel.addCustomView(view);
			shareTargetPanel.setPreferredPackages(fragment.shareTargets);
			ViewGroup viewgroup = (ViewGroup)fragment.renderDialog.findPanelViewById(ViewIds.share_panel_container);
			viewgroup.addView(shareTargetPanel.create());
			AppPreferences preferences = AppPreferences.getInstance(fragment.getMainActivity());
			if (RemoteConfig.getInstance().getBoolean("smShowPricingInfo2") && preferences.isSplashUnset() && !preferences.shouldShowAds())
			{
				preferences.setSplashSeen(true);
				preferences.saveAsync();
			}
			// Argument order matters: the view intent becomes viewIntent and the share intent
			// becomes shareIntent.
			shareTargetPanel.setListener(new ShareTargetListener(this, flag, intent1, intent, q_));
			View view1 = fragment.renderDialog.findPanelViewById(ViewIds.render_status_panel);
			// Only a visible status panel is collapsed, with a 120 ms vertical scale to zero after
			// which HideThenSlideListener hides it and slides the share panel in; if the panel is
			// not visible, nothing is animated.
			if (view1.getVisibility() == View.VISIBLE)
			{
				ScaleAnimation scaleanimation1 = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F);
				scaleanimation1.setDuration(120L);
				scaleanimation1.setAnimationListener(new HideThenSlideListener(this, view1, viewgroup));
				view1.startAnimation(scaleanimation1);
			}
		}
	}

	@Override
	protected Uri doInBackground(Void... avoid)
	{
		return prepareShareUri(avoid);
	}

	@Override
	protected void onPostExecute(Uri uri)
	{
		showShareSheet(uri);
	}
}
