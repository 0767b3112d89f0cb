package one.aidesk.remote;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2130771968;
        public static int bg = 2130771969;
        public static int card = 2130771970;
        public static int danger = 2130771971;
        public static int err = 2130771972;
        public static int field = 2130771973;
        public static int ink = 2130771974;
        public static int ink2 = 2130771975;
        public static int ink3 = 2130771976;
        public static int line = 2130771977;
        public static int line2 = 2130771978;
        public static int ok = 2130771979;
        public static int press = 2130771980;
        public static int tagbg = 2130771981;
        public static int warn = 2130771982;

        private color() {}
    }

    public static final class drawable {
        public static int badge = 2130837504;
        public static int card = 2130837505;
        public static int field = 2130837506;
        public static int ic_download = 2130837507;
        public static int ic_edit = 2130837508;
        public static int ic_exit = 2130837509;
        public static int ic_gear = 2130837510;
        public static int ic_info = 2130837511;
        public static int ic_shield = 2130837512;
        public static int ic_trash = 2130837513;
        public static int ic_warn = 2130837514;
        public static int icon = 2130837515;
        public static int pill = 2130837516;
        public static int primary = 2130837517;
        public static int tag = 2130837518;

        private drawable() {}
    }

    public static final class id {
        public static int badge = 2130903040;
        public static int connect = 2130903041;
        public static int empty = 2130903042;
        public static int error = 2130903043;
        public static int geo = 2130903044;
        public static int guide_sync = 2130903045;
        public static int host = 2130903046;
        public static int link = 2130903047;
        public static int list = 2130903048;
        public static int mine_list = 2130903049;
        public static int mine_title = 2130903050;
        public static int name = 2130903051;
        public static int port = 2130903052;
        public static int saved_title = 2130903053;
        public static int settings = 2130903054;
        public static int tabs = 2130903055;
        public static int version = 2130903056;

        private id() {}
    }

    public static final class layout {
        public static int main = 2130968576;
        public static int row = 2130968577;

        private layout() {}
    }

    public static final class string {
        public static int about_copyright = 2131034112;
        public static int about_mail = 2131034113;
        public static int about_support = 2131034114;
        public static int about_version = 2131034115;
        public static int acct_captcha = 2131034116;
        public static int acct_captcha_first = 2131034117;
        public static int acct_captcha_new = 2131034118;
        public static int acct_code = 2131034119;
        public static int acct_code_sent = 2131034120;
        public static int acct_custom = 2131034121;
        public static int acct_email = 2131034122;
        public static int acct_err_encrypt = 2131034123;
        public static int acct_err_general = 2131034124;
        public static int acct_err_net = 2131034125;
        public static int acct_err_notplatform = 2131034126;
        public static int acct_err_url = 2131034127;
        public static int acct_expired = 2131034128;
        public static int acct_failed = 2131034129;
        public static int acct_forgot = 2131034130;
        public static int acct_login = 2131034131;
        public static int acct_logout = 2131034132;
        public static int acct_no_register = 2131034133;
        public static int acct_now = 2131034134;
        public static int acct_official = 2131034135;
        public static int acct_official_at = 2131034136;
        public static int acct_pass = 2131034137;
        public static int acct_pass_rule = 2131034138;
        public static int acct_register = 2131034139;
        public static int acct_reset_go = 2131034140;
        public static int acct_reset_tip = 2131034141;
        public static int acct_send = 2131034142;
        public static int acct_server = 2131034143;
        public static int acct_synced = 2131034144;
        public static int acct_syncing = 2131034145;
        public static int acct_tip = 2131034146;
        public static int acct_title = 2131034147;
        public static int acct_to_login = 2131034148;
        public static int acct_to_register = 2131034149;
        public static int acct_url = 2131034150;
        public static int acct_working = 2131034151;
        public static int app_name = 2131034152;
        public static int app_short = 2131034153;
        public static int back = 2131034154;
        public static int cancel = 2131034155;
        public static int cert_changed_msg = 2131034156;
        public static int cert_changed_title = 2131034157;
        public static int cert_trust = 2131034158;
        public static int chevron = 2131034159;
        public static int close = 2131034160;
        public static int connect = 2131034161;
        public static int download_failed = 2131034162;
        public static int downloading = 2131034163;
        public static int edit_hint = 2131034164;
        public static int edit_title = 2131034165;
        public static int err_empty = 2131034166;
        public static int err_port = 2131034167;
        public static int err_port_conflict = 2131034168;
        public static int err_url = 2131034169;
        public static int geo_lan = 2131034170;
        public static int guide_step = 2131034171;
        public static int guide_sync_go = 2131034172;
        public static int guide_sync_in = 2131034173;
        public static int guide_sync_q = 2131034174;
        public static int guide_title = 2131034175;
        public static int kept_in_background = 2131034176;
        public static int kind_direct = 2131034177;
        public static int leave = 2131034178;
        public static int leave_msg = 2131034179;
        public static int leave_title = 2131034180;
        public static int link_hint = 2131034181;
        public static int link_label = 2131034182;
        public static int link_tip = 2131034183;
        public static int load_failed = 2131034184;
        public static int load_failed_msg = 2131034185;
        public static int mine_offline = 2131034186;
        public static int mine_online = 2131034187;
        public static int mine_pending = 2131034188;
        public static int mine_title = 2131034189;
        public static int no_picker = 2131034190;
        public static int port_label = 2131034191;
        public static int remove = 2131034192;
        public static int remove_msg = 2131034193;
        public static int remove_title = 2131034194;
        public static int retry = 2131034195;
        public static int save = 2131034196;
        public static int saved = 2131034197;
        public static int saved_empty = 2131034198;
        public static int set_about = 2131034199;
        public static int set_fullscreen = 2131034200;
        public static int set_fullscreen_tip = 2131034201;
        public static int set_theme = 2131034202;
        public static int settings = 2131034203;
        public static int stay = 2131034204;
        public static int support_email = 2131034205;
        public static int tab_close = 2131034206;
        public static int tab_close_title = 2131034207;
        public static int theme_dark = 2131034208;
        public static int theme_light = 2131034209;
        public static int theme_system = 2131034210;
        public static int theme_tip = 2131034211;
        public static int update_available = 2131034212;
        public static int update_background = 2131034213;
        public static int update_background_tip = 2131034214;
        public static int update_background_toast = 2131034215;
        public static int update_banner = 2131034216;
        public static int update_banner_downloading = 2131034217;
        public static int update_check = 2131034218;
        public static int update_checking = 2131034219;
        public static int update_downloading = 2131034220;
        public static int update_failed = 2131034221;
        public static int update_failed_msg = 2131034222;
        public static int update_latest = 2131034223;
        public static int update_now = 2131034224;
        public static int update_pill = 2131034225;
        public static int update_title = 2131034226;
        public static int update_unknown = 2131034227;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131099648;
        public static int DesktopTheme = 2131099649;

        private style() {}
    }

    public static final class xml {
        public static int network = 2131165184;
        public static int no_backup = 2131165185;

        private xml() {}
    }
}
