/*
 * Lets the user type an image search query and fills the inherited photo grid with the results.
 * onCreateView prefills the search box with the last saved query and creates an
 * ImageSearchController bound to the fallback WebView. onSearch saves the query, clears the grid,
 * cancels any running search and starts a new one. The controller reports back through
 * onImagesLoaded or onSearchFailed, and both post their work to the UI thread.
 */
package com.ixneren.photopicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.KpiAnalytics;
import com.ixneren.common.android.SearchBox;
import com.ixneren.common.android.net.ImageSearchController;
import com.ixneren.common.android.net.SearchResults;

import java.util.List;

public class ImageSearchFragment extends PhotoGridFragment implements SearchBox.Listener, ImageSearchController.SearchListener {
	private static final String TAG = "m";
	
	private SearchBox searchBox;
	private WebView webView;
	private ImageSearchController searchController = null;
	private SearchQueryCache queryCache;

	/**
	 * Does nothing when no controller has been created yet.
	 */
	private void cancelSearch() {
		if (searchController != null) {
			searchController.cancelSearch();
		}
	}
	
	/**
	 * Creates the controller only once, and registers this fragment for its results. webView must
	 * already be assigned when this runs, as it is in onCreateView.
	 */
	private void ensureSearchController() {
		if (searchController == null) {
			searchController = new ImageSearchController(webView);
			searchController.setListener(this);
		} 
	}
	
	
	/**
	 * Returns without showing anything when the fragment is detached, because the dialog needs an
	 * activity.
	 */
	private void showMessage(final String msg) {
		if (!isAttached()) {
			return;
		}
		AppInfo.showMessageDialog(getActivity(), getString(R.string.image_search), msg);
	}
	

	@Override
	void onPickerShown() {
		super.onPickerShown();
		// Focus and keyboard are requested only when the grid is empty, so returning to existing
		// results does not pop up the keyboard.
		if (isAttached() && !hasItems()) {
			searchBox.focus();
			searchBox.showKeyboard(getActivity());
		}		
	}
	
	@Override
	void onPickerHidden() {
		super.onPickerHidden();
		if (isAttached()) {
			searchBox.hideKeyboard(getActivity());	
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.imagesearch_fragment, container, false);
		
		queryCache = SearchQueryCache.getInstance(getActivity());
		
		EditText searchBoxEdit = (EditText)view.findViewById(R.id.searchbox);
		
		View searchBoxButton = view.findViewById(R.id.search_button);
		// Null when the saved query is more than a week old; otherwise it prefills the box.
		String lastQuery = queryCache.getSavedQuery();
		
		searchBox = new SearchBox(searchBoxEdit, searchBoxButton, this, lastQuery);
				
		webView = (WebView) view.findViewById(R.id.fallbackWebview);
		ensureSearchController();
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		searchBox.hideKeyboard(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		refreshGrid();
		
	}

	@Override
	public void onQueryChanged(SearchBox box, String query) {
	}

	@Override
	public void onImagesLoaded(final SearchResults results) {
		// The callback may arrive off the UI thread, so the grid work is posted there. Results are
		// dropped when the activity is gone or finishing.
		if (isAttached() && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					hideProgress();
					
					if (results.getResults().size() == 0) {
						showMessage(getString(R.string.noimagefound));
					} else {
						// Each result becomes an IMAGE_SEARCH item that uses the page URL as its
						// full URI, appended to the list that onSearch cleared.
						for (SearchResults.SearchResult searchResult : (List<SearchResults.SearchResult>) results.getResults()) {
							PickerItem item = new PickerItem(PhotoSource.IMAGE_SEARCH, searchResult.getPageUrl(), searchResult.getThumbnailUrl());
							addItem(item);
						}
						
						refreshGrid();
					}
				}
			});
		}
		
	}

	@Override
	public void onSearch(SearchBox box, String query) {
		// The trimmed query is stored and saved in the background even when it is empty, so an
		// empty search replaces the remembered query.
		query = query.trim();
		queryCache.setQuery(query);
		queryCache.saveAsync(getContext());
		if (query.length() == 0) {
			return;
		}
		box.hideKeyboard(getActivity());
		showProgress();
		
		// Old results are cleared and the grid redrawn before the new search, so old and new
		// results are never mixed.
		clearItems();
		refreshGrid();

		// Cancelling the previous search keeps its late results from being appended to the new
		// ones.
		cancelSearch();
		KpiAnalytics.getLogger().logSearch(getContext(), query);
		// A false return means the search could not start. Otherwise the outcome arrives later
		// through onImagesLoaded or onSearchFailed.
		if (!searchController.search(query)) {
			hideProgress();
			showMessage(getString(R.string.image_search_failed));
		}

	}

	@Override
	public void onSearchCleared(SearchBox box) {
		cancelSearch();
		hideProgress();
		box.showKeyboard(getActivity());
	}

	@Override
	public void onSearchFailed() {
		if (isAttached() && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					hideProgress();
					showMessage(getString(R.string.image_search_failed));
				}
			});
		}
	}
}
