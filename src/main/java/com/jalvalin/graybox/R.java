package com.jalvalin.graybox;

public final class R {
    private R() {}

    public static final class anim {
        public static final int image_preview_hide = 0x7f01001d;

        public static final int image_preview_show = 0x7f01001e;

        public static final int popup_enter = 0x7f01002c;

        public static final int popup_exit = 0x7f01002d;

        private anim() {}
    }

    public static final class array {
        public static final int click_shortcut_action_list = 0x7f030001;

        public static final int click_shortcut_action_values = 0x7f030002;

        public static final int freeze_home_list = 0x7f030006;

        public static final int freeze_home_values = 0x7f030007;

        public static final int freeze_timeout_list = 0x7f030008;

        public static final int freeze_timeout_values = 0x7f030009;

        public static final int home_window_mode_list = 0x7f03000b;

        public static final int home_window_mode_values = 0x7f03000c;

        public static final int home_window_size_list = 0x7f03000d;

        public static final int home_window_size_values = 0x7f03000e;

        public static final int permission_policy_list = 0x7f03000f;

        public static final int permission_policy_values = 0x7f030010;

        public static final int shortcut_icon_style_list = 0x7f030011;

        public static final int shortcut_icon_style_values = 0x7f030012;

        public static final int shortcut_mode_list = 0x7f030013;

        public static final int shortcut_mode_values = 0x7f030014;

        private array() {}
    }

    public static final class attr {
        public static final int auto_height = 0x7f010000;

        public static final int can_back = 0x7f010001;

        public static final int dark_mode = 0x7f010002;

        public static final int show_divider = 0x7f010003;

        public static final int text = 0x7f010004;

        public static final int text_center = 0x7f010005;

        public static final int text_color = 0x7f010006;

        public static final int text_size = 0x7f010007;

        private attr() {}
    }

    public static final class color {
        public static final int activity_bg = 0x7f06001b;

        public static final int alert_admin = 0x7f06001c;

        public static final int authority_head = 0x7f06001f;

        public static final int black = 0x7f060025;

        public static final int colorAccent = 0x7f060032;

        public static final int colorPrimary = 0x7f060033;

        public static final int colorPrimaryDark = 0x7f060034;

        public static final int colorSwitchOff = 0x7f060035;

        public static final int colorSwitchOn = 0x7f060036;

        public static final int divider = 0x7f060061;

        public static final int gray_blue = 0x7f060066;

        public static final int gray_light = 0x7f060067;

        public static final int hw_main = 0x7f06006a;

        public static final int indicator = 0x7f06006b;

        public static final int item_selected = 0x7f06006c;

        public static final int item_selector = 0x7f06006d;

        public static final int list_divider = 0x7f06006e;

        public static final int main_dark = 0x7f06020b;

        public static final int main_light = 0x7f06020c;

        public static final int main_normal = 0x7f06020d;

        public static final int red = 0x7f0602ec;

        public static final int test = 0x7f0602f9;

        public static final int text_gray = 0x7f0602fa;

        public static final int text_gray2 = 0x7f0602fb;

        public static final int text_gray_weight = 0x7f0602fc;

        public static final int text_light = 0x7f0602fd;

        public static final int text_normal = 0x7f0602fe;

        public static final int transparent = 0x7f060301;

        public static final int white = 0x7f060302;

        private color() {}
    }

    public static final class dimen {
        public static final int divider_height = 0x7f070090;

        public static final int perm_policy_text_size = 0x7f070301;

        public static final int radio_button_size = 0x7f070302;

        public static final int text_large = 0x7f070307;

        public static final int text_normal = 0x7f070308;

        public static final int text_small = 0x7f070309;

        private dimen() {}
    }

    public static final class drawable {
        public static final int bg_button_exit_sort = 0x7f08007a;

        public static final int bg_button_general_disabled = 0x7f08007b;

        public static final int bg_button_general_normal = 0x7f08007c;

        public static final int bg_button_general_pressed = 0x7f08007d;

        public static final int bg_button_general_selector = 0x7f08007e;

        public static final int bg_doalert = 0x7f08007f;

