/*
 * Provides int resource IDs as named constants of two kinds. The first kind is literal numbers,
 * fixed when the code is compiled. The second kind is aliases of the generated R.string IDs, which
 * follow that class whenever resources are rebuilt. Callers read every field statically, since the
 * class is abstract and declares nothing but these fields.
 */
package app.ids;

import com.ixneren.slideshow.R;

/**
 * Resource ID constants, each named after its hexadecimal ID.
 */
public abstract class ResourceIds {

    /**
     * Each literal here is a constant variable in Java terms, so the compiler copies its value
     * into every class that reads it, and changing one takes effect only once those callers are
     * recompiled. Nothing ties these numbers to the generated R class, so if resources are
     * renumbered these literals keep their old values.
     */
    public static final int RES_7F1100BC = 2131820732;
    public static final int RES_7F110101 = 2131820801;
    public static final int RES_7F11029C = 2131821212;
    public static final int RES_7F110426 = 2131821606;
    public static final int RES_7F1100BD = 2131820733;
    public static final int RES_7F110105 = 2131820805;
    public static final int RES_7F11029D = 2131821213;
    public static final int RES_7F110428 = 2131821608;
    public static final int RES_7F1100BE = 2131820734;
    public static final int RES_7F110107 = 2131820807;
    public static final int RES_7F1102A1 = 2131821217;
    public static final int RES_7F110429 = 2131821609;
    public static final int RES_7F1100BF = 2131820735;
    public static final int RES_7F110109 = 2131820809;
    public static final int RES_7F1102ED = 2131821293;
    public static final int RES_7F11042A = 2131821610;
    public static final int RES_7F1100C0 = 2131820736;
    public static final int RES_7F11010A = 2131820810;
    public static final int RES_7F1102F3 = 2131821299;
    public static final int RES_7F11042B = 2131821611;
    public static final int RES_7F1100C1 = 2131820737;
    public static final int RES_7F110112 = 2131820818;
    public static final int RES_7F1102F4 = 2131821300;
    public static final int RES_7F110453 = 2131821651;
    public static final int RES_7F1100C2 = 2131820738;
    public static final int RES_7F110114 = 2131820820;
    public static final int RES_7F1102F9 = 2131821305;
    public static final int RES_7F110475 = 2131821685;
    public static final int RES_7F1100C3 = 2131820739;
    public static final int RES_7F110116 = 2131820822;
    public static final int RES_7F1102FA = 2131821306;
    public static final int RES_7F11047D = 2131821693;
    public static final int RES_7F1100C4 = 2131820740;
    public static final int RES_7F110117 = 2131820823;
    public static final int RES_7F1102FB = 2131821307;
    public static final int RES_7F110497 = 2131821719;
    public static final int RES_7F1100C5 = 2131820741;
    public static final int RES_7F110118 = 2131820824;
    public static final int RES_7F1102FC = 2131821308;
    public static final int RES_7F110499 = 2131821721;
    public static final int RES_7F1100C6 = 2131820742;
    public static final int RES_7F11011D = 2131820829;
    public static final int RES_7F1102FD = 2131821309;
    public static final int RES_7F11049B = 2131821723;
    public static final int RES_7F1100CA = 2131820746;
    public static final int RES_7F110120 = 2131820832;
    public static final int RES_7F110310 = 2131821328;
    public static final int RES_7F11049C = 2131821724;
    public static final int RES_7F1100CB = 2131820747;
    public static final int RES_7F110121 = 2131820833;
    public static final int RES_7F110312 = 2131821330;
    public static final int RES_7F11049D = 2131821725;
    public static final int RES_7F1100CC = 2131820748;
    public static final int RES_7F110122 = 2131820834;
    public static final int RES_7F11035E = 2131821406;
    public static final int RES_7F11049E = 2131821726;
    public static final int RES_7F1100D2 = 2131820754;
    public static final int RES_7F110123 = 2131820835;
    public static final int RES_7F11035F = 2131821407;
    public static final int RES_7F1104A4 = 2131821732;
    public static final int RES_7F1100D4 = 2131820756;
    public static final int RES_7F110125 = 2131820837;
    public static final int RES_7F110361 = 2131821409;
    public static final int RES_7F1104A5 = 2131821733;
    public static final int RES_7F1100D5 = 2131820757;
    public static final int RES_7F110131 = 2131820849;
    public static final int RES_7F110362 = 2131821410;
    public static final int RES_7F1104A6 = 2131821734;
    public static final int RES_7F1100D6 = 2131820758;
    public static final int RES_7F11013E = 2131820862;
    public static final int RES_7F110363 = 2131821411;
    public static final int RES_7F1104AA = 2131821738;
    public static final int RES_7F1100D7 = 2131820759;
    public static final int RES_7F11013F = 2131820863;
    public static final int RES_7F11036C = 2131821420;
    public static final int RES_7F1104AB = 2131821739;
    public static final int RES_7F1100D8 = 2131820760;
    public static final int RES_7F110140 = 2131820864;
    public static final int RES_7F11036D = 2131821421;
    public static final int RES_7F1104AD = 2131821741;
    public static final int RES_7F1100D9 = 2131820761;
    public static final int RES_7F110141 = 2131820865;
    public static final int RES_7F11036F = 2131821423;
    public static final int RES_7F1104AE = 2131821742;
    public static final int RES_7F1100DA = 2131820762;
    public static final int RES_7F110158 = 2131820888;
    public static final int RES_7F110370 = 2131821424;
    public static final int RES_7F1104B0 = 2131821744;
    public static final int RES_7F1100DC = 2131820764;
    public static final int RES_7F11015A = 2131820890;
    public static final int RES_7F110371 = 2131821425;
    public static final int RES_7F1104B1 = 2131821745;
    public static final int RES_7F1100DD = 2131820765;
    public static final int RES_7F110176 = 2131820918;
    public static final int RES_7F110380 = 2131821440;
    public static final int RES_7F1104B2 = 2131821746;
    public static final int RES_7F1100DF = 2131820767;
    public static final int RES_7F110178 = 2131820920;
    public static final int RES_7F110382 = 2131821442;
    public static final int RES_7F1104B3 = 2131821747;
    public static final int RES_7F1100E0 = 2131820768;
    public static final int RES_7F110179 = 2131820921;
    public static final int RES_7F110384 = 2131821444;
    public static final int RES_7F1104B5 = 2131821749;

