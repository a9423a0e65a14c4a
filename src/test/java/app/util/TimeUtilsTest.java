/*
 * Pins the output of the TimeUtils duration formatters under Locale.US, and of the date helpers in
 * UTC and for slash-separated dates.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
  /**
   * 86,400,000 + 3,600,000 + 60,000 + 1,500 = 90,061,500 ms.
   */
  private static final long DAY_AND_A_BIT = 90_061_500L; // 1 d 1 h 1 min 1.5 s

  @Test
  public void durationsInEachFormat() {
    Locale l = Locale.US;
    assertEquals("1d01:01:01", TimeUtils.formatDuration(l, DAY_AND_A_BIT));
    // −1500 ms shows as −00:00:01: the sign is kept and the fraction dropped.
    assertEquals("-00:00:01", TimeUtils.formatDuration(l, -1500));
    // Minutes aren't carried into hours: 25 h × 60 + 1 = 1501 minutes.
    assertEquals("1501:01.5", TimeUtils.formatDuration(l, DAY_AND_A_BIT, TimeUtils.TimeFormat.MM_SSs));
    assertEquals("25:01:01.500", TimeUtils.formatDuration(l, DAY_AND_A_BIT, TimeUtils.TimeFormat.HHMMSSXXX));
    assertEquals("1d 1h 1min 1s 500ms", TimeUtils.formatLongDuration(l, DAY_AND_A_BIT));
    // Extra milliseconds are dropped: 2 h + 5 ms is "2 hours", 90 s is "1 minute", and 2 s is
    // "now".
    assertEquals("2 hours", TimeUtils.formatPrettyDuration(l, 2 * 3_600_000L + 5));
    assertEquals("1 minute", TimeUtils.formatPrettyDuration(l, 90_000));
    assertEquals("now", TimeUtils.formatPrettyDuration(l, 2000));
  }

  @Test
  public void calendarDaysAndDates() {
    TimeZone utc = TimeZone.getTimeZone("UTC");
    Date start = new Date(10 * 86_400_000L);
    // Day 10 at UTC midnight minus 3 days is day 7, exactly 7 × 86,400,000 ms.
    assertEquals(7 * 86_400_000L, TimeUtils.daysBefore(start, 3, utc).getTime());
    // Date.getYear counts years from 1900.
    assertEquals(2017, 1900 + TimeUtils.parseDate("2017/09/30", Locale.US).getYear());
  }

  @Test(expected = IllegalStateException.class)
  public void dashedDateIsRefused() {
    TimeUtils.parseDate("2017-09-30", Locale.US);
  }
}
