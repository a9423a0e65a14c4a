/*
 * Each constant aliases a view id of the slideshow app's generated R, so filter code uses these
 * names without importing that R.
 */
package com.ixneren.imagefilters;

import com.ixneren.slideshow.R;

/**
 * View ids of the filter screens.
 */
public abstract class IdRes {
    public static final int root = R.id.root;
    public static final int filterImageView = R.id.filter_image_view;
    public static final int loadingView = R.id.loading_view;
    public static final int filterList = R.id.filter_list;
    public static final int moviePlayerView = R.id.movie_player_view;
}