        public static final int bg_edit_general_disabled = 0x7f080080;

        public static final int bg_edit_general_focused = 0x7f080081;

        public static final int bg_edit_general_normal = 0x7f080082;

        public static final int bg_edit_general_selector = 0x7f080083;

        public static final int bg_edit_input_key = 0x7f080084;

        public static final int bg_edit_search = 0x7f080085;

        public static final int bg_keyboard_number_pressed = 0x7f080086;

        public static final int bg_keyboard_number_selector = 0x7f080087;

        public static final int bg_keyguard_password = 0x7f080088;

        public static final int bg_license_device_id = 0x7f080089;

        public static final int bg_select_wifi_mode = 0x7f08008a;

        public static final int custom_edit = 0x7f080093;

        public static final int desktop_freeze_all = 0x7f080099;

        public static final int desktop_unfreeze_all = 0x7f08009a;

        public static final int ic_alipay_payment = 0x7f08009d;

        public static final int ic_alipay_scan = 0x7f08009e;

        public static final int ic_app_manager = 0x7f08009f;

        public static final int ic_arrow_down = 0x7f0800a1;

        public static final int ic_back_dark = 0x7f0800a2;

        public static final int ic_back_light = 0x7f0800a3;

        public static final int ic_disabled = 0x7f0800a6;

        public static final int ic_export_light = 0x7f0800a7;

        public static final int ic_freeze = 0x7f0800a8;

        public static final int ic_freeze_large = 0x7f0800a9;

        public static final int ic_freeze_small = 0x7f0800aa;

        public static final int ic_hw_checked = 0x7f0800ab;

        public static final int ic_hw_unchecked = 0x7f0800ac;

        public static final int ic_installer = 0x7f0800ad;

        public static final int ic_launcher_background = 0x7f0800af;

        public static final int ic_launcher_foreground = 0x7f0800b0;

        public static final int ic_menu_dark = 0x7f0800b4;

        public static final int ic_menu_gray = 0x7f0800b5;

        public static final int ic_menu_light = 0x7f0800b6;

        public static final int ic_notification_small = 0x7f0800bb;

        public static final int ic_search_clear = 0x7f0800bd;

        public static final int ic_search_dark = 0x7f0800be;

        public static final int ic_search_gray = 0x7f0800bf;

        public static final int ic_settings_light = 0x7f0800c0;

        public static final int ic_shortcut_camera_off = 0x7f0800c1;

        public static final int ic_shortcut_camera_on = 0x7f0800c2;

        public static final int ic_shortcut_enter_control = 0x7f0800c3;

        public static final int ic_shortcut_exit_control = 0x7f0800c4;

        public static final int ic_shortcut_mute = 0x7f0800c5;

        public static final int ic_shortcut_unmute = 0x7f0800c6;

        public static final int ic_sleep_small = 0x7f0800c7;

        public static final int ic_suspend = 0x7f0800c8;

        public static final int ic_switch_picker = 0x7f0800c9;

        public static final int ic_vip_logo = 0x7f0800ca;

        public static final int ic_weixin_my_qrcode = 0x7f0800cb;

        public static final int ic_weixin_pay = 0x7f0800cc;

        public static final int ic_weixin_scan = 0x7f0800cd;

        public static final int list_divider = 0x7f0800ce;

        public static final int list_divider_indent = 0x7f0800cf;

        public static final int switch_off_thumb = 0x7f080117;

        public static final int switch_off_track = 0x7f080118;

        public static final int switch_on_thumb = 0x7f080119;

        public static final int switch_on_track = 0x7f08011a;

        public static final int switch_thumb = 0x7f08011b;

        public static final int switch_track = 0x7f08011c;

        public static final int water_selector = 0x7f080120;

        public static final int water_selector_selected = 0x7f080121;

        private drawable() {}
    }

    public static final class id {
        public static final int bn_admin_adb = 0x7f09005e;

        public static final int bn_admin_root = 0x7f09005f;

        public static final int bn_admin_script = 0x7f090060;

        public static final int bn_admin_tool = 0x7f090061;

        public static final int bn_buy = 0x7f090062;

