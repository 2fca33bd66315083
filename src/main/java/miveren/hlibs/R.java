package miveren.hlibs;

public final class R {
    private R() {
        // Hide the constructor.
    }

    public static final class array {
        private array() {
            // Hide the constructor.
        }

        public static int language_code = 0x7f030000;
        public static int language_entries = 0x7f030001;
    }

    public static final class attr {
        private attr() {
            // Hide the constructor.
        }

        public static int src = 0x7f0403df;
        public static int text = 0x7f040434;
    }

    public static final class color {
        private color() {
            // Hide the constructor.
        }

        public static int hn_colorAccent = 0x7f06005e;
        public static int hn_colorPrimary = 0x7f06005f;
        public static int hn_colorPrimaryDark = 0x7f060060;
        public static int hn_colorText = 0x7f060061;
        public static int hn_windowsBackgroudDark = 0x7f060062;
        public static int hn_windowsBackgroudLight = 0x7f060063;
    }

    public static final class dimen {
        private dimen() {
            // Hide the constructor.
        }

        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;
        public static int app_large_margin = 0x7f070053;
        public static int app_medium_margin = 0x7f070054;
        public static int app_small_margin = 0x7f070055;
        public static int app_super_small_margin = 0x7f070056;
        public static int dimen_large = 0x7f070094;
        public static int dimen_large_corner = 0x7f070095;
        public static int dimen_medium = 0x7f070096;
        public static int dimen_small = 0x7f070097;
        public static int dimen_super_large = 0x7f070098;
        public static int dimen_super_small = 0x7f070099;
        public static int dimen_toolbar_margin_bottom = 0x7f07009a;
        public static int hn_default_margin = 0x7f0700a7;
        public static int hn_default_padding = 0x7f0700a8;
    }

    public static final class drawable {
        private drawable() {
            // Hide the constructor.
        }

        public static int baseline_update = 0x7f08007a;
        public static int hn_ic_autorenew = 0x7f08008b;
        public static int hn_ic_email = 0x7f08008c;
        public static int hn_ic_info = 0x7f08008d;
        public static int hn_ic_message = 0x7f08008e;
        public static int hn_telegram = 0x7f08008f;
        public static int hnlibs_ic_add_box = 0x7f080090;
        public static int hnlibs_ic_add_location = 0x7f080091;
        public static int hnlibs_ic_clear = 0x7f080092;
        public static int hnlibs_ic_delete = 0x7f080093;
        public static int hnlibs_ic_my_location = 0x7f080094;
        public static int hnlibs_ic_refresh = 0x7f080095;
        public static int ic_account_box = 0x7f080096;
        public static int ic_baseline_system_update_24 = 0x7f080099;
        public static int ic_bubble = 0x7f08009a;
        public static int ic_bug = 0x7f08009b;
        public static int ic_chevron_left = 0x7f08009c;
        public static int ic_flag_us = 0x7f0800a1;
        public static int ic_flag_vi = 0x7f0800a2;
        public static int ic_hbug_report = 0x7f0800a3;
        public static int ic_image_holder = 0x7f0800a4;
        public static int ic_language = 0x7f0800a6;
        public static int ic_lock = 0x7f0800a8;
        public static int ic_open = 0x7f0800b0;
        public static int ic_pageview = 0x7f0800b1;
        public static int ic_phone = 0x7f0800b2;
        public static int ic_share = 0x7f0800b4;
        public static int ic_smartphone = 0x7f0800b5;
        public static int ico_back = 0x7f0800b6;
    }

    public static final class id {
        private id() {
            // Hide the constructor.
        }

