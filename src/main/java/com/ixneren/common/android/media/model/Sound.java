/*
 * Holds one sound track's metadata: id, title, asset location, length, beat positions, whether the
 * user imported it, and optional extra track names. The constructor copies the beat and
 * extra-track arrays into lists. After construction, the fields are only read through getters and
 * toString.
 */
package com.ixneren.common.android.media.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sound {
  /**
   * Included in toString output.
   */
  private int classVersion = 2;
  
  private String id;
  private String title;
  private AssetUri uri;
  private int durationMillis;
  /**
   * Stays an empty list when the constructor gets null beats.
   */
  private List<Integer> beats = new ArrayList<Integer>();
  private boolean imported = false;
  /**
   * Stays null when the constructor gets null, so getExtraTracks can return null.
   */
  private List<String> extraTracks;

  public Sound(String id, String title, AssetUri uri, int durationMillis, int[] beats, boolean isImported, String[] extraTracks) {
    super();
    this.id = id;
    this.title = title;
    this.uri = uri;
    this.durationMillis = durationMillis;
    
    if (beats != null) {
      this.beats = new ArrayList<Integer>(beats.length);
      for (int beat : beats) {
        this.beats.add(beat);
      }
    }
    
    this.imported = isImported;
    
    if (extraTracks != null) {
      // Copied into a new list, so later writes to the caller's array do not change it.
      this.extraTracks = new ArrayList<String>(Arrays.asList(extraTracks));
    }
  }

  public List<String> getExtraTracks() {
    return extraTracks;
  }

  public int getDurationMillis() {
    return durationMillis;
  }
    
  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public AssetUri getUri() {
    return uri;
  }

  public boolean isImported() {
    return imported;
  }

  /**
   * Music the user imported may be under copyright; the app's own tracks are licensed for
   * sharing.
   */
  public boolean isCopyrighted() {
    // Reads the same flag as isImported.
    return imported;
  }

  @Override
  public String toString() {
    // Extra tracks are left out of the format and appended below only when present.
    String ret = String.format("Sound [classVersion=%s, id=%s, title=%s, uri=%s, durationMillis=%s, beats=%s, isImported=%s]", classVersion, id, title, uri, durationMillis, beats, imported);

    if (extraTracks != null) {
      ret += ("\n Extra tracks: ");
      
      for (String extraTrack : extraTracks) {
        // Each name is followed by a space, so the string ends with one.
        ret += (extraTrack + " ");
      }
    }
    
    return ret;
  }
}