        public static final int bn_contacts = 0x7f090063;

        public static final int bn_copy_device_id = 0x7f090064;

        public static final int bn_finish = 0x7f090065;

        public static final int bn_get_device_id = 0x7f090066;

        public static final int bn_import_key = 0x7f090067;

        public static final int bn_input_key = 0x7f090068;

        public static final int bn_install = 0x7f090069;

        public static final int bn_negative = 0x7f09006a;

        public static final int bn_ok = 0x7f09006b;

        public static final int bn_open_usb = 0x7f09006c;

        public static final int bn_paste = 0x7f09006d;

        public static final int bn_positive = 0x7f09006e;

        public static final int bn_save = 0x7f09006f;

        public static final int bn_scan_active = 0x7f090070;

        public static final int bn_view_device_id_qrcode = 0x7f090071;

        public static final int bn_view_key = 0x7f090072;

        public static final int button_led = 0x7f090079;

        public static final int cb_admin_mode = 0x7f09007f;

        public static final int cb_shell_mode = 0x7f090080;

        public static final int control_state = 0x7f09009b;

        public static final int dbv = 0x7f0900a5;

        public static final int dim_amount = 0x7f0900b2;

        public static final int et_key = 0x7f0900d0;

        public static final int et_name = 0x7f0900d1;

        public static final int et_new_password = 0x7f0900d2;

        public static final int et_ok_password = 0x7f0900d3;

        public static final int et_old_password = 0x7f0900d4;

        public static final int et_password = 0x7f0900d5;

        public static final int et_ssids = 0x7f0900d6;

        public static final int et_value = 0x7f0900d7;

        public static final int ib_drop = 0x7f0900fe;

        public static final int item_id = 0x7f09010c;

        public static final int item_image_id = 0x7f09010d;

        public static final int item_position = 0x7f09010e;

        public static final int iv_checked = 0x7f090110;

        public static final int iv_icon = 0x7f090111;

        public static final int iv_qrcode = 0x7f090112;

        public static final int iv_state = 0x7f090113;

        public static final int iv_suspend = 0x7f090114;

        public static final int mAppFrameView = 0x7f090122;

        public static final int mAppMenuButton = 0x7f090123;

        public static final int mAppPageView = 0x7f090124;

        public static final int mAppPickButton = 0x7f090125;

        public static final int mAppProgressBar = 0x7f090126;

        public static final int mBottomView = 0x7f090127;

        public static final int mBoxLayout = 0x7f090128;

        public static final int mCancelButton = 0x7f090129;

        public static final int mClearView = 0x7f09012a;

        public static final int mConsoleView = 0x7f09012b;

        public static final int mControlProgressBar = 0x7f09012c;

        public static final int mControlScrollView = 0x7f09012d;

        public static final int mDrawerLayout = 0x7f09012e;

        public static final int mExitSortButton = 0x7f09012f;

        public static final int mExportButton = 0x7f090130;

        public static final int mFingerprintView = 0x7f090131;

        public static final int mFreezeAllButton = 0x7f090132;

        public static final int mHomeButton = 0x7f090133;

        public static final int mHomeDividerView = 0x7f090134;

        public static final int mKeyboardBar = 0x7f090135;

        public static final int mListView = 0x7f090136;

        public static final int mMainView = 0x7f090137;

        public static final int mMenuButton = 0x7f090138;

        public static final int mPasswordView = 0x7f090139;

        public static final int mPickButton = 0x7f09013a;

        public static final int mPropsView = 0x7f09013b;

        public static final int mScopePageView = 0x7f09013c;

        public static final int mScrollView = 0x7f09013d;

        public static final int mSearchBar = 0x7f09013e;

        public static final int mSearchButton = 0x7f09013f;

        public static final int mSearchEdit = 0x7f090140;

        public static final int mSelectAllView = 0x7f090141;

        public static final int mSettingsButton = 0x7f090142;

        public static final int mSettingsLayout = 0x7f090143;

        public static final int mStatusTextView = 0x7f090144;

        public static final int mStatusView = 0x7f090145;

        public static final int mTabLayout = 0x7f090146;

