package com.ixneren.slideshow;

/**
 * Resource ids of the settings, terms, sale and single-slide player screens.
 */
final class R2 {
    static final class id {
        static final int account_details = R.id.account_details;
        static final int close_button = R.id.close_button;
        static final int content_root = R.id.content_root;
        static final int epp_row = R.id.epp_row;
        static final int epp_switch = R.id.epp_switch;
        static final int hevc_row = R.id.hevc_row;
        static final int hevc_switch = R.id.hevc_switch;
        static final int movie_player = R.id.movie_player;
        static final int notifications_row = R.id.notifications_row;
        static final int notifications_switch = R.id.notifications_switch;
        static final int remove_ads_banner = R.id.remove_ads_banner;
        static final int sale_buy_button = R.id.sale_buy_button;
        static final int sale_description = R.id.sale_description;
        static final int settings_loading = R.id.settings_loading;
        static final int spn_row = R.id.spn_row;
        static final int spn_switch = R.id.spn_switch;
        static final int subscription_row = R.id.subscription_row;
        static final int terms_loading = R.id.terms_loading;
        static final int terms_web_view = R.id.terms_web_view;
        static final int use_device_player_row = R.id.use_device_player_row;
        static final int use_device_player_switch = R.id.use_device_player_switch;
        static final int watermark_row = R.id.watermark_row;
        static final int watermark_switch = R.id.watermark_switch;
    }

    static final class layout {
        static final int activity_sale2017 = R.layout.activity_sale2017;
        static final int activity_settings = R.layout.activity_settings;
        static final int activity_slide_edit_view_video_player = R.layout.activity_slide_edit_view_video_player;
        static final int activity_terms = R.layout.activity_terms;
    }

    static final class string {
        static final int ads_removed_thanks = R.string.ads_removed_thanks;
        static final int sale_description_format = R.string.sale_description_format;
        static final int sale_discount = R.string.sale_discount;
        static final int settings_locked_while_rendering = R.string.settings_locked_while_rendering;
    }
}
