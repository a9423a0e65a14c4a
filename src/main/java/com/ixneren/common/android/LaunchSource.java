/*
 * Lists the places an app launch can come from, each with its label string.
 */
package com.ixneren.common.android;

import java.util.HashMap;
import java.util.Map;

public enum LaunchSource {
  MAIN("Main"),
  EDIT("editIntent"),
  SHARE("shareIntent"),
  VIDEO_NOTIFICATION("videoNotification"),
  MARKETING_NOTIFICATION("marketingNotification"),
  SEARCH("search"),
  CONTENT_NOTIFICATION("contentNotification");

  private static Map byLabel;

  public String label;

  static {
    // Runs once when the class loads. All constants are built before this block, so every label is
    // already set when it is mapped.
    LaunchSource[] values = LaunchSource.values();
    byLabel = new HashMap<String,LaunchSource>(values.length);
    for (LaunchSource source:values) {
      byLabel.put(source.label, source);
    }
  }

  LaunchSource(String label){
    this.label = label;
  }
}