        public static final int mTitleView = 0x7f090147;

        public static final int mViewPager = 0x7f090148;

        public static final int mVipSettingsLayout = 0x7f090149;

        public static final int mi_add = 0x7f090165;

        public static final int mi_advanced = 0x7f090166;

        public static final int mi_allow = 0x7f090167;

        public static final int mi_allow_wifi = 0x7f090168;

        public static final int mi_app_ops = 0x7f090169;

        public static final int mi_control = 0x7f09016a;

        public static final int mi_default = 0x7f09016b;

        public static final int mi_deny = 0x7f09016c;

        public static final int mi_deny_wifi = 0x7f09016d;

        public static final int mi_detail_mode = 0x7f09016e;

        public static final int mi_font = 0x7f09016f;

        public static final int mi_foreground = 0x7f090170;

        public static final int mi_freeze_all = 0x7f090171;

        public static final int mi_ignore = 0x7f090172;

        public static final int mi_password = 0x7f090173;

        public static final int mi_policy_allow = 0x7f090174;

        public static final int mi_policy_deny = 0x7f090175;

        public static final int mi_register = 0x7f090176;

        public static final int mi_settings = 0x7f090177;

        public static final int mi_show_launcher_app = 0x7f090178;

        public static final int mi_show_selected_app = 0x7f090179;

        public static final int mi_sort = 0x7f09017a;

        public static final int mi_sort_name = 0x7f09017b;

        public static final int mi_sort_select = 0x7f09017c;

        public static final int mi_sort_time = 0x7f09017d;

        public static final int mi_test = 0x7f09017e;

        public static final int mi_unfreeze_all = 0x7f09017f;

        public static final int mi_vip = 0x7f090180;

        public static final int rb_admin_adb = 0x7f0901cd;

        public static final int rb_admin_root = 0x7f0901ce;

        public static final int rb_admin_script = 0x7f0901cf;

        public static final int rb_admin_shizuku = 0x7f0901d0;

        public static final int rb_admin_tool = 0x7f0901d1;

        public static final int rb_dark = 0x7f0901d2;

        public static final int rb_font_monospace = 0x7f0901d3;

        public static final int rb_font_normal = 0x7f0901d4;

        public static final int rb_font_sans = 0x7f0901d5;

        public static final int rb_font_serif = 0x7f0901d6;

        public static final int rb_light = 0x7f0901d7;

        public static final int rb_mode_adb = 0x7f0901d8;

        public static final int rb_mode_root = 0x7f0901d9;

        public static final int rb_mode_shizuku = 0x7f0901da;

        public static final int rb_size_large = 0x7f0901db;

        public static final int rb_size_normal = 0x7f0901dc;

        public static final int rb_size_small = 0x7f0901dd;

        public static final int rg_font_size = 0x7f0901e0;

        public static final int rg_theme = 0x7f0901e1;

        public static final int sb_alpha = 0x7f0901eb;

        public static final int sw_block_delete = 0x7f090235;

        public static final int sw_disable_control = 0x7f090236;

        public static final int sw_enable_fingerprint = 0x7f090237;

        public static final int sw_password_for_advanced = 0x7f090238;

        public static final int sw_password_for_exit_control = 0x7f090239;

        public static final int sw_password_for_install_apps = 0x7f09023a;

        public static final int sw_password_for_start_self = 0x7f09023b;

        public static final int sw_password_for_uninstall_self = 0x7f09023c;

        public static final int sw_priority_fingerprint = 0x7f09023d;

        public static final int sw_state = 0x7f09023e;

        public static final int tv_add_box = 0x7f09026d;

        public static final int tv_alpha = 0x7f09026e;

        public static final int tv_content = 0x7f09026f;

        public static final int tv_create_shortcut = 0x7f090270;

        public static final int tv_desc = 0x7f090271;

        public static final int tv_device_id = 0x7f090272;

        public static final int tv_force_stop = 0x7f090273;

        public static final int tv_freeze_hide = 0x7f090274;

        public static final int tv_freeze_no_hide = 0x7f090275;

        public static final int tv_hide = 0x7f090276;

