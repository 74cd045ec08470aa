package com.renrinix.arsdk.metadatathermal;

public final class R {

    public static final class style {

        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820817;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820824;
        public static final int TextAppearance_Compat_Notification_Title = 2131820823;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820819;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820818;
        public static final int TextAppearance_Compat_Notification_Time = 2131820821;
        public static final int TextAppearance_Compat_Notification_Info = 2131820816;
        public static final int Widget_Compat_NotificationActionContainer = 2131820948;
        public static final int Widget_Compat_NotificationActionText = 2131820949;
        public static final int TextAppearance_Compat_Notification = 2131820815;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820822;
        public static final int Widget_Support_CoordinatorLayout = 2131820964;
        public static final int TextAppearance_Compat_Notification_Media = 2131820820;
    }

    public static final class integer {

        public static final int cancel_button_image_alpha = 2131361796;
        public static final int status_bar_notification_info_maxnum = 2131361805;
    }

    public static final class styleable {

        public static final int[] CoordinatorLayout = { 2130903263, 2130903397 };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130903270, 2130903271, 2130903273, 2130903276, 2130903278, 2130903279 };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        public static final int[] FontFamily = { 2130903211, 2130903212, 2130903213, 2130903214, 2130903215, 2130903216 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130903209, 2130903217, 2130903218 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131756765;
        public static final int app_name = 2131755189;
    }

    public static final class layout {

        public static final int notification_template_part_chronometer = 2131427565;
        public static final int notification_template_part_time = 2131427566;
        public static final int notification_action = 2131427552;
        public static final int notification_template_media = 2131427563;
        public static final int notification_template_media_custom = 2131427564;
        public static final int notification_action_tombstone = 2131427553;
        public static final int notification_template_lines_media = 2131427562;
        public static final int notification_template_big_media_narrow_custom = 2131427559;
        public static final int notification_template_icon_group = 2131427561;
        public static final int notification_template_custom_big = 2131427560;
        public static final int notification_template_big_media_narrow = 2131427558;
        public static final int notification_media_cancel_action = 2131427555;
        public static final int notification_template_big_media = 2131427556;
        public static final int notification_template_big_media_custom = 2131427557;
        public static final int notification_media_action = 2131427554;
    }

    public static final class dimen {

        public static final int notification_top_pad_large_text = 2131100330;
        public static final int compat_button_padding_vertical_material = 2131099829;
        public static final int compat_button_padding_horizontal_material = 2131099828;
        public static final int notification_subtext_size = 2131100327;
        public static final int compat_button_inset_vertical_material = 2131099827;
        public static final int notification_big_circle_margin = 2131100315;
        public static final int compat_button_inset_horizontal_material = 2131099826;
        public static final int notification_small_icon_background_padding = 2131100325;
        public static final int notification_right_icon_size = 2131100323;
        public static final int notification_main_column_padding_top = 2131100321;
        public static final int notification_large_icon_width = 2131100320;
        public static final int notification_large_icon_height = 2131100319;
        public static final int compat_control_corner_material = 2131099830;
        public static final int notification_small_icon_size_as_large = 2131100326;
        public static final int notification_top_pad = 2131100329;
        public static final int notification_right_side_padding_top = 2131100324;
        public static final int notification_media_narrow_margin = 2131100322;
        public static final int notification_action_icon_size = 2131100312;
        public static final int notification_content_margin_start = 2131100317;
        public static final int notification_action_text_size = 2131100313;
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131034314;
        public static final int notification_icon_bg_color = 2131034315;
        public static final int ripple_material_light = 2131034367;
        public static final int secondary_text_default_material_light = 2131034369;
        public static final int secondary_text_default_material_dark = 2131034368;
        public static final int primary_text_default_material_dark = 2131034351;
        public static final int notification_material_background_media_default_color = 2131034316;
    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class attr {

        public static final int statusBarBackground = 2130903397;
        public static final int font = 2130903209;
        public static final int layout_anchorGravity = 2130903271;
        public static final int layout_dodgeInsetEdges = 2130903276;
        public static final int keylines = 2130903263;
        public static final int layout_behavior = 2130903273;
        public static final int fontStyle = 2130903217;
        public static final int fontProviderAuthority = 2130903211;
        public static final int fontProviderPackage = 2130903215;
        public static final int coordinatorLayoutStyle = 2130903161;
        public static final int fontProviderQuery = 2130903216;
        public static final int fontProviderCerts = 2130903212;
        public static final int layout_anchor = 2130903270;
        public static final int fontWeight = 2130903218;
        public static final int layout_keyline = 2130903279;
        public static final int layout_insetEdge = 2130903278;
        public static final int fontProviderFetchTimeout = 2130903214;
        public static final int fontProviderFetchStrategy = 2130903213;
    }

    public static final class drawable {

        public static final int notification_tile_bg = 2131166383;
        public static final int notification_action_background = 2131166373;
        public static final int notification_bg_normal_pressed = 2131166379;
        public static final int notification_icon_background = 2131166380;
        public static final int notify_panel_notification_icon_bg = 2131166384;
        public static final int notification_bg_low_normal = 2131166376;
        public static final int notification_template_icon_bg = 2131166381;
        public static final int notification_bg = 2131166374;
        public static final int notification_bg_low_pressed = 2131166377;
        public static final int notification_bg_low = 2131166375;
        public static final int notification_bg_normal = 2131166378;
        public static final int notification_template_icon_low_bg = 2131166382;
    }

    public static final class id {

        public static final int notification_background = 2131297155;
        public static final int action_divider = 2131296272;
        public static final int end_padder = 2131296611;
        public static final int right_icon = 2131297280;
        public static final int icon_group = 2131296757;
        public static final int action0 = 2131296262;
        public static final int line1 = 2131297058;
        public static final int text = 2131297392;
        public static final int right_side = 2131297281;
        public static final int cancel_action = 2131296482;
        public static final int info = 2131296891;
        public static final int chronometer = 2131296523;
        public static final int forever = 2131296661;
        public static final int time = 2131297623;
        public static final int icon = 2131296753;
        public static final int normal = 2131297153;
        public static final int status_bar_latest_event_content = 2131297360;
        public static final int media_actions = 2131297077;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int action_container = 2131296270;
        public static final int line3 = 2131297059;
        public static final int top = 2131297630;
        public static final int text2 = 2131297393;
        public static final int start = 2131297357;
        public static final int tag_transition_group = 2131297373;
        public static final int end = 2131296610;
        public static final int italic = 2131296893;
        public static final int title = 2131297626;
        public static final int notification_main_column = 2131297156;
        public static final int left = 2131297053;
        public static final int right = 2131297278;
        public static final int none = 2131297152;
        public static final int bottom = 2131296326;
        public static final int notification_main_column_container = 2131297157;
        public static final int actions = 2131296280;
        public static final int blocking = 2131296325;
        public static final int async = 2131296313;
    }
}
