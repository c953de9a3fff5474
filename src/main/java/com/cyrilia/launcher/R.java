package com.cyrilia.launcher;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int startup_window_background = 0x7f010001;
        public static final int ic_launcher = 0x7f010000;

        private drawable() {
        }
    }

    public static final class string {
        public static final int launcher_title = 0x7f020009;
        public static final int launcher_subtitle = 0x7f020008;
        public static final int button_install_main = 0x7f020001;
        public static final int button_open_system_home = 0x7f020004;
        public static final int status_ready = 0x7f020022;
        public static final int status_missing = 0x7f02001d;
        public static final int status_starting = 0x7f020025;
        public static final int status_opening_installer = 0x7f020021;
        public static final int status_install_permission_failed = 0x7f02001b;
        public static final int status_system_home_ready = 0x7f020027;
        public static final int launcher_settings_title = 0x7f020007;
        public static final int launcher_settings_subtitle = 0x7f020006;
        public static final int button_open_main = 0x7f020003;
        public static final int button_set_launcher = 0x7f020005;
        public static final int status_setup_launcher = 0x7f020024;
        public static final int status_no_launcher_settings = 0x7f02001e;
        public static final int status_open_home_settings_failed = 0x7f02001f;
        public static final int status_open_main_failed = 0x7f020020;
        public static final int button_downloading = 0x7f020000;
        public static final int button_installing = 0x7f020002;
        public static final int status_download_starting = 0x7f020012;
        public static final int status_download_progress = 0x7f02000f;
        public static final int status_download_progress_unknown = 0x7f020010;
        public static final int status_download_complete = 0x7f02000a;
        public static final int status_download_invalid = 0x7f02000c;
        public static final int status_install_not_completed = 0x7f020018;
        public static final int status_release_info_failed = 0x7f020023;
        public static final int status_download_failed = 0x7f02000b;
        public static final int status_suppressed = 0x7f020026;
        public static final int status_installer_missing = 0x7f02001c;
        public static final int status_install_permission = 0x7f020019;
        public static final int status_download_unsafe_redirect = 0x7f020014;
        public static final int status_download_save_failed = 0x7f020011;
        public static final int status_download_wrong_app = 0x7f020015;
        public static final int status_download_wrong_version = 0x7f020017;
        public static final int status_download_wrong_signature = 0x7f020016;
        public static final int status_download_no_space = 0x7f02000e;
        public static final int status_install_permission_denied = 0x7f02001a;
        public static final int status_download_storage_failed = 0x7f020013;
        public static final int status_download_missing = 0x7f02000d;

        private string() {
        }
    }

    public static final class style {
        public static final int LauncherTheme = 0x7f030001;
        public static final int LauncherStartupTheme = 0x7f030000;

        private style() {
        }
    }
}
