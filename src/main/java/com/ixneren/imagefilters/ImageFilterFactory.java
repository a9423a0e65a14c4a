/*
 * Maps filter choices to ImageFilter instances. FilterType lists each selectable filter with a
 * label and an icon resource, and createFilter turns a constant into a new filter object through
 * one switch. That switch is the only place the mapping lives. A constant's name and the class it
 * yields need not match; for example, LOFI yields WarmFilter and REDDISH yields PresetFilter.
 */
package com.ixneren.imagefilters;

import filters.AndyFilter;
import filters.BinaryFilter;
import filters.BlackWhiteAltFilter;
import filters.BlackWhiteFilter;
import filters.BloomFilter;
import filters.BluishFilter;
import filters.ChampaignFilter;
import filters.CoolFilter;
import filters.DarkyFilter;
import app.filters.EdgeShadeFilter;
import app.filters.FadeFilter;
import filters.FreshFilter;
import app.filters.GrayscaleBlendFilter;
import filters.GrinnishFilter;
import app.filters.HighContrastFilter;
import app.filters.IdentityFilter;
import filters.NegativeFilter;
import app.filters.OverlayFilter;
import filters.OverlayTrack;
import app.filters.PresetFilter;
import filters.SepiaFilter;
import app.filters.ShadowFilter;
import app.filters.SoftGlowFilter;
import app.filters.VintageFilter;
import app.filters.WarmFilter;
import app.filters.WashFilter;

public abstract class ImageFilterFactory {

    /**
     * Declaration order fixes ordinal() and the order of values(). Arguments reach the constructor
     * as (labelResId, iconResId), so each TitleRes value becomes the label and each StringRes
     * value the icon.
     */
    public enum FilterType {
        NONE(TitleRes.none, StringRes.none),
        REDDISH(TitleRes.reddish,  StringRes.reddish),
        B_W(TitleRes.blackWhite,  StringRes.blackWhite),
        SHADOW(TitleRes.shadow,  StringRes.shadow),
        YOLK(TitleRes.yolk,  StringRes.yolk),
        WORN(TitleRes.worn,  StringRes.worn),
        BLUISH(TitleRes.bluish,  StringRes.bluish),
        PINHOLE(TitleRes.pinhole,  StringRes.pinhole),
        COOL(TitleRes.cool,  StringRes.cool),
        LOFI(TitleRes.lofi,  StringRes.lofi),
        SEPIA(TitleRes.sepia,  StringRes.sepia),
        DARKY(TitleRes.darky,  StringRes.darky),
        TV_PRO(TitleRes.tvPro,  StringRes.tvPro),
        GRINNISH(TitleRes.greenish,  StringRes.greenish),
        VINTAGE(TitleRes.vintage,  StringRes.vintage),
        LOMO(TitleRes.lomo,  StringRes.lomo),
        ANDY(TitleRes.andy,  StringRes.andy),
        RAINBOW(TitleRes.rainbow,  StringRes.rainbow),
        B_W_1(TitleRes.blackWhite1,  StringRes.blackWhite1),
        RGB(TitleRes.rgb,  StringRes.rgb),
        SOFT(TitleRes.soft,  StringRes.soft),
        BINARY(TitleRes.binary,  StringRes.binary),
        NEGATIVE(TitleRes.negative,  StringRes.negative),
        BLOOM(TitleRes.bloom,  StringRes.bloom),
        FRESH(TitleRes.fresh,  StringRes.fresh),
        CHAMPAIGN(TitleRes.champaign,  StringRes.champaign);

        private int iconResId;

        private int labelResId;

        /**
         * Label comes first and icon second here, though the fields are declared the other way
         * round; only this parameter order matters.
         */
        FilterType(int labelResId, int iconResId) {
            this.labelResId = labelResId;
            this.iconResId = iconResId;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /**
     * Returns a new instance on every call. All 25 constants other than NONE have their own case;
     * NONE reaches default and gets an IdentityFilter, as would any constant added later without a
     * case. A null argument throws NullPointerException at the switch, as Java does for every
     * switch on an enum.
     */
    public static ImageFilter createFilter(FilterType filterType) {
        switch (filterType) {
            case ANDY:
                return new AndyFilter();
            case BINARY:
                return new BinaryFilter();
            case BLOOM:
                return new BloomFilter();
            case BLUISH:
                return new BluishFilter();
            case CHAMPAIGN:
                return new ChampaignFilter();
            case B_W:
                return new BlackWhiteFilter();
            case B_W_1:
                return new BlackWhiteAltFilter();
            case COOL:
                return new CoolFilter();
            case DARKY:
                return new DarkyFilter();
            case FRESH:
                return new FreshFilter();
            case GRINNISH:
                return new GrinnishFilter();
            case LOFI:
                return new WarmFilter();
            case LOMO:
                return new VintageFilter();
            case NEGATIVE:
                return new NegativeFilter();
            case PINHOLE:
                return new OverlayFilter();
            case RAINBOW:
                return new EdgeShadeFilter();
            case REDDISH:
                return new PresetFilter();
            case RGB:
                return new HighContrastFilter();
            case SEPIA:
                return new SepiaFilter();
            case SHADOW:
                return new FadeFilter();
            case SOFT:
                return new GrayscaleBlendFilter();
            case TV_PRO:
                return new WashFilter();
            case VINTAGE:
                return new SoftGlowFilter();
            case WORN:
                return new ShadowFilter();
            case YOLK:
                return new OverlayTrack();
            default:
                return new IdentityFilter();
        }
    }
}
