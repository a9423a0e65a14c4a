/*
 * Describes one catalog pack: its identity, display data, unlock schedule, flags for visibility,
 * locking and installation, and the list of ContentItems it groups. The description comes either
 * from a string resource named by descriptionResName or from the plain description field. Tags are
 * stored as one semicolon-separated string that is split on demand. dateAdded stays a string and
 * is parsed only when addedAfter compares it with a time.
 */
package com.ixneren.content.catalog;

import app.util.TimeUtils;

import android.content.Context;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AssetUri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A {@link Catalog} entry, representing a logical group of {@link ContentItem}s. 
 */
public class ContentPack {
  public static final int NO_UNLOCK_DAY = 0;
  
  private String id;
  private String description;
  private String descriptionResName;
  private AssetUri iconUri;
  private String tag;
  /**
   * Stays NO_UNLOCK_DAY unless the full constructor or filled-in data supplies a day.
   */
  private int unlockDayOfYear = NO_UNLOCK_DAY;
  private List<String> unlockDates;
  private int unlockPeriodDuration;
  private List<ContentItem> items;
  private boolean isShownInStickerPicker = true;
  private boolean isLocked = false;
  private boolean isInstallAutomatically = false;
  private boolean isPreInstalled = false;
  private boolean isHidden = false;
  private String dateAdded = null;
  private String backgroundColor;
  
  /**
   * Field initializers still apply, so a pack filled without flags is shown in the sticker picker,
   * unlocked, not hidden, not preinstalled and not installed automatically.
   */
  public ContentPack() {
  }
  
  /**
   * Arrays.asList gives a fixed-size list backed by the array: elements can be replaced, but
   * adding or removing throws UnsupportedOperationException. The pack is hidden and kept out of
   * the picker.
   */
  public ContentPack(String id, ContentItem[] items) {
    this.id = id;
    this.isHidden = true;
    this.isShownInStickerPicker = false;
    this.items = Arrays.asList(items);
  }
  
  /**
   * Starts hidden, with an empty list that can grow.
   */
  public ContentPack(String id, boolean isShownInStickerPicker) {
    this.id = id;
    this.isHidden = true;
    this.isShownInStickerPicker = isShownInStickerPicker;
    this.items = new ArrayList<ContentItem>();
  }
  
  /**
   * Leaves descriptionResName null, so getDescription returns the given description, and leaves
   * every flag at its default.
   */
  ContentPack(String id, String description, AssetUri iconUri, int unlockDayOfYear,
      List<String> unlockDates, int unlockPeriodDuration, List<ContentItem> items) {
    this.id = id;
    this.description = description;
    this.iconUri = iconUri;
    this.unlockDayOfYear = unlockDayOfYear;
    this.unlockDates = unlockDates;
    this.unlockPeriodDuration = unlockPeriodDuration;
    this.items = items;
  }
  
  /**
   * @param timeMillis a time in milliseconds since the epoch
   * @return true if this content pack was added after the supplied time, false otherwise
   */
  public boolean addedAfter(long timeMillis) {
    // A pack with no date is never treated as newer than any time.
    if (dateAdded == null) {
      return false;
    }
    Date dateAddedAsDate = TimeUtils.parseDate(dateAdded, Locale.US);
    // The test is strictly greater, so a pack added exactly at timeMillis returns false.
    return dateAddedAsDate.getTime() > timeMillis;
  }
  
  public String getBackgroundColor() {
    return backgroundColor;
  }
  
  /**
   * Gets the date added.
   * @return the date added, or null if not available.
   */
  public String getDateAdded() {
    return dateAdded;
  }
  
  /**
   * Returns the description associated with this pack, relevant to the given context. 
   *
   */
  public String getDescription(Context context) {
    if (descriptionResName != null) {
      // getIdentifier returns 0 when no string resource has that name in the app's package, and
      // getString(0) then throws, which the catch below reports.
      int resId = context.getResources().getIdentifier(descriptionResName, "string", AppInfo.getPackageName(context));
      try {
        return context.getResources().getString(resId);
      } catch (Exception e) {
        String errorMsg = String.format("nonexistingPackDescriptionResName. id=%s, res=%s",
            id, descriptionResName);
        IllegalStateException t = new IllegalStateException(errorMsg , e);
        ReporterHolder.getReporter().logException(t);
        // Returns an empty string rather than falling back to the plain description.
        return "";
      }
    }
    return description;
  }
  
  public AssetUri getIconUri() {
    return iconUri;
  }
  
  public String getId() {
    return id;
  }
  
  
  /**
   * @return the items in the pack, possibly null
   */
  public List<ContentItem> getItems() {
    
    return items;
  }
  
  /**
   * Splits on each call, so "new;holiday" gives [new, holiday] and an empty tag string gives one
   * empty entry. The list returned for a null tag is a new modifiable ArrayList, while the split
   * result is unmodifiable.
   */
  public List<String> getTags() {
    if (tag == null) {
      return new ArrayList<String>();
    }
    return Collections.unmodifiableList(Arrays.asList(tag.split(";")));
  }
  
  public List<String> getUnlockDates() {
    return unlockDates;
  }
  
  public int getUnlockDayOfYear() {
    return unlockDayOfYear;
  }
  
  public int getUnlockPeriodDuration() {
    return unlockPeriodDuration;
  }

  /**
   * Uses the same split and matches exactly, so "holiday" matches "new;holiday" but not "new;
   * holiday" or "holi".
   */
  public boolean hasTag(String t) {
    if (tag == null) {
      return false;
    }
    return Arrays.asList(tag.split(";")).contains(t);
  }
  
  public boolean isHidden() {
    return isHidden;
  }
  /**
   * @return Whether this pack should be automatically installed
   */
  public boolean isInstallAutomatically() {
    return isInstallAutomatically;
  }

  public boolean isLocked() {
    return isLocked;
  }
  
  public boolean isPreInstalled() {
    return isPreInstalled;
  }
  
  public boolean isShownInStickerPicker() {
    return isShownInStickerPicker;
  }
  
  @Override
  public String toString() {
    return String.format(
        "ContentPack [id=%s, description=%s, descriptionResName=%s, iconUri=%s, tag=%s, unlockDayOfYear=%s"
        + ", unlockDates=%s, unlockPeriodDuration=%s, items=%s, isInstallAutomatically=%s"
        + ", dateAdded=%s]",
        id, description, descriptionResName, iconUri, tag, unlockDayOfYear, unlockDates,
        unlockPeriodDuration, items, isInstallAutomatically, dateAdded);
  }
}
