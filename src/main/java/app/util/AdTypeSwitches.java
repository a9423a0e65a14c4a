/*
 * Holds static on/off switches per AdType in an EnumMap; the static block turns every type on,
 * after which setTypeEnabled flips one type and disableAll turns all of them off.
 */
package app.util;

import java.util.EnumMap;

public abstract class AdTypeSwitches {
    private static boolean enabled;
    private static EnumMap<AdType, Boolean> typeFlags = new EnumMap<>(AdType.class);

    public enum AdType {
        INTERSTITIAL,
        BANNER,
        NATIVE
    }

    /**
     * Every constant gets an entry in the static block, so the unboxing here finds a value.
     */
    public static boolean isTypeEnabled(AdType adType) {
        return ((Boolean) typeFlags.get(adType)).booleanValue();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static void setAllTypes(boolean z) {
        for (AdType adType : AdType.values()) {
            typeFlags.put(adType, Boolean.valueOf(z));
        }
    }

    public static void disableAll() {
        setAllTypes(false);
    }

    private static void enableAll() {
        for (AdType adType : AdType.values()) {
            typeFlags.put(adType, Boolean.TRUE);
        }
    }

    public static void setTypeEnabled(AdType adType, boolean z) {
        typeFlags.put(adType, Boolean.valueOf(z));
    }

    static {
        enableAll();
    }
}
