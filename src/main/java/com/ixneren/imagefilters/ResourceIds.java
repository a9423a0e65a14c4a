/*
 * Holds layout resource ids as constants; filterVideoLayout is the layout of the video filter
 * screen.
 */
package com.ixneren.imagefilters;

public abstract class ResourceIds {

    public static final int toolbarLayout = R.layout.toolbar;

    public static final int filterVideoLayout = R.layout.filter_video_layout;
}
