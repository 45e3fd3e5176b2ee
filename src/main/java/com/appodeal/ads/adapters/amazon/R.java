package com.appodeal.ads.adapters.amazon;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int font = 2130903186;
        public static final int fontProviderAuthority = 2130903188;
        public static final int fontProviderCerts = 2130903189;
        public static final int fontProviderFetchStrategy = 2130903190;
        public static final int fontProviderFetchTimeout = 2130903191;
        public static final int fontProviderPackage = 2130903192;
        public static final int fontProviderQuery = 2130903193;
        public static final int fontStyle = 2130903194;
        public static final int fontWeight = 2130903196;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034209;
        public static final int notification_icon_bg_color = 2131034210;
        public static final int notification_material_background_media_default_color = 2131034211;
        public static final int primary_text_default_material_dark = 2131034217;
        public static final int ripple_material_light = 2131034226;
        public static final int secondary_text_default_material_dark = 2131034227;
        public static final int secondary_text_default_material_light = 2131034228;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099730;
        public static final int compat_button_inset_vertical_material = 2131099731;
        public static final int compat_button_padding_horizontal_material = 2131099732;
        public static final int compat_button_padding_vertical_material = 2131099733;
        public static final int compat_control_corner_material = 2131099734;
        public static final int notification_action_icon_size = 2131099766;
        public static final int notification_action_text_size = 2131099767;
        public static final int notification_big_circle_margin = 2131099768;
        public static final int notification_content_margin_start = 2131099769;
        public static final int notification_large_icon_height = 2131099770;
        public static final int notification_large_icon_width = 2131099771;
        public static final int notification_main_column_padding_top = 2131099772;
        public static final int notification_media_narrow_margin = 2131099773;
        public static final int notification_right_icon_size = 2131099774;
        public static final int notification_right_side_padding_top = 2131099775;
        public static final int notification_small_icon_background_padding = 2131099776;
        public static final int notification_small_icon_size_as_large = 2131099777;
        public static final int notification_subtext_size = 2131099778;
        public static final int notification_top_pad = 2131099779;
        public static final int notification_top_pad_large_text = 2131099780;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165534;
        public static final int notification_bg = 2131165535;
        public static final int notification_bg_low = 2131165536;
        public static final int notification_bg_low_normal = 2131165537;
        public static final int notification_bg_low_pressed = 2131165538;
        public static final int notification_bg_normal = 2131165539;
        public static final int notification_bg_normal_pressed = 2131165540;
        public static final int notification_icon_background = 2131165541;
        public static final int notification_template_icon_bg = 2131165542;
        public static final int notification_template_icon_low_bg = 2131165543;
        public static final int notification_tile_bg = 2131165544;
        public static final int notify_panel_notification_icon_bg = 2131165545;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131230734;
        public static final int action_container = 2131230745;
        public static final int action_divider = 2131230747;
        public static final int action_image = 2131230750;
        public static final int action_text = 2131230779;
        public static final int actions = 2131230781;
        public static final int async = 2131230808;
        public static final int blocking = 2131230839;
        public static final int cancel_action = 2131230853;
        public static final int chronometer = 2131230859;
        public static final int end_padder = 2131230920;
        public static final int forever = 2131230950;
        public static final int icon = 2131230983;
        public static final int icon_group = 2131230984;
        public static final int info = 2131230995;
        public static final int italic = 2131230999;
        public static final int line1 = 2131231020;
        public static final int line3 = 2131231021;
        public static final int media_actions = 2131231029;
        public static final int normal = 2131231051;
        public static final int notification_background = 2131231052;
        public static final int notification_main_column = 2131231053;
        public static final int notification_main_column_container = 2131231054;
        public static final int right_icon = 2131231114;
        public static final int right_side = 2131231115;
        public static final int status_bar_latest_event_content = 2131231197;
        public static final int text = 2131231209;
        public static final int text2 = 2131231210;
        public static final int time = 2131231251;
        public static final int title = 2131231252;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296258;
        public static final int google_play_services_version = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296261;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361859;
        public static final int notification_action_tombstone = 2131361860;
        public static final int notification_media_action = 2131361861;
        public static final int notification_media_cancel_action = 2131361862;
        public static final int notification_template_big_media = 2131361863;
        public static final int notification_template_big_media_custom = 2131361864;
        public static final int notification_template_big_media_narrow = 2131361865;
        public static final int notification_template_big_media_narrow_custom = 2131361866;
        public static final int notification_template_custom_big = 2131361867;
        public static final int notification_template_icon_group = 2131361868;
        public static final int notification_template_lines_media = 2131361869;
        public static final int notification_template_media = 2131361870;
        public static final int notification_template_media_custom = 2131361871;
        public static final int notification_template_part_chronometer = 2131361872;
        public static final int notification_template_part_time = 2131361873;

        private layout() {
        }
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131492978;
        public static final int s1 = 2131493229;
        public static final int s2 = 2131493230;
        public static final int s3 = 2131493231;
        public static final int s4 = 2131493232;
        public static final int s5 = 2131493233;
        public static final int s6 = 2131493234;
        public static final int s7 = 2131493235;
        public static final int status_bar_notification_info_overflow = 2131493278;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558645;
        public static final int TextAppearance_Compat_Notification_Info = 2131558646;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558647;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558648;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558649;
        public static final int TextAppearance_Compat_Notification_Media = 2131558650;
        public static final int TextAppearance_Compat_Notification_Time = 2131558651;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558652;
        public static final int TextAppearance_Compat_Notification_Title = 2131558653;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558654;
        public static final int Theme_IAPTheme = 2131558679;
        public static final int Widget_Compat_NotificationActionContainer = 2131558760;
        public static final int Widget_Compat_NotificationActionText = 2131558761;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, 2130903195, R.attr.fontWeight, 2130903372};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        private styleable() {
        }
    }
}
