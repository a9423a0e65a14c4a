/*
 * Each field copies one id from the generated R class into a nested holder grouped by resource
 * kind: colours, drawables, one layout, strings and view ids. Callers in this package reach them
 * as AppResources.ViewIds.trial_button and so on. A resource that is renamed or removed breaks the
 * build at this file rather than at the places that use it. The field names keep their mixed
 * camelCase and snake_case forms as they are.
 */
package com.ixneren.slideshow;

/**
 * Resource ids of the purchase plan screen, the transition and title editor, and the slide views.
 */
final class AppResources {
    /**
     * Holds a colour resource id, not an ARGB value; it has to be resolved through the Resources
     * before it can be used as a paint colour.
     */
    static final class Colors {
        static final int ring = R.color.slide_edit_ring;
    }

    /**
     * Drawable ids. Ids of this kind are what IconWheelView.setOptions decodes into ring icons,
     * and an id of 0 there is left undrawn.
     */
    static final class EffectResources {
        static final int boldIcon = R.drawable.bold_icon;
        static final int clearIconDrawable = R.drawable.clear_icon;
        static final int colorIcon = R.drawable.color_icon;
        static final int fontIcon = R.drawable.font_icon;
        static final int italicIcon = R.drawable.italic_icon;
        static final int record_icon = R.drawable.record_icon;
        static final int titleBackground = R.drawable.title_editor_background;
        static final int transitionBackground = R.drawable.transition_editor_background;
    }

    /**
     * The only layout id in this class; it is inflated for the purchase plan screen.
     */
    static final class LayoutIds {
        static final int activity_purchase_plan = R.layout.activity_purchase_plan;
    }

    /**
     * String ids, turned into text with getString or setText. Any string that holds format
     * placeholders needs its arguments passed to getString, as AccountDetailsActivity does with
     * its plan and expiry strings.
     */
    static final class ResourceIds {
        static final int app_name = R.string.app_name;
        static final int billing_unavailable = R.string.billing_unavailable;
        static final int boldLabel = R.string.title_bold_label;
        static final int cancel = R.string.cancel_label;
        static final int colorLabel = R.string.title_color_label;
        static final int customTransitionTitle = R.string.custom_transition_title;
        static final int fontLabel = R.string.title_font_label;
        static final int header_label = R.string.header_label;
        static final int italicLabel = R.string.title_italic_label;
        static final int month = R.string.month;
        static final int no_network = R.string.no_network;
        static final int not_now = R.string.not_now;
        static final int plans_load_failed = R.string.plans_load_failed;
        static final int purchase_plan_title = R.string.purchase_plan_title;
        static final int sale_label = R.string.sale_label;
        static final int save_percent = R.string.save_percent;
        static final int sign_in_after_purchase_message = R.string.sign_in_after_purchase_message;
        static final int sign_in_cancelled = R.string.sign_in_cancelled;
        static final int start_trial = R.string.start_trial;
        static final int titleEditorTitle = R.string.title_editor_title;
        static final int trial_activated = R.string.trial_activated;
        static final int trial_dialog_message = R.string.trial_dialog_message;
        static final int trial_dialog_title = R.string.trial_dialog_title;
        static final int unknown_error = R.string.unknown_error;
        static final int year = R.string.year;
    }

    /**
     * View ids, resolved with findViewById, which returns null when the id is not in the inflated
     * layout; so each id works only in a layout that declares it.
     */
    static final class ViewIds {
        static final int annual_button = R.id.annual_button;
        static final int annual_discount = R.id.annual_discount;
        static final int annual_price = R.id.annual_price;
        static final int annual_title = R.id.annual_title;
        static final int clearButton = R.id.clearButton;
        static final int clearIcon = R.id.clearIcon;
        static final int compare_plans_button = R.id.compare_plans_button;
        static final int editorContainer = R.id.editorContainer;
        static final int header_image = R.id.header_image;
        static final int iconList = R.id.iconList;
        static final int iconWheel = R.id.iconWheel;
        static final int loading_view = R.id.loading_view;
        static final int monthly_button = R.id.monthly_button;
        static final int monthly_price = R.id.monthly_price;
        static final int monthly_title = R.id.monthly_title;
        static final int period_30_days_button = R.id.period_30_days_button;
        static final int period_30_days_description = R.id.period_30_days_description;
        static final int period_30_days_title = R.id.period_30_days_title;
        static final int pickerContainer = R.id.pickerContainer;
        static final int plans_container = R.id.plans_container;
        static final int root_layout = R.id.root_layout;
        static final int sale_image = R.id.sale_image;
        static final int titleHelp = R.id.titleHelp;
        static final int titleHint = R.id.titleHint;
        static final int titleInput = R.id.titleInput;
        static final int trial_button = R.id.trial_button;
        static final int wheelPreview = R.id.wheelPreview;
    }
}
