package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.catalog.PackFixtures;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The time-based unlock rules of locked packs, as the periodic task applies them: a pack unlocks
 * in its period (from a day of the year, also across the new year, or from a date), and packs
 * without a period unlock one at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPackUnlockRulesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

  private String inPeriod;
  private String acrossNewYear;
  private String fromDate;
  private String notYet;
  private String expired;
  private String noPeriod;

  private static String locked(String id, String period) {
    return PackFixtures.pack(id, id, "\"isLocked\":true," + period);
  }

  @Before
  public void addLockedPacks() throws Exception {
    inPeriod = PackFixtures.uniqueId("in_period");
    acrossNewYear = PackFixtures.uniqueId("across_new_year");
    fromDate = PackFixtures.uniqueId("from_date");
    notYet = PackFixtures.uniqueId("not_yet");
    expired = PackFixtures.uniqueId("expired");
    noPeriod = PackFixtures.uniqueId("no_period");
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DAY_OF_YEAR, -1);
    String yesterdayDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(yesterday.getTime());
    int start = today > 2 ? today - 2 : 1;
    // Starts on day 363 and lasts until today in the new year.
    int acrossDuration = 365 - 363 + today + 1;
    // Starts in 10 days (late in the year: on day 5, past).
    int ahead = today + 10 <= 365 ? today + 10 : 5;
    PackFixtures.addToCatalog(context,
        locked(inPeriod, "\"unlockDayOfYear\":" + start + ",\"unlockPeriodDuration\":5,"),
        locked(acrossNewYear, "\"unlockDayOfYear\":363,\"unlockPeriodDuration\":" + acrossDuration + ","),
        locked(fromDate, "\"unlockDates\":[\"" + yesterdayDate + "\"],\"unlockPeriodDuration\":3,"),
        locked(notYet, "\"unlockDayOfYear\":" + ahead + ",\"unlockPeriodDuration\":3,"),
        locked(expired, "\"unlockDates\":[\"2019/01/01\"],\"unlockPeriodDuration\":10,"),
        locked(noPeriod, ""));
    // A fresh unlocker, as at start-up.
    ContentPackRegistry.getInstance().init(context, "https://packs.invalid/", AppStoragePaths.getPacksDir(context), null);
  }

  private boolean isUnlocked(String id) {
    ContentPack pack = CatalogProvider.getInstance(context).getCatalog().getPackById(id);
    return ContentPackRegistry.getInstance().getUnlocker().isUnlocked(pack);
  }

  @Test
  public void datePacksUnlockInTheirPeriod() {
    ContentPackUnlocker unlocker = ContentPackRegistry.getInstance().getUnlocker();
    assertFalse(isUnlocked(inPeriod));

    // As the periodic task does, one pack per run.
    ContentPack next;
    while ((next = unlocker.unlockNextDatePack()) != null) {
      assertTrue(isUnlocked(next.getId()));
    }

    assertTrue(isUnlocked(inPeriod));
    assertTrue(isUnlocked(acrossNewYear));
    assertTrue(isUnlocked(fromDate));
    assertFalse(isUnlocked(notYet));
    assertFalse(isUnlocked(expired));
    assertFalse(isUnlocked(noPeriod));
    assertTrue(unlocker.getUnlockTime(inPeriod) > 0);
  }

  @Test
  public void packsWithoutAPeriodUnlockOneAtATime() {
    ContentPackUnlocker unlocker = ContentPackRegistry.getInstance().getUnlocker();
    ContentPack next;
    int unlocked = 0;
    while ((next = unlocker.unlockNextPack()) != null) {
      assertEquals(0, next.getUnlockDayOfYear());
      assertTrue(isUnlocked(next.getId()));
      unlocked++;
    }

    assertTrue(unlocked > 0);
    assertTrue(isUnlocked(noPeriod));
    assertFalse(isUnlocked(notYet));
    assertFalse(isUnlocked(expired));
    assertNull(unlocker.unlockNextPack());
  }
}
