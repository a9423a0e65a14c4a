/*
 * Describes one font family parsed from the catalog JSON, with its stable subset ids and variant
 * names, and answers which bold and italic forms it offers. Bold and bold-italic lookups scan
 * fixed preference lists of weight variants and take the first one the family lists.
 * getMatchingWeight turns that variant into a numeric weight, and meetsVariantCriteria reports
 * whether a requested style exists. The nested Subset enum maps each stable subset id to a display
 * resource id, a sample string and a right-to-left flag, using lookup tables built once when the
 * enum loads.
 */
package com.ixneren.textpicker;

import res.SubsetNames;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.ReporterHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicFontFamily implements Proguard.Keep {
    /**
     * Set by Gson from the catalog JSON; it is also the key DynamicFontCatalog uses for lookups
     * and the name passed to the typeface loader.
     */
    private String family;
    /**
     * Stable ids that match Subset.stableId and are converted in getSubsets.
     */
    private String[] subsets;
    /**
     * Variant names as listed in the JSON; only exact matches with ITALIC_VARIANT or with an entry
     * of the two arrays below are recognized here.
     */
    private String[] variants;

    /**
     * This is a preference order, not a numeric one: 800 wins, then 700, 600 and 500, and 900 is
     * taken only when none of those is listed.
     */
    private static final String[] BOLD_VARIANTS =
            new String[] {"800", "700", "600", "500", "900"};
    private static final String ITALIC_VARIANT = "italic";
    /**
     * Same order as BOLD_VARIANTS with the italic suffix, so bold and bold italic pick weights by
     * one rule.
     */
    private static final String[] BOLD_ITALIC_VARIANTS =
            new String[] {"800italic", "700italic", "600italic", "500italic", "900italic"};

    private String getBoldItalicVariant() {
        // Wraps the array for contains, and each call scans the whole list, up to five times here.
        List<String> variantsList = Arrays.asList(variants);
        // Use the first kind of variants given in BOLD_ITALIC_VARIANTS if exists
        for (String boldItalicVariant : BOLD_ITALIC_VARIANTS) {
            if (variantsList.contains(boldItalicVariant)) {
                return boldItalicVariant;
            }
        }
        // null means the family has no bold italic form, so getMatchingWeight falls back to 400
        // and meetsVariantCriteria rejects bold italic.
        return null;
    }

    private String getBoldVariant() {
        List<String> variantsList = Arrays.asList(variants);
        // Use the first kind of variants given in BOLD_VARIANTS if exists
        for (String boldVariant : BOLD_VARIANTS) {
            if (variantsList.contains(boldVariant)) {
                return boldVariant;
            }
        }
        // null here makes a bold request fall back to weight 400.
        return null;
    }

    public String getFamilyName() {
        return family;
    }

    /**
     * @param bold    make the text bold
     * @param italics make the text italic
     */
    public int getMatchingWeight(boolean bold, boolean italics) {
        String boldItalicsVariant = null;
        if (bold && italics) {
            boldItalicsVariant = getBoldItalicVariant();
        } else if (bold) {
            boldItalicsVariant = getBoldVariant();
        }
        if (boldItalicsVariant != null) {
            // Every entry of both preference arrays starts with its three-digit weight, so
            // "600italic" yields "600".
            String weightStr = boldItalicsVariant.substring(0, 3);
            try {
                return Integer.valueOf(weightStr);
            } catch (NumberFormatException e) {
                //We should not be here
                ReporterHolder.getReporter().reportException(e);
            }
        }
        // A plain or italic-only request also always gets this value.
        return 400; // In case of no matching found or weird values
    }

    public Subset[] getSubsets() {
        // This local list hides the field, which the loop reads through this.subsets.
        List<Subset> subsets = new ArrayList<>();
        for (String subsetId : this.subsets) {
            // An id that no enum constant declares gives null, and that null stays in the returned
            // array at its position.
            Subset subset = Subset.fromStableId(subsetId);
            subsets.add(subset);
        }

        return subsets.toArray(new Subset[subsets.size()]);
    }

    public boolean hasItalics() {
        List<String> variantsList = Arrays.asList(variants);
        // Only the exact variant "italic" counts; a weighted italic such as "700italic" on its own
        // does not make this true.
        return variantsList.contains(ITALIC_VARIANT);
    }

    /**
     * Bold italic needs only a bold italic variant, not the plain "italic" one; bold alone needs a
     * bold variant, italic alone needs "italic", and a request for neither always passes.
     */
    public boolean meetsVariantCriteria(final boolean bold, final boolean italics) {
        if (bold && italics) {
            return getBoldItalicVariant() != null;
        } else if (italics && !hasItalics()) {
            return false;
        } else if (bold && getBoldVariant() == null) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "DynamicFontFamily{" +
                "family='" + family + '\'' +
                ", subsets=" + Arrays.toString(subsets) +
                ", variants=" + Arrays.toString(variants) +
                '}';
    }

    /**
     * Each constant holds its stable id from the JSON, a display resource id from SubsetNames, a
     * sample string and whether the script runs right to left.
     */
    public static enum Subset implements Proguard.Keep {
        ARABIC(
                "arabic",
                SubsetNames.arabic,
                "\u0643\u0627\u0646 \u0627\u0644\u0645\u0634\u0647\u062f \u0623\u0645\u0627\u0645\u0646\u0627 \u0633\u0627\u0645\u064a\u0631",
                true
        ),
        BENGALI(
                "bengali",
                SubsetNames.bengali,
                "\u0986\u09ae\u09be\u09a6\u09c7\u09b0 \u09b8\u09be\u09ae\u09a8\u09c7\u09b0 \u09a6\u09c3\u09b6\u09cd\u09af \u09aa\u09cd\u09b0\u0995\u09c3\u09a4\u0985\u09b0\u09cd\u09a5\u09c7\u0987 \u0985\u09a4\u09cd\u09af\u09a8\u09cd\u09a4 \u09ae\u09b9\u09bf\u09ae\u09be\u09a8\u09cd\u09ac\u09bf\u09a4 \u099b\u09bf\u09b2\u09f7",
                false
        ),
        CYRILLIC(
                "cyrillic",
                SubsetNames.cyrillic,
                "\u0421 \u043a\u043e\u0440\u0430\u0431\u043b\u044f \u0417\u0435\u043c\u043b\u044f \u043a\u0430\u0437\u0430\u043b\u0430\u0441\u044c \u0441\u0432\u0435\u0440\u043a\u0430\u044e\u0449\u0438\u043c \u0441\u0435\u0440\u043f\u043e\u043c, \u043b\u0435\u0436\u0430\u0449\u0438\u043c \u0434\u0430\u043b\u0435\u043a\u043e \u0432\u043d\u0438\u0437\u0443",
                false
        ),
        DEVANAGARI(
                "devanagari",
                SubsetNames.devanagari,
                "\u092e\u0948\u0902\u0928\u0947 \u0924\u0942\u092b\u093e\u0928 \u0915\u094b \u0926\u0947\u0916\u093e, \u091c\u094b \u092c\u0939\u0941\u0924 \u0916\u0942\u092c\u0938\u0942\u0930\u0924, \u092e\u0917\u0930 \u0926\u093f\u0932 \u0926\u0939\u0932\u093e\u0928\u0947 \u0935\u093e\u0932\u093e \u0925\u093e \u0964",
                false
        ),
        GREEK(
                "greek",
                SubsetNames.greek,
                "\u0397 \u03b7\u03c7\u03bf\u03b3\u03c1\u03b1\u03c6\u03b7\u03bc\u03ad\u03bd\u03b7 \u03c6\u03c9\u03bd\u03ae \u03b1\u03ba\u03bf\u03cd\u03c3\u03c4\u03b7\u03ba\u03b5 \u03b2\u03c1\u03b1\u03c7\u03bd\u03ae \u03c3\u03c4\u03bf \u03b7\u03c7\u03b5\u03af\u03bf \u03c0\u03ac\u03bd\u03c9 \u03b1\u03c0\u03cc \u03c4\u03b7\u03bd \u03c0\u03cc\u03c1\u03c4\u03b1",
                false
        ),
        GUJARATI(
                "gujarati",
                SubsetNames.gujarati,
                "\u0a85\u0aae\u0aa8\u0ac7 \u0aa4\u0ac7\u0aa8\u0ac0 \u0a9c\u0abe\u0aa3 \u0aa5\u0abe\u0aaf \u0aa4\u0ac7 \u0aaa\u0ab9\u0ac7\u0ab2\u0abe\u0a82 \u0a9c, \u0a85\u0aae\u0ac7 \u0a9c\u0aae\u0ac0\u0aa8 \u0a9b\u0acb\u0aa1\u0ac0 \u0aa6\u0ac0\u0aa7\u0ac0 \u0ab9\u0aa4\u0ac0",
                false
        ),
        GURMUKHI(
                "gurmukhi",
                SubsetNames.gurmukhi,
                "\u0a09\u0a39\u0a28\u0a3e\u0a02 \u0a26\u0a47 \u0a38\u0a3e\u0a30\u0a47 \u0a38\u0a3e\u0a1c\u0a3c\u0a4b-\u0a38\u0a3e\u0a2e\u0a3e\u0a28 \u0a05\u0a24\u0a47 \u0a09\u0a2a\u0a15\u0a30\u0a28 \u0a39\u0a3e\u0a32\u0a47 \u0a35\u0a40, \u0a15\u0a3f\u0a38\u0a47 \u0a28\u0a3e \u0a15\u0a3f\u0a38\u0a47 \u0a30\u0a42\u0a2a \u0a35\u0a3f\u0a71\u0a1a \u0a15\u0a3f\u0a30\u0a3f\u0a06\u0a36\u0a40\u0a32 \u0a39\u0a28\u0964",
                false
        ),
        HEBREW(
                "hebrew",
                SubsetNames.hebrew,
                "\u05d4\u05de\u05e1\u05e2 \u05d4\u05d1\u05d9\u05ea\u05d4 \u05d9\u05d4\u05d9\u05d4 \u05d1\u05d5\u05d3\u05d3",
                true
        ),
        KANNADA(
                "kannada",
                SubsetNames.kannada,
                "\u0c87\u0ca6\u0cc1 \u0c95\u0cc7\u0cb5\u0cb2 \u0cb8\u0cae\u0caf\u0ca6 \u0caa\u0ccd\u0cb0\u0cb6\u0ccd\u0ca8\u0cc6\u0caf\u0cbe\u0c97\u0cbf\u0ca6\u0cc6",
                false
        ),
        LATIN(
                "latin",
                SubsetNames.latin,
                "The sky was cloudless and of a deep dark blue",
                false
        ),
        MALAYALAM(
                "malayalam",
                SubsetNames.malayalam,
                "\u0d05\u0d35\u0d30\u0d41\u0d1f\u0d46 \u0d0e\u0d32\u0d4d\u0d32\u0d3e \u0d09\u0d2a\u0d15\u0d30\u0d23\u0d19\u0d4d\u0d19\u0d33\u0d41\u0d02 \u0d2f\u0d28\u0d4d\u0d24\u0d4d\u0d30\u0d19\u0d4d\u0d19\u0d33\u0d41\u0d02 \u0d0f\u0d24\u0d46\u0d19\u0d4d\u0d15\u0d3f\u0d32\u0d41\u0d02 \u0d30\u0d42\u0d2a\u0d24\u0d4d\u0d24\u0d3f\u0d7d \u0d38\u0d1c\u0d40\u0d35\u0d2e\u0d3e\u0d23\u0d4d",
                false
        ),
        MYANMAR(
                "myanmar",
                SubsetNames.myanmar,
                "\u101e\u1030\u1010\u102d\u102f\u1037\u101b\u1032\u1037 \u1005\u1000\u103a\u1015\u1005\u1039\u1005\u100a\u103a\u1038\u1010\u103d\u1031\u104a \u1000\u102d\u101b\u102d\u101a\u102c\u1010\u103d\u1031 \u1021\u102c\u1038\u101c\u102f\u1036\u1038 \u1021\u101e\u1000\u103a\u101b\u103e\u1004\u103a\u1000\u103c\u1010\u101a\u103a\u104b",
                false
        ),
        SINHALA(
                "sinhala",
                SubsetNames.sinhala,
                "\u0d94\u0dc0\u0dd4\u0db1\u0dca\u0d9c\u0dda \u0dc3\u0dd2\u0dba\u0dbd\u0dd4 \u0d8b\u0db4\u0d9a\u0dbb\u0dab \u0dc4\u0dcf \u0db8\u0dd9\u0dc0\u0dbd\u0db8\u0dca \u0d9a\u0dd9\u0dc3\u0dda \u0dc4\u0ddd \u0dba\u0dc4\u0dad\u0dd2\u0db1\u0dca \u0dc0\u0dd2\u0dba",
                false
        ),
        TAMIL(
                "tamil",
                SubsetNames.tamil,
                "\u0b85\u0bb5\u0bb0\u0bcd\u0b95\u0bb3\u0bbf\u0ba9\u0bcd \u0b95\u0bb0\u0bc1\u0bb5\u0bbf\u0b95\u0bb3\u0bc1\u0bae\u0bcd \u0b87\u0baf\u0ba8\u0bcd\u0ba4\u0bbf\u0bb0\u0b99\u0bcd\u0b95\u0bb3\u0bc1\u0bae\u0bcd \u0b87\u0ba9\u0bcd\u0ba9\u0bc1\u0bae\u0bcd \u0b9a\u0bbf\u0bb2 \u0bb5\u0b9f\u0bbf\u0bb5\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bcd \u0b85\u0bb2\u0bcd\u0bb2\u0ba4\u0bc1 \u0baa\u0bbf\u0bb1 \u0bae\u0bc1\u0bb1\u0bc8\u0baf\u0bbf\u0bb2\u0bcd \u0b9a\u0bc6\u0baf\u0bb2\u0bcd\u0baa\u0bbe\u0b9f\u0bcd\u0b9f\u0bbf\u0bb2\u0bcd \u0b89\u0bb3\u0bcd\u0bb3\u0ba9",
                false
        ),
        TELUGU(
                "telugu",
                SubsetNames.telugu,
                "\u0c26\u0c40\u0c28\u0c3f \u0c17\u0c41\u0c30\u0c3f\u0c02\u0c1a\u0c3f \u0c2e\u0c3e\u0c15\u0c41 \u0c24\u0c46\u0c32\u0c3f\u0c38\u0c47\u0c32\u0c4b\u0c2a\u0c47 \u0c2e\u0c47\u0c2e\u0c41 \u0c2d\u0c42\u0c2e\u0c02\u0c21\u0c32\u0c3e\u0c28\u0c4d\u0c28\u0c3f \u0c26\u0c3e\u0c1f\u0c47\u0c38\u0c3e\u0c2e\u0c41",
                false
        ),
        THAI(
                "thai",
                SubsetNames.thai,
                "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e21\u0e37\u0e2d\u0e41\u0e25\u0e30\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e02\u0e2d\u0e07\u0e1e\u0e27\u0e01\u0e40\u0e02\u0e32\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e41\u0e25\u0e49\u0e27",
                false
        ),
        VIETNAMESE(
                "vietnamese",
                SubsetNames.vietnamese,
                "G\u1edd ch\u1eafn m\u00e0u \u0111\u1ecf in b\u00f3ng t\u1ef1a vi\u1ec1n c\u00e1nh chim l\u1edfm ch\u1edfm.",
                false
        );

        /**
         * The lowercase id used in the catalog JSON and as the key of valuesByStableId.
         */
        private String stableId;

        private int displayResId;
        private String sampleText;
        private boolean rightToLeft;

        /**
         * Lookup tables shared by all constants and filled once in the static block below.
         */
        private static Map<String, Subset> valuesByStableId;
        private static int[] allDisplayResIds;

        static {
            // This runs after every constant has been built; an enum constructor may not read
            // these non-constant static fields, so the tables are filled here instead.
            Subset values[] = Subset.values();
            allDisplayResIds = new int[values.length];
            valuesByStableId = new HashMap<String, Subset>(values.length);
            int i = 0;
            for (Subset subset : values) {
                valuesByStableId.put(subset.stableId, subset);
                // Keeps declaration order, so index i holds the resource id of values()[i].
                allDisplayResIds[i++] = subset.displayResId;
            }
        }

        Subset() {
        }

        Subset(String stableId, int displayResId, String sampleText, boolean rightToLeft) {
            this.stableId = stableId;
            this.displayResId = displayResId;
            this.sampleText = sampleText;
            this.rightToLeft = rightToLeft;
        }

        public static Subset fromStableId(String stableId) {
            // Returns null for any id that no constant declares.
            return valuesByStableId.get(stableId);
        }

        public static int[] getAllDisplayResIds() {
            // Hands out the shared array itself, so a write by a caller changes what later callers
            // see.
            return allDisplayResIds;
        }

        public String getSampleText() {
            return sampleText;
        }

        public String getStableId() {
            return stableId;
        }

        public boolean isRightToLeft() {
            // true only for ARABIC and HEBREW.
            return rightToLeft;
        }
    }
}