        public static int app_bar = 0x7f09004b;
        public static int btnCancel = 0x7f09005a;
        public static int btnClose = 0x7f09005b;
        public static int btnOtherSettings = 0x7f09005c;
        public static int btnSkipt = 0x7f09005d;
        public static int btnUpdate = 0x7f09005e;
        public static int btn_fab = 0x7f09005f;
        public static int btn_install_myplaces = 0x7f090060;
        public static int buttonLoadloc = 0x7f090061;
        public static int buttonSave = 0x7f090063;
        public static int button_set_auto = 0x7f090064;
        public static int button_set_en = 0x7f090065;
        public static int button_set_vi = 0x7f090066;
        public static int button_system_lang_set = 0x7f090067;
        public static int card_view = 0x7f090069;
        public static int card_warning = 0x7f09006a;
        public static int chipGroup = 0x7f090074;
        public static int drawer_layout = 0x7f0900a4;
        public static int editText = 0x7f0900aa;
        public static int hnRvListDevices = 0x7f0900d7;
        public static int hn_activity_charactor_picker = 0x7f0900d8;
        public static int hn_block_change_location = 0x7f0900d9;
        public static int hn_btnChangeLocation = 0x7f0900da;
        public static int hn_editext_address = 0x7f0900db;
        public static int hn_editext_label = 0x7f0900dc;
        public static int hn_editext_latitude = 0x7f0900dd;
        public static int hn_editext_longitude = 0x7f0900de;
        public static int hn_image_view = 0x7f0900df;
        public static int hn_rcvListWifi = 0x7f0900e0;
        public static int hn_rd_picked = 0x7f0900e1;
        public static int hn_recyleview_listsave_location = 0x7f0900e2;
        public static int hn_rv_list_storages = 0x7f0900e3;
        public static int hn_textview_loading = 0x7f0900e4;
        public static int hn_textview_loading_warnning = 0x7f0900e5;
        public static int hn_tv_path = 0x7f0900e6;
        public static int hn_tv_title = 0x7f0900e7;
        public static int hnlibs_btnAddMoreLocation = 0x7f0900e8;
        public static int hnlibs_btnGetlocation = 0x7f0900e9;
        public static int htextview_changes = 0x7f0900ed;
        public static int imageViewIcon = 0x7f0900f5;
        public static int layout = 0x7f090100;
        public static int mnInstallOpenID = 0x7f09012f;
        public static int mn_clear = 0x7f090130;
        public static int mn_share = 0x7f090131;
        public static int progressBar = 0x7f09018c;
        public static int rcListFiles = 0x7f090191;
        public static int sw_autotheme = 0x7f0901ef;
        public static int sw_darktheme = 0x7f0901f0;
        public static int text = 0x7f090200;
        public static int textField = 0x7f090203;
        public static int textReleaseNote = 0x7f090204;
        public static int textView = 0x7f090209;
        public static int textView1 = 0x7f09020a;
        public static int textView11 = 0x7f09020b;
        public static int textView14 = 0x7f09020c;
        public static int textViewAddress = 0x7f09020d;
        public static int textViewDesc = 0x7f09020e;
        public static int textViewLabel = 0x7f09020f;
        public static int textViewShowMoreQuote = 0x7f090210;
        public static int text_number = 0x7f090214;
        public static int toolbar = 0x7f090220;
        public static int txtSize = 0x7f09022c;
        public static int txtdefpath = 0x7f09022d;
        public static int webview = 0x7f09023a;
    }

    public static final class layout {
        private layout() {
            // Hide the constructor.
        }

        public static int appbar = 0x7f0c0022;
        public static int appbar_back = 0x7f0c0023;
        public static int dialog_language_selector = 0x7f0c0034;
        public static int hchanges = 0x7f0c0036;
        public static int hn_activity_charactor_picker = 0x7f0c0037;
        public static int hn_activity_crash_viewer = 0x7f0c0038;
        public static int hn_add_custom_location = 0x7f0c0039;
        public static int hn_bt_devices = 0x7f0c003a;
        public static int hn_content_wifi_selector = 0x7f0c003b;
        public static int hn_dialog_download = 0x7f0c003c;
        public static int hn_dialog_facebook_login = 0x7f0c003d;
        public static int hn_dialog_getupdate = 0x7f0c003e;
        public static int hn_dialog_settings = 0x7f0c003f;
        public static int hn_file_selector = 0x7f0c0040;
        public static int hn_item_list_storage = 0x7f0c0041;
        public static int hn_item_location_view = 0x7f0c0042;
        public static int hn_item_one_input = 0x7f0c0043;
        public static int hn_item_one_input_password = 0x7f0c0044;
        public static int hn_lazy_backable_activity = 0x7f0c0045;
        public static int hn_lazy_cardview = 0x7f0c0046;
        public static int hn_lazy_content = 0x7f0c0047;
        public static int hn_lazy_item_bt_list = 0x7f0c0048;
        public static int hn_lazy_item_list = 0x7f0c0049;
        public static int hn_lazy_view1 = 0x7f0c004a;
        public static int hn_loading = 0x7f0c004b;
        public static int hn_location_picker_dialog = 0x7f0c004c;
        public static int hn_progress_bar = 0x7f0c004d;
        public static int hn_setting_templates = 0x7f0c004e;
        public static int hn_sheet_database_fail = 0x7f0c004f;
        public static int hn_storage_picker = 0x7f0c0050;
        public static int hn_toolbar = 0x7f0c0051;
        public static int hn_toolbar_padding = 0x7f0c0052;
        public static int hn_toolbar_transparent = 0x7f0c0053;
        public static int hn_web_activity = 0x7f0c0054;
        public static int hn_wifi_list = 0x7f0c0055;
        public static int hsiderbarbutton = 0x7f0c0056;
        public static int item_share_profit = 0x7f0c0058;
        public static int layout_dialog_number_picker = 0x7f0c0059;
        public static int layout_fab_small = 0x7f0c005a;
        public static int modal_select_app_icon = 0x7f0c006e;
    }

