/*
 * Checks whether a numeric string equals the code for yesterday's, today's or tomorrow's local
 * calendar date, so a code is still accepted one day early or late; input that does not parse as a
 * long, including null, returns false.
 */
package com.ixneren.slideshow.paywall;

import java.util.Calendar;

public abstract class DateCodeChecker {
  /**
   * Sums the year, the 1-based month and the day, each times its own fixed multiplier, giving one
   * long per calendar date.
   */
  private static long dateToCode(int year, int month1, int day) {
    return year * 961 + month1 * 29791 + day * 923521;
  }

  public static boolean isValidDateCode(String dateCodeStr) {
    long dateCode;
    try {
      dateCode = Long.valueOf(dateCodeStr);
    } catch (Throwable t) {
      return false;
    }

    // Accept codes for yesterday, today and tomorrow
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, -1);
    for (int i = 0; i < 3; i++) {
      long retrievedCode = dateToCode(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
      if (retrievedCode == dateCode) {
        return true;
      }
      c.add(Calendar.DAY_OF_MONTH, 1);
    }

    return false;
  }
}
