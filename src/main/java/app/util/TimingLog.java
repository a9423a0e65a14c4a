/*
 * Records labelled timestamps and reports how long each step took. mark appends a label with the
 * current time and end appends a closing entry. toString prints the total plus each step's
 * duration and its share of the total.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class TimingLog {
    private List entries;
    private Logger logger;
    private String name;

    public TimingLog(String str) {
        this.name = str;
        this.logger = Logger.getLogger(str);
        this.entries = new ArrayList();
    }

    public TimingLog end() {
        this.entries.add(Pair.of("___EnD", Long.valueOf(System.currentTimeMillis())));
        return this;
    }

    public void mark(String str) {
        this.entries.add(Pair.of(str, Long.valueOf(System.currentTimeMillis())));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        ArrayList arrayList = new ArrayList(this.entries.size());
        long j = 0;
        // Each duration is the gap to the next entry and belongs to the earlier label: with a at
        // 100, b at 130 and end at 200, a gets 30, b gets 70 and the total is 100.
        for (int i = 0; i < this.entries.size() - 1; i++) {
            long longValue = ((Long) ((Pair) this.entries.get(i + 1)).getSecond()).longValue() - ((Long) ((Pair) this.entries.get(i)).getSecond()).longValue();
            j += longValue;
            arrayList.add(i, Long.valueOf(longValue));
        }
        sb.append(this.name);
        sb.append(": ");
        Object[] objArr = new Object[1];
        Locale locale = Locale.US;
        objArr[0] = TimeUtils.formatLongDuration(locale, j);
        sb.append(String.format(locale, "Total {%s} ", objArr));
        // Stops one short of the last entry, so the closing label from end is never printed; if
        // all times are equal the total is 0 and the shares print as NaN.
        for (int i2 = 0; i2 < this.entries.size() - 1; i2++) {
            Object[] objArr2 = new Object[3];
            long longValue2 = ((Long) arrayList.get(i2)).longValue();
            Locale locale2 = Locale.US;
            objArr2[0] = ((Pair) this.entries.get(i2)).getFirst();
            objArr2[1] = TimeUtils.formatLongDuration(locale2, longValue2);
            objArr2[2] = Double.valueOf(((double) longValue2 / j) * 100.0d);
            sb.append(String.format(locale2, "%s %s {%.2f%%} ", objArr2));
        }
        return sb.toString().trim();
    }
}
