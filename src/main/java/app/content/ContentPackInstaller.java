/*
 * Records which content packs are installed and when, and fetches pack archives through
 * Track.download as checksummed zips from packDir into destDir. A successful download records the
 * id and time, writes them through ContentPackStore, logs an analytics event, has
 * ContentRepository load the pack and then notifies the listener. Installed ids and install times
 * are read from the store once at construction and pushed back to it on every change.
 */
package app.content;

import app.util.BitmapCallback;
import app.util.FileUtils;

import android.content.Context;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.Track;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentPackInstaller  {

  private static final String TAG = "a";
  private String packDir;
  private String destDir;
  private InstallListener listener;
  /**
   * Starts as the very set the store returned, so early additions show up there too; each save
   * hands the store a copy, after which the two sets are separate.
   */
  private Set installedIds = new HashSet();
  private Map installTimes;

  private static ExecutorService downloadExecutor = Executors.newFixedThreadPool(1);

  /**
   * Both paths are joined to pack ids by plain string concatenation, so packDir needs its trailing
   * separator.
   */
  ContentPackInstaller(Context context, String packDir, String destDir, InstallListener listener) {
    this.listener = listener;
    this.packDir = packDir;
    this.destDir = destDir;

    ContentPackStore store = ContentPackStore.getInstance(context);
    this.installedIds = store.getInstalledIds();
    this.installTimes = store.getInstallTimes();
  }

  /**
   * Returns false without calling Track when destDir is null. Example: packDir "/packs/" and id
   * "x" fetch "/packs/x.czip".
   */
  private boolean download(final Context ctx, final String packId, final BitmapCallback callback) {
    if(destDir == null){
      ReporterHolder.getReporter().logException(new IllegalStateException("Can't download ["+packId+"]. Destination path is null. Probably storage was not accesible at startup"));
      return false;
    }

    return Track.download(ctx, packDir + packId + ".czip",
        Track.FileType.CHECKSUMMED_ZIP, destDir, false, callback);

  }


  /**
   * Recording and saving come first, so isInstalled already returns true when ContentRepository
   * loads the pack and when the listener runs.
   */
  private void markInstalled(Context context, final String id){
    recordInstall(context, id, System.currentTimeMillis());

    AnalyticsHolder.getInstance().logEvent("packInstalled", id);

    ContentRepository.getInstance(context).loadPack(context, id);

    if(listener != null){
      listener.onPackInstalled(id);
    }
  }

  private void save(Context context){
    ContentPackStore store = ContentPackStore.getInstance(context);
    store.setInstalledIds(installedIds);
    store.setInstallTimes(installTimes);
    store.save(context);
  }


  public Long getInstallTime(String packId){
    return (Long) installTimes.get(packId);
  }

  public String getPreviewPath(String packId) {
    return packDir + packId + "_preview.jpg";
  }

  /**
   * Nothing is recorded and the listener is not called when download returns false.
   */
  public boolean install(Context context, final String id, final BitmapCallback callback){
    boolean success = download(context, id, callback);
    if(success){
     markInstalled(context, id);
    }

    return success;
  }

  public void installAutomaticPacks(Context context) {
    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    for (ContentPack pack : packs) {
      String packId = pack.getId();
      if (!isInstalled(packId) && pack.isInstallAutomatically()) {
        install(context, packId, null);
      }
    }
  }

  public boolean isInstalled(String fileNameWithoutExtension) {
    return installedIds.contains(fileNameWithoutExtension);
  }

  public void recordInstall(Context context, String id, long time) {
    installedIds.add(id);
    installTimes.put(id, time);
    save(context);
  }

  /**
   * Only bookkeeping changes here; no files are touched. Both removals always run, so an id
   * present in just one collection is still dropped in memory, yet the result is false and nothing
   * is saved.
   */
  public boolean uninstall(Context context, String fileNameWithoutExtension) {
    boolean deletedFromDisk = installedIds.remove(fileNameWithoutExtension);
    boolean deletedFromStore =
        installTimes.remove(fileNameWithoutExtension) != null;

    boolean deleted = deletedFromDisk & deletedFromStore;
    if (deleted) {
      save(context);
    }

    return deleted;
  }

  /**
   * Packs are collected first and downloaded after the scan; install records are left alone
   * because these packs stay marked installed. One missing external asset file is enough to queue
   * the whole pack.
   */
  public void reinstallMissingContent(Context context) {
    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    List<ContentPack> packsToReinstall = new ArrayList<ContentPack>(packs.size());

    for (ContentPack pack : packs) {
      if (!isInstalled(pack.getId())) {
        continue;
      }

      List<ContentItem> items = pack.getItems();
      if (items == null) {
        continue;
      }

      boolean needsReinstall = false;
      for (ContentItem item : items) {
        AssetUri assetUri = item.getAssetUri();
        if (assetUri != null && assetUri.isExternal()) {
          // Looked up under a folder named by the item type's value; a null path means there is
          // nothing to check.
          String file = AppStoragePaths.getPackFile(context,
                FileUtils.joinPaths(item.getType().getValue(), assetUri.getName()));

          if (file != null && !FileUtils.pathExists(file)) {
            needsReinstall = true;
            break;
          }
        }
      }

      if (needsReinstall) {
        packsToReinstall.add(pack);
      }
    }

    // Now that we now which packs to re-insall:
    for (ContentPack pack : packsToReinstall) {
      ReporterHolder.getReporter().logMessage(TAG
          + ": Re-installing pack due to missing content files. Pack id:"
          + pack.getId());
      download(context, pack.getId(), null);
    }
  }

  public interface InstallListener {
    void onPackInstalled(String fileNameWithoutExtension);
  }

}
