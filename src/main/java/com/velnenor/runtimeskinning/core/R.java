package com.velnenor.runtimeskinning.core;

public final class R {
    public static final class anim {
        public static final int bristles_to_hidden = 0x7f040000;
        public static final int bristles_to_shown = 0x7f040001;
        public static final int checkmark_to_handle = 0x7f040002;
        public static final int handle_to_checkmark = 0x7f040003;
    }
    public static final class animator {
        public static final int grid_item_click = 0x7f050000;
        public static final int preview_component_item_anim = 0x7f050001;
        public static final int preview_preview_item_anim = 0x7f050002;
    }
    public static final class array {
        public static final int config_valid_platform_resources = 0x7f080000;
        public static final int skin_preview_renamed_package_descriptions = 0x7f080001;
        public static final int skin_preview_renamed_package_labels = 0x7f080002;
        public static final int skin_preview_renamed_packages = 0x7f080003;
    }
    public static final class attr {
        public static final int fabColor = 0x7f010000;
        public static final int fabCheckedColor = 0x7f010001;
        public static final int fabPressedElevation = 0x7f010002;
        public static final int keylineWidth = 0x7f010003;
        public static final int keylineHeight = 0x7f010004;
        public static final int parallaxReportScroll = 0x7f010005;
        public static final int parallaxScrollFactor = 0x7f010006;
        public static final int parallaxStayOnScreen = 0x7f010007;
        public static final int parallaxStayOnScreenOffset = 0x7f010008;
        public static final int parallaxBringToFront = 0x7f010009;
        public static final int indicatorColor = 0x7f01000a;
        public static final int indicatorThickness = 0x7f01000b;
        public static final int itemDividerColor = 0x7f01000c;
        public static final int itemDividerHeight = 0x7f01000d;
        public static final int itemDividerThickness = 0x7f01000e;
        public static final int bottomDividerColor = 0x7f01000f;
        public static final int bottomDividerThickness = 0x7f010010;
        public static final int tabLayout = 0x7f010011;
        public static final int tabOffset = 0x7f010012;
    }
    public static final class bool {
        public static final int config_read_external_permissions = 0x7f090000;
        public static final int enable_live_wallpaper_on_initial_boot = 0x7f090001;
        public static final int ga_anonymizeIp = 0x7f090002;
        public static final int ga_autoActivityTracking = 0x7f090003;
        public static final int ga_debug = 0x7f090004;
        public static final int ga_reportUncaughtExceptions = 0x7f090005;
        public static final int skin_notification_start_picker_activity = 0x7f090006;
        public static final int skin_preview_show_apply_button = 0x7f090007;
        public static final int skin_preview_show_apply_option = 0x7f090008;
    }
    public static final class color {
        public static final int fab_bg_color_off = 0x7f0a0000;
        public static final int fab_bg_color_on = 0x7f0a0001;
        public static final int fab_ripple_bg_color_off = 0x7f0a0002;
        public static final int fab_ripple_bg_color_on = 0x7f0a0003;
    }
    public static final class dimen {
        public static final int banner_height = 0x7f0b0000;
        public static final int banner_padding_bottom = 0x7f0b0001;
        public static final int banner_padding_end = 0x7f0b0002;
        public static final int banner_padding_start = 0x7f0b0003;
        public static final int banner_padding_top = 0x7f0b0004;
        public static final int fab_elevation = 0x7f0b0005;
        public static final int fab_margin_bottom = 0x7f0b0006;
        public static final int fab_margin_end = 0x7f0b0007;
        public static final int fab_pressed_z_translation = 0x7f0b0008;
        public static final int fab_size_large = 0x7f0b0009;
        public static final int fab_size_large_offset = 0x7f0b000a;
        public static final int fab_size_mini = 0x7f0b000b;
        public static final int fab_size_mini_offset = 0x7f0b000c;
        public static final int list_hint_item_height = 0x7f0b000d;
        public static final int list_hint_padding_bottom = 0x7f0b000e;
        public static final int list_hint_padding_top = 0x7f0b000f;
        public static final int padding_for_add_themes_in_hint = 0x7f0b0010;
        public static final int picker_activity_padding_end = 0x7f0b0011;
        public static final int picker_activity_padding_start = 0x7f0b0012;
        public static final int picker_license_dialog_padding = 0x7f0b0013;
        public static final int picker_list_padding_bottom = 0x7f0b0014;
        public static final int picker_list_padding_end = 0x7f0b0015;
        public static final int picker_list_padding_start = 0x7f0b0016;
        public static final int picker_list_padding_top = 0x7f0b0017;
        public static final int picker_list_skin_item_height = 0x7f0b0018;
        public static final int picker_preview_component_description_margin_bottom = 0x7f0b0019;
        public static final int picker_preview_component_icon_margin_end = 0x7f0b001a;
        public static final int picker_preview_header_keyline_height = 0x7f0b001b;
        public static final int picker_preview_padding_bottom = 0x7f0b001c;
        public static final int picker_preview_padding_end = 0x7f0b001d;
        public static final int picker_preview_padding_start = 0x7f0b001e;
        public static final int picker_preview_padding_top = 0x7f0b001f;
        public static final int picker_preview_preview_recycler_height = 0x7f0b0020;
        public static final int picker_preview_preview_recycler_padding = 0x7f0b0021;
        public static final int picker_textview_drawable_padding = 0x7f0b0022;
        public static final int sonyselect_grid_horizontal_spacing = 0x7f0b0023;
        public static final int sonyselect_grid_padding_bottom = 0x7f0b0024;
        public static final int sonyselect_grid_padding_end = 0x7f0b0025;
        public static final int sonyselect_grid_padding_start = 0x7f0b0026;
        public static final int sonyselect_grid_padding_top = 0x7f0b0027;
        public static final int sonyselect_grid_pager_bottom_divider_thickness = 0x7f0b0028;
        public static final int sonyselect_grid_pager_fading_edge_length = 0x7f0b0029;
        public static final int sonyselect_grid_pager_indicator_thickness = 0x7f0b002a;
        public static final int sonyselect_grid_pager_item_divider_height = 0x7f0b002b;
        public static final int sonyselect_grid_pager_item_divider_thickness = 0x7f0b002c;
        public static final int sonyselect_grid_pager_tab_offset = 0x7f0b002d;
        public static final int sonyselect_grid_vertical_spacing = 0x7f0b002e;
        public static final int component_fragment_margin_bottom = 0x7f0b002f;
        public static final int component_fragment_margin_end = 0x7f0b0030;
        public static final int component_fragment_margin_start = 0x7f0b0031;
        public static final int component_fragment_margin_top = 0x7f0b0032;
        public static final int picker_preview_premium_button_width = 0x7f0b0033;
    }
    public static final class drawable {
        public static final int ic_ab_search_themes = 0x7f020000;
        public static final int ic_ab_whats_new = 0x7f020001;
        public static final int ic_action_apply_theme = 0x7f020002;
        public static final int ic_action_apply_theme_checked = 0x7f020003;
        public static final int ic_action_apply_theme_normal = 0x7f020004;
        public static final int ic_anim_action_apply_theme_checked = 0x7f020005;
        public static final int ic_anim_action_apply_theme_normal = 0x7f020006;
        public static final int ic_app_icon = 0x7f020007;
        public static final int ic_avatar_system_sounds = 0x7f020008;
        public static final int ic_avatar_wallpapers = 0x7f020009;
        public static final int ic_banner_item = 0x7f02000a;
        public static final int ic_banner_item_bg = 0x7f02000b;
        public static final int ic_card = 0x7f02000c;
        public static final int ic_card_bg = 0x7f02000d;
        public static final int ic_close_card = 0x7f02000e;
        public static final int ic_current_theme_activated_on = 0x7f02000f;
        public static final int ic_current_theme_on = 0x7f020010;
        public static final int ic_item_skin_checkmark = 0x7f020011;
        public static final int ic_list_bg = 0x7f020012;
        public static final int ic_market_hint = 0x7f020013;
        public static final int ic_shopping_bag_primary = 0x7f020014;
        public static final int ic_shopping_bag_white = 0x7f020015;
        public static final int ic_skin_preview_header = 0x7f020016;
        public static final int ic_stat_notification = 0x7f020017;
        public static final int ic_stat_notification_action_apply = 0x7f020018;
        public static final int sonyselect_banner_text_bg = 0x7f020019;
        public static final int sonyselect_theme_broken = 0x7f02001a;
        public static final int sonyselect_theme_loading = 0x7f02001b;
        public static final int subheader_separator = 0x7f02001c;
        public static final int image_wallpaper = 0x7f02001d;
        public static final int lockscreen_background = 0x7f02001e;
        public static final int lockscreen_background_for_live_wallpaper = 0x7f02001f;
    }
    public static final class id {
        public static final int action_add_themes = 0x7f0c002f;
        public static final int action_apply_theme = 0x7f0c0031;
        public static final int action_delete_theme = 0x7f0c0032;
        public static final int action_search = 0x7f0c0034;
        public static final int action_show_license = 0x7f0c0030;
        public static final int action_show_theme_components = 0x7f0c0033;
        public static final int action_whats_new = 0x7f0c0035;
        public static final int bannerRecyclerView = 0x7f0c0010;
        public static final int fab_get_more_themes = 0x7f0c0011;
        public static final int marketHintDismiss = 0x7f0c0012;
        public static final int separatorTitle = 0x7f0c0013;
        public static final int skinImage = 0x7f0c0014;
        public static final int skinTitle = 0x7f0c0015;
        public static final int skinTitleActivated = 0x7f0c0016;
        public static final int preview_preview_view = 0x7f0c0017;
        public static final int progressContainer = 0x7f0c0018;
        public static final int details_container = 0x7f0c0019;
        public static final int componentIcon = 0x7f0c001a;
        public static final int componentLabel = 0x7f0c001b;
        public static final int componentDescription = 0x7f0c001c;
        public static final int skin_picker_fragment = 0x7f0c001d;
        public static final int preview_parallax_scroll_view = 0x7f0c001e;
        public static final int preview_parallax_container = 0x7f0c001f;
        public static final int preview_fragment_splash = 0x7f0c0020;
        public static final int preview_fragment_splash_foreground = 0x7f0c0021;
        public static final int preview_fragment_skin_title = 0x7f0c0022;
        public static final int preview_fragment_skin_version = 0x7f0c0023;
        public static final int fragment_container = 0x7f0c0024;
        public static final int bannerPreview = 0x7f0c0025;
        public static final int bannerThemeName = 0x7f0c0026;
        public static final int bannerVendorName = 0x7f0c0027;
        public static final int bannerClickTarget = 0x7f0c0028;
        public static final int grid = 0x7f0c0029;
        public static final int sonyselect_pager_container = 0x7f0c002a;
        public static final int pager_tabs = 0x7f0c002b;
        public static final int pager = 0x7f0c002c;
        public static final int checked = 0x7f0c002d;
        public static final int normal = 0x7f0c002e;
        public static final int preview_fragment_fab_apply_theme = 0x7f0c000a;
        public static final int recyclerView = 0x7f0c0009;
        public static final int preview_fragment_preview_container = 0x7f0c000d;
        public static final int preview_fragment_preview_recycler = 0x7f0c000e;
        public static final int preview_fragment_sound_container = 0x7f0c000c;
        public static final int preview_fragment_wallpaper_container = 0x7f0c000b;
        public static final int contentContainer = 0x7f0c0008;
        public static final int preview_fragment_btn_buy = 0x7f0c000f;
        public static final int skin_picker_request_code_apply_theme = 0x7f0c0000;
        public static final int skin_picker_request_code_delete_theme = 0x7f0c0001;
        public static final int skin_picker_request_code_set_theme = 0x7f0c0002;
        public static final int skin_picker_request_code_sound = 0x7f0c0003;
        public static final int skin_picker_request_code_wallpaper = 0x7f0c0004;
        public static final int skin_picker_request_network_usage = 0x7f0c0005;
        public static final int skin_picker_request_sony_select_not_available = 0x7f0c0006;
        public static final int upholsterer_apply_skin_service_notification_id = 0x7f0c0007;
    }
    public static final class integer {
        public static final int component_item_description_lines = 0x7f0d0000;
        public static final int component_item_title_lines = 0x7f0d0001;
        public static final int component_sound_item_description_lines = 0x7f0d0002;
        public static final int component_wallpaper_item_description_lines = 0x7f0d0003;
        public static final int default_wallpaper_type_ordinal = 0x7f0d0004;
        public static final int ga_dispatchPeriod = 0x7f0d0005;
        public static final int sony_select_direct_connectivity_retry_count = 0x7f0d0006;
        public static final int sony_select_disk_cache = 0x7f0d0007;
        public static final int sony_select_grid_columns = 0x7f0d0008;
        public static final int sony_select_image_ttl = 0x7f0d0009;
        public static final int sony_select_request_retry_count = 0x7f0d000a;
        public static final int sony_select_request_timemout_millis = 0x7f0d000b;
        public static final int end_fragment_weight = 0x7f0d000c;
        public static final int max_visible_previews = 0x7f0d000d;
        public static final int start_fragment_weight = 0x7f0d000e;
    }
    public static final class layout {
        public static final int skin_picker_activity = 0x7f030014;
        public static final int skin_picker_fragment = 0x7f030015;
        public static final int include_component_fragment_container = 0x7f030001;
        public static final int include_preview_fragment_containers = 0x7f030004;
        public static final int include_preview_fragment_premium_button = 0x7f030005;
        public static final int empty = 0x7f030000;
        public static final int item_banner = 0x7f030006;
        public static final int progress_container = 0x7f03000f;
        public static final int preview_preview_item = 0x7f03000e;
        public static final int preview_component_check_item = 0x7f03000b;
        public static final int skin_component_activity = 0x7f030010;
        public static final int skin_component_fragment = 0x7f030011;
        public static final int preview_component_item = 0x7f03000c;
        public static final int skin_component_fragment_item_component = 0x7f030012;
        public static final int skin_component_fragment_item_separator = 0x7f030013;
        public static final int preview_dialog_fragment = 0x7f03000d;
        public static final int license = 0x7f03000a;
        public static final int item_skin = 0x7f030009;
        public static final int skin_preview_activity = 0x7f030016;
        public static final int skin_preview_fragment = 0x7f030017;
        public static final int item_separator = 0x7f030008;
        public static final int sonyselect_activity = 0x7f030018;
        public static final int sonyselect_banner_item = 0x7f030019;
        public static final int sonyselect_grid_fragment = 0x7f03001a;
        public static final int sonyselect_pager_fragment = 0x7f03001b;
        public static final int sonyselect_tab_item = 0x7f03001c;
        public static final int item_market_hint = 0x7f030007;
        public static final int include_fab_apply_theme = 0x7f030002;
        public static final int include_fab_get_more_themes = 0x7f030003;
    }
    public static final class menu {
        public static final int skin_picker_options = 0x7f100000;
        public static final int skin_preview_options = 0x7f100001;
        public static final int sonyselect_options = 0x7f100002;
    }
    public static final class raw {
        public static final int alarm_sound = 0x7f070000;
        public static final int none = 0x7f070001;
        public static final int notification_sound = 0x7f070002;
        public static final int ringtone_sound = 0x7f070003;
    }
    public static final class string {
        public static final int com_velnenor_runtimeskinning_picker_SkinPickerActivity = 0x7f0e0000;
        public static final int com_velnenor_runtimeskinning_picker_preview_SkinPreviewActivity = 0x7f0e0001;
        public static final int component_accent_color = 0x7f0e0002;
        public static final int component_framework_graphics = 0x7f0e0003;
        public static final int component_lockscreen_wallpaper = 0x7f0e0004;
        public static final int component_system_ui = 0x7f0e0005;
        public static final int component_wallpaper = 0x7f0e0006;
        public static final int component_wallpaper_live = 0x7f0e0007;
        public static final int component_wallpaper_static = 0x7f0e0008;
        public static final int component_wallpapers = 0x7f0e0009;
        public static final int dialog_theme_has_been_reset_title = 0x7f0e000a;
        public static final int ga_sampleFrequency = 0x7f0e000b;
        public static final int ga_trackingId = 0x7f0e000c;
        public static final int ic_checkmark = 0x7f0e000d;
        public static final int ic_shopping_bag = 0x7f0e000e;
        public static final int ic_shopping_bag_blank = 0x7f0e000f;
        public static final int live_wallpaper = 0x7f0e0010;
        public static final int notification_applying = 0x7f0e0011;
        public static final int notification_installed = 0x7f0e0012;
        public static final int notification_theme_has_been_reset_body = 0x7f0e0013;
        public static final int notification_theme_has_been_reset_title = 0x7f0e0014;
        public static final int notification_updated = 0x7f0e0015;
        public static final int notification_verifying = 0x7f0e0016;
        public static final int skin_picker_action_add_themes = 0x7f0e0017;
        public static final int skin_picker_action_apply_theme = 0x7f0e0018;
        public static final int skin_picker_action_delete_theme = 0x7f0e0019;
        public static final int skin_picker_action_search_theme = 0x7f0e001a;
        public static final int skin_picker_action_search_theme_hint = 0x7f0e001b;
        public static final int skin_picker_action_show_license = 0x7f0e001c;
        public static final int skin_picker_action_show_theme_components = 0x7f0e001d;
        public static final int skin_picker_action_whats_new = 0x7f0e001e;
        public static final int skin_picker_adapter_downloaded_section = 0x7f0e001f;
        public static final int skin_picker_adapter_name_empty = 0x7f0e0020;
        public static final int skin_picker_adapter_system_section = 0x7f0e0021;
        public static final int skin_picker_adapter_user_created_section = 0x7f0e0022;
        public static final int skin_picker_app_name = 0x7f0e0023;
        public static final int skin_picker_app_short_name = 0x7f0e0024;
        public static final int skin_picker_banner_title = 0x7f0e0025;
        public static final int skin_picker_components_activity_title = 0x7f0e0026;
        public static final int skin_picker_components_fragment_empty = 0x7f0e0027;
        public static final int skin_picker_dialog_apply_confirm = 0x7f0e0028;
        public static final int skin_picker_dialog_apply_message = 0x7f0e0029;
        public static final int skin_picker_dialog_apply_title = 0x7f0e002a;
        public static final int skin_picker_dialog_delete_confirm = 0x7f0e002b;
        public static final int skin_picker_dialog_delete_message = 0x7f0e002c;
        public static final int skin_picker_dialog_delete_title = 0x7f0e002d;
        public static final int skin_picker_dialog_sound_confirm = 0x7f0e002e;
        public static final int skin_picker_dialog_sound_option_alarm = 0x7f0e002f;
        public static final int skin_picker_dialog_sound_option_notification = 0x7f0e0030;
        public static final int skin_picker_dialog_sound_option_ringtone = 0x7f0e0031;
        public static final int skin_picker_dialog_sound_title = 0x7f0e0032;
        public static final int skin_picker_dialog_usage_info_cancel = 0x7f0e0033;
        public static final int skin_picker_dialog_usage_info_confirm = 0x7f0e0034;
        public static final int skin_picker_dialog_usage_info_message = 0x7f0e0035;
        public static final int skin_picker_dialog_usage_info_title = 0x7f0e0036;
        public static final int skin_picker_dialog_wallpaper_option_live = 0x7f0e0037;
        public static final int skin_picker_dialog_wallpaper_option_none = 0x7f0e0038;
        public static final int skin_picker_dialog_wallpaper_option_static = 0x7f0e0039;
        public static final int skin_picker_dialog_wallpaper_title = 0x7f0e003a;
        public static final int skin_picker_error_message = 0x7f0e003b;
        public static final int skin_picker_error_message_sonyselect = 0x7f0e003c;
        public static final int skin_picker_error_title = 0x7f0e003d;
        public static final int skin_picker_fragment_empty = 0x7f0e003e;
        public static final int skin_picker_license = 0x7f0e003f;
        public static final int skin_picker_license_product_include = 0x7f0e0040;
        public static final int skin_picker_license_title = 0x7f0e0041;
        public static final int skin_picker_list_item_add_themes = 0x7f0e0042;
        public static final int skin_picker_market_hint_card_invite = 0x7f0e0043;
        public static final int skin_picker_market_hint_card_message = 0x7f0e0044;
        public static final int skin_picker_market_hint_card_title = 0x7f0e0045;
        public static final int skin_picker_preview_button_apply = 0x7f0e0046;
        public static final int skin_picker_preview_button_market = 0x7f0e0047;
        public static final int skin_picker_preview_component_separator = 0x7f0e0048;
        public static final int skin_picker_preview_preview_separator = 0x7f0e0049;
        public static final int skin_picker_preview_sound_alarm_control = 0x7f0e004a;
        public static final int skin_picker_preview_sound_alarm_control_description = 0x7f0e004b;
        public static final int skin_picker_preview_sound_alarm_notification_control_description = 0x7f0e004c;
        public static final int skin_picker_preview_sound_alarm_ringtone_control_description = 0x7f0e004d;
        public static final int skin_picker_preview_sound_all_control_description = 0x7f0e004e;
        public static final int skin_picker_preview_sound_control = 0x7f0e004f;
        public static final int skin_picker_preview_sound_none_control_description = 0x7f0e0050;
        public static final int skin_picker_preview_sound_notification_control = 0x7f0e0051;
        public static final int skin_picker_preview_sound_notification_control_description = 0x7f0e0052;
        public static final int skin_picker_preview_sound_notification_ringtone_control_description = 0x7f0e0053;
        public static final int skin_picker_preview_sound_ringtone_control = 0x7f0e0054;
        public static final int skin_picker_preview_sound_ringtone_control_description = 0x7f0e0055;
        public static final int skin_picker_preview_sound_separator = 0x7f0e0056;
        public static final int skin_picker_preview_version_name = 0x7f0e0057;
        public static final int skin_picker_preview_wallpaper_control = 0x7f0e0058;
        public static final int skin_picker_preview_wallpaper_control_live = 0x7f0e0059;
        public static final int skin_picker_preview_wallpaper_control_none = 0x7f0e005a;
        public static final int skin_picker_preview_wallpaper_control_static = 0x7f0e005b;
        public static final int skin_picker_preview_wallpaper_separator = 0x7f0e005c;
        public static final int skin_preview_renamed_package_android = 0x7f0e005d;
        public static final int skin_preview_renamed_package_android_description = 0x7f0e005e;
        public static final int skin_preview_renamed_package_systemui = 0x7f0e005f;
        public static final int skin_preview_renamed_package_systemui_description = 0x7f0e0060;
        public static final int skin_preview_renamed_package_uxp = 0x7f0e0061;
        public static final int skin_preview_renamed_package_uxp_description = 0x7f0e0062;
        public static final int skin_upholsterer_confirm_cancel = 0x7f0e0063;
        public static final int skin_upholsterer_confirm_message = 0x7f0e0064;
        public static final int skin_upholsterer_confirm_ok = 0x7f0e0065;
        public static final int skin_upholsterer_confirm_title = 0x7f0e0066;
        public static final int sony_select_api_key = 0x7f0e0067;
        public static final int sony_select_root_url = 0x7f0e0068;
        public static final int sony_select_user_agent = 0x7f0e0069;
        public static final int vector_bristles_hidden = 0x7f0e006a;
        public static final int vector_bristles_shown = 0x7f0e006b;
        public static final int vector_checkmark = 0x7f0e006c;
        public static final int vector_handle = 0x7f0e006d;
    }
    public static final class style {
        public static final int item_banner_title = 0x7f0f000e;
        public static final int item_banner_theme_name = 0x7f0f000d;
        public static final int item_banner_vendor_name = 0x7f0f000f;
        public static final int common_subheader = 0x7f0f000a;
        public static final int common_subheader_separator = 0x7f0f000b;
        public static final int item_separator = 0x7f0f0010;
        public static final int Theme_Picker_Base = 0x7f0f0001;
        public static final int Theme_Picker = 0x7f0f0000;
        public static final int Theme_Picker_FlatActionBar = 0x7f0f0002;
        public static final int Theme_Picker_PremiumButton = 0x7f0f0004;
        public static final int Theme_Picker_SkinPreviewActivity = 0x7f0f0008;
        public static final int Theme_Picker_SkinDetailActivity = 0x7f0f0006;
        public static final int Theme_Picker_SkinPickerActivity = 0x7f0f0007;
        public static final int Theme_Picker_SkinComponentsActivity = 0x7f0f0005;
        public static final int Theme_Picker_PackagePickerActivity = 0x7f0f0003;
        public static final int Theme_Picker_SonySelectActivity = 0x7f0f0009;
        public static final int flat_action_bar = 0x7f0f000c;
        public static final int item_skin = 0x7f0f0011;
        public static final int item_skin_skinImage = 0x7f0f0012;
        public static final int item_skin_skinTitle = 0x7f0f0013;
        public static final int skin_preview_buy_button_text = 0x7f0f0014;
        public static final int skin_preview_fragment_containers = 0x7f0f0015;
        public static final int skin_preview_fragment_scrollview = 0x7f0f0016;
        public static final int skin_preview_fragment_subheader = 0x7f0f0017;
        public static final int skin_preview_small_text = 0x7f0f0018;
        public static final int skin_preview_text = 0x7f0f0019;
        public static final int tab_item = 0x7f0f001a;
    }
    public static final class styleable {
        public static final int[] DefaultFloatingActionButton = new int[] {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int DefaultFloatingActionButton_fabColor = 0;
        public static final int DefaultFloatingActionButton_fabCheckedColor = 1;
        public static final int DefaultFloatingActionButton_fabPressedElevation = 2;
        public static final int[] KeylineFrameLayout = new int[] {
            0x7f010003, 0x7f010004
        };
        public static final int KeylineFrameLayout_keylineWidth = 0;
        public static final int KeylineFrameLayout_keylineHeight = 1;
        public static final int[] KeylineLinearLayout = new int[] {
            0x7f010003, 0x7f010004
        };
        public static final int KeylineLinearLayout_keylineWidth = 0;
        public static final int KeylineLinearLayout_keylineHeight = 1;
        public static final int[] ParallaxScrollView = new int[] {
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009
        };
        public static final int ParallaxScrollView_parallaxReportScroll = 0;
        public static final int ParallaxScrollView_parallaxScrollFactor = 1;
        public static final int ParallaxScrollView_parallaxStayOnScreen = 2;
        public static final int ParallaxScrollView_parallaxStayOnScreenOffset = 3;
        public static final int ParallaxScrollView_parallaxBringToFront = 4;
        public static final int[] SlidingPagerTabStrip = new int[] {
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int SlidingPagerTabStrip_indicatorColor = 0;
        public static final int SlidingPagerTabStrip_indicatorThickness = 1;
        public static final int SlidingPagerTabStrip_itemDividerColor = 2;
        public static final int SlidingPagerTabStrip_itemDividerHeight = 3;
        public static final int SlidingPagerTabStrip_itemDividerThickness = 4;
        public static final int SlidingPagerTabStrip_bottomDividerColor = 5;
        public static final int SlidingPagerTabStrip_bottomDividerThickness = 6;
        public static final int SlidingPagerTabStrip_tabLayout = 7;
        public static final int SlidingPagerTabStrip_tabOffset = 8;
    }
    public static final class xml {
        public static final int skin_permissions = 0x7f060000;
    }
}
