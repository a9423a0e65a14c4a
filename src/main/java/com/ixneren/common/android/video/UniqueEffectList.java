/*
 * An ArrayList of video sources that ignores additions already present by equals, returning false
 * for them.
 */
package com.ixneren.common.android.video;

import java.util.ArrayList;

public class UniqueEffectList extends ArrayList<VideoSource> {

  public boolean addIfAbsent(VideoSource e) {
     if (contains(e)) {
        return false;
     }

     return super.add(e);
  }

  @Override
  public boolean add(VideoSource e) {
      return addIfAbsent(e);
  }
}
