/*
 * Gives each install a random ten-character alphanumeric ID. It is stored in the private
 * "installation" preferences under "k" and kept in a static field after the first read.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.RandomStringGenerator;

public abstract class Installation {
  private static String cachedId = null;

  public static String getId(Context context) {
    if (cachedId == null) {
      loadOrCreateId(context);
    }
    
    return cachedId;
  }

  private static void loadOrCreateId(Context context) {
    SharedPreferences sharedPrefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
    String id = sharedPrefs.getString("k", null);
    // Only the first run generates an ID. apply writes it in the background, while cachedId holds
    // the value at once.
    if (id == null) {
       id = RandomStringGenerator.randomString(RandomStringGenerator.Alphabet.ALPHANUMERIC, 10);
       SharedPreferences.Editor e = sharedPrefs.edit();
       e.putString("k", id);
       e.apply();
    }
    
    cachedId = id;
  }
}
