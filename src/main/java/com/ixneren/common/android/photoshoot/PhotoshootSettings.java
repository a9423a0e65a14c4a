/*
 * Holds the two photoshoot switches, epp and spn, in a lazily created process-wide instance loaded
 * once from app preferences with both defaulting to true. The setters change only memory; save or
 * saveAsync must be called to persist them, and PhotoshootDetector checks epp before each scan.
 */
package com.ixneren.common.android.photoshoot;

import android.content.Context;

import app.prefs.Preferences;
import app.prefs.PreferencesProvider;

public class PhotoshootSettings {
    private static PhotoshootSettings instance;
    private boolean eppEnabled;
    private boolean spnEnabled;

    private PhotoshootSettings(Context appContext) {
        Preferences preferenceStore = PreferencesProvider.get(appContext);
        this.eppEnabled = preferenceStore.getBoolean("com.ixneren.photoshoot.epp", true);
        this.spnEnabled = preferenceStore.getBoolean("com.ixneren.photoshoot.spn", true);
    }

    /**
     * The first call builds the instance from the application context; later calls return the same
     * object whatever context they pass.
     */
    public static PhotoshootSettings getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoshootSettings(context.getApplicationContext());
        }

        return instance;
    }

    public boolean isEppEnabled() {
        return this.eppEnabled;
    }

    public boolean isSpnEnabled() {
        return this.spnEnabled;
    }

    /**
     * Writes both values and commits them; synchronized so that overlapping saveAsync threads
     * write one after another.
     */
    public synchronized void save(Context context) {
        Preferences preferenceStore = PreferencesProvider.get(context);
        preferenceStore.putBoolean("com.ixneren.photoshoot.epp", this.eppEnabled);
        preferenceStore.putBoolean("com.ixneren.photoshoot.spn", this.spnEnabled);
        preferenceStore.commit();
    }

    /**
     * Runs save on a new thread with the application context, so the caller does not wait for the
     * commit.
     */
    public void saveAsync(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                PhotoshootSettings.this.save(appContext);
            }
        }.start();
    }

    public void setEppEnabled(boolean eppEnabled) {
        this.eppEnabled = eppEnabled;
    }

    public void setSpnEnabled(boolean spnEnabled) {
        this.spnEnabled = spnEnabled;
    }
}
