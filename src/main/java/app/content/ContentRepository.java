/*
 * Keeps an in-memory index of content items from installed packs and turns them into Sticker,
 * Frame and Sound models for callers. The first getInstance call builds it from the catalog's
 * packs plus the locally stored packs. Each item is indexed by id, by type, and by type then pack
 * id, and is also listed under any packs it links to. Imported GIFs and sounds are wrapped in
 * packs, recorded as installed, indexed and saved through the pack store. Most index reads and
 * writes are synchronized on the instance, and a version counter changes when indexPack or
 * unindexPack runs.
 */
package app.content;

import android.content.Context;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacePartSticker;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentItem.ContentItemType;
import com.ixneren.content.catalog.ContentPack;

import app.util.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContentRepository {
  private static final String LOG_TAG = "e";
  /**
   * Lazily created singleton; set and loaded only inside the synchronized getInstance.
   */
  private static ContentRepository instance;
  /**
   * Item id to ContentItem. When two packs carry the same id, the one indexed first keeps it.
   */
  private Map itemsById;
  private Map itemsByType;
  /**
   * Type to a map of pack id to item list. A pack id may also be a linked pack, whose list holds
   * items from other packs.
   */
  private Map itemsByTypeAndPack;
  /**
   * Ids of items whose pack was installed within the last day and is neither auto-installed nor
   * pre-installed.
   */
  private Set newItemIds;
  /**
   * Pack id to the set of item types it holds. It is filled only by loadCatalog, for every pack
   * whether installed or not.
   */
  private Map typesByPack;
  /**
   * Incremented by indexPack and unindexPack, so a caller can compare values to see that the index
   * changed.
   */
  private int version;
  private final Frame noFrame;
  /**
   * Shared list returned by getItemsByType when a type has no items.
   */
  private static final List EMPTY_LIST = new LinkedList();

  public ContentRepository() {
    itemsById = new HashMap();
    itemsByType = new HashMap();
    itemsByTypeAndPack = new HashMap();
    newItemIds = new HashSet();
    typesByPack = new HashMap();
    version = 0;
    // Placeholder frame with no asset, the ic_remove drawable as icon and a null posInfo;
    // getFrames puts it first.
    noFrame =
        toFrame(
            new ContentItem(
                "no_frame",
                ContentItemType.FRAME,
                (AssetUri) null,
                AssetUri.fromDrawable("ic_remove"),
                (String) null,
                createPosInfo(null)));
  }

  /**
   * Adds one item to every index. The caller must hold the instance lock, which installPack,
   * loadCatalog and loadPack all do.
   */
  private void indexItem(ContentItem item, ContentPack pack) {
    // A repeated id is dropped from all indexes, linked-pack lists included, so re-indexing a pack
    // only adds ids not seen before.
    if (itemsById.get(item.getId()) != null) {
      // Item already in one of the other packs
      return;
    }
    itemsById.put(item.getId(), item);
    ContentItemType type = item.getType();
    List itemsForType = (List) itemsByType.get(type);
    if (itemsForType == null) {
      itemsForType = new LinkedList();
      itemsByType.put(type, itemsForType);
    }
    itemsForType.add(item);

    String packId = pack.getId();
    Map itemsForTypeAndPack = (Map) itemsByTypeAndPack.get(type);
    if (itemsForTypeAndPack == null) {
      itemsForTypeAndPack = new HashMap();
      itemsByTypeAndPack.put(type, itemsForTypeAndPack);
    }
    List list = (List) itemsForTypeAndPack.get(packId);
    if (list == null) {
      list = new LinkedList();
      itemsForTypeAndPack.put(packId, list);
    }
    list.add(item);
    ContentPackInstaller installer = ContentPackRegistry.getInstance().getInstaller();

    // Items of packs installed within the last day count as new
    long newestInstallTimeToBeConsideredNew = System.currentTimeMillis() - 1L * 24 * 3600 * 1000;
    // Null when the installer has no record for the pack; such items are never marked new.
    Long packInstallTS = installer.getInstallTime(pack.getId());
    if (packInstallTS != null
        && packInstallTS > newestInstallTimeToBeConsideredNew
        && !pack.isInstallAutomatically()
        && !pack.isPreInstalled()) {
      newItemIds.add(item.getId());
    }
    // The item is also listed under each linked pack id, within the same type's map.
    String[] linkedPacks = item.getLinkedPacks();
    if (linkedPacks != null) {
      for (String linkedPack : linkedPacks) {
        List linkedPackList = (List) itemsForTypeAndPack.get(linkedPack);
        if (linkedPackList == null) {
          linkedPackList = new ArrayList();
          itemsForTypeAndPack.put(linkedPack, linkedPackList);
        }

        linkedPackList.add(item);
      }
    }
  }

  /**
   * A pack with null items leaves the version unchanged. This method does not lock; callers must
   * hold the lock.
   */
  private void indexPack(ContentPack pack) {
    if (pack.getItems() != null) {
      for (ContentItem item : (List<ContentItem>) pack.getItems()) {
        this.indexItem(item, pack);
      }

      ++this.version;
    }
  }

  private static MultiTypeMap createPosInfo(float[] posInfo) {
    MultiTypeMap posInfoAttributes = new MultiTypeMap();
    posInfoAttributes.putFloatArray("posInfo", posInfo);
    return posInfoAttributes;
  }

  /**
   * Synchronized on the class, so only one caller builds and loads the instance. The context is
   * used only on the first call.
   */
  public static synchronized ContentRepository getInstance(Context context) {
    if (instance == null) {
      instance = new ContentRepository();
      instance.loadCatalog(context);
    }

    return instance;
  }

  /**
   * Keeps only items of the given type and converts each through toSticker. The result is
   * unmodifiable.
   */
  private static List toModels(List itemsOfPack, ContentItem.ContentItemType type) {
    List result = new ArrayList(itemsOfPack.size());

    for (ContentItem item : (List<ContentItem>) itemsOfPack) {
      if (item.getType() == type) {
        result.add(toSticker(item));
      }
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Recording the install time before indexing matters: indexItem reads that time to decide
   * whether items are new. The pack is then stored and saved, so it reappears in the next
   * loadCatalog.
   */
  private synchronized void installPack(Context context, ContentPack pack) {
    ContentPackRegistry.getInstance()
        .getInstaller()
        .recordInstall(context, pack.getId(), System.currentTimeMillis());
    this.indexPack(pack);
    ContentPackStore packStore = ContentPackStore.getInstance(context);
    packStore.putPack(pack);
    packStore.save(context);
  }

  /**
   * Catalog packs come before stored packs, so on a duplicate id the catalog item wins. Items are
   * indexed only for installed packs, while types are recorded for every pack. The version is not
   * bumped here.
   */
  private synchronized void loadCatalog(Context context) {
    ContentPackInstaller installer = ContentPackRegistry.getInstance().getInstaller();
    List<ContentPack> catalogPacks =
        CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    Collection storedPacks = ContentPackStore.getInstance(context).getAllPacks();
    List allPacks = new ArrayList(catalogPacks.size() + storedPacks.size());
    allPacks.addAll(catalogPacks);
    allPacks.addAll(storedPacks);
    Stopwatch sw = Stopwatch.start("loadCatalog");
    long installTimeIdx = 0L;

    for (ContentPack pack : (List<ContentPack>) allPacks) {
      if (pack.isPreInstalled()) {
        // Pre-installed packs get install times 0, 1, 2, ... in list order. These are far older
        // than the one-day cutoff, and indexItem also excludes pre-installed packs from the new
        // set.
        installer.recordInstall(context, pack.getId(), installTimeIdx++);
      }

      Set types = new HashSet();
      List<ContentItem> items = pack.getItems();
      if (items != null) {
        for (ContentItem item : items) {
          types.add(item.getType());
          if (installer.isInstalled(pack.getId())) {
            this.indexItem(item, pack);
          }
        }
      }

      this.typesByPack.put(pack.getId(), types);
    }

    sw.stop();
    String.format(
        Locale.US,
        "Loaded %d content items from catalog. %s",
        Integer.valueOf(this.itemsById.size()),
        sw.toString());
  }

  /**
   * The frame's position comes from the float array under posInfo.
   */
  private static Frame toFrame(ContentItem item) {
    Frame result = new Frame(item.getId(), item.getIconUri(), item.getAssetUri(), item.getAttributes().getFloatArray("posInfo"));
    return result;
  }

  /**
   * Missing attributes default to a duration of -1 and isImported false. Title, beats and
   * composingTracks come back as stored.
   */
  public static Sound toSound(ContentItem item) {
    Sound result = new Sound(
            item.getId(),
            item.getAttributes().getString("title"),
            item.getAssetUri(),
            item.getAttributes().getInt("duration", -1),
            item.getAttributes().getIntArray("beats"),
            item.getAttributes().getBoolean("isImported", false),
            item.getAttributes().getStringArray("composingTracks"));
    return result;
  }

  /**
   * Picks the model by type: FACE_PART gives a FacePartSticker, ANIMATED_STICKER gives an
   * AnimatedSticker, and any other type gives a plain Sticker.
   */
  private static Sticker toSticker(ContentItem item) {
    MultiTypeMap attributes = item.getAttributes();
    Float naturalWidth;
    Sticker result;
    if (item.getType() == ContentItemType.FACE_PART) {
      // For face parts the width stays null unless the attribute exists. Other types fall back to
      // 0.3.
      naturalWidth = null;
      if (attributes.containsKey("naturalWidth")) {
        naturalWidth = attributes.getFloat("naturalWidth", 0.3F);
      }

      result = new FacePartSticker(
              item.getId(),
              item.getAssetUri(),
              naturalWidth,
              attributes.getString("colorizeMode"),
              attributes.getString("facepartType"));
    } else {
      if (item.getType() == ContentItemType.ANIMATED_STICKER) {

        // Missing tile counts and sizes default to -1 and cycle durations to 0, both for the main
        // animation and for the preview.
        naturalWidth = attributes.getFloat("naturalWidth", 0.3F);
        int numberOfTiles = attributes.getInt("numberOfTiles", -1);
        int tileWidth = attributes.getInt("tileWidth", -1);
        int tileHeight = attributes.getInt("tileHeight", -1);
        int cycleDurationMs = attributes.getInt("cycleDurationMs", 0);
        String animationModeId = attributes.getString( "animationModeId");
        int thumbnail = attributes.getInt("thumbnail", -1);
        int[] frames = attributes.getIntArray("frames");
        int[] frameDurations = attributes.getIntArray("frameDurations");

        int previewNumberOfTiles = attributes.getInt("previewNumberOfTiles", -1);
        int previewTileWidth = attributes.getInt("previewTileWidth", -1);
        int previewTileHeight = attributes.getInt("previewTileHeight", -1);
        int previewCycleDurationMs = attributes.getInt( "previewCycleDurationMs", 0);
        String previewAnimationModeId = attributes.getString("previewAnimationModeId");
        int[] previewFrames = attributes.getIntArray("previewFrames");
        int[] previewFrameDurations = attributes.getIntArray("previewFrameDurations");
        boolean isGif = attributes.getBoolean("isGif", false);

        result = new AnimatedSticker(
                item.getId(),
                item.getAssetUri(),
                naturalWidth,
                attributes.getString("colorizeMode"),
                numberOfTiles,
                tileWidth,
                tileHeight,
                cycleDurationMs,
                animationModeId,
                thumbnail,
                frames,
                frameDurations,
                item.getIconUri(),
                previewNumberOfTiles,
                previewTileWidth,
                previewTileHeight,
                previewCycleDurationMs,
                previewAnimationModeId,
                previewFrames,
                previewFrameDurations,
                item.isHidden(),
                isGif);
      } else {
        // A plain sticker defaults to width 0.3 and layer 5 when those attributes are missing.
        result = new Sticker(
                item.getId(),
                item.getAssetUri(),
                attributes.getFloat("naturalWidth", 0.3F),
                item.getAttributes().getInt("layer", 5),
                item.isHidden(),
                attributes.getString("colorizeMode"));
      }
    }

    return result;
  }

  /**
   * Drops the pack's whole per-pack list under every type first. This also removes items that
   * other packs linked into this pack id. Then each item is removed from the remaining indexes.
   */
  private synchronized void unindexPack(ContentPack pack) {
    if (pack.getItems() != null) {
      for(ContentItemType type : (Set<ContentItemType>) this.itemsByTypeAndPack.keySet()) {
        Map itemsByPack = (Map)this.itemsByTypeAndPack.get(type);
        itemsByPack.remove(pack.getId());
      }

      for (ContentItem item : (List<ContentItem>) pack.getItems()) {
        this.unindexItem(item);
      }

      ++this.version;
    }

  }

  private void unindexItem(ContentItem item) {
    // The identity check matters: when another pack's item owns this id, unindexing this pack must
    // leave that item in place.
    if (this.itemsById.get(item.getId()) != item) {
      // Item was skipped at index time because another pack holds its id
      return;
    }
    this.itemsById.remove(item.getId());
    ContentItemType type = item.getType();
    List itemsForType = (List)this.itemsByType.get(type);
    // The type list exists, because indexing this exact item created it.
    itemsForType.remove(item);
    this.newItemIds.remove(item.getId());
    // Linked-pack lists sit under other pack ids, so the per-pack removal above did not reach
    // them.
    String[] linkedPacks = item.getLinkedPacks();
    if (linkedPacks != null) {
      for (String linkedPack : linkedPacks) {
        Map itemsForTypeAndPack = (Map)this.itemsByTypeAndPack.get(type);
        List linkedPackList = (List)itemsForTypeAndPack.get(linkedPack);
        if (linkedPackList != null) {
          linkedPackList.remove(item);
        }
      }
    }

  }

  /**
   * Works only for packs in the local store. The removal is saved before the pack is unindexed and
   * uninstalled. An unknown id is reported, not thrown.
   */
  public void removeGeneratedPack(Context context, String packId) {
    ContentPackStore packStore = ContentPackStore.getInstance(context);
    ContentPack removedPack = packStore.removePack(packId);
    if (removedPack != null) {
      packStore.save(context);
      this.uninstallPack(context, removedPack);
    } else {
      ReporterHolder.getReporter()
          .reportException(new IllegalStateException(packId + " isn't locally generated, can't remove"));
    }

  }

  /**
   * Unindexes first, then asks the installer. A false result is only reported, and the index stays
   * cleared.
   */
  public void uninstallPack(Context context, ContentPack pack) {
    this.unindexPack(pack);
    if (!ContentPackRegistry.getInstance().getInstaller().uninstall(context, pack.getId())) {
      ReporterHolder.getReporter()
          .reportException(new IllegalStateException(pack.getId() + " removed but wasn't marked as installed"));
    }

  }

  public Sticker createGifSticker(Context context, String assetFileName, int numberOfTiles, int tileWidth, int tileHeight, int cycleDurationMs, int[] frameDurations) throws IOException {
    MultiTypeMap importedGifAttributes = new MultiTypeMap();
    importedGifAttributes.putString("naturalWidth", "0.35");
    importedGifAttributes.putBoolean("isGif", true);
    // A null frameDurations means a plain loop; an array means per-frame durations.
    AnimatedSticker.PlayMode animationMode =
        frameDurations == null
            ? AnimatedSticker.PlayMode.LOOP
            : AnimatedSticker.PlayMode.VARYING_DURATION_LOOP;
    importedGifAttributes.putString("animationModeId", animationMode.name());
    // Preview attributes repeat the main ones, so the preview plays the same animation.
    importedGifAttributes.putString("previewAnimationModeId", animationMode.name());
    importedGifAttributes.putInt("cycleDurationMs", cycleDurationMs);
    importedGifAttributes.putInt("previewCycleDurationMs", cycleDurationMs);
    importedGifAttributes.putInt("numberOfTiles", numberOfTiles);
    importedGifAttributes.putInt("previewNumberOfTiles", numberOfTiles);
    importedGifAttributes.putInt("tileWidth", tileWidth);
    importedGifAttributes.putInt("previewTileWidth", tileWidth);
    importedGifAttributes.putInt("tileHeight", tileHeight);
    importedGifAttributes.putInt("previewTileHeight", tileHeight);
    if (frameDurations != null) {
      importedGifAttributes.putIntArray("frameDurations", frameDurations);
      importedGifAttributes.putIntArray("previewFrameDurations", frameDurations);
    }

    // The file name is the item id, and the same .png is used for both asset and icon.
    ContentItem item =
        new ContentItem(
            assetFileName,
            ContentItemType.ANIMATED_STICKER,
            AssetUri.fromExternal(assetFileName + ".png"),
            AssetUri.fromExternal(assetFileName + ".png"),
            "gif_virtual_pack_id",
            importedGifAttributes,
            true);
    ContentPackStore packStore = ContentPackStore.getInstance(context);
    // Every imported GIF shares one stored pack, which is created on first use. installPack then
    // re-indexes the whole pack, and the duplicate-id check lets only the new item through.
    ContentPack pack = packStore.getPack("gif_virtual_pack_id");
    if (pack == null) {
      pack = new ContentPack("gif_virtual_pack_id", false);
    }

    pack.getItems().add(item);
    this.installPack(context, pack);
    // The model comes straight from the new item, not from a lookup in the index.
    return toSticker(item);
  }

  /**
   * Indexes a catalog pack under the lock without recording an install, so its items are not
   * marked new. An unknown id is logged and reported.
   */
  public void loadPack(Context context, String pack) {
    ContentPack catalogPack = CatalogProvider.getInstance(context).getCatalog().getPackById(pack);
    if (catalogPack != null) {
      synchronized (this) {
        indexPack(catalogPack);
      }
    } else {
      String errorMsg =
          "[" + pack + "] asked to be loaded but it is not in the catalog";
      Logger2.error(LOG_TAG, errorMsg);
      ReporterHolder.getReporter().reportException(new IllegalArgumentException(errorMsg));
    }
  }

  /**
   * Returns a new list with noFrame first. For example, two frame items give three entries.
   */
  public List getFrames() {
    List frameItems = getItemsByType(ContentItemType.FRAME);
    List result = new ArrayList(frameItems.size() + 1);
    result.add(noFrame);

    for (ContentItem item : (List<ContentItem>) frameItems) {
      result.add(toFrame(item));
    }

    return result;
  }

  /**
   * Keeps only sound items whose isImported attribute is true.
   */
  public List getImportedSounds() {
    List importedSounds = new ArrayList();

    for (ContentItem item : (List<ContentItem>) getItemsByType(ContentItemType.SOUND)) {
      if (item.getAttributes().getBoolean("isImported", false)) {
        importedSounds.add(toSound(item));
      }
    }

    return importedSounds;
  }

  /**
   * An empty result is still returned, and only a message is reported.
   */
  public List getSounds() {
    List soundItems = getItemsByType(ContentItemType.SOUND);
    List result = new ArrayList(soundItems.size());

    for (ContentItem item : (List<ContentItem>) soundItems) {
      result.add(toSound(item));
    }

    if (result.isEmpty()) {
      ReporterHolder.getReporter().reportMessage("No sounds in content items");
    }

    return result;
  }

  public synchronized ContentItem getItem(String id) {
    return (ContentItem) this.itemsById.get(id);
  }

  /**
   * Returns a copy of the index's list, or the shared EMPTY_LIST. Callers must not modify it.
   */
  public synchronized List getItemsByType(ContentItemType type) {
    List result = (List) this.itemsByType.get(type);
    // The copy is made under the lock, so callers can iterate while packs are indexed or
    // unindexed.
    return result == null ? EMPTY_LIST : new ArrayList(result);
  }

  /**
   * Converts any item with this id through toSound, without checking its type.
   */
  public Sound getSound(String id) {
    ContentItem item = this.getItem(id);
    if (item == null) {
      return null;
    } else {
      return toSound(item);
    }
  }

  /**
   * Returns null for an unknown id. Any known item is converted by toSticker, whatever its type.
   */
  public Sticker getSticker(String id) {
    ContentItem item = this.getItem(id);
    if (item == null) {
      new StringBuilder().append("Sticker Id: ").append(id).append(" does not exist.");
      return null;
    } else {
      if (item.getType() != ContentItemType.STICKER && item.getType() != ContentItemType.ANIMATED_STICKER && item.getType() != ContentItemType.FACE_PART) {
        new StringBuilder().append("Incompatible sticker type. Sticker Id: ").append(item.getId()).append(", Type: ").append(item.getType());
      }

      Sticker result = toSticker(item);
      return result;
    }
  }

  /**
   * A type with no entries yields a new empty mutable map. Otherwise the map is unmodifiable, with
   * one converted list per pack id, linked packs included.
   */
  public synchronized Map getPackItemsByType(ContentItemType type) {
    Map stickerItemsByPack = (Map) this.itemsByTypeAndPack.get(type);
    if (stickerItemsByPack == null) {
      return new HashMap();
    }
    Map result = new HashMap(stickerItemsByPack.size());

    for (Map.Entry entry : (Set<Map.Entry>) stickerItemsByPack.entrySet()) {
      List stickerList = toModels((List) entry.getValue(), type);
      result.put((String) entry.getKey(), stickerList);
    }

    return Collections.unmodifiableMap(result);
  }

  public synchronized int getVersion() {
    return this.version;
  }

  public Sound addImportedSound(
      Context context,
      String soundNamePrefix,
      String newTitle,
      int newDuration,
      int[] newBeats,
      boolean newImportSetting,
      String[] trackComposition) {
    MultiTypeMap importedSoundAttributes = new MultiTypeMap();
    // Every '|' in the title becomes '-', so "a|b" is stored as "a-b".
    importedSoundAttributes.putString("title", newTitle.replace("|", "-"));
    importedSoundAttributes.putInt("duration", newDuration);
    importedSoundAttributes.putIntArray("beats", newBeats);
    importedSoundAttributes.putBoolean("isImported", newImportSetting);
    importedSoundAttributes.putStringArray("composingTracks", trackComposition);
    ContentItem item =
        new ContentItem(
            soundNamePrefix,
            ContentItemType.SOUND,
            AssetUri.fromExternal(soundNamePrefix),
            (AssetUri) null,
            soundNamePrefix,
            importedSoundAttributes);

    // Each imported sound gets its own pack, whose id equals the item id and the prefix.
    // Installing it records the time now, so the sound counts as new.
    ContentPack pack = new ContentPack(soundNamePrefix, new ContentItem[] {item});
    this.installPack(context, pack);
    return toSound(item);
  }

  public synchronized boolean isNewItem(String id) {
    return this.newItemIds.contains(id);
  }

  /**
   * typesByPack is filled only in loadCatalog. Packs added later through createGifSticker or
   * addImportedSound return false until the next load.
   */
  public synchronized boolean packProvidesType(String ownerId, ContentItemType type) {
    Set types = (Set) this.typesByPack.get(ownerId);
    return types != null ? types.contains(type) : false;
  }
}
