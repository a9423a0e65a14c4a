/*
 * Records each tip's state, either dismissed or a count of showings still to suppress, in an
 * ordered list, and round-trips it through a comma-separated string. parse reads that string, or
 * the unversioned form where each character is a dismissed tip id. addTip, markUsed and shouldShow
 * change entries, and serialize writes the "@v1" form back.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to keep track of information about tips.
 */
public class TipTracker {

  private List<TipEntry> tips = new ArrayList<TipEntry>();

  static class TipEntry {
    private String tipId;

    private boolean dismissed = false;

    /**
     * Number of further shouldShow calls that return false before the tip shows; it has no effect
     * once the tip is dismissed.
     */
    int count;

    TipEntry(String tipId) {
      this.tipId = tipId;
    }
  }

  public static TipTracker parse(String string) {
    TipTracker ret = new TipTracker();
    // versioned format
    if (string.startsWith("@v1")) {
      String[] parts = string.split(",");
      // first element of array is the version marker, skip it
      for (int i = 1; i < parts.length; i++) {
        String entry = parts[i];
        // An entry with a colon, such as "b:3", is an undismissed tip with a count, and a
        // non-numeric count leaves that count at 0. A bare entry is a dismissed tip.
        if (entry.indexOf(':') >= 0) {
          String[] eParts = entry.split(":");
          TipEntry te = new TipEntry(eParts[0]);
          try {
            te.count = Integer.parseInt(eParts[1]);
          } catch (NumberFormatException e) {
            // swallowed
          }
          ret.tips.add(te);
        } else {
          TipEntry te = new TipEntry(entry);
          te.dismissed = true;
          ret.tips.add(te);
        }
      }
    } else {
      // legacy string based marker
      for (int i = 0; i < string.length(); i++) {
        String tipId = Character.toString(string.charAt(i));
        TipEntry te = new TipEntry(tipId);
        te.dismissed = true;
        ret.tips.add(te);
      }

    }
    return ret;
  }

  public void addTip(char tipId, int cnt) {
    addTip(Character.toString(tipId), cnt);
  }

  public void addTip(String tipId, int cnt) {
    // Commas and colons separate the serialized fields, so ids containing them are refused. An id
    // already tracked is left as it is, count included.
    if (tipId.indexOf(',') >= 0 || tipId.indexOf(':') >= 0) {
      throw new IllegalStateException("Invalid character in tip id " + tipId);
    }
    int idx = indexOf(tipId);
    if (idx < 0) {
      TipEntry entry = new TipEntry(tipId);
      entry.count = cnt;
      tips.add(entry);
    }
  }

  public String serialize() {
    StringBuilder sb = new StringBuilder();
    sb.append("@v1");
    for (TipEntry te : tips) {
      if (te.dismissed) {
        sb.append(',');
        sb.append(te.tipId);
      } else {
        sb.append(',');
        sb.append(te.tipId);
        sb.append(':');
        sb.append(te.count);
      }
    }
    return sb.toString();
  }

  public void markUsed(char tipId) {
    markUsed(Character.toString(tipId));
  }

  public void markUsed(String tipId) {
    int idx = indexOf(tipId);
    TipEntry te;
    if (idx == -1) {
      te = new TipEntry(tipId);
      tips.add(te);
    } else {
      te = tips.get(idx);
    }
    // Dismissal overrides any count, and serialize then writes the id without one.
    te.dismissed = true;
  }

  public boolean shouldShow(char tipId) {
    return shouldShow(Character.toString(tipId));
  }

  public boolean shouldShow(String tipId) {
    int idx = indexOf(tipId);
    if (idx < 0) {
      // not in list
      return true;
    }

    TipEntry te = tips.get(idx);
    if (te.dismissed) return false;

    // Each call uses up one suppressed showing, so with count 2 the calls return false, false,
    // then true from then on. Because the count changes, later serialize output changes too.
    if (te.count > 0) {
      te.count--;
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return serialize();
  }

  private int indexOf(String tipId) {
    // When parse produced duplicate ids, the first matching entry wins.
    for (int i = 0; i < tips.size(); i++) {
      TipEntry t = tips.get(i);
      if (t.tipId.equals(tipId)) return i;
    }
    return -1;
  }
}
