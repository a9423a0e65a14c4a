/*
 * Each constant aliases a string id of the slideshow app's generated R under a short field name.
 * The label fields share their names with the drawable fields of TitleRes, which lets filter code
 * pair a label with its thumbnail by name.
 */
package com.ixneren.imagefilters;

import com.ixneren.slideshow.R;

/**
 * String ids of the image filter labels.
 */
public abstract class StringRes {
    /**
     * The label of the entry that applies no filter.
     */
    public static final int none = R.string.filter_label_none;
    public static final int reddish = R.string.filter_label_reddish;
    public static final int blackWhite = R.string.filter_label_black_white;
    public static final int shadow = R.string.filter_label_shadow;
    public static final int yolk = R.string.filter_label_yolk;
    public static final int worn = R.string.filter_label_worn;
    public static final int bluish = R.string.filter_label_bluish;
    public static final int pinhole = R.string.filter_label_pinhole;
    public static final int cool = R.string.filter_label_cool;
    public static final int lofi = R.string.filter_label_lofi;
    public static final int sepia = R.string.filter_label_sepia;
    public static final int darky = R.string.filter_label_darky;
    public static final int tvPro = R.string.filter_label_tv_pro;
    public static final int greenish = R.string.filter_label_greenish;
    public static final int vintage = R.string.filter_label_vintage;
    public static final int lomo = R.string.filter_label_lomo;
    public static final int andy = R.string.filter_label_andy;
    public static final int rainbow = R.string.filter_label_rainbow;
    public static final int blackWhite1 = R.string.filter_label_black_white_1;
    public static final int rgb = R.string.filter_label_rgb;
    public static final int soft = R.string.filter_label_soft;
    public static final int binary = R.string.filter_label_binary;
    public static final int negative = R.string.filter_label_negative;
    public static final int bloom = R.string.filter_label_bloom;
    public static final int fresh = R.string.filter_label_fresh;
    public static final int champaign = R.string.filter_label_champaign;
    /**
     * These two are messages, not labels: one for a filter that could not be applied and one for a
     * result that could not be saved.
     */
    public static final int filterFailed = R.string.filter_failed;
    public static final int filterSaveFailed = R.string.filter_save_failed;
}
