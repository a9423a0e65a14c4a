/*
 * Holds content-pack state in memory and persists it through Preferences: installed and unlocked
 * ids, install and unlock times, a notification flag, a shown-message flag, a recently used list
 * and a map of packs by id. The singleton loads everything in its constructor, and save writes
 * every field back and commits. Setters and markRecentlyUsed change only memory until save or
 * saveAsync runs. Packs are stored as a list of Gson JSON strings.
 */
package app.content;

import app.prefs.Preferences;
import app.prefs.PreferencesProvider;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.content.catalog.ContentPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentPackStore {
  private static ContentPackStore instance;

  private Set installedIds;
  private Set unlockedIds;
  private boolean showNotifications;
  private Map unlockTimes;
  private Map installTimes;
  private boolean hasShownRecentNewPackInAppMessages;
  private List recentlyUsed;

  /**
   * Keyed by pack id; a later pack with the same id replaces the earlier one.
   */
  private Map packsById;

  /**
   * Missing keys fall back to empty collections, notifications on and the shown-message flag off.
   */
  private ContentPackStore(Context context) {
    Preferences prefs = PreferencesProvider.get(context);

    installedIds = prefs.getStringSet("com.ixneren.contentpacks.ip", new HashSet());
    unlockedIds = prefs.getStringSet("com.ixneren.contentpacks.up", new HashSet());
    showNotifications = prefs.getBoolean("com.ixneren.contentpacks.sn", true);
    unlockTimes = prefs.getMap("com.ixneren.contentpacks.ut", new HashMap());
    installTimes = prefs.getMap("com.ixneren.conttentpacks.it", new HashMap());
    hasShownRecentNewPackInAppMessages = prefs.getBoolean("com.ixneren.contentpacks.hsrnai", false);
    recentlyUsed = prefs.getStringList("com.ixneren.contentpacks.rus", new ArrayList());

    List packsJson = prefs.getStringList("com.ixneren.contentpacks.dap", new ArrayList<String>());
    loadPacks(context, packsJson);
  }

  /**
   * Synchronized so racing first calls still create a single instance.
   */
  public static synchronized ContentPackStore getInstance(Context context) {
    if (instance == null) {
      instance = new ContentPackStore(context.getApplicationContext());
    }

    return instance;
  }

  private List serializePacks() {
    Gson gson = new Gson();

    List packsJson = new ArrayList(packsById.size());
    Collection<ContentPack> packs = packsById.values();
    for (ContentPack pack : packs) {
      String json = gson.toJson(pack);
      // Any pipe character in a pack's JSON is reported and replaced with a space before storing.
      if (json.contains("|")) {
        ReporterHolder.getReporter().logException(
            new IllegalStateException(
                "Replacing pipes in json with blanks: " + json));
        json = json.replace("|", " ");
      }

      packsJson.add(json);
    }

    return packsJson;
  }


  /**
   * Entries that fail to parse are logged along with the whole stored list and skipped; if any
   * were skipped, save rewrites the list from packsById, which drops them from storage.
   */
  private void loadPacks(Context context, List<String> packsJson) {
    Gson gson = new Gson();

    packsById = new HashMap(packsJson.size());
    boolean malformedFound = false;
    for (String json : packsJson) {
      try {
        ContentPack pack = gson.fromJson(json, ContentPack.class);
        putPack(pack);
      } catch (Throwable t) {
        MessageLogger reporter = ReporterHolder.getReporter();
        reporter.logMessage("Malformed json:" + json);
        reporter.logMessage("Entire value:" + packsJson);
        reporter.logException(t);
        malformedFound = true;
      }
    }

    if (malformedFound) {
      save(context);
    }
  }

  void putPack(ContentPack pack) {
    packsById.put(pack.getId(), pack);
  }

  /**
   * Moves the id to the front: [a, b, c] with c gives [c, a, b]; a new id is simply prepended.
   * Nothing is persisted until save.
   */
  public synchronized void markRecentlyUsed(String packId) {
    int existingIndex = recentlyUsed.indexOf(packId);
    if (existingIndex >= 0) {
      recentlyUsed.remove(existingIndex);
    }

    recentlyUsed.add(0, packId);
  }

  /**
   * Returns a copy, so callers can change it without touching the store.
   */
  synchronized Map getInstallTimes() {
    Map times = new HashMap();
    times.putAll(installTimes);
    return times;
  }

  /**
   * Returns the live set, unlike getUnlockedIds, which copies.
   */
  Set getInstalledIds() {
    return installedIds;
  }

  ContentPack getPack(String id) {
    return (ContentPack) packsById.get(id);
  }

  Collection getAllPacks() {
    return packsById.values();
  }

  public List getRecentlyUsed() {
    return recentlyUsed;
  }

  Map getUnlockTimes() {
    return unlockTimes;
  }

  synchronized Set getUnlockedIds() {
    return new HashSet(unlockedIds);
  }

  public boolean isShowNotifications() {
    return showNotifications;
  }

  ContentPack removePack(String id) {
    return (ContentPack) packsById.remove(id);
  }

  /**
   * Writes every field, including freshly serialized packs, in one commit; synchronized so saves
   * from saveAsync threads do not interleave.
   */
  public synchronized void save(Context context) {
    Preferences prefs = PreferencesProvider.get(context);

    prefs.putStringSet("com.ixneren.contentpacks.ip", installedIds);
    prefs.putStringSet("com.ixneren.contentpacks.up", unlockedIds);
    prefs.putBoolean("com.ixneren.contentpacks.sn", showNotifications);
    prefs.putMap("com.ixneren.contentpacks.ut", unlockTimes);
    prefs.putMap("com.ixneren.conttentpacks.it", installTimes);
    prefs.putBoolean("com.ixneren.contentpacks.hsrnai", hasShownRecentNewPackInAppMessages);
    prefs.putStringList("com.ixneren.contentpacks.rus", recentlyUsed);
    prefs.putStringList("com.ixneren.contentpacks.dap", serializePacks());
    prefs.commit();
  }

  /**
   * Starts a new thread on every call; concurrent saves wait on the store's lock.
   */
  public void saveAsync(Context context) {
    final Context appContext = context.getApplicationContext();
    Thread thread = new Thread() {
      @Override
      public void run() {
        save(appContext);
      }
    };
    thread.start();
  }

  /**
   * Keeps the caller's map itself, not a copy, whereas setInstalledIds and setUnlockedIds copy.
   */
  synchronized void setInstallTimes(Map installTimes) {
    this.installTimes = installTimes;
  }

  void setInstalledIds(Set installedIds) {
    this.installedIds = new HashSet(installedIds);
  }

  public void setShowNotifications(boolean showNotifications) {
    this.showNotifications = showNotifications;
  }

  void setUnlockTimes(Map unlockedTimes) {
    unlockTimes = unlockedTimes;
  }

  synchronized void setUnlockedIds(Set unlockedIds) {
    this.unlockedIds = new HashSet(unlockedIds);
  }

}
