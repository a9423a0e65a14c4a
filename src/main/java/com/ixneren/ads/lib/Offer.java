/*
 * Data holder for one house-ad offer. Title, description, full-screen URL and landing-page image
 * each have per-language overrides keyed by lowercase language code. Each getter returns the
 * override for the device language, captured once when the class loads, and otherwise the base
 * value. getClickUrl turns the id into the URL to open.
 */
package com.ixneren.ads.lib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.ixneren.common.android.AppInfo;

public class Offer {
	/**
	 * Lowercased with Locale.US so it matches the lowercased keys: "DE" and "de" both become "de".
	 * Being computed once, it does not follow a language change until the process restarts.
	 */
	public final static transient String currentLanguage = Locale.getDefault().getLanguage().toLowerCase(Locale.US); 
	private String id;
	private String title;
	private String description;
	private String imageUrl;
	private String fullScreenUrl;
	private String menuIconUrl;
	private String landingPageImageUrl;
	private boolean isFree;
	private int minAndroidVersion;
	/**
	 * Defaults to an empty array, so getAnchorApps is non-null unless null is set explicitly.
	 */
	private String[] anchorApps = new String[0];

	private Map<String, String> localizedTitle = new HashMap<String, String>();
	private Map<String, String> localizedDescription = new HashMap<String, String>();
	private Map<String, String> localizedFullScreenUrl = new HashMap<String, String>();
	private Map<String, String> localizedLandingPageImageUrl = new HashMap<String, String>();
	

	public Offer() {
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Replaces the localized map with an empty one, dropping any per-language URLs. Call this
	 * before setFullScreenUrl(language, url), not after.
	 */
	public void setFullScreenUrl(String fullScreenUrl) {
		this.fullScreenUrl = fullScreenUrl;
		this.localizedFullScreenUrl = new HashMap<String, String>();
	}
	

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * The language key is lowercased, so "EN" and "en" share one entry, and a repeated language
	 * overwrites the earlier text.
	 */
	void setDescription(String language, String description) {
		localizedDescription.put(language.toLowerCase(Locale.US), description);
	}

	void setTitle(String language, String title) {
		localizedTitle.put(language.toLowerCase(Locale.US), title);
	}
	
	void setFullScreenUrl(String language, String fullScreenUrl) {
		localizedFullScreenUrl.put(language.toLowerCase(Locale.US), fullScreenUrl);
	}

	public Offer(String id) {
		this();
		this.id = id;
	}

	public String[] getAnchorApps() {
		return anchorApps;
	}

	/**
	 * id must be non-empty. A leading '.' is shorthand for the package prefix: ".slideshow"
	 * becomes "com.ixneren.slideshow". Ids starting with "http" are used as the URL itself.
	 * Anything else is treated as a package and turned into a Play Store URL.
	 */
	public String getClickUrl() {
		// For example ".faceeditor" becomes "com.ixneren.faceeditor" and goes to
		// AppInfo.getPlayStoreUrl. The prefix is added before the "http" check, so a prefixed id
		// never counts as a URL.
		String tagOrUrl = id;
		if (tagOrUrl.charAt(0) == '.') {
			tagOrUrl ="com.ixneren"+tagOrUrl;
		}
		if (tagOrUrl.startsWith("http")) {
			return tagOrUrl;
		}
		
		return AppInfo.getPlayStoreUrl(tagOrUrl);
	}

	public String getDescription() {
		// Keyed lookup on currentLanguage. A missing language falls back to the base description,
		// which may itself be null.
		String localDescription = localizedDescription.get(currentLanguage);
		if (localDescription != null) {
			return localDescription;
		}
		
		return description;
	}

	public String getFullScreenUrl() {
		String localFullScreenUrl = localizedFullScreenUrl.get(currentLanguage);
		if (localFullScreenUrl != null) {
			return localFullScreenUrl;
		}
		
		
		return fullScreenUrl;
	}

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLandingPageImageUrl() {
		String localLandingPageImageUrl = localizedLandingPageImageUrl.get(currentLanguage);
		if (localLandingPageImageUrl != null) {
			return localLandingPageImageUrl;
		}
		
		return landingPageImageUrl;
	}
	
	/**
	 * Returns the map held in the field, so changes made through it change this offer.
	 */
	Map<String, String> getLocalizedFullScreenUrls() {
		return localizedFullScreenUrl;
	}

	public String getMenuIconUrl() {
		return menuIconUrl;
	}
	
	public int getMinAndroidVersion() {
		return minAndroidVersion;
	}

	public String getTitle() {
		String localTitle = localizedTitle.get(currentLanguage);
		if (localTitle != null) {
			return localTitle;
		}
		
		return title;
	}

	public boolean isFree() {
		return isFree;
	}

	public void setAnchorApps(String[] anchorApps) {
		this.anchorApps = anchorApps;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Like setFullScreenUrl, this also clears every per-language landing-page image.
	 */
	public void setLandingPageImageUrl(String landingPageImageUrl) {
		this.landingPageImageUrl = landingPageImageUrl;
		this.localizedLandingPageImageUrl = new HashMap<String, String>();
	}

	public void setMenuIconUrl(String menuIconUrl) {
		this.menuIconUrl = menuIconUrl;
	}

	public void setMinAndroidVersion(int minAndroidVersion) {
		this.minAndroidVersion = minAndroidVersion;
	}

	@Override
	public String toString() {
		return "Offer{" +
				"id='" + id + '\'' +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", fullScreenUrl='" + fullScreenUrl + '\'' +
				", menuIconUrl='" + menuIconUrl + '\'' +
				", landingPageImageUrl='" + landingPageImageUrl + '\'' +
				", isFree=" + isFree +
				", minAndroidVersion=" + minAndroidVersion +
				", anchorApps=" + Arrays.toString(anchorApps) +
				'}';
	}
}
