/*
 * Formats dates and durations and does simple date arithmetic. formatDuration does most of the
 * work: it splits an absolute millisecond count into days, hours, minutes, seconds and
 * milliseconds, and each TimeFormat case builds its text from those parts. The shorthand methods
 * just fix the format. The date helpers build a fresh SimpleDateFormat or calendar on each call,
 * so no state is shared between calls.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeUtils {
  public static enum TimeFormat {
    LONG, SHORT, PRETTY_PRINT, HHMMSSXXX, MMmSS_Ss, MM_SS, MM_SSs
    // MM_SS : combines minutes and hours, if min > 60 9:72
    // MM_SSs: combines minutes and hours, if min > 60 9:72.0
  };

  public static String formatDate(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    return sdf.format(new Date(time));
  }

  public static Date daysAgo(int daysAgo) {
    return daysBefore(null, daysAgo);
  }

  public static Date daysBefore(Date date, int daysBefore) {
    return daysBefore(date, daysBefore, TimeZone.getDefault());
  }

  /**
   * A null date starts from the current time in tz, and a negative count moves the date forward.
   * Calendar day arithmetic keeps the hour of day across daylight-saving changes.
   */
  public static Date daysBefore(Date date, int daysBefore, TimeZone tz) {
    GregorianCalendar now = new GregorianCalendar(tz);
    if (date != null) now.setTime(date);
    now.add(Calendar.DAY_OF_MONTH, -daysBefore);
    return now.getTime();
  }

  public static String formatDuration(Locale locale, long durationInMillis) {
    return formatDuration(locale, durationInMillis, TimeFormat.SHORT);
  }

  public static String formatDuration(Locale locale, long durationInMillis,
      TimeFormat timeFormat) {
    // The sign is stripped here and put back in front in every format, so -1500 ms in SHORT prints
    // "-00:00:01".
    long tempSign = durationInMillis >= 0 ? 1 : -1; // get the sign of the original
    durationInMillis = durationInMillis * tempSign; // remove minus sign from the original

    String sign = tempSign == 1 ? "" : "-";

    long ms = (durationInMillis / 1) % 1000;
    long s = (durationInMillis / 1000) % 60;
    long m = (durationInMillis / (1000 * 60)) % 60;
    long h = (durationInMillis / (1000 * 60 * 60)) % 24;
    // Example: 3,723,456 ms gives d=0, h=1, m=2, s=3, ms=456, and dms=4 as the tenths digit.
    long d = (durationInMillis / (1000 * 3600 * 24));

    long dms = ms / 100; // 0.x
    StringBuilder sb = new StringBuilder();

    switch (timeFormat) {
    case MM_SS:
      // The MM formats fold days into hours and hours into minutes. The example prints 62:03 here,
      // 62:03.4 in MM_SSs and 62m03.4s in MMmSS_Ss.
      if (d > 0) h += (24 * d);
      if (h > 0) m += (60 * h);

      sb.append(sign);
      sb.append(String.format(locale, "%d:%02d", m, s));
      break;
    case MM_SSs:
      if (d > 0) h += (24 * d);
      if (h > 0) m += (60 * h);

      sb.append(sign);
      sb.append(String.format(locale, "%d:%02d.%01d", m, s, dms));
      break;
    case MMmSS_Ss:
      if (d > 0) h += (24 * d);
      if (h > 0) m += (60 * h);

      sb.append(sign);
      if (m > 0) sb.append(String.format(locale, "%02dm", m));
      sb.append(String.format(locale, "%02d.%01ds", s, dms));
      break;
    case HHMMSSXXX:
      // Hours absorb days while minutes stay below 60, giving 01:02:03.456 for the example.
      if (d > 0) h += (24 * d);

      sb.append(sign);
      sb.append(String.format(locale, "%02d", h));
      sb.append(":");
      sb.append(String.format(locale, "%02d", m));
      sb.append(":");
      sb.append(String.format(locale, "%02d", s));
      sb.append(".");
      sb.append(String.format(locale, "%03d", ms));
      break;
    case LONG:
      // Zero units are skipped, giving "1h 2min 3s 456ms" for the example. The trim drops the
      // trailing space, and a zero duration yields an empty string.
      sb.append(sign);
      if (d > 0) sb.append(String.format(locale, "%dd ", d));
      if (h > 0) sb.append(String.format(locale, "%dh ", h));
      if (m > 0) sb.append(String.format(locale, "%dmin ", m));
      if (s > 0) sb.append(String.format(locale, "%ds ", s));
      if (ms > 0) sb.append(String.format(locale, "%dms ", ms));
      break;
    case SHORT:
      sb.append(sign);
      // Days appear only when nonzero, unpadded and joined straight onto the clock, as in
      // 1d01:02:03.
      if (d == 0) sb.append(String.format(locale, "%02d:%02d:%02d", h, m, s));
      else sb.append(String.format(locale, "%dd%02d:%02d:%02d", d, h, m, s));
      break;
    // Only the first matching unit is printed. Seconds are always plural because they need a count
    // above 2, and anything not matched prints "now".
    case PRETTY_PRINT:
      sb.append(sign);
      if (d > 0) {
        sb.append(String.format(locale, "%d day", d));
        if (d > 1) sb.append("s");
      } else if (h > 0) {
        sb.append(String.format(locale, "%d hour", h));
        if (h > 1) sb.append("s");
      } else if (m > 0) {
        sb.append(String.format(locale, "%d minute", m));
        if (m > 1) sb.append("s");
      } else if (s > 2) {
        sb.append(String.format(locale, "%d seconds", s));
      } else sb.append("now");
    }
    return sb.toString().trim();
  }

  public static String formatPrettyDuration(Locale locale, long durationInMillis) {
    return formatDuration(locale, durationInMillis, TimeFormat.PRETTY_PRINT);
  }

  public static String formatLongDuration(Locale locale, long durationInMillis) {
    return formatDuration(locale, durationInMillis, TimeFormat.LONG);
  }

  public static Date parseDate(String date, Locale locale) {
    // The pattern uses slashes, unlike the dashes in formatDate, and a ParseException is rethrown
    // unchecked with the input in its message.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", locale);
    try {
      return sdf.parse(date);
    } catch (ParseException e) {
      throw new IllegalStateException("Invalid date string to parse: [" + date + "]", e);
    }
  }

  public static long elapsedSince(long timeMillis) {
    long now = System.currentTimeMillis();
    // A time in the future gives a negative result.
    return now - timeMillis;
  }
}
