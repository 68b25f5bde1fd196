package com.yourcompany.beautyservice;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099681;
        public static int purple_200 = 2131100433;
        public static int purple_500 = 2131100434;
        public static int purple_700 = 2131100435;
        public static int teal_200 = 2131100448;
        public static int teal_700 = 2131100449;
        public static int white = 2131100454;

        private color() {}
    }

    public static final class drawable {
        public static int ic_burger = 2131230976;
        public static int ic_channels = 2131230996;
        public static int ic_launcher_background = 2131231000;
        public static int ic_launcher_foreground = 2131231001;
        public static int ic_narrow_screen = 2131231009;
        public static int ic_next = 2131231010;
        public static int ic_pause = 2131231011;
        public static int ic_pip = 2131231012;
        public static int ic_play = 2131231013;
        public static int ic_playing_channel = 2131231014;
        public static int ic_prev = 2131231015;
        public static int ic_wide_screen = 2131231017;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_adaptive_back = 2131689473;
        public static int ic_launcher_adaptive_fore = 2131689474;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int channels_button = 2131886129;
        public static int channels_list_title = 2131886130;
        public static int facebook_app_id = 2131886251;
        public static int facebook_client_token = 2131886252;
        public static int gcm_defaultSenderId = 2131886253;
        public static int google_api_key = 2131886254;
        public static int google_app_id = 2131886255;
        public static int google_crash_reporting_api_key = 2131886256;
        public static int google_storage_bucket = 2131886257;
        public static int project_id = 2131886379;

        private string() {}
    }

    public static final class style {
        public static int Theme_ComposeForTV = 2131952201;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132082689;
        public static int provider_paths = 2132082690;

        private xml() {}
    }
}