    /**
     * The blank line and the row-like grouping only arrange the declarations. Every value is a
     * literal, so moving or reordering these lines changes no value.
     */
    public static final int RES_7F110020 = 2131820576;
    public static final int RES_7F1100E1 = 2131820769;
    public static final int RES_7F11017A = 2131820922;
    public static final int RES_7F11038C = 2131821452;
    public static final int RES_7F1104B6 = 2131821750;
    public static final int RES_7F110022 = 2131820578;
    public static final int RES_7F1100E2 = 2131820770;
    public static final int RES_7F11017B = 2131820923;
    public static final int RES_7F110394 = 2131821460;
    public static final int RES_7F1104B9 = 2131821753;
    public static final int RES_7F110023 = 2131820579;
    public static final int RES_7F1100E3 = 2131820771;
    public static final int RES_7F11017C = 2131820924;
    public static final int RES_7F110395 = 2131821461;
    public static final int RES_7F1104BC = 2131821756;
    public static final int RES_7F110025 = 2131820581;
    public static final int RES_7F1100E4 = 2131820772;
    public static final int RES_7F11017D = 2131820925;
    public static final int RES_7F1103AC = 2131821484;
    public static final int RES_7F1104C0 = 2131821760;
    public static final int RES_7F110026 = 2131820582;
    public static final int RES_7F1100E5 = 2131820773;
    public static final int RES_7F11017E = 2131820926;
    public static final int RES_7F1103B1 = 2131821489;
    public static final int RES_7F1104C3 = 2131821763;
    public static final int RES_7F110028 = 2131820584;
    public static final int RES_7F1100E6 = 2131820774;
    public static final int RES_7F11017F = 2131820927;
    public static final int RES_7F1103C2 = 2131821506;
    public static final int RES_7F1104C4 = 2131821764;
    public static final int RES_7F110029 = 2131820585;
    public static final int RES_7F1100E7 = 2131820775;
    public static final int RES_7F1101E2 = 2131821026;
    public static final int RES_7F1103C3 = 2131821507;
    public static final int RES_7F1104C5 = 2131821765;
    public static final int RES_7F110033 = 2131820595;
    public static final int RES_7F1100E8 = 2131820776;
    public static final int RES_7F1101E3 = 2131821027;
    public static final int RES_7F1103C4 = 2131821508;
    public static final int RES_7F1104C7 = 2131821767;
    public static final int RES_7F11003B = 2131820603;
    public static final int RES_7F1100E9 = 2131820777;
    public static final int RES_7F1101E6 = 2131821030;
    public static final int RES_7F1103C7 = 2131821511;
    public static final int RES_7F1104C9 = 2131821769;
    public static final int RES_7F11003E = 2131820606;
    public static final int RES_7F1100EA = 2131820778;
    public static final int RES_7F1101ED = 2131821037;
    public static final int RES_7F1103CC = 2131821516;
    public static final int RES_7F1104CB = 2131821771;
    public static final int RES_7F11004B = 2131820619;
    public static final int RES_7F1100EB = 2131820779;
    public static final int RES_7F1101EE = 2131821038;
    public static final int RES_7F1103D2 = 2131821522;
    public static final int RES_7F1104D3 = 2131821779;
    public static final int RES_7F11004C = 2131820620;
    public static final int RES_7F1100EC = 2131820780;
    public static final int RES_7F1101F0 = 2131821040;
    public static final int RES_7F1103D3 = 2131821523;
    public static final int RES_7F1104D4 = 2131821780;
    public static final int RES_7F110057 = 2131820631;
    public static final int RES_7F1100ED = 2131820781;
    public static final int RES_7F1101F2 = 2131821042;
    public static final int RES_7F1103E9 = 2131821545;
    public static final int RES_7F1104D6 = 2131821782;
    public static final int RES_7F11005B = 2131820635;
    public static final int RES_7F1100EE = 2131820782;
    public static final int RES_7F1101F3 = 2131821043;
    public static final int RES_7F1103EC = 2131821548;
    public static final int RES_7F1104D8 = 2131821784;
    public static final int RES_7F11005C = 2131820636;
    public static final int RES_7F1100EF = 2131820783;
    public static final int RES_7F1101F4 = 2131821044;
    public static final int RES_7F1103EF = 2131821551;
    public static final int RES_7F1104D9 = 2131821785;
    public static final int RES_7F11005D = 2131820637;
    public static final int RES_7F1100F0 = 2131820784;
    public static final int RES_7F1101FA = 2131821050;
    public static final int RES_7F110400 = 2131821568;
    public static final int RES_7F1104E0 = 2131821792;
    public static final int RES_7F11005E = 2131820638;
    public static final int RES_7F1100F1 = 2131820785;
    public static final int RES_7F1101FC = 2131821052;
    public static final int RES_7F110405 = 2131821573;
    public static final int RES_7F11050E = 2131821838;
    public static final int RES_7F110065 = 2131820645;
    public static final int RES_7F1100F2 = 2131820786;
    public static final int RES_7F11023C = 2131821116;
    public static final int RES_7F11040A = 2131821578;
    public static final int RES_7F110517 = 2131821847;
    public static final int RES_7F11006A = 2131820650;
    public static final int RES_7F1100F3 = 2131820787;
    public static final int RES_7F11025C = 2131821148;
    public static final int RES_7F110410 = 2131821584;
    public static final int RES_7F11051A = 2131821850;
    public static final int RES_7F110097 = 2131820695;
    public static final int RES_7F1100F4 = 2131820788;
    public static final int RES_7F11025F = 2131821151;
    public static final int RES_7F11041C = 2131821596;
    public static final int RES_7F11051D = 2131821853;
    public static final int RES_7F110098 = 2131820696;
    public static final int RES_7F1100F6 = 2131820790;
    public static final int RES_7F110260 = 2131821152;
    public static final int RES_7F11041D = 2131821597;
    public static final int RES_7F1100A9 = 2131820713;
    public static final int RES_7F1100F7 = 2131820791;
    public static final int RES_7F110269 = 2131821161;
    public static final int RES_7F11041F = 2131821599;
    public static final int RES_7F1100B2 = 2131820722;
    public static final int RES_7F1100F8 = 2131820792;
    public static final int RES_7F110293 = 2131821203;
    public static final int RES_7F110421 = 2131821601;
    public static final int RES_7F1100B3 = 2131820723;
    public static final int RES_7F1100F9 = 2131820793;
    public static final int RES_7F110296 = 2131821206;
    public static final int RES_7F110422 = 2131821602;
    public static final int RES_7F1100B4 = 2131820724;
    public static final int RES_7F1100FA = 2131820794;
    public static final int RES_7F11029A = 2131821210;
    public static final int RES_7F110424 = 2131821604;
    public static final int RES_7F1100BA = 2131820730;
    public static final int RES_7F1100FC = 2131820796;
    public static final int RES_7F11029B = 2131821211;
    public static final int RES_7F110425 = 2131821605;