        public static final int tv_message = 0x7f090277;

        public static final int tv_mode = 0x7f090278;

        public static final int tv_msg = 0x7f090279;

        public static final int tv_name = 0x7f09027a;

        public static final int tv_open_do_cmd = 0x7f09027b;

        public static final int tv_opstr = 0x7f09027c;

        public static final int tv_package = 0x7f09027d;

        public static final int tv_set_pwd = 0x7f09027e;

        public static final int tv_start = 0x7f09027f;

        public static final int tv_state = 0x7f090280;

        public static final int tv_status = 0x7f090281;

        public static final int tv_summary = 0x7f090282;

        public static final int tv_suspend = 0x7f090283;

        public static final int tv_title = 0x7f090284;

        public static final int tv_uninstall = 0x7f090285;

        public static final int tv_value = 0x7f090286;

        public static final int tv_version = 0x7f090287;

        public static final int vg_add_box = 0x7f09028e;

        public static final int vg_admin_mode = 0x7f09028f;

        public static final int vg_checked = 0x7f090290;

        public static final int vg_create_shortcut = 0x7f090291;

        public static final int vg_force_stop = 0x7f090292;

        public static final int vg_freeze_hide = 0x7f090293;

        public static final int vg_freeze_no_hide = 0x7f090294;

        public static final int vg_hide = 0x7f090295;

        public static final int vg_is_vip = 0x7f090296;

        public static final int vg_mode = 0x7f090297;

        public static final int vg_mode_adb = 0x7f090298;

        public static final int vg_mode_root = 0x7f090299;

        public static final int vg_mode_shizuku = 0x7f09029a;

        public static final int vg_no_vip = 0x7f09029b;

        public static final int vg_other = 0x7f09029c;

        public static final int vg_permission = 0x7f09029d;

        public static final int vg_shell_mode = 0x7f09029e;

        public static final int vg_start = 0x7f09029f;

        public static final int vg_suspend = 0x7f0902a0;

        public static final int vg_uninstall = 0x7f0902a1;

        public static final int vg_view_detail = 0x7f0902a2;

        public static final int zxing_barcode_surface = 0x7f0902b6;

        public static final int zxing_status_view = 0x7f0902bf;

        public static final int zxing_viewfinder_view = 0x7f0902c0;

        private id() {}
    }

    public static final class layout {
        public static final int activity_app_ops = 0x7f0c001c;

        public static final int activity_authority = 0x7f0c001d;

        public static final int activity_control_fun = 0x7f0c001e;

        public static final int activity_control_mode_funs = 0x7f0c001f;

        public static final int activity_control_settings = 0x7f0c0020;

        public static final int activity_desktop_shortcut = 0x7f0c0021;

        public static final int activity_doalert = 0x7f0c0022;

        public static final int activity_init_device = 0x7f0c0023;

        public static final int activity_install_package = 0x7f0c0024;

        public static final int activity_keyguard = 0x7f0c0025;

        public static final int activity_license = 0x7f0c0026;

        public static final int activity_main = 0x7f0c0027;

        public static final int activity_password = 0x7f0c0028;

        public static final int activity_permission_policy = 0x7f0c0029;

        public static final int activity_privacy = 0x7f0c002a;

        public static final int activity_restriction = 0x7f0c002b;

        public static final int activity_scan = 0x7f0c002c;

        public static final int activity_settings = 0x7f0c002d;

        public static final int activity_settings_props = 0x7f0c002e;

        public static final int activity_shortcut_settings = 0x7f0c002f;

        public static final int activity_terminal = 0x7f0c0030;

        public static final int activity_vip_settings = 0x7f0c0031;

        public static final int activity_wifi_policy = 0x7f0c0032;

        public static final int content_scan = 0x7f0c0033;

        public static final int dialog_adb_help = 0x7f0c0044;

        public static final int dialog_app_control = 0x7f0c0045;

        public static final int dialog_app_other = 0x7f0c0046;

        public static final int dialog_app_picker = 0x7f0c0047;

        public static final int dialog_console_settings = 0x7f0c0048;

        public static final int dialog_device_id_qrcode = 0x7f0c0049;

