/*
 * Process-wide holder that builds one installer and its unlocker together; both getters return
 * null until init runs, and each init call replaces them with fresh instances.
 */
package app.content;

import android.content.Context;

public class ContentPackRegistry {

  private static ContentPackRegistry instance;
  private ContentPackInstaller installer;
  private ContentPackUnlocker unlocker;

  private ContentPackRegistry() {

  }

  public static ContentPackRegistry getInstance() {
    if (instance == null) {
      instance = new ContentPackRegistry();
    }

    return instance;
  }

  public ContentPackInstaller getInstaller() {
    return installer;
  }

  public ContentPackUnlocker getUnlocker() {
    return unlocker;
  }


  public void init(Context context, String packDir, String packPath,
      ContentPackInstaller.InstallListener installListener) {
    final Context appContext = context.getApplicationContext();
    installer =
        new ContentPackInstaller(appContext, packDir, packPath,
            installListener);
    // The installer is built first because the unlocker reads installed state through it.
    unlocker = new ContentPackUnlocker(appContext, installer);
  }
}