    // Strings read by name.
    public static final int add_logo_old_title = R.string.add_logo_old_title;
    /**
     * From add_logo_old_title on, each value is read from R.string, so it matches the ID the
     * resource build gave the string of that name, unlike the literals above.
     */
    public static final int add_logo_title = R.string.add_logo_title;
    public static final int annual_subscription_title = R.string.annual_subscription_title;
    /**
     * appName and app_name both read R.string.app_name, so they hold the same ID and comparing
     * them always yields true.
     */
    public static final int appName = R.string.app_name;
    public static final int app_name = R.string.app_name;
    public static final int background_birthday = R.string.background_birthday;
    public static final int background_christmas = R.string.background_christmas;
    public static final int background_custom = R.string.background_custom;
    public static final int background_frame = R.string.background_frame;
    public static final int background_love = R.string.background_love;
    public static final int background_night = R.string.background_night;
    public static final int background_none = R.string.background_none;
    public static final int background_snow = R.string.background_snow;
    public static final int background_solid_color = R.string.background_solid_color;
    public static final int background_spooky = R.string.background_spooky;
    public static final int background_spring = R.string.background_spring;
    public static final int background_television = R.string.background_television;
    public static final int background_underwater = R.string.background_underwater;
    public static final int cancelSubscriptionHint = R.string.cancelSubscriptionHint;
    public static final int deleteVoiceOverQuestion = R.string.deleteVoiceOverQuestion;
    public static final int dont_show_again = R.string.dont_show_again;
    public static final int facebook_share_warning = R.string.facebook_share_warning;
    public static final int forgotPassword = R.string.forgotPassword;
    public static final int full_hd_old_title = R.string.full_hd_old_title;
    public static final int full_hd_title = R.string.full_hd_title;
    public static final int gallery_save_prompt = R.string.gallery_save_prompt;
    public static final int gmail_attachment_too_large = R.string.gmail_attachment_too_large;
    public static final int invalidEmail = R.string.invalidEmail;
    public static final int missing_image_message = R.string.missing_image_message;
    public static final int missing_video_message = R.string.missing_video_message;
    public static final int month = R.string.month;
    public static final int more_extensions = R.string.more_extensions;
    public static final int more_photo_sources = R.string.more_photo_sources;
    public static final int my_documents = R.string.my_documents;
    public static final int noNetwork = R.string.noNetwork;
    public static final int no_restriction_title = R.string.no_restriction_title;
    public static final int passwordResetFailed = R.string.passwordResetFailed;
    public static final int passwordResetSent = R.string.passwordResetSent;
    public static final int photo_source_facebook = R.string.photo_source_facebook;
    public static final int photo_source_gallery = R.string.photo_source_gallery;
    public static final int photo_source_instagram = R.string.photo_source_instagram;
    public static final int photo_source_search = R.string.photo_source_search;
    public static final int prices_error = R.string.prices_error;
    public static final int remove_watermark_old_title = R.string.remove_watermark_old_title;
    public static final int remove_watermark_title = R.string.remove_watermark_title;
    public static final int saved_to_gallery = R.string.saved_to_gallery;
    public static final int saved_with_viewer = R.string.saved_with_viewer;
    public static final int selected_count = R.string.selected_count;
    public static final int share_error = R.string.share_error;
    public static final int share_error_alternate = R.string.share_error_alternate;
    public static final int share_subject_format = R.string.share_subject_format;
    public static final int signInCancelled = R.string.signInCancelled;
    public static final int signInFailed = R.string.signInFailed;
    public static final int signedOut = R.string.signedOut;
    public static final int transition_black_fade = R.string.transition_black_fade;
    public static final int transition_bottom = R.string.transition_bottom;
    public static final int transition_breaking_glass = R.string.transition_breaking_glass;
    public static final int transition_breaking_news = R.string.transition_breaking_news;
    public static final int transition_bw = R.string.transition_bw;
    public static final int transition_carousel = R.string.transition_carousel;
    public static final int transition_clip = R.string.transition_clip;
    public static final int transition_curtains = R.string.transition_curtains;
    public static final int transition_cut = R.string.transition_cut;
    public static final int transition_dissolve = R.string.transition_dissolve;
    public static final int transition_fire = R.string.transition_fire;
    public static final int transition_flash = R.string.transition_flash;
    public static final int transition_flipper = R.string.transition_flipper;
    public static final int transition_hinge = R.string.transition_hinge;
    public static final int transition_mask_circle_in = R.string.transition_mask_circle_in;
    public static final int transition_mask_circle_out = R.string.transition_mask_circle_out;
    public static final int transition_mask_circles = R.string.transition_mask_circles;
    public static final int transition_mask_clocks = R.string.transition_mask_clocks;
    public static final int transition_mask_diamonds = R.string.transition_mask_diamonds;
    public static final int transition_mask_heart = R.string.transition_mask_heart;
    public static final int transition_mask_star = R.string.transition_mask_star;
    public static final int transition_mask_wipers = R.string.transition_mask_wipers;
    public static final int transition_pan_and_zoom = R.string.transition_pan_and_zoom;
    public static final int transition_ripple = R.string.transition_ripple;
    public static final int transition_rolling = R.string.transition_rolling;
    public static final int transition_rotate = R.string.transition_rotate;
    public static final int transition_rotate_3d = R.string.transition_rotate_3d;
    public static final int transition_shuffle = R.string.transition_shuffle;
    public static final int transition_slider = R.string.transition_slider;
    public static final int transition_sliding_tiles = R.string.transition_sliding_tiles;
    public static final int transition_stripes = R.string.transition_stripes;
    public static final int transition_sumo = R.string.transition_sumo;
    public static final int transition_sunbeam = R.string.transition_sunbeam;
    public static final int transition_tile_rotate_3d = R.string.transition_tile_rotate_3d;
    public static final int transition_tiles = R.string.transition_tiles;
    public static final int transition_usa = R.string.transition_usa;
    public static final int transition_white_fade = R.string.transition_white_fade;
    public static final int transition_zipper = R.string.transition_zipper;
    public static final int transition_zoom_and_rotate = R.string.transition_zoom_and_rotate;
    public static final int unknownError = R.string.unknownError;
    public static final int unlimited_length_old_title = R.string.unlimited_length_old_title;
    public static final int unlimited_length_title = R.string.unlimited_length_title;
    public static final int unlimited_slides_old_title = R.string.unlimited_slides_old_title;
    public static final int unlimited_slides_title = R.string.unlimited_slides_title;
    public static final int voiceOverSaveFailed = R.string.voiceOverSaveFailed;
    public static final int whatsNewTitle = R.string.whatsNewTitle;
}