        public static final int dialog_edit_settings_prop = 0x7f0c004a;

        public static final int dialog_font_picker = 0x7f0c004b;

        public static final int dialog_input_key = 0x7f0c004c;

        public static final int dialog_open_dpm = 0x7f0c004d;

        public static final int dialog_open_shortcut = 0x7f0c004e;

        public static final int dialog_password = 0x7f0c004f;

        public static final int dialog_progress = 0x7f0c0050;

        public static final int dialog_set_alpha = 0x7f0c0051;

        public static final int dialog_switch_picker = 0x7f0c0052;

        public static final int fragment_app = 0x7f0c0054;

        public static final int fragment_control = 0x7f0c0055;

        public static final int fragment_settings_props = 0x7f0c0056;

        public static final int list_item_app_ops = 0x7f0c0057;

        public static final int list_item_app_picker = 0x7f0c0058;

        public static final int list_item_control_app = 0x7f0c0059;

        public static final int list_item_control_mode_switch = 0x7f0c005a;

        public static final int list_item_permission_policy = 0x7f0c005b;

        public static final int list_item_safe_switch = 0x7f0c005c;

        public static final int list_item_settings_prop = 0x7f0c005d;

        public static final int list_item_switch_picker = 0x7f0c005e;

        public static final int lv_item_scope = 0x7f0c005f;

        public static final int search_bar = 0x7f0c00a2;

        public static final int vip_home_transparent = 0x7f0c00a7;

        public static final int window_alert = 0x7f0c00a8;

        public static final int window_alert_add_box = 0x7f0c00a9;

        private layout() {}
    }

    public static final class menu {
        public static final int app = 0x7f0e0000;

        public static final int appops_picker = 0x7f0e0001;

        public static final int appops_policy = 0x7f0e0002;

        public static final int main = 0x7f0e0003;

        public static final int permission_picker = 0x7f0e0004;

        public static final int permission_policy = 0x7f0e0005;

        public static final int settings_props = 0x7f0e0006;

        public static final int wifi_mode_item = 0x7f0e0007;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_app_launcher = 0x7f0f0000;

        public static final int ic_launcher = 0x7f0f0001;

        public static final int ic_launcher_round = 0x7f0f0002;

        private mipmap() {}
    }

    public static final class string {
        public static final int _continue = 0x7f120000;

        public static final int about = 0x7f12001c;

        public static final int about_graybox = 0x7f12001d;

        public static final int accessibility_service_description = 0x7f12001e;

        public static final int add_failure = 0x7f12001f;

        public static final int add_success = 0x7f120020;

        public static final int advanced_fun = 0x7f120021;

        public static final int all_unfreeze = 0x7f120022;

        public static final int app_installer = 0x7f120024;

        public static final int app_name = 0x7f120025;

        public static final int auto_insulate = 0x7f120027;

        public static final int back_running = 0x7f120028;

        public static final int back_running_summary = 0x7f120029;

        public static final int cancel = 0x7f120030;

        public static final int check_update = 0x7f120034;

        public static final int click_open = 0x7f120036;

        public static final int control_mode = 0x7f120038;

        public static final int control_mode_funs = 0x7f120039;

        public static final int control_mode_switch = 0x7f12003a;

        public static final int copy = 0x7f12003b;

        public static final int copy_command = 0x7f12003c;

        public static final int copy_device_id = 0x7f12003d;

        public static final int copy_failure = 0x7f12003e;

        public static final int copy_success = 0x7f12003f;

        public static final int copyed = 0x7f120040;

        public static final int dialog_title = 0x7f120042;

        public static final int enable_crash_logger = 0x7f120043;

        public static final int export = 0x7f120046;

        public static final int extract = 0x7f120048;

        public static final int forget_password = 0x7f120052;

        public static final int freeze = 0x7f120053;

        public static final int freeze_all = 0x7f120054;

        public static final int freeze_delay = 0x7f120055;

        public static final int freeze_failure = 0x7f120056;

        public static final int freeze_home_menu = 0x7f120057;

        public static final int freeze_on_lock_screen = 0x7f120058;