    public static final class menu {
        private menu() {
            // Hide the constructor.
        }

        public static int crash_report = 0x7f0e0000;
        public static int hn_social_setup = 0x7f0e0001;
    }

    public static final class mipmap {
        private mipmap() {
            // Hide the constructor.
        }

        public static int hn_ic_openid = 0x7f0f0000;
    }

    public static final class string {
        private string() {
            // Hide the constructor.
        }

        public static int an_error_when_running = 0x7f11001b;
        public static int beta_test_desc = 0x7f110022;
        public static int black_theme_des = 0x7f110023;
        public static int bluetooth_not_enable = 0x7f110024;
        public static int bluetooth_pair = 0x7f110025;
        public static int bssid = 0x7f11002c;
        public static int bug_reports = 0x7f11002d;
        public static int cancel = 0x7f11002f;
        public static int cat_update = 0x7f110030;
        public static int cat_update_sum = 0x7f110031;
        public static int change_default_storage_path = 0x7f110032;
        public static int clear = 0x7f110039;
        public static int close = 0x7f11003b;
        public static int conf_acra_report = 0x7f11003c;
        public static int conf_core_lang = 0x7f11003d;
        public static int conf_core_open_system_select = 0x7f11003e;
        public static int conf_core_screen_lang = 0x7f11003f;
        public static int contact_us = 0x7f110041;
        public static int core_english = 0x7f110047;
        public static int core_follow_system = 0x7f110048;
        public static int core_vietnamese = 0x7f110049;
        public static int daynigh_desc = 0x7f11004e;
        public static int featiure_update = 0x7f110060;
        public static int from_android_7_0_and_notice = 0x7f110068;
        public static int get_update = 0x7f110069;
        public static int hconf_acra = 0x7f11006b;
        public static int help = 0x7f11006c;
        public static int hn_about = 0x7f11006e;
        public static int hn_about_app = 0x7f11006f;
        public static int hn_about_sum = 0x7f110070;
        public static int hn_acra = 0x7f110071;
        public static int hn_add = 0x7f110072;
        public static int hn_address = 0x7f110073;
        public static int hn_alpha = 0x7f110074;
        public static int hn_alpha_sum = 0x7f110075;
        public static int hn_alphawarn = 0x7f110076;
        public static int hn_anage_your_places = 0x7f110077;
        public static int hn_another_setting = 0x7f110078;
        public static int hn_author = 0x7f110079;
        public static int hn_author_sum = 0x7f11007a;
        public static int hn_beta = 0x7f11007b;
        public static int hn_beta_check = 0x7f11007c;
        public static int hn_beta_sum = 0x7f11007d;
        public static int hn_bug_handle = 0x7f11007e;
        public static int hn_changes = 0x7f11007f;
        public static int hn_changes_sum = 0x7f110080;
        public static int hn_close = 0x7f110081;
        public static int hn_download = 0x7f110082;
        public static int hn_download_failed = 0x7f110083;
        public static int hn_download_file = 0x7f110084;
        public static int hn_feedback = 0x7f110085;
        public static int hn_feedback_email = 0x7f110086;
        public static int hn_feedback_email_sum = 0x7f110087;
        public static int hn_feedback_mess = 0x7f110088;
        public static int hn_feedback_mess_sum = 0x7f110089;
        public static int hn_feedback_tmess = 0x7f11008a;
        public static int hn_get_loc = 0x7f11008b;
        public static int hn_get_openid_apps = 0x7f11008c;
        public static int hn_handle_bug = 0x7f11008d;
        public static int hn_handle_bug_sum = 0x7f11008e;
        public static int hn_in_update = 0x7f11008f;
        public static int hn_in_update_sum = 0x7f110090;
        public static int hn_install = 0x7f110091;
        public static int hn_install_desc = 0x7f110092;
        public static int hn_intenal_storage = 0x7f110093;
        public static int hn_label = 0x7f110094;
        public static int hn_loading = 0x7f110095;
        public static int hn_manage_your_places = 0x7f110096;
        public static int hn_may_be_your_sdcard_broken_or_removed_from_phone_insert_it_or_reboot_and_reopen_app = 0x7f110097;
        public static int hn_move_file = 0x7f110098;
        public static int hn_other_setting = 0x7f110099;
        public static int hn_release_sum = 0x7f11009a;
        public static int hn_reset_settings_and_data = 0x7f11009b;
        public static int hn_save = 0x7f11009c;
        public static int hn_select_a_file = 0x7f11009d;
        public static int hn_select_location = 0x7f11009e;
        public static int hn_storage = 0x7f11009f;
        public static int hn_storage_sum = 0x7f1100a0;
        public static int hn_unable_read_last_sdcard_data_what_do_you_want = 0x7f1100a1;
        public static int hn_update_beta_version = 0x7f1100a2;
        public static int hn_version = 0x7f1100a3;
        public static int hnlib_unable_get_loc = 0x7f1100a4;
        public static int hnlibs_no_facebook = 0x7f1100a5;
        public static int hnlibs_tap_open_gps = 0x7f1100a6;
        public static int hnlibs_use_current_location = 0x7f1100a7;
        public static int hnresume = 0x7f1100a8;
        public static int ignore_this_update = 0x7f1100aa;
        public static int install_new_update = 0x7f1100ac;
        public static int install_openid_apps = 0x7f1100ad;
        public static int joint_beta_testing_program = 0x7f1100af;
        public static int language_sum = 0x7f1100b0;
        public static int languages = 0x7f1100b1;
        public static int lorem_ipsum = 0x7f1100b5;
        public static int more_setting = 0x7f1100ea;
        public static int new_beta = 0x7f11012b;
        public static int new_update_avaiable = 0x7f11012e;
        public static int ok = 0x7f110132;
        public static int open = 0x7f110133;
        public static int privacy = 0x7f110148;
        public static int release = 0x7f11014b;
        public static int select_app_icon = 0x7f110154;
        public static int select_app_language = 0x7f110155;
        public static int select_default_storage_location = 0x7f110156;
        public static int send_bug_report_direct_to_developer = 0x7f110158;
        public static int ssid = 0x7f110160;
        public static int submit_crash = 0x7f110163;
        public static int this_is_default_path_for_backup_storage_data_and_another_cache_data = 0x7f11016b;
        public static int update = 0x7f11016f;
        public static int update_avaiable = 0x7f110170;
        public static int update_beta = 0x7f110171;
        public static int use_black_theme = 0x7f110172;
        public static int use_day_night_theme = 0x7f110173;
        public static int view_crash = 0x7f110178;
        public static int view_crash_sum = 0x7f110179;
        public static int with_android_4_3_and_lower_sd_cards_are_not_recommended = 0x7f110181;
        public static int yes = 0x7f110184;
    }

