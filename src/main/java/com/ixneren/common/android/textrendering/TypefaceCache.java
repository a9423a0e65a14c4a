/*
 * Maps font names to per-modifier Typeface maps and keeps an ordered list of names. A name
 * resolves in order to one of the four built-in families, then fonts added with registerFont, then
 * .ttf files found by loadFontsFromDir, then "default bold", else the default family. File fonts
 * are loaded from disk on each lookup, not stored. getTypeface then takes the requested modifier
 * or the nearest one present. fontNames lists built-in names first, and each added font is
 * inserted straight after them, so the newest appears first.
 */
package com.ixneren.common.android.textrendering;

import app.util.FileUtils;
import app.util.Stopwatch;

import android.graphics.Typeface;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class provides caching for Typefaces.
 * <p/>
 * Threads that use this class should provide their own synchronization, as this class only
 * provides synchronized access for some of the methods, but not all.
 */
public class TypefaceCache {
  private static final String LOG_TAG = "b";
  private static final Locale LOCALE = Locale.ENGLISH;
  /**
   * Lower-cased, with underscores turned into spaces, these give the built-in names "default",
   * "monospace", "sans serif" and "serif".
   */
  private static enum FontFamily {
    DEFAULT,
    MONOSPACE,
    SANS_SERIF,
    SERIF
  }

  /**
   * Display name to built-in family; fontPaths maps display name to .ttf path, and cachedTypefaces
   * maps name to a modifier-to-Typeface map.
   */
  private Map familiesByName = new HashMap();
  private Map fontPaths = new HashMap();
  private Map cachedTypefaces;
  private List fontNames;

  private static TypefaceCache instance = null;
  
  /**
   * Only the default family has a bold entry; the others hold just REGULAR, so getTypeface falls
   * back to it.
   */
  private static Map defaultTypefaces;
  private static Map monospaceTypefaces;
  private static Map serifTypefaces;
  private static Map sansSerifTypefaces;
  
  static {
    defaultTypefaces = new HashMap(2);
    monospaceTypefaces = new HashMap(1);
    serifTypefaces = new HashMap(1);
    sansSerifTypefaces = new HashMap(1);

    defaultTypefaces.put(FontModifier.REGULAR, Typeface.DEFAULT);
    defaultTypefaces.put(FontModifier.BOLD, Typeface.DEFAULT_BOLD);
    
    monospaceTypefaces.put(FontModifier.REGULAR, Typeface.MONOSPACE);
    serifTypefaces.put(FontModifier.REGULAR, Typeface.SERIF);
    sansSerifTypefaces.put(FontModifier.REGULAR, Typeface.SANS_SERIF);
  }

  private TypefaceCache() {
    cachedTypefaces = new HashMap();
    fontNames = new ArrayList();
    registerFamilyNames();
  }

  /**
   * Never returns null: each branch returns a map, with the default family as the last resort.
   */
  private synchronized Map resolveFontMap(String fontName) {
    FontFamily family = (FontFamily) familiesByName.get(fontName);
    if (family != null) {
     switch(family) {
     case DEFAULT:
       return defaultTypefaces;
     case MONOSPACE:
       return monospaceTypefaces;
     case SERIF:
       return serifTypefaces;
     case SANS_SERIF:
       return sansSerifTypefaces;
     }
    }
    
    Map styles = (Map) cachedTypefaces.get(fontName);
    if (styles != null) {
      new StringBuilder().append(fontName).append(" found in cached typefaces");
      return styles;
    }
    
    String fontPath = (String) fontPaths.get(fontName);
    if (fontPath != null) {
      try {
        Map res = new HashMap(1);
        res.put(FontModifier.REGULAR, Typeface.createFromFile(fontPath));
        return res;
      } catch (Throwable t) {
        ReporterHolder.getReporter().log("Failed font path: "+fontPath);
        ReporterHolder.getReporter().logException(t);
        // A file that fails to load is reported and replaced by the default family.
        return defaultTypefaces;
      }
    } else {
      if ("default bold".equals(fontName)) {
        Map res = new HashMap(1);
        res.put(FontModifier.REGULAR, Typeface.DEFAULT_BOLD);
        return res;
      }
      Logger2.warn(LOG_TAG, "Could not find font by name: "+fontName+" returning default");
    }
    
    return defaultTypefaces;
  }