        public static final int global_mute = 0x7f12005c;

        public static final int go_open = 0x7f12005d;

        public static final int go_settings = 0x7f12005e;

        public static final int graybox_alert = 0x7f12005f;

        public static final int ignore_on_charging = 0x7f120062;

        public static final int ignore_on_notification = 0x7f120063;

        public static final int ignore_on_top_running = 0x7f120064;

        public static final int insulate = 0x7f120065;

        public static final int key_about = 0x7f120067;

        public static final int key_alert_shell_failure = 0x7f120068;

        public static final int key_auto_add_to_box = 0x7f120069;

        public static final int key_back_running = 0x7f12006a;

        public static final int key_background_cache = 0x7f12006b;

        public static final int key_backup_service_enabled = 0x7f12006c;

        public static final int key_camera_desktop_menu = 0x7f12006d;

        public static final int key_change_mode = 0x7f12006e;

        public static final int key_check_update = 0x7f12006f;

        public static final int key_click_shortcut_action = 0x7f120070;

        public static final int key_control_mode = 0x7f120071;

        public static final int key_control_mode_desktop_menu = 0x7f120072;

        public static final int key_control_mode_funs = 0x7f120073;

        public static final int key_control_mode_switch = 0x7f120074;

        public static final int key_create_app_shortcut = 0x7f120075;

        public static final int key_disallow_delete_apps = 0x7f120076;

        public static final int key_disallow_install_apps = 0x7f120077;

        public static final int key_enable_crash_logger = 0x7f120078;

        public static final int key_freeze_all_desktop_menu = 0x7f120079;

        public static final int key_freeze_all_shortcut = 0x7f12007a;

        public static final int key_freeze_delay = 0x7f12007b;

        public static final int key_freeze_home = 0x7f12007c;

        public static final int key_freeze_on_lock_screen = 0x7f12007d;

        public static final int key_global_mute = 0x7f12007e;

        public static final int key_global_mute_desktop_menu = 0x7f12007f;

        public static final int key_global_shortcut = 0x7f120080;

        public static final int key_hide_recent_task = 0x7f120081;

        public static final int key_home_alpha = 0x7f120082;

        public static final int key_home_window_mode = 0x7f120083;

        public static final int key_home_window_size = 0x7f120084;

        public static final int key_home_window_transparent = 0x7f120085;

        public static final int key_ignore_on_charging = 0x7f120086;

        public static final int key_ignore_on_notification = 0x7f120087;

        public static final int key_ignore_on_top_running = 0x7f120088;

        public static final int key_installer_enabled = 0x7f120089;

        public static final int key_keep_app_in_desktop = 0x7f12008a;

        public static final int key_list_app_shortcuts = 0x7f12008b;

        public static final int key_location_enabled = 0x7f12008c;

        public static final int key_lock_screen_enter_control = 0x7f12008d;

        public static final int key_lock_screen_info = 0x7f12008e;

        public static final int key_open_shortcut = 0x7f12008f;

        public static final int key_organization_name = 0x7f120090;

        public static final int key_permission_policy = 0x7f120091;

        public static final int key_restriction = 0x7f120092;

        public static final int key_settings_props = 0x7f120093;

        public static final int key_share_graybox = 0x7f120094;

        public static final int key_shortcut_icon_style = 0x7f120095;

        public static final int key_shortcut_mode = 0x7f120096;

        public static final int key_shortcut_settings = 0x7f120097;

        public static final int key_terminal = 0x7f120098;

        public static final int key_unfreeze_all = 0x7f120099;

        public static final int key_unfreeze_all_shortcut = 0x7f12009a;

        public static final int key_uninstall_self = 0x7f12009b;

        public static final int key_usage_stats = 0x7f12009c;

        public static final int key_wifi_policy = 0x7f12009d;

        public static final int key_working_mode = 0x7f12009e;

        public static final int manual_insulate = 0x7f1200ae;

        public static final int modify_global_settings_props = 0x7f1200c5;

        public static final int no = 0x7f120104;

        public static final int ok = 0x7f120105;

        public static final int open_shortcut_help = 0x7f120106;

