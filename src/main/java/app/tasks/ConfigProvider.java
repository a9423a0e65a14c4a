/*
 * Static Config accessor; as written it always returns null.
 */
package app.tasks;

import com.ixneren.common.android.AppInitializer.Config;

public abstract class ConfigProvider {
  public static Config getConfig() {
    return null;
  }
}
