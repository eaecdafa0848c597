package com.fenlemex.client.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165278;
        public static int korhan_coin_smooth = 2131165279;
        public static int korhan_launcher = 2131165280;
        public static int korhan_launcher_foreground = 2131165281;
        public static int korhan_logo = 2131165282;
        public static int korhan_notification = 2131165283;
        public static int korhan_patch_landscape = 2131165284;
        public static int korhan_patch_speaker = 2131165285;
        public static int korhan_patch_speaker_muted = 2131165286;
        public static int pc_edit_cursor = 2131165300;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int korhan_launcher = 2131492864;
    }

    public static final class raw {
        private raw() {}
        public static int korhan_patch_music = 2131558400;
    }

    public static final class color {
        private color() {}
        public static int korhan_icon_background = 2131034169;
    }

    public static final class string {
        private string() {}
        public static int account_hint = 2131623963;
        public static int account_label = 2131623964;
        public static int app_name = 2131623966;
        public static int auth_port_hint = 2131623967;
        public static int channel_choose_required = 2131623975;
        public static int channel_closed = 2131623976;
        public static int channel_full = 2131623977;
        public static int character_class_assassin = 2131623978;
        public static int character_class_lycan = 2131623979;
        public static int character_class_shaman = 2131623980;
        public static int character_class_sura = 2131623981;
        public static int character_class_unknown = 2131623982;
        public static int character_class_warrior = 2131623983;
        public static int character_details = 2131623984;
        public static int character_exit = 2131623985;
        public static int character_no_guild = 2131623986;
        public static int character_select_title = 2131623987;
        public static int character_slot = 2131623988;
        public static int character_slot_empty = 2131623989;
        public static int character_slot_named = 2131623990;
        public static int character_start = 2131623991;
        public static int game_port_hint = 2131624005;
        public static int inventory_detach_message = 2131624006;
        public static int inventory_use_action = 2131624007;
        public static int inventory_use_cancel = 2131624008;
        public static int inventory_use_message = 2131624009;
        public static int login_already = 2131624010;
        public static int login_authenticating = 2131624011;
        public static int login_blocked = 2131624012;
        public static int login_character_ready = 2131624013;
        public static int login_connect_action = 2131624014;
        public static int login_connecting_auth = 2131624015;
        public static int login_connecting_game = 2131624016;
        public static int login_country_error = 2131624017;
        public static int login_credentials_required = 2131624018;
        public static int login_entering_game = 2131624019;
        public static int login_exhausted = 2131624020;
        public static int login_exit_action = 2131624021;
        public static int login_faulted = 2131624022;
        public static int login_full = 2131624023;
        public static int login_game_login = 2131624024;
        public static int login_idle = 2131624025;
        public static int login_in_game = 2131624026;
        public static int login_invalid_fields = 2131624027;
        public static int login_invalid_password = 2131624028;
        public static int login_loading = 2131624029;
        public static int login_no_id = 2131624030;
        public static int login_not_available = 2131624031;
        public static int login_rejected = 2131624032;
        public static int login_request_rejected = 2131624033;
        public static int login_selecting_character = 2131624034;
        public static int login_server_closed = 2131624035;
        public static int login_wrong_password = 2131624036;
        public static int password_hint = 2131624037;
        public static int password_label = 2131624038;
        public static int popup_cancel = 2131624039;
        public static int popup_ok = 2131624040;
        public static int restart_here = 2131624041;
        public static int restart_title = 2131624042;
        public static int restart_town = 2131624043;
        public static int saved_account_delete = 2131624044;
        public static int saved_account_invalid = 2131624045;
        public static int saved_account_login = 2131624046;
        public static int saved_account_save = 2131624047;
        public static int saved_account_slot_empty = 2131624048;
        public static int saved_account_slot_named = 2131624049;
        public static int saved_accounts_advice = 2131624050;
        public static int saved_accounts_title = 2131624051;
        public static int selected_server_format = 2131624053;
        public static int server_accept_action = 2131624054;
        public static int server_choose_action = 2131624055;
        public static int server_host_hint = 2131624056;
        public static int server_select_title = 2131624057;
    }

    public static final class style {
        private style() {}
        public static int PcLoginEditLine = 2131689633;
        public static int Theme_Korhan2Mobile_Bootstrap = 2131689739;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131820544;
        public static int secure_update_paths = 2131820547;
    }
}
