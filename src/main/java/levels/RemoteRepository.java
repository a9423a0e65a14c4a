package levels;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.FileUtils;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.CachedFetcher;
import com.ixneren.common.android.Logger2;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A catalog of levels kept on a server. The catalog file (configurationFile, resolved against
 * remoteBaseUrl, so an absolute URL stands for itself) is fetched in the background through a file
 * cache in filesDir/cacheFolder and parsed with the parser; when the server can't be reached, the
 * cached copy is used. Relative URLs in the catalog are relative to the catalog's URL. Completed
 * levels are kept in preferences, so the next level is one not played to the end yet.
 */
public class RemoteRepository {
  private static final String TAG = "RemoteRepository";
  private static final String CATALOG_FILE = "catalog.json";
  private static final long CATALOG_TTL_MILLIS = 6 * 60 * 60 * 1000L;

  private final Context appContext;
  private final CatalogParser parser;
  private final String name;
  private final String catalogUrl;
  private final File cacheDir;
  private final SharedPreferences prefs;

  private volatile LevelCatalog catalog;
  private boolean loading;
  private String lastServedId;

  public RemoteRepository(Context appContext, CatalogParser parser, String cacheFolder, String configurationFile,
      String remoteBaseUrl) {
    this.appContext = appContext;
    this.parser = parser;
    this.name = cacheFolder;
    this.catalogUrl = resolve(remoteBaseUrl, configurationFile);
    this.cacheDir = new File(appContext.getFilesDir(), cacheFolder);
    this.prefs = appContext.getSharedPreferences("levels_" + cacheFolder, Context.MODE_PRIVATE);
    load();
  }

  private static String resolve(String base, String url) {
    try {
      return new URL(base == null ? null : new URL(base), url).toString();
    } catch (MalformedURLException e) {
      return url;
    }
  }

  /**
   * True once a catalog is loaded. Until then each call starts a new load if none is running, so
   * a screen opened again later finds the levels.
   */
  public boolean isReady() {
    if (catalog == null) {
      load();
    }
    return catalog != null;
  }

  private synchronized void load() {
    if (loading) {
      return;
    }
    loading = true;
    new Thread("catalog-" + name) {
      @Override
      public void run() {
        try {
          LevelCatalog loaded = readCatalog();
          if (loaded != null) {
            catalog = loaded;
          }
        } finally {
          synchronized (RemoteRepository.this) {
            loading = false;
          }
        }
      }
    }.start();
  }

  private LevelCatalog readCatalog() {
    cacheDir.mkdirs();
    CachedFetcher fetcher = new CachedFetcher(appContext, CATALOG_FILE, CATALOG_TTL_MILLIS,
        cacheDir.getAbsolutePath(), catalogUrl, null);
    String json;
    try {
      json = fetcher.readContent();
    } catch (IOException e) {
      Logger2.warn(TAG, "could not fetch " + catalogUrl + ": " + e);
      File cached = new File(cacheDir, CATALOG_FILE);
      if (!cached.isFile()) {
        return null;
      }
      try {
        json = FileUtils.readTextFile(cached.getPath());
      } catch (IOException e2) {
        return null;
      }
    }
    try {
      return parser.parse(json);
    } catch (RuntimeException e) {
      Logger2.error(TAG, "bad catalog " + catalogUrl, e);
      fetcher.clearCache();
      return null;
    }
  }

  public String resolveUrl(String url) {
    return resolve(catalogUrl, url);
  }

  public List getLevels() {
    LevelCatalog c = catalog;
    if (c == null || c.getLevels() == null) {
      return Collections.emptyList();
    }
    return c.getLevels();
  }

  public boolean hasLevels() {
    return !getLevels().isEmpty();
  }

  public Playable getLevel(String levelId) {
    for (Object level : getLevels()) {
      if (((Playable) level).getLevelId().equals(levelId)) {
        return (Playable) level;
      }
    }
    return null;
  }

  /**
   * The levels by priority, highest first, leaving out the completed ones (all of them again
   * once every level is completed). Each call serves the one after the last served, so two calls
   * in a row give two levels when there are two.
   */
  public synchronized Playable getNextLevel() {
    List<Playable> ordered = new ArrayList<Playable>(getLevels());
    if (ordered.isEmpty()) {
      return null;
    }
    Collections.sort(ordered, new Comparator<Playable>() {
      @Override
      public int compare(Playable a, Playable b) {
        return Integer.compare(b.getPriority(), a.getPriority());
      }
    });
    Set<String> completed = getCompletedLevelIds();
    List<Playable> candidates = new ArrayList<Playable>();
    for (Playable level : ordered) {
      if (!completed.contains(level.getLevelId())) {
        candidates.add(level);
      }
    }
    if (candidates.isEmpty()) {
      candidates = ordered;
    }
    int next = 0;
    for (int i = 0; i < candidates.size(); i++) {
      if (candidates.get(i).getLevelId().equals(lastServedId)) {
        next = (i + 1) % candidates.size();
        break;
      }
    }
    Playable level = candidates.get(next);
    lastServedId = level.getLevelId();
    return level;
  }

  private Set<String> getCompletedLevelIds() {
    return new HashSet<String>(prefs.getStringSet("completed", Collections.<String>emptySet()));
  }

  public void markLevelCompleted(String levelId) {
    Set<String> completed = getCompletedLevelIds();
    completed.add(levelId);
    prefs.edit().putStringSet("completed", completed).apply();
    AnalyticsHolder.getInstance().logEvent(name + "LevelCompleted", levelId);
  }

  public void onLevelStarted(String levelId) {
    AnalyticsHolder.getInstance().logEvent(name + "LevelStarted", levelId);
  }

  /**
   * target is the package shared to, or the share dialog's name.
   */
  public void onLevelShared(String levelId, String target) {
    AnalyticsHolder.getInstance().logEvent(name + "LevelShared", levelId, target);
  }
}
