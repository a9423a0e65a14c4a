/*
 * Each constant aliases an id of the slideshow app's generated R. Most are drawables, and the
 * field names of the thumbnails match those of StringRes, so each filter's label and icon share
 * one name. filterTitle is the only constant that holds a string id despite the class's focus on
 * drawables.
 */
package com.ixneren.imagefilters;

import com.ixneren.slideshow.R;

/**
 * Drawable ids of the image filters: the filter thumbnails and the overlay images some filters draw.
 */
public abstract class TitleRes {
    /**
     * The thumbnail of the entry that applies no filter.
     */
    public static final int none = R.drawable.filter_icon_none;
    public static final int reddish = R.drawable.filter_icon_reddish;
    public static final int blackWhite = R.drawable.filter_icon_black_white;
    public static final int shadow = R.drawable.filter_icon_shadow;
    public static final int yolk = R.drawable.filter_icon_yolk;
    public static final int worn = R.drawable.filter_icon_worn;
    public static final int bluish = R.drawable.filter_icon_bluish;
    public static final int pinhole = R.drawable.filter_icon_pinhole;
    public static final int cool = R.drawable.filter_icon_cool;
    public static final int lofi = R.drawable.filter_icon_lofi;
    public static final int sepia = R.drawable.filter_icon_sepia;
    public static final int darky = R.drawable.filter_icon_darky;
    public static final int tvPro = R.drawable.filter_icon_tv_pro;
    public static final int greenish = R.drawable.filter_icon_greenish;
    public static final int vintage = R.drawable.filter_icon_vintage;
    public static final int lomo = R.drawable.filter_icon_lomo;
    public static final int andy = R.drawable.filter_icon_andy;
    public static final int rainbow = R.drawable.filter_icon_rainbow;
    public static final int blackWhite1 = R.drawable.filter_icon_black_white_1;
    public static final int rgb = R.drawable.filter_icon_rgb;
    public static final int soft = R.drawable.filter_icon_soft;
    public static final int binary = R.drawable.filter_icon_binary;
    public static final int negative = R.drawable.filter_icon_negative;
    public static final int bloom = R.drawable.filter_icon_bloom;
    public static final int fresh = R.drawable.filter_icon_fresh;
    public static final int champaign = R.drawable.filter_icon_champaign;
    /**
     * Four overlay images for the filters that draw one, separate from the thumbnails above.
     */
    public static final int overlayB = R.drawable.filter_overlay_b;
    public static final int overlayC = R.drawable.filter_overlay_c;
    public static final int overlayD = R.drawable.filter_overlay_d;
    public static final int overlayE = R.drawable.filter_overlay_e;
    /** The done button's title (a string), and its icon. */
    public static final int filterTitle = R.string.filter_apply;
    /**
     * The done icon used together with filterTitle.
     */
    public static final int donePopup = R.drawable.ic_done;
}
