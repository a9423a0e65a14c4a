/*
 * Small string helpers for size formatting, word capitalizing, null handling and a long hash.
 */
package app.util;

public abstract class StringUtils {

  public static String formatSize(long sizeInBytes) {
    String ret;

    // Picks the largest unit whose whole count is at least one, and truncates. 1,572,864 bytes
    // gives 0 GB and then 1 MB, so the result is "1 MB". Negative sizes fall through to bytes.
    long gb = sizeInBytes / (1024 * 1024 * 1024);
    if (gb > 0) {
      ret = String.valueOf(gb) + " GB";
    } else {
      long mb = sizeInBytes / (1024 * 1024);
      if (mb > 0) {
        ret = String.valueOf(mb) + " MB";
      } else {
        long kb = sizeInBytes / 1024;
        if (kb > 0) {
          ret = String.valueOf(kb) + " KB";
        } else {
          ret = String.valueOf(sizeInBytes) + " bytes";
        }
      }
    }
    return ret;
  }

  public static String capitalizeWords(String s) {
    if (s == null) return s;
    int len = s.length();
    if (len == 0) return s;
    StringBuffer r = new StringBuffer(len);
    // Only the first character of each whitespace-separated word is title-cased and the rest is
    // kept as is, so "hello wORLD" becomes "Hello WORLD".
    boolean nextCap = true;
    for (int i = 0; i < len; i++) {
      char ch = s.charAt(i);
      if (Character.isWhitespace(ch)) {
        r.append(ch);
        nextCap = true;
      } else if (nextCap) {
        r.append(Character.toTitleCase(ch));
        nextCap = false;
      } else r.append(ch);
    }
    return r.toString();
  }

  public static String nullToEmpty(String str) {
    return str == null ? "" : str;
  }

  public static boolean isEmpty(String str) {
    if (str == null) return true;
    return str.equals("") ? true : false;
  }

  public static boolean equalsNullSafe(String aStr, String bStr) {
    if (aStr == null && bStr == null) return true;
    if (aStr == null || bStr == null) return false;
    return aStr.equals(bStr);
  }

  /**
   * Polynomial hash with multiplier 31 from a fixed seed, wrapping silently on long overflow; a
   * null string throws.
   */
  public static long hash(String s) {
    int len = s.length();
    long h = 1125899906842597L;
    for (int i = 0; i < len; i++) {
      h = 31 * h + s.charAt(i);
    }
    return h;
  }
}
