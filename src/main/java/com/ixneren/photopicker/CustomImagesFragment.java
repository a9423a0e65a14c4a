/*
 * Shows a grid of custom images for one category, loaded off the main thread. onViewCreated starts
 * ImagesLoadTask unless the grid already holds items or no storage directory is available. The
 * task clears the grid, fetches a JSON manifest through CustomImageLoader, parses it with
 * ImageManifest, and turns each listed file into a PickerItem with a thumbnail path. Items reach
 * the grid in batches of ten through publishProgress. A failed fetch or parse leaves the progress
 * view showing.
 */
package com.ixneren.photopicker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.FileUtils;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.ReporterHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CustomImagesFragment extends PhotoGridFragment {

	private View progressView;

	class ImagesLoadTask extends AsyncTask<Void, List<PickerItem>, Void> {
		private String baseUrl;
		private String bucket;
		private String categoryId;
		private Context context;

		ImagesLoadTask(String baseUrl, String bucket, String categoryId) {
			this.categoryId = categoryId;
			this.bucket = bucket;
			this.baseUrl = baseUrl;
			// Taken on the main thread when the task is created, because the background step needs
			// a Context and runs later on another thread.
			context = getActivity();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadImages(params);
		}

		protected Void loadImages(Void ... params) {
			Thread.currentThread().setName("CustomImagesLoadTask");

			String json = CustomImageLoader.loadCustomImages(context, bucket, baseUrl, categoryId);
			if (json == null) {
				showLoading();
				return null;
			}

			ImageManifest manifest = null;
			try {
				manifest = ImageManifest.parse(json);
			} catch (JSONException e) {
				ReporterHolder.getReporter().reportException(e);
				showLoading();
				return null;
			}

			List<PickerItem> items = new ArrayList<PickerItem>(10);
			String fullCustomImagesPath = CustomImageLoader.buildCustomImagesPath(bucket, categoryId);
			for (String filename : manifest.getFiles()) {
				String fileBase = FileUtils.getBaseName(filename);
				String ext = FileUtils.getExtension(filename);
 				// Example: for beach.jpg the thumbnail path is beach_th.jpg in the same folder.
 				String th = fileBase + "_" + "th" + "." + ext;

				items.add(new PickerItem(PhotoSource.IXNEREN, FileUtils.joinPaths(fullCustomImagesPath, filename), FileUtils.joinPaths(fullCustomImagesPath, th)));
				// Every tenth item publishes the current list and starts a new one, so a list
				// already handed to the main thread is never added to again. For example, 23 files
				// give batches of 10, 10 and 3.
				if (items.size() % 10 == 0) {
					publishProgress(items);
					items = new ArrayList<PickerItem>(10);
				}

			}

			// Publishes the remainder. This is an empty list when the file count is a multiple of
			// ten.
			publishProgress(items);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			clearItems();
			CustomImagesFragment.this.refreshGrid();
		}
		
		protected void onImagesLoaded(List<PickerItem> ... result) {
			List<PickerItem> items = result[0];

			CustomImagesFragment.this.addItems(items);
			
			CustomImagesFragment.this.refreshGrid();
		}
		
		@Override
		protected void onProgressUpdate(List<PickerItem>[] values) {
			onImagesLoaded(values);			
		}
		
	}

	private void showLoading() {
		// Called from the background thread, so it reaches the view through runOnUiThread. It does
		// nothing once the fragment has no activity.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public static CustomImagesFragment newInstance(String categoryBaseUrl, String categoryId) {
		CustomImagesFragment result = new CustomImagesFragment();
		Bundle b = new Bundle(3);
		b.putString("ciid", categoryId);
		b.putString("cibu", categoryBaseUrl);
		result.setArguments(b);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.ixneren.photopicker.R.layout.fragment_customimages, container, false);
		progressView = view.findViewById(R.id.progress);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The value stored under cibu by newInstance goes to the task as its bucket, and the
		// storage directory becomes its base URL.
		String bucket = getArguments().getString("cibu");
		String categoryId = getArguments().getString("ciid");

		if (hasItems()) {
			refreshGrid();
		} else {
			String customImagesDir = AppStoragePaths.getCustomImagesDir(getActivity().getApplicationContext());
			if (customImagesDir != null) {
				// The thread pool executor lets this load run alongside other AsyncTasks instead
				// of queuing behind them on the default serial executor.
				new ImagesLoadTask(customImagesDir, bucket, categoryId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				progressView.setVisibility(View.VISIBLE);
			}
		}
	}
}
