package AppResources;

import android.os.Environment;

/**
 * What the rendering service logs about where its output goes when a render fails: the state of
 * the shared storage and the free space there and in the app's internal storage.
 */
public abstract class OutputInfo {
  public static String get() {
    return "external: " + Environment.getExternalStorageState()
        + ", free external: " + Environment.getExternalStorageDirectory().getUsableSpace()
        + ", free internal: " + Environment.getDataDirectory().getUsableSpace();
  }
}
