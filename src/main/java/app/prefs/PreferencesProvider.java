package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Gives the Preferences over the app's default shared preferences.
 */
public abstract class PreferencesProvider {

  public static Preferences get(Context context) {
    return new Preferences(PreferenceManager.getDefaultSharedPreferences(context));
  }
}
