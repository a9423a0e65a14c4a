/*
 * Collects image search hits as thumbnail URL, page URL and host triples for a listener. add
 * rebuilds both URLs into valid URI syntax when they do not parse as written. The host is stored
 * unchanged. The status starts as SUCCESS, and the results list is handed out directly.
 */
package com.ixneren.common.android.net;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of image search
 */
public class SearchResults {

	public enum SearchStatus {
		SUCCESS, NETWORK_ERROR, REQUEST_FAILED, REQUEST_INTERRUPTED
	};

	public static class SearchResult {
		String thumbnailUrl;
		String pageUrl;
		String host;

		SearchResult(String thumbnailUrl, String pageUrl, String host) {
			super();
			this.thumbnailUrl = thumbnailUrl;
			this.pageUrl = pageUrl;
			this.host = host;
		}

		public String getPageUrl() {
			return pageUrl;
		}

		public String getThumbnailUrl() {
			return thumbnailUrl;
		}

	}

	private SearchStatus status = SearchStatus.SUCCESS;
	/**
	 * getResults returns this list itself, not a copy.
	 */
	private List<SearchResult> results = new ArrayList<SearchResult>();;

	public SearchResults() {
		super();
	}

	private String normalizeUrl(String url) {
		try {
			new URI(url);
			return url;
		} catch (URISyntaxException e) {

		}
		try {
			URL netUrl = new URL(url);
			URI uri = new URI(netUrl.getProtocol(), netUrl.getAuthority(),
					netUrl.getPath(), netUrl.getQuery(), netUrl.getRef());
			return uri.toString();
		} catch (MalformedURLException e) {

		} catch (URISyntaxException e) {

		}
		return url;
	}

	/**
	 * Package-private, so only same-package code such as ImageSearchController.setImages can add
	 * hits.
	 */
	void add(String thumbnailUrl, String pageUrl, String host) {
		thumbnailUrl = normalizeUrl(thumbnailUrl);
		pageUrl = normalizeUrl(pageUrl);

		results.add(new SearchResult(thumbnailUrl, pageUrl, host));
	}

	public List<SearchResult> getResults() {
		return results;
	}

}
