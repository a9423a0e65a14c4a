/*
 * Turns a timestamp into words for the day it falls on and the part of the day, using the default
 * time zone and locale.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Words for when a photo was taken, for photoshoot titles: the day ("today", "yesterday", a
 * weekday within the last week, else the date) and the part of the day ("morning", ...).
 */
public abstract class DateLabels {

  public static String dayLabel(long millis) {
    long now = System.currentTimeMillis();
    int days = daysBetween(millis, now);
    // This is the calendar-day distance, not a count of 24-hour periods: 23:00 yesterday read at
    // 01:00 gives 1, so the relative string says yesterday.
    if (days <= 1 && days >= 0) {
      return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.DAY_IN_MILLIS).toString();
    }
    // Two to six days back gives the weekday name; a future time (-1), or one a week or more old,
    // falls through to month and day.
    if (days > 1 && days < 7) {
      return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(millis));
    }
    return new SimpleDateFormat("MMMM d", Locale.getDefault()).format(new Date(millis));
  }

  public static String timeLabel(Context context, long millis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int id;
    // Hours 5-11 give morning, 12-16 afternoon, 17-20 evening, and 21-4 night.
    if (hour >= 5 && hour < 12) {
      id = ResourceIds.StringResourceIds.morning;
    } else if (hour >= 12 && hour < 17) {
      id = ResourceIds.StringResourceIds.afternoon;
    } else if (hour >= 17 && hour < 21) {
      id = ResourceIds.StringResourceIds.evening;
    } else {
      id = ResourceIds.StringResourceIds.night;
    }
    return context.getString(id);
  }

  private static int daysBetween(long from, long to) {
    Calendar a = Calendar.getInstance();
    a.setTimeInMillis(from);
    Calendar b = Calendar.getInstance();
    b.setTimeInMillis(to);
    int days = 0;
    // Steps the earlier date forward one day at a time until it reaches the later calendar day;
    // the cap stops after 8 steps, which is enough to tell a week or more apart.
    while (a.get(Calendar.YEAR) < b.get(Calendar.YEAR)
        || (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR))) {
      a.add(Calendar.DAY_OF_YEAR, 1);
      days++;
      if (days > 7) {
        break;
      }
    }
    // Any future time yields -1, whatever the loop counted.
    return from > to ? -1 : days;
  }
}
