/*
 * Shows images from the user's Instagram account in the inherited grid. onViewCreated builds an
 * InstagramClient from the picker options. If that client is not authenticated, a load button runs
 * connect(), and a successful login starts a fetch. Each fetch runs as an InstagramFetchTask on
 * the thread-pool executor, which clears the grid, loads items in the background and then shows
 * them or an error. selectedMode is shared by the spinner handler and the task. An authentication
 * failure during a fetch clears the stored login and restarts connect().
 */
package com.ixneren.photopicker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.instagram.InstagramClient;

import java.io.IOException;
import java.util.List;

public class InstagramFragment extends PhotoGridFragment {
	private static final String TAG = "g";
	
	private Button loadButton;
	private InstagramClient instagramClient;
	private TextView statusText;
	private InstagramClient.FetchMode selectedMode = InstagramClient.FetchMode.RECENT;
	private Spinner sourceSpinner;
	/**
	 * The most recent task; startFetch cancels it before starting another.
	 */
	private InstagramFetchTask fetchTask;
	
	
	/**
	 * onPreExecute runs on the UI thread and empties the grid before doInBackground loads the new
	 * items. showResult then runs on the UI thread after the task finishes.
	 */
	private class InstagramFetchTask extends AsyncTask<InstagramClient.FetchMode, Void, Boolean> {
		private InstagramClient.FetchMode fetchMode;
		/**
		 * Set in the background when the client reports an authentication error. It is read in
		 * showResult to restart the login.
		 */
		private boolean authFailed;
		private int imageCount;
		
		@Override
		protected void onPreExecute() {
			//clear current grid
			statusText.setVisibility(View.GONE);
			showProgress();
			
			clearItems();
			refreshGrid();
		}
		
		/**
		 * A true result with zero images shows the "no images" text. A true result with images
		 * redraws the grid and records fetchMode as selected. A false result shows the error text.
		 * The spinner is shown in every case.
		 */
		protected void showResult(Boolean result) {
			hideProgress();
			sourceSpinner.setVisibility(View.VISIBLE);
			//empty / error message
			if (result) {
				if (imageCount == 0) {
					statusText.setText(R.string.no_images);
					statusText.setVisibility(View.VISIBLE);	
				} else {
					refreshGrid();
					selectedMode = fetchMode;
				}
			} else {
				statusText.setText(R.string.get_images_error);
				statusText.setVisibility(View.VISIBLE);
			}
			
			
			// Clears the stored login and restarts it; connect() hides the error text again.
			if (authFailed) {
				instagramClient.clearAuthentication();
				connect();
			}

		}
		
		@Override
		protected Boolean doInBackground(InstagramClient.FetchMode... instagramFetchModes) {
			
			fetchMode = instagramFetchModes[0];
			
			try {
				List<InstagramClient.ImageInfo> images = instagramClient.fetchImages(fetchMode);

				// For a cancelled task, AsyncTask calls onCancelled instead of onPostExecute. Its
				// images are neither added nor shown.
				if (isCancelled()) {
					return false;
				}

				// Items go straight into the inherited list. The grid is only redrawn later, in
				// showResult on the UI thread.
				for(InstagramClient.ImageInfo instagramImageInfo : images) {
					PickerItem item = new PickerItem(PhotoSource.INSTAGRAM, instagramImageInfo.getImageUrl(), instagramImageInfo.getThumbnailUrl());
					addItem(item);
				}

				imageCount = images.size();
				return true;
			} catch (InstagramClient.AuthenticationException ac) {
				Logger2.error("Instagram", "Authentication exception:", ac);
				authFailed = true;			
			} catch (IOException e) {
				Logger2.error("Instagram", "Can't get images: ", e);
			}

			// Both exception paths end here. An IOException leaves authFailed false, so it only
			// produces the error text.
			return false;
			
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}		
	}
	
	/**
	 * Does nothing while unauthenticated. cancel(false) lets a running fetch finish, but its
	 * results are then discarded.
	 */
	private void startFetch(InstagramClient.FetchMode instagramFetchMode) {
		if (instagramClient.isAuthenticated()) {
			if (fetchTask != null) {
				fetchTask.cancel(false);
			}
			fetchTask = new InstagramFetchTask();
			fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, instagramFetchMode);
		}
	}

	private void connect() {
		statusText.setVisibility(View.GONE);
		// The Handler is created on the calling UI thread, so the authentication callbacks run
		// their UI updates there.
		final Handler handler = new Handler();
		instagramClient.prepare();
		instagramClient.authenticate(new InstagramClient.AuthListener() {
			
			@Override
			public void onAuthFailed(final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showError(message);										
					}
				});				
			}
			
			@Override
			public void onAuthenticated() {
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						// After login, the load button is hidden and disabled, the spinner is
						// shown, and the currently selected mode is fetched.
						loadButton.setVisibility(View.GONE);
						loadButton.setEnabled(false);
						sourceSpinner.setVisibility(View.VISIBLE);
						
						startFetch(selectedMode);						
					}
				});				
			}
		});	
	}
	
	
	/**
	 * Returns the view to its logged-out state: load button enabled, spinner hidden, message
	 * shown.
	 */
	void showError(String message) {
		hideProgress();
		loadButton.setVisibility(View.VISIBLE);
		loadButton.setEnabled(true);
		statusText.setText(message);
		statusText.setVisibility(View.VISIBLE);		
		sourceSpinner.setVisibility(View.GONE);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.instagram_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		refreshGrid();
		
		loadButton = (Button)view.findViewById(R.id.load_button);
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect();
				
			}
		});

		sourceSpinner = (Spinner)view.findViewById(R.id.source_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.instagram_source_names, 
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sourceSpinner.setAdapter(adapter);
		// Spinner positions are used as FetchMode ordinals, so the instagram_source_names array
		// must list modes in FetchMode order.
		sourceSpinner.setSelection(selectedMode.ordinal());
		sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				InstagramClient.FetchMode mode = InstagramClient.FetchMode.values()[position];
				// Re-selecting the mode already chosen, including the selection set above, does
				// not start another fetch.
				if (mode == selectedMode) {
					return;
				}
				selectedMode = mode;	
				startFetch(selectedMode);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		statusText = (TextView)view.findViewById(R.id.status_text);
		statusText.setVisibility(View.GONE);
				
		
		PhotoPickerActivity.PickerOptions state = getPickerState();
		instagramClient = new InstagramClient(getActivity(), state.instagramClientId, state.instagramSecret, state.instagramCallbackUrl);
		
		if (!instagramClient.isAuthenticated()) {
			loadButton.setVisibility(View.VISIBLE);
			loadButton.setEnabled(true);
			sourceSpinner.setVisibility(View.GONE);
		} else {
			loadButton.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			sourceSpinner.setVisibility(View.VISIBLE);
			
			// The item list outlives the view, so a recreated view with items already loaded does
			// not fetch again.
			if (!hasItems()) {
				startFetch(selectedMode);
			}
		}		
	}
}
