package com.ixneren.slideshow;

/**
 * Resource ids of the slide editing view.
 */
final class Shapes {
    static final class ColorResources {
        static final int handle = R.color.slide_edit_handle;
        static final int slideEditBackground = R.color.slide_edit_background;
    }

    static final class EffectResources {
        static final int cropIcon = R.drawable.crop_icon;
        static final int deleteIcon = R.drawable.delete_icon;
        static final int handlePlus = R.drawable.handle_plus;
        static final int mirrorIcon = R.drawable.mirror_icon;
        static final int missingBackground = R.drawable.missing_background;
        static final int overlayBackground = R.drawable.overlay_background;
        static final int selectIcon = R.drawable.select_icon;
        static final int slideBackground = R.drawable.slide_background;
        static final int slideEdgeBottom = R.drawable.slide_edge_bottom;
        static final int slideEdgeLeft = R.drawable.slide_edge_left;
        static final int slideEdgeRight = R.drawable.slide_edge_right;
        static final int slideEdgeTop = R.drawable.slide_edge_top;
        static final int textIcon = R.drawable.text_icon;
        static final int videoPlay = R.drawable.video_play;
        static final int zoomAreaMarker = R.drawable.zoom_area_marker;
    }

    static final class ResourceIds {
        static final int crop = R.string.slide_option_crop;
        static final int delete = R.string.slide_option_delete;
        static final int mirror = R.string.slide_option_mirror;
        static final int select = R.string.slide_option_select;
        static final int text = R.string.slide_option_text;
    }
}