        public static final int operation_failure = 0x7f120107;

        public static final int option = 0x7f120108;

        public static final int other = 0x7f120109;

        public static final int password_alert = 0x7f12010a;

        public static final int password_error = 0x7f12010b;

        public static final int please_waiting = 0x7f120111;

        public static final int privacy_agreement = 0x7f120112;

        public static final int restore_all = 0x7f120113;

        public static final int restore_app = 0x7f120114;

        public static final int restore_failure = 0x7f120115;

        public static final int restrict_system_api = 0x7f120116;

        public static final int save = 0x7f120117;

        public static final int scan_code = 0x7f120118;

        public static final int set_failure = 0x7f12011d;

        public static final int settings = 0x7f12011e;

        public static final int share = 0x7f12011f;

        public static final int share_command = 0x7f120120;

        public static final int share_graybox = 0x7f120121;

        public static final int shortcut = 0x7f120122;

        public static final int shortcut_mode = 0x7f120123;

        public static final int shortcut_service = 0x7f120124;

        public static final int start_gray_box = 0x7f120127;

        public static final int switch_mode = 0x7f120129;

        public static final int this_no_tip = 0x7f12012a;

        public static final int uninstall = 0x7f12012b;

        public static final int uninstall_gray_box = 0x7f12012c;

        public static final int usage_stats = 0x7f12012d;

        public static final int vip_title_no = 0x7f12012e;

        public static final int vip_title_yes = 0x7f12012f;

        public static final int warning = 0x7f120130;

        public static final int yes = 0x7f120131;

        private string() {}
    }

    public static final class style {
        public static final int AlertTheme = 0x7f130002;

        public static final int AppTheme = 0x7f13000a;

        public static final int Base_Theme_MyApplication = 0x7f130074;

        public static final int Material3Button = 0x7f13011f;

        public static final int MyDialogStyle = 0x7f130134;

        public static final int Theme_MyApplication = 0x7f130272;

        public static final int TransparentTheme = 0x7f1302e2;

        public static final int TransparentTheme2 = 0x7f1302e3;

        public static final int app_control_text = 0x7f13045a;

        public static final int button = 0x7f13045b;

        public static final int button_flat = 0x7f13045c;

        public static final int button_flat_small = 0x7f13045d;

        public static final int button_normal = 0x7f13045e;

        public static final int custom_edittext = 0x7f13045f;

        public static final int divider = 0x7f130460;

        public static final int edittext = 0x7f130461;

        public static final int high_button = 0x7f130462;

        public static final int imagebutton = 0x7f130463;

        public static final int imageview = 0x7f130464;

        public static final int item = 0x7f130465;

        public static final int listview = 0x7f130466;

        public static final int notAnimation = 0x7f130467;

        public static final int password_edit = 0x7f130468;

        public static final int popwindow_anim_style = 0x7f130469;

        public static final int textview = 0x7f13046a;

        public static final int textview_normal = 0x7f13046b;

        public static final int titleview = 0x7f13046c;

        public static final int tv_password_number = 0x7f13046d;

        private style() {}
    }

    public static final class styleable {
        public static final int[] GeneralRecyclerView = { 0x7f010000 };

        public static final int GeneralRecyclerView_auto_height = 0;

        public static final int[] TitleView = { 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007 };

        public static final int TitleView_can_back = 0;

        public static final int TitleView_dark_mode = 1;

        public static final int TitleView_show_divider = 2;

        public static final int TitleView_text = 3;

        public static final int TitleView_text_center = 4;

        public static final int TitleView_text_color = 5;

        public static final int TitleView_text_size = 6;

        private styleable() {}
    }

    public static final class xml {
        public static final int accessibility_service_shortcut = 0x7f150000;

        public static final int control_settings = 0x7f150001;

        public static final int device_admin_sample = 0x7f150002;

        public static final int file_paths = 0x7f150003;

        public static final int settings = 0x7f150004;

        public static final int shortcut_settings = 0x7f150005;

        public static final int shortcuts = 0x7f150006;

        public static final int vip_settings = 0x7f150007;

        private xml() {}
    }
}
