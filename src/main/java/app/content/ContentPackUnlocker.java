/*
 * Decides which catalog packs the user may download and builds notification cards that advertise a
 * pack. Unlocking adds a pack id and time to two static collections shared by every instance, then
 * persists them through ContentPackStore. A pack counts as unlocked when its own locked flag is
 * off or its id is in that set. Date-bound packs unlock when today falls in a day-of-year window
 * or within a listed date plus the pack's period; other locked packs unlock one at a time in
 * catalog order, with date-bound ones tried first by unlockNext. Card icons are drawn from a
 * resource image over a blurred, darkened copy and saved as JPEG.
 */
package app.content;

import notifications.NotificationContent;
import res.Strings;
import app.util.FileUtils;
import app.util.TimeUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ContentPackUnlocker {

  private Context context;
  /**
   * Static, so every instance sees and adds to the same set; each constructor merges the stored
   * ids in.
   */
  private static Set unlockedPacks = new HashSet();
  private static Map unlockTimes = new HashMap();
  private ContentPackInstaller installer;
  /**
   * Set only by unlockOnInstall, separately for each instance.
   */
  private boolean initialized = false;

  ContentPackUnlocker(Context context, ContentPackInstaller installer) {
    this.context = context.getApplicationContext();
    this.installer = installer;

    ContentPackStore store = ContentPackStore.getInstance(context);
    unlockedPacks.addAll(store.getUnlockedIds());
    unlockTimes.putAll(store.getUnlockTimes());
  }

  /**
   * Copies a half-width, half-height window whose top-left sits a sixth of the way in: for a
   * 600x300 photo, shifting by -100,-50 into a 300x150 bitmap keeps source x 100 to 400 and y 50
   * to 200, which is then blurred with default parameters.
   */
  private static Bitmap createBlurredBackground(Context context, Bitmap iconPhoto)
      throws FilterException {
    int w = iconPhoto.getWidth();
    int h = iconPhoto.getHeight();
    Matrix smallerHalfMatrox = new Matrix();
    smallerHalfMatrox.postTranslate(-w / 6, -h / 6);
    Bitmap b = Bitmap.createBitmap(w / 2, h / 2, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    c.drawBitmap(iconPhoto, smallerHalfMatrox, null);

    BlurImageFilter filter = new BlurImageFilter();
    BlurImageFilter.BlurParams params = new BlurImageFilter.BlurParams();
    Bitmap blurredWithAlpha = filter.applyBlurParams(context, b, params).getBitmap();
    return blurredWithAlpha;
  }


  // If Activity is null, will show the DL activity. If the pack has the music tag, show the music activity, if it's non-null
  public static NotificationContent buildPackCard(Context context,
      Class musicActivity, ContentPack pack) {
    if (pack == null) {
      return null;
    }

    Intent intent;
    Class<DownloadPacksCardsActivity> dlActivity = null;
    String packId = pack.getId();
    boolean isMusicPack = pack.hasTag("music");
    // Non-music packs, or any pack when no music activity is given, open the download screen
    // preselected on this pack; only this branch sets dlActivity, which stays null for the music
    // activity.
    if (musicActivity == null || !isMusicPack) {
      DownloadPacksCardsActivity.DownloadPacksIntentBuilder musicIntentBuild =
          new DownloadPacksCardsActivity.DownloadPacksIntentBuilder(context);

      dlActivity = DownloadPacksCardsActivity.class;
      musicIntentBuild.putPreselectedPack(packId);
      musicIntentBuild.setStandalone();
      musicIntentBuild.putIncludeTags(new String[] {"music", "help_video"});
      intent = musicIntentBuild.build();
    } else {
      intent = new Intent(context, musicActivity);
    }


    String iconPath = null;
    MessageLogger reporter = ReporterHolder.getReporter();
    int i;
    AssetUri assetUri = pack.getIconUri();
    if (assetUri != null) {
      assetUri.isFromResources();
      i = assetUri.getResourceId(context);
      // A resource id of 0 means no drawable was found, so the pack is treated as having no icon.
      if (i == 0) {
        reporter.logException(new IllegalStateException("Zero resource id for image of pack: "
            + pack.getId()));
        assetUri = null;
      }
    } else {
      reporter.logException(new IOException("missingPackImageUri " + pack.getId()));
      i = 0;
    }

    // iconPath stays null when the icon is missing or its creation fails; the card is still built.
    if (assetUri != null) {
      iconPath = createPackIcon(context, i);
    }

    return new NotificationContent(pack.getDescription(context), context.getString(Strings.cardButtonText), iconPath, intent,
        dlActivity);
  }

  private static void saveJpeg(String path, Bitmap bitmap) throws IOException {
    OutputStream out = null;
    try {
      out = new FileOutputStream(path);
      // Quality 100; the stream is closed even if compression throws.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    } finally {
      if (out != null) {
        out.close();
      }
    }

    StringBuilder logMessage = new StringBuilder();
    logMessage.append("created jpg: ").append(path);
  }

  /**
   * Builds an image twice as wide as the icon: the blurred window is scaled 4 times across and 2
   * times down to fill it, darkened, and the icon is drawn centred on top. With a 600x300 icon the
   * canvas is 1200x300 and the icon spans x 300 to 900. Any failure is logged and yields null.
   */
  private static String createPackIcon(Context context, int resourceId) {

    try {
      // Named by resource id, so the same icon overwrites its earlier file.
      String filename = resourceId + ".jpg";
      String path = FileUtils.joinPaths(AppInfo.getStorageDir(context).getAbsolutePath(),
          filename);
      File file = new File(path);

      Resources res = context.getResources();
      Bitmap iconPhoto = BitmapFactory.decodeResource(res, resourceId);

      if (iconPhoto == null) {
        throw new IllegalStateException("Couldn't decode pack icon from resource ["
            + resourceId + "]");
      }

      int w = iconPhoto.getWidth();
      int h = iconPhoto.getHeight();
      int blurredWidth = w * 2;
      int blurredHeight = h;
      Bitmap blured =
          Bitmap.createBitmap(blurredWidth, blurredHeight, Bitmap.Config.ARGB_8888);

      Bitmap blurredWithAlpha = createBlurredBackground(context, iconPhoto);

      // blur background, scaled up from its half size
      Matrix blurredMatrix = new Matrix();
      blurredMatrix.postScale(4.0F, 2.0F);

      Canvas canvas = new Canvas(blured);

      // Multiplying each colour channel by 0x7F roughly halves its brightness.
      ColorFilter filter = new LightingColorFilter(0xff7F7F7F, 0);
      Paint paint = new Paint(0xffff0000);
      paint.setColorFilter(filter);

      canvas.drawBitmap(blurredWithAlpha, blurredMatrix, paint);

      // paste photo
      canvas.drawBitmap(iconPhoto, iconPhoto.getWidth() / 2, 0, null);

      saveJpeg(file.getAbsolutePath(), blured);

      return path;
    } catch (Throwable t) {
      ReporterHolder.getReporter().logException(t);
    }

    return null;
  }

  /**
   * First catalog pack that is not installed, not hidden, not in the unlocked set and inside its
   * unlock period; the pack's own locked flag is not consulted here.
   */
  private synchronized ContentPack findDateUnlockablePack() {
    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    for (ContentPack pack : packs) {
      String id = pack.getId();
      if (!installer.isInstalled(id) && !unlockedPacks.contains(id)
          && isInUnlockPeriod(pack) && !pack.isHidden()) {
        StringBuilder message = new StringBuilder();
        message.append("unlocking date based pack: ").append(pack);
        return pack;
      }
    }

    return null;
  }

  /**
   * Only packs with no date rule at all are candidates: unlock day 0 and no unlock dates, besides
   * being not installed, not unlocked and not hidden.
   */
  private synchronized ContentPack findUnlockablePack() {
    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    for (ContentPack pack : packs) {
      String id = pack.getId();
      if (!installer.isInstalled(id) && !isUnlocked(pack)
          && pack.getUnlockDayOfYear() == 0
          && (pack.getUnlockDates() == null || pack.getUnlockDates().isEmpty())
          && !pack.isHidden()) {
        StringBuilder message = new StringBuilder();
        message.append("unlocking pack: ").append(pack);
        return pack;
      }
    }

    return null;
  }

  /**
   * A pack with neither rule is never in a period. The day-of-year window runs from the unlock day
   * through unlock day plus duration, both inclusive; failing that, each parseable date in the
   * list is tried.
   */
  private static boolean isInUnlockPeriod(ContentPack pack) {
    if (pack.getUnlockDayOfYear() == 0 && (pack.getUnlockDates() == null || pack.getUnlockDates().isEmpty())) {
      return false;
    }

    Calendar c = Calendar.getInstance();
    int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
    int unlockPeriodDuration = pack.getUnlockPeriodDuration();

    int unlockDayOfYear = pack.getUnlockDayOfYear();
    if (unlockDayOfYear != 0) {
      int endDay = unlockDayOfYear + unlockPeriodDuration;
      if (dayOfYear >= unlockDayOfYear && dayOfYear <= endDay) {
        return true;
      }

      // Check for year wrap, e.g. starts at Dec. 16 and lasts for another 15 days
      if (endDay > 365 && dayOfYear % 365 <= endDay % 365) {
        return true;
      }
    }

    List<String> unlockDates = pack.getUnlockDates();
    if (unlockDates != null && !unlockDates.isEmpty()) {
      for (String dateStr : unlockDates) {
        Date unlockDate = TimeUtils.parseDate(dateStr, Locale.US);
        if (unlockDate == null) {
          continue;
        }

        long diff = System.currentTimeMillis() - unlockDate.getTime();
        // Whole days since the date, truncated, so 36 hours after it counts as 1; a duration of 7
        // matches days 0 through 7.
        long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        if (diffInDays >= 0 && diffInDays <= unlockPeriodDuration) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * setUnlockedIds copies the set, but setUnlockTimes hands the store this static map itself; save
   * then writes all store fields.
   */
  private synchronized void persist() {
    ContentPackStore store = ContentPackStore.getInstance(context);
    store.setUnlockedIds(unlockedPacks);
    store.setUnlockTimes(unlockTimes);
    store.save(context);
  }

  /**
   * Installed packs are left alone; otherwise the id and time are stored and persisted at once, so
   * unlocking an id again just refreshes its time.
   */
  private synchronized void unlock(String id) {
    if (installer.isInstalled(id)) {
      StringBuilder message = new StringBuilder();
      message.append(id).append(" already installed, can't unlock");
      return;
    }

    unlockedPacks.add(id);
    unlockTimes.put(id, System.currentTimeMillis());
    persist();
  }

  /**
   * -1 when the pack has no recorded unlock time.
   */
  public synchronized long getUnlockTime(String id) {
    Long timestamp = (Long) unlockTimes.get(id);
    return timestamp != null ? timestamp : -1L;
  }

  /**
   * Gathers items of the given type from packs whose own locked flag is off, in catalog order; ids
   * in the unlocked set are not consulted, and packs with null item lists are skipped.
   */
  public synchronized List getItemsOfType(ContentItem.ContentItemType type) {
    List items = new LinkedList();
    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    for (ContentPack pack : packs) {
      if (pack.isLocked()) {
        continue;
      }

      List packItems = pack.getItems();
      if (packItems == null) {
        continue;
      }

      for (ContentItem item : (List<ContentItem>) packItems) {
        if (item.getType() == type) {
          items.add(item);
        }
      }
    }

    return items;
  }

  public boolean hasUnlockablePack() {
    return findDateUnlockablePack() != null || findUnlockablePack() != null;
  }

  public boolean hasDownloadablePackOfType(Context context, ContentItem.ContentItemType type) {

    // No external files directory means false straight away; otherwise true for the first
    // unlocked, not installed, visible pack that ContentRepository says provides the type.
    File externalStorage = context.getExternalFilesDir(null);
    if (externalStorage == null) {
      return false;
    }

    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    for (ContentPack pack : packs) {
      if (!isUnlocked(pack) || installer.isInstalled(pack.getId())) {
        continue;
      }

      boolean isOfType =
          ContentRepository.getInstance(context).packProvidesType(pack.getId(), type);
      if (isOfType && !pack.isHidden()) {
        return true;
      }
    }

    return false;
  }

  public synchronized boolean isUnlocked(ContentPack pack) {
    return !pack.isLocked() || unlockedPacks.contains(pack.getId());
  }

  public synchronized boolean isRecentlyUnlocked(String packId, long recentPeriodLength) {

    // True only for a pack not installed whose unlock time lies within the last recentPeriodLength
    // milliseconds: with a one-day period, a pack unlocked two hours ago qualifies.
    Long unlockTime = (Long) unlockTimes.get(packId);

    return !installer.isInstalled(packId) && unlockTime != null
        && unlockTime > System.currentTimeMillis() - recentPeriodLength;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void unlockAll() {
    // Runs unlockOnInstall first, then unlocks every pack still locked; unlock skips installed
    // ones, and each unlock saves the store separately.
    unlockOnInstall();

    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    for (ContentPack pack : packs) {
      if (!isUnlocked(pack)) {
        unlock(pack.getId());
      }
    }
  }

  public ContentPack unlockNextDatePack() {
    ContentPack next = findDateUnlockablePack();
    if (next != null) {
      unlock(next.getId());
    }

    return next;
  }

  public ContentPack unlockNextPack() {
    ContentPack next = findUnlockablePack();
    if (next != null) {
      unlock(next.getId());
    }

    return next;
  }

  public ContentPack unlockNext() {
    // Date based packs take precedence
    ContentPack next = unlockNextDatePack();
    if (next == null) {
      next = unlockNextPack();
    }

    return next;
  }

  @Override
  public synchronized String toString() {
    StringBuilder state = new StringBuilder();
    state.append("ContentPacksUnlocker: ");
    state.append("Unlocked Packs: ").append(unlockedPacks);
    return state.toString();
  }

  // Runs once per instance: unlocks locked packs that are currently in their unlock period
  public void unlockOnInstall() {
    if (isInitialized()) {
      return;
    }

    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    for (ContentPack pack : packs) {
      String id = pack.getId();
      if (!installer.isInstalled(id) && !isUnlocked(pack) && isInUnlockPeriod(pack)) {
        StringBuilder message = new StringBuilder();
        message.append("Unlocking pack on install, as it is in its unlock period: ")
            .append(pack.getId());
        unlock(id);
      }
    }
    // Saves even when the loop unlocked nothing.
    persist();

    initialized = true;
  }

}
