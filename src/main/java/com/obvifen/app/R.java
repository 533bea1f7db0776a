package com.obvifen.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_dome_glyph = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
        public static int ic_vpn_notification = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020009;
        public static int brand_bg = 0x7f020002;
    }

    public static final class style {
        private style() {}
        public static int Theme_Obvifen = 0x7f0a000a;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;

        // Login.
        public static int login_title = 0x7f090037;
        public static int login_email_label = 0x7f09002d;
        public static int login_password_label = 0x7f090034;
        public static int login_stay_signed_in = 0x7f090036;
        public static int login_button = 0x7f09002b;
        public static int login_create_account = 0x7f09002c;
        public static int login_signup_caption = 0x7f090035;
        public static int login_error_invalid_credentials = 0x7f09002e;
        public static int login_error_unverified_default = 0x7f090033;
        public static int login_error_network = 0x7f09002f;
        public static int login_error_server = 0x7f090030;
        public static int login_error_session_expired = 0x7f090031;
        public static int login_error_unexpected = 0x7f090032;

        // VPN / engine status.
        public static int vpn_channel_name = 0x7f0900ff;
        public static int vpn_notification_title = 0x7f090106;
        public static int vpn_notification_degraded_title = 0x7f090105;
        public static int vpn_notification_degraded_open = 0x7f090104;
        public static int vpn_notification_degraded_closed = 0x7f090103;
        public static int vpn_action_stop = 0x7f0900fe;
        public static int vpn_error_no_token = 0x7f090102;
        public static int vpn_error_bootstrap = 0x7f090100;
        public static int vpn_error_establish = 0x7f090101;

        // Home.
        public static int home_title = 0x7f090026;
        public static int home_change_instance = 0x7f090015;
        public static int home_open_setup = 0x7f090023;
        public static int home_eyebrow_off = 0x7f09001c;
        public static int home_eyebrow_connecting = 0x7f09001a;
        public static int home_eyebrow_protected = 0x7f09001e;
        public static int home_eyebrow_paused = 0x7f09001d;
        public static int home_eyebrow_blocked = 0x7f090019;
        public static int home_eyebrow_error = 0x7f09001b;
        public static int home_failmode_title = 0x7f090021;
        public static int home_failmode_open = 0x7f090020;
        public static int home_failmode_closed = 0x7f09001f;
        public static int home_dome_toggle = 0x7f090016;
        public static int home_error_other_vpn = 0x7f090018;
        public static int home_error_consent = 0x7f090017;
        public static int home_banner_degraded_open = 0x7f090014;
        public static int home_banner_degraded_closed = 0x7f090013;
        public static int home_open_stats = 0x7f090024;
        public static int home_open_settings = 0x7f090022;
        public static int home_revoked_notice = 0x7f090025;

        // Instance picker.
        public static int picker_title = 0x7f09007a;
        public static int picker_badge_enabled = 0x7f090074;
        public static int picker_badge_disabled = 0x7f090073;
        public static int picker_empty = 0x7f090075;
        public static int picker_error_server = 0x7f090077;
        public static int picker_error_network = 0x7f090076;
        public static int picker_retry = 0x7f090079;
        public static int picker_refresh = 0x7f090078;

        // Update banner.
        public static int home_update_available = 0x7f090027;
        public static int home_update_download = 0x7f090028;
        public static int home_logout = 0x7f090107;

        // Setup / DoH config screen.
        public static int setup_title = 0x7f0900e0;
        public static int setup_hostname_label = 0x7f0900d6;
        public static int setup_token_missing = 0x7f0900e1;
        public static int setup_doh_label = 0x7f0900d5;
        public static int setup_copy = 0x7f0900d4;
        public static int setup_copied = 0x7f0900d3;
        public static int setup_instance_missing = 0x7f0900d7;
        public static int setup_refresh = 0x7f0900db;
        public static int setup_steps_title = 0x7f0900df;
        public static int setup_step_1 = 0x7f0900dc;
        public static int setup_step_2 = 0x7f0900dd;
        public static int setup_step_3 = 0x7f0900de;
        public static int setup_open_private_dns = 0x7f0900d9;
        public static int setup_back = 0x7f0900d1;
        public static int setup_logout = 0x7f0900d8;
        public static int setup_choose_other = 0x7f0900d2;
        public static int setup_qr_content_description = 0x7f0900da;

        // Statistics screen.
        public static int stats_title = 0x7f0900f4;
        public static int stats_refresh = 0x7f0900f1;
        public static int stats_queries = 0x7f0900f0;
        public static int stats_blocked = 0x7f0900ea;
        public static int stats_block_rate = 0x7f0900e9;
        public static int stats_top_blocked = 0x7f0900f5;
        public static int stats_top_resolved = 0x7f0900f7;
        public static int stats_top_categories = 0x7f0900f6;
        public static int stats_log_title = 0x7f0900ee;
        public static int stats_search = 0x7f0900f2;
        public static int stats_search_go = 0x7f0900f3;
        public static int stats_action_all = 0x7f0900e6;
        public static int stats_action_allow = 0x7f0900e7;
        public static int stats_action_block = 0x7f0900e8;
        public static int stats_log_empty = 0x7f0900ec;
        public static int stats_log_error = 0x7f0900ed;
        public static int stats_load_more = 0x7f0900eb;
        public static int stats_overview_error = 0x7f0900ef;

        // Settings screen.
        public static int settings_title = 0x7f0900c7;
        public static int settings_save = 0x7f0900b7;
        public static int settings_retry = 0x7f0900b6;
        public static int settings_dismiss = 0x7f090094;
        public static int settings_back = 0x7f090086;
        public static int settings_load_failed = 0x7f0900a9;
        public static int settings_plan_required_default = 0x7f0900b5;
        public static int settings_network_error = 0x7f0900aa;
        public static int settings_add = 0x7f090083;
        public static int settings_close = 0x7f090091;
        public static int settings_copy = 0x7f090092;
        public static int settings_delete = 0x7f090093;
        public static int settings_pause = 0x7f0900af;
        public static int settings_pause_resume = 0x7f0900b4;
        public static int settings_pause_hint = 0x7f0900b2;
        public static int settings_pause_minutes = 0x7f0900b3;
        public static int settings_pause_active = 0x7f0900b0;
        public static int settings_pause_active_short = 0x7f0900b1;
        public static int settings_token = 0x7f0900c8;
        public static int settings_token_hint = 0x7f0900c9;
        public static int settings_access = 0x7f09007e;
        public static int settings_access_hint = 0x7f090080;
        public static int settings_access_label = 0x7f090081;
        public static int settings_access_cidr = 0x7f09007f;
        public static int settings_access_last_seen = 0x7f090082;
        public static int settings_categories = 0x7f090090;
        public static int settings_overrides = 0x7f0900ae;
        public static int settings_override_domain = 0x7f0900ab;
        public static int settings_override_value = 0x7f0900ad;
        public static int settings_override_type = 0x7f0900ac;
        public static int settings_services = 0x7f0900c3;
        public static int settings_services_bundle_count = 0x7f0900c4;
        public static int settings_services_bundles = 0x7f0900c5;
        public static int settings_services_other = 0x7f0900c6;
        public static int settings_youtube_off = 0x7f0900cf;
        public static int settings_youtube_moderate = 0x7f0900ce;
        public static int settings_youtube_strict = 0x7f0900d0;
        public static int settings_general = 0x7f090095;
        public static int settings_general_enabled = 0x7f090098;
        public static int settings_general_enabled_hint = 0x7f090099;
        public static int settings_general_safe_search = 0x7f09009a;
        public static int settings_general_safe_search_hint = 0x7f09009b;
        public static int settings_general_youtube = 0x7f09009c;
        public static int settings_general_block_response = 0x7f090096;
        public static int settings_general_block_response_hint = 0x7f090097;
        public static int settings_allowlist = 0x7f090084;
        public static int settings_allowlist_add_label = 0x7f090085;
        public static int settings_blocklist = 0x7f09008c;
        public static int settings_blocklist_add_label = 0x7f09008d;
        public static int settings_blocklist_export = 0x7f09008e;
        public static int settings_blocklist_import = 0x7f09008f;
        public static int settings_import_paste = 0x7f0900a6;
        public static int settings_import_dry_run = 0x7f0900a5;
        public static int settings_import_commit = 0x7f0900a3;
        public static int settings_import_done = 0x7f0900a4;
        public static int settings_import_report = 0x7f0900a7;
        public static int settings_schedules = 0x7f0900c0;
        public static int settings_schedules_add = 0x7f0900c1;
        public static int settings_schedules_tz = 0x7f0900c2;
        public static int settings_schedule_code = 0x7f0900b8;
        public static int settings_schedule_mode = 0x7f0900bb;
        public static int settings_schedule_start = 0x7f0900bc;
        public static int settings_schedule_end = 0x7f0900ba;
        public static int settings_schedule_days = 0x7f0900b9;
        public static int settings_schedule_target = 0x7f0900bd;
        public static int settings_schedule_target_all = 0x7f0900be;
        public static int settings_schedule_target_custom = 0x7f0900bf;
        public static int settings_geo = 0x7f09009d;
        public static int settings_geo_hint = 0x7f0900a1;
        public static int settings_geo_type = 0x7f0900a2;
        public static int settings_geo_country_hint = 0x7f0900a0;
        public static int settings_geo_asn_hint = 0x7f09009f;
        public static int settings_geo_action = 0x7f09009e;
        public static int settings_incl_subdomains = 0x7f0900a8;
        public static int settings_block_block_page = 0x7f090087;
        public static int settings_block_null_ip = 0x7f09008b;
        public static int settings_block_ipv4 = 0x7f090089;
        public static int settings_block_ipv6 = 0x7f09008a;
        public static int settings_block_custom_ip = 0x7f090088;
        public static int settings_token_rotate = 0x7f0900ca;
        public static int settings_token_rotate_warning = 0x7f0900cc;
        public static int settings_token_rotate_confirm = 0x7f0900cb;
        public static int settings_token_rotated = 0x7f0900cd;
    }
}
