package app.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON text to and from plain collections. Empty or null text reads as an empty collection;
 * malformed text throws.
 */
public abstract class JsonUtils {
  private static final Gson gson = new Gson();

  /**
   * A JSON object as a map; nested arrays become lists, numbers doubles.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> Map<K, V> parseMap(String json) {
    Map<K, V> map = StringUtils.isEmpty(json) ? null : gson.fromJson(json, Map.class);
    return map != null ? map : new HashMap<K, V>();
  }

  public static <K, V> Map<K, V> toMap(String json) {
    return parseMap(json);
  }

  /**
   * A JSON array as a list.
   */
  public static List fromJson(String json) {
    List list = StringUtils.isEmpty(json) ? null : gson.fromJson(json, List.class);
    return list != null ? list : new ArrayList();
  }

  /**
   * A JSON array of strings as a modifiable set.
   */
  @SuppressWarnings("unchecked")
  public static Set<String> stringToSet(String json) {
    return new HashSet<String>(fromJson(json));
  }

  public static Set<String> join(String json) {
    return stringToSet(json);
  }

  public static String toJson(Collection values) {
    return gson.toJson(values);
  }

  public static String setToString(Set<String> values) {
    return toJson(values);
  }
}
