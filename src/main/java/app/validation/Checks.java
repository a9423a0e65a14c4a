/*
 * Precondition helpers that throw when string resources still hold a placeholder, an argument is
 * null, or a Bundle contains a forbidden key.
 */
package app.validation;

import android.content.Context;
import android.os.Bundle;

public abstract class Checks {
  public static void checkResourcesConfigured(Context context, String errorMessage, int... resourceIds)
  {
    for (int resourceId : resourceIds) {
      String resourceValue = context.getString(resourceId);
      // Any single matching id fails the whole check, and an empty id list passes.
      if (resourceValue.equals("CHANGE-ME")) {
        throw new IllegalStateException(errorMessage);
      }
    }
  }

  public static Object requireNotNull(Object argument, String message, Object... args) {
    if (argument != null) {
      return argument;
    }

    // Empty varargs still format, e.g. ("%s missing", "id") gives "id missing".
    if (args == null) {
      throw new NullPointerException(message);
    } else {
      throw new NullPointerException(String.format(message, args));
    }
  }

  public static void checkKeysAbsent(Bundle data, String message, String... keys) {
    for (String key : keys) {
      // The first present key throws, and the message does not say which key.
      if (data.containsKey(key)) {
        throw new IllegalStateException(message);
      }
    }
  }
}
