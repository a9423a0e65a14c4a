package com.ixneren.common.android;

import android.content.Context;

/**
 * The maker's apps, known by package name, with the short name used as log tag prefix.
 */
public enum IxnerenAppInfo {
  UNKNOWN(null, ""),
  SLIDESHOW_MAKER("com.ixneren.slideshow", "sm"),
  COLLAGE_MAKER("com.ixneren.prinetro", "pcm"),
  VIDEO_COLLAGE_MAKER("com.ixneren.videocollage", "vze"),
  XAPPS_COLLAGE_MAKER("com.ixneren.xapps.collage", "xa"),
  FACE_EDITOR("com.ixneren.faceeditor", "fe"),
  FACE_CHANGER("com.ixneren.facechanger", "fc"),
  FACE_CHANGER2("com.ixneren.facechanger2", "fc2");

  private final String packageName;
  private final String shortName;

  IxnerenAppInfo(String packageName, String shortName) {
    this.packageName = packageName;
    this.shortName = shortName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getShortName() {
    return shortName;
  }

  /**
   * The app running in this process, by its package name; UNKNOWN for any other package.
   */
  public static IxnerenAppInfo getCurrentApp(Context context) {
    String pkg = context.getPackageName();
    for (IxnerenAppInfo app : values()) {
      if (app.packageName != null && app.packageName.equals(pkg)) {
        return app;
      }
    }
    return UNKNOWN;
  }

  public static boolean isInstalled(Context context, IxnerenAppInfo app) {
    return app.packageName != null && AppInfo.isPackageInstalled(context, app.packageName);
  }
}