    public static final class style {
        private style() {
            // Hide the constructor.
        }

        public static int DefaultTheme = 0x7f12011d;
        public static int Dialog = 0x7f12011e;
        public static int HDark = 0x7f12011f;
        public static int HFTheme = 0x7f120120;
        public static int HNTheme = 0x7f120121;
        public static int HNTheme_Base = 0x7f120122;
        public static int HNTheme_Dark = 0x7f120123;
        public static int HNTheme_Dark_Base = 0x7f120124;
        public static int HNTheme_Dialog = 0x7f120125;
        public static int HNTheme_DialogMin_NoActionBar = 0x7f120127;
        public static int HNTheme_Dialog_NoActionBar = 0x7f120126;
        public static int InfinityTheme = 0x7f120128;
        public static int TrueBlack = 0x7f120304;
        public static int hnborderlessButtonStyle = 0x7f12047c;
        public static int selectableItemBackground = 0x7f12047d;
    }

    public static final class styleable {
        private styleable() {
            // Hide the constructor.
        }

        public static int[] HSiderBarButton = {
                0x7f0403df, 0x7f040434
        };
        public static int HSiderBarButton_src = 0;
        public static int HSiderBarButton_text = 1;
    }

    public static final class xml {
        private xml() {
            // Hide the constructor.
        }

        public static int file_path = 0x7f140000;
        public static int hn_build_changes = 0x7f140001;
        public static int hn_configure_about = 0x7f140002;
        public static int hn_configure_update = 0x7f140003;
        public static int setting_core_bug_report = 0x7f140005;
        public static int setting_core_classic_languages = 0x7f140006;
        public static int setting_core_languages = 0x7f140007;
    }
}
