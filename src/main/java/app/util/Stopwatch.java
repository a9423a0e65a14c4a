/*
 * Measures the wall-clock time between start and stop for a named task and formats it as a Total
 * line.
 */
package app.util;

import java.util.Locale;

public class Stopwatch {
    private long endTime;
    private String name;
    private long startTime;

    private Stopwatch(String str) {
        this.name = str;
        this.startTime = System.currentTimeMillis();
    }

    public static Stopwatch start(String str) {
        return new Stopwatch(str);
    }

    public Stopwatch stop() {
        this.endTime = System.currentTimeMillis();
        return this;
    }

    public String toString() {
        // endTime stays 0 until stop() is called, so stop must come before toString.
        long j = this.endTime - this.startTime;
        Locale locale = Locale.US;
        return String.format(locale, "Total %s {%s} ", this.name, TimeUtils.formatLongDuration(locale, j));
    }
}
