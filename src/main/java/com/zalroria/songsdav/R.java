package com.zalroria.songsdav;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_folder_picker = 2131492892;
        public static int activity_login = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_playlist = 2131492895;
        public static int activity_profile = 2131492896;
        public static int activity_settings = 2131492897;
        public static int row_playlist = 2131493029;
        public static int row_song = 2131493030;

        private layout() {
        }
    }

    public static final class id {
        public static int customOverflowButtonId = 2131296393;
        public static int folder_picker_empty = 2131296452;
        public static int folder_picker_list = 2131296453;
        public static int folder_picker_path = 2131296454;
        public static int folder_picker_select = 2131296455;
        public static int folder_picker_toolbar = 2131296456;
        public static int folder_picker_up = 2131296457;
        public static int fragment_other_settings = 2131296460;
        public static int loading = 2131296521;
        public static int login_continue = 2131296523;
        public static int login_email = 2131296524;
        public static int login_password = 2131296525;
        public static int login_pin = 2131296526;
        public static int login_resend = 2131296527;
        public static int login_status = 2131296528;
        public static int login_toolbar = 2131296529;
        public static int nav_account = 2131296593;
        public static int nav_help = 2131296594;
        public static int nav_information = 2131296595;
        public static int nav_language = 2131296596;
        public static int nav_settings = 2131296597;
        public static int nav_sync = 2131296598;
        public static int nav_update = 2131296599;
        public static int playlist_count = 2131296631;
        public static int playlist_delete = 2131296632;
        public static int playlist_fix = 2131296633;
        public static int playlist_list = 2131296634;
        public static int playlist_open = 2131296635;
        public static int playlist_status = 2131296636;
        public static int playlist_title = 2131296637;
        public static int playlist_toolbar = 2131296638;
        public static int profile_device = 2131296646;
        public static int profile_email = 2131296647;
        public static int profile_logout = 2131296648;
        public static int profile_password = 2131296649;
        public static int profile_status = 2131296650;
        public static int profile_toolbar = 2131296651;
        public static int settings_toolbar = 2131296709;
        public static int song_actions = 2131296721;
        public static int song_artist = 2131296722;
        public static int song_list = 2131296723;
        public static int song_title = 2131296724;
        public static int status = 2131296746;
        public static int toolbar = 2131296800;

        private id() {
        }
    }

    public static final class drawable {
        public static int activity_window_background = 2131230839;
        public static int card_background = 2131230851;
        public static int help_facebook = 2131230857;
        public static int help_reddit = 2131230858;
        public static int ic_favorite = 2131230879;
        public static int ic_favorite_border = 2131230880;
        public static int ic_launcher_foreground = 2131230887;
        public static int lunar_icon = 2131230903;
        public static int outline_archive = 2131230975;
        public static int outline_back = 2131230976;
        public static int outline_content_copy = 2131230977;
        public static int outline_delete = 2131230978;
        public static int outline_favorite = 2131230979;
        public static int outline_feature_search = 2131230980;
        public static int outline_file_open = 2131230981;
        public static int outline_home_storage = 2131230982;
        public static int outline_upgrade_icon = 2131230983;
        public static int sharp_favorite = 2131230985;
        public static int sharp_favorite_border = 2131230986;
        public static int widget_background = 2131230990;

        private drawable() {
        }
    }

    public static final class color {
        public static int card_background = 2131099689;
        public static int ic_launcher_background = 2131099748;
        public static int window_background = 2131100397;

        private color() {
        }
    }

    public static final class array {
        public static int playlist_format_entries = 2130903042;
        public static int playlist_format_values = 2130903043;

        private array() {
        }
    }

    public static final class menu {
        public static int navigation_menu = 2131623938;

        private menu() {
        }
    }

    public static final class style {
        public static int Theme_App = 2131886638;
        public static int customOverflowButtonStyle = 2131887227;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 2132017156;
        public static int settings_preferences = 2132017160;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;
        public static int app_version = 2131820574;
        public static int archive_song = 2131820576;
        public static int back = 2131820577;
        public static int build_date = 2131820590;
        public static int change_password = 2131820595;
        public static int choose_folder = 2131820599;
        public static int choose_folders_hint = 2131820600;
        public static int connection_failed = 2131820608;
        public static int continue_label = 2131820610;
        public static int copied = 2131820611;
        public static int copied_to_clipboard = 2131820612;
        public static int copy_song = 2131820614;
        public static int create_password = 2131820618;
        public static int current_password = 2131820619;
        public static int current_password_required = 2131820620;
        public static int day_label = 2131820621;
        public static int delete_playlist_message = 2131820623;
        public static int delete_playlist_title = 2131820624;
        public static int delete_song = 2131820625;
        public static int developed_by = 2131820626;
        public static int device_name = 2131820627;
        public static int email = 2131820628;
        public static int email_subject = 2131820629;
        public static int enter_pin = 2131820630;
        public static int enter_valid_email = 2131820631;
        public static int facebook_group = 2131820638;
        public static int favorite = 2131820639;
        public static int fix_failed = 2131820641;
        public static int fix_playlist = 2131820642;
        public static int fixed_playlist = 2131820643;
        public static int fixing_playlist = 2131820644;
        public static int folder_unavailable = 2131820645;
        public static int folder_up = 2131820646;
        public static int follow_page = 2131820647;
        public static int gregorian_calendar = 2131820650;
        public static int help = 2131820652;
        public static int information = 2131820715;
        public static int load_failed = 2131820722;
        public static int login_failed = 2131820723;
        public static int login_title = 2131820724;
        public static int lunar_calendar = 2131820726;
        public static int lunar_date_out_of_range = 2131820727;
        public static int lunar_day_month = 2131820728;
        public static int lunar_leap_month = 2131820729;
        public static int lunar_year_format = 2131820730;
        public static int menu_help = 2131820768;
        public static int menu_information = 2131820769;
        public static int menu_language = 2131820770;
        public static int menu_settings = 2131820771;
        public static int messenger_copy = 2131820772;
        public static int month_calendar_next = 2131820773;
        public static int month_calendar_previous = 2131820774;
        public static int month_calendar_title = 2131820775;
        public static int month_label = 2131820776;
        public static int moon_phase = 2131820777;
        public static int msg_acra_comment_prompt = 2131820779;
        public static int music_library = 2131820842;
        public static int new_password = 2131820844;
        public static int new_update = 2131820845;
        public static int no_subfolders = 2131820847;
        public static int not_selected = 2131820848;
        public static int open_failed = 2131820852;
        public static int open_playlist = 2131820853;
        public static int password_length = 2131820854;
        public static int password_or_pin_hint = 2131820855;
        public static int password_save_failed = 2131820856;
        public static int password_saved = 2131820857;
        public static int pin_failed = 2131820863;
        public static int pin_hint = 2131820864;
        public static int pin_resent = 2131820865;
        public static int pin_send_failed = 2131820866;
        public static int pin_sent = 2131820867;
        public static int playlist_count = 2131820868;
        public static int playlist_not_found = 2131820869;
        public static int playlists_folder = 2131820870;
        public static int profile = 2131820873;
        public static int protected_playlist = 2131820874;
        public static int resend_pin = 2131820876;
        public static int save = 2131820877;
        public static int saving_password = 2131820878;
        public static int search_song = 2131820880;
        public static int select_this_folder = 2131820887;
        public static int session_expired = 2131820889;
        public static int settings_about = 2131820890;
        public static int settings_version = 2131820891;
        public static int settings_widget = 2131820892;
        public static int sign_in = 2131820895;
        public static int storage_permission_required = 2131820898;
        public static int sync_action = 2131820901;
        public static int sync_failed = 2131820902;
        public static int syncing = 2131820903;
        public static int telegram_copy = 2131820904;
        public static int tet_countdown_days = 2131820905;
        public static int tet_countdown_title = 2131820906;
        public static int track_count = 2131820908;
        public static int unfavorite = 2131820909;
        public static int unknown = 2131820910;
        public static int update = 2131820911;
        public static int use_theme_white = 2131820916;
        public static int use_theme_white_instead_auto_day_night = 2131820917;
        public static int widget_alarm_permission_summary = 2131820922;
        public static int widget_gregorian_date = 2131820923;
        public static int widget_lunar_day = 2131820924;
        public static int widget_nightly_refresh = 2131820925;
        public static int widget_refresh_summary = 2131820926;
        public static int widget_show_solar_date = 2131820927;
        public static int widget_solar_date_summary = 2131820928;
        public static int year_format = 2131820930;
        public static int year_label = 2131820931;

        private string() {
        }
    }
}
