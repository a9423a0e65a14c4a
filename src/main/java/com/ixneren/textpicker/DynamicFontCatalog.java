/*
 * Loads a catalog of font families from a raw JSON resource with Gson into a lazily created
 * singleton, then builds a map from name to family over the parsed list.
 * installPreviouslyInstalledDynamicFonts reads the font names stored in FontPrefs and looks each
 * one up in that map. For each found family it loads one typeface per variant modifier at the
 * weight the family reports and registers the set in TypefaceCache. A read or parse failure is
 * reported and leaves an empty catalog rather than throwing.
 */
package com.ixneren.textpicker;

import res.RawResources;

import app.util.FileUtils;
import app.util.Stopwatch;

import android.content.Context;
import android.graphics.Typeface;

import com.google.gson.Gson;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;
import com.ixneren.common.android.textrendering.TypefaceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicFontCatalog implements Proguard.Keep {
    private static final String TAG = "DynamicFontCatalog";

    private static DynamicFontCatalog instance;

    /**
     * Filled by Gson from the JSON, and keeps its empty default when the catalog is created
     * directly or the JSON has no items key.
     */
    private List<DynamicFontFamily> items = new LinkedList<>();
    /**
     * Built only by init() and keyed by family name, so a later family with the same name replaces
     * an earlier one.
     */
    private Map<String, DynamicFontFamily> dynamicFontFamilyMapByFontName;

    DynamicFontCatalog() {

    }

    private static DynamicFontCatalog fromJson(String json) throws IOException {
        try {
            Gson gson = new Gson();
            final Stopwatch timer = Stopwatch.start("loadCatalog");
            DynamicFontCatalog catalog = gson.fromJson(json, DynamicFontCatalog.class);
            timer.stop().toString();
            return catalog;
        } catch (Throwable t) {
            // Wraps any Gson failure, runtime errors included, as IOException so that getInstance
            // falls back to an empty catalog.
            throw new IOException(t);
        }
    }

    private DynamicFontFamily getDynamicFontFamilyByName(String fontName) {
        return dynamicFontFamilyMapByFontName.get(fontName);
    }

    public static DynamicFontCatalog getInstance(Context context) {
        if (instance == null) {
            try {
                instance = readFromResourceFile(context);
            } catch (IOException e) {
                Logger2.warning(TAG, "Can't read dynamic fonts, will have an empty list", e);
                ReporterHolder.getReporter().reportException(e);
                instance = new DynamicFontCatalog();
            }

            // init runs for both the parsed catalog and the fallback catalog, so the lookup map is
            // set once getInstance returns.
            instance.init();
        }

        return instance;
    }

    private void init() {
        dynamicFontFamilyMapByFontName = new HashMap<>(items.size());
        for (DynamicFontFamily dynamicFontFamily : items) {
            dynamicFontFamilyMapByFontName.put(dynamicFontFamily.getFamilyName(), dynamicFontFamily);
        }
    }


    public static void installPreviouslyInstalledDynamicFonts(Context context) {
        DynamicFontCatalog catalog = DynamicFontCatalog.getInstance(context);
        FontPrefs fontPrefs = FontPrefs.getInstance(context);
        Set<String> installedFontNames = fontPrefs.getFonts();

        for (String installedFontName : installedFontNames) {
            DynamicFontFamily dynamicFontFamily = catalog.getDynamicFontFamilyByName(
                    installedFontName);
            // Names in FontPrefs that the catalog lacks are reported and skipped, and the
            // remaining fonts still load.
            if (dynamicFontFamily == null) {
                ReporterHolder.getReporter().reportException(
                        new IllegalStateException(
                                installedFontName
                                        + " is previously installed but not in the catalog"));
                continue;
            }
            List<FontModifier> fontModifierList = DynamicFontPickerActivity.getVariantModifiers(
                    dynamicFontFamily);
            Map<FontModifier, Typeface> fontModifierToTypefaceMap = new HashMap<>(4);
            for (FontModifier fontModifier : fontModifierList) {
                // These defaults apply to any modifier the switch does not handle: upright at
                // weight 400.
                boolean italic = false;
                int weight = 400;
                switch (fontModifier) {
                    case ITALIC:
                        italic = true;
                        // ITALIC asks for the non-bold weight, which getMatchingWeight always
                        // returns as 400.
                        weight = dynamicFontFamily.getMatchingWeight(false, true);
                        break;
                    case BOLD:
                        weight = dynamicFontFamily.getMatchingWeight(true, false);
                        break;
                    case BOLD_ITALIC:
                        italic = true;
                        weight = dynamicFontFamily.getMatchingWeight(true, true);
                        break;
                    case REGULAR:
                        weight = dynamicFontFamily.getMatchingWeight(false, false);
                        break;
                    default:
                        break;
                }
                Typeface typeface = TypefaceLoader.getInstance().loadTypeface(
                        context,
                        installedFontName,
                        weight,
                        italic);
                fontModifierToTypefaceMap.put(fontModifier, typeface);
            }
            // Registers the whole map from modifier to typeface under the family name, with one
            // call per font.
            TypefaceCache.getInstance().registerFont(installedFontName, fontModifierToTypefaceMap);
        }
    }

    private static DynamicFontCatalog readFromResourceFile(Context context) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(RawResources.fontCatalog);
        try {
            // The buffer is only scratch space; the whole stream comes back as one string.
            byte[] buffer = new byte[1024];
            String json = FileUtils.readStreamStringWithBuffer(inputStream, buffer);
            return fromJson(json);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger2.error(TAG, "Couldn't close input stream");
            }
        }
    }


    public List<DynamicFontFamily> getAllDynamicFonts() {
        // A read-only view over the live list, so callers cannot change the catalog through it.
        return Collections.unmodifiableList(items);
    }
}