  /**
   * E.g. SANS_SERIF becomes "sans serif".
   */
  private static String toDisplayName(FontFamily value) {
    return value.name().toLowerCase(LOCALE).replace('_', ' ');
  }

  /**
   * Created on first call.
   */
  public static TypefaceCache getInstance() {
    if (instance == null) {
      instance = new TypefaceCache();
    }

    return instance;
  }

  private synchronized void registerFamilyNames() {
    for (FontFamily f : FontFamily.values()) {
      String n = toDisplayName(f);
      familiesByName.put(n, f);
      fontNames.add(n);
    }
  }

  /**
   * Accepts names ending in "ttf" in any case; e.g. "Open-Sans.ttf" is listed as "Open Sans". A
   * repeated display name replaces the stored path, but the name is listed only once.
   */
  private synchronized void registerFontFiles(String[] names, String dirPath, Map pathMap) {
    for (String name : names){
      if (name.toLowerCase(LOCALE).endsWith("ttf")) {

        String displayName = name.replace('-', ' ').replaceAll("(?i)\\.ttf", "");
        String resourcePath = (dirPath == null? name : FileUtils.joinPaths(dirPath, name));

        if (pathMap.put(displayName, resourcePath) == null) {
          fontNames.add(familiesByName.size(), displayName);
        }

      }
    }
  }

  public String getDefaultFontName() {
    return toDisplayName(FontFamily.DEFAULT);
  }

  public String getSerifFontName() {
    return toDisplayName(FontFamily.SERIF);
  }

  /**
   * BOLD_ITALIC falls back to BOLD, then ITALIC, then REGULAR; any other missing modifier goes
   * straight to REGULAR, and a map without REGULAR can yield null.
   */
  public synchronized Typeface getTypeface(String fontName, FontModifier modifier) {
    Map styles = resolveFontMap(fontName);
    if (styles == null) {
      return null;
    } else {
      Typeface t = (Typeface) styles.get(modifier);

      if (t == null) {
        if (modifier == FontModifier.BOLD_ITALIC) {
          t = (Typeface) styles.get(FontModifier.BOLD);
          if (t == null) {
            t = (Typeface) styles.get(FontModifier.ITALIC);
          }
        }
        if (t == null) {
          t = (Typeface) styles.get(FontModifier.REGULAR);
        }
      }

      return t;
    }
  }

  public synchronized List<String> getFontNames() {
    // Hands out the live list, so later registrations show up in it.
    return fontNames;
  }

  public synchronized boolean hasTypefaceModifier(String fontName, FontModifier modifier) {
    Map styles = resolveFontMap(fontName);
    if (styles == null) {
      new StringBuilder().append("Asked about modifiers for a non registered font: ").append(fontName);
      return false;
    } else {
      return styles.containsKey(modifier);
    }
  }

  public void loadFontsFromDir(String fontDir){
    new StringBuilder().append("Loading fonts from dir: ").append(fontDir);
    Stopwatch sw = Stopwatch.start("loading fonts");
    // File.list returns null when the path is not a readable directory; only paths are recorded
    // here.
    String[] fontNames = new File(fontDir).list();
    if (fontNames == null) {
      new StringBuilder().append("Fonts dir does not exist: ").append(fontDir);
      return;
    }
    registerFontFiles(fontNames, fontDir, fontPaths);
    sw.stop().toString();
  }

  public List getFamilyNames() {
    return getFontNames();
  }

  public void putFamily(String fontName, Map typefaces) {
    registerFont(fontName, typefaces);
  }

  /**
   * Registering a name again replaces its map and keeps its place in fontNames.
   */
  public synchronized void registerFont(String fontName, Map typefaces) {
    if (!fontNames.contains(fontName)) {
      fontNames.add(familiesByName.size(), fontName);
    }
    cachedTypefaces.put(fontName, typefaces);
  }
}
