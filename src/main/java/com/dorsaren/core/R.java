package com.dorsaren.core;

public final class R {
    private R() {}

    public static final class color {
        public static int item_default = 2131099763;
        public static int item_focused = 2131099764;
        public static int item_selected = 2131099765;
        public static int progress_default = 2131100431;
        public static int progress_selected = 2131100432;

        private color() {}
    }

    public static final class drawable {
        public static int ic_channel_1 = 2131230983;
        public static int ic_channel_5 = 2131230984;
        public static int ic_channel_ctc = 2131230985;
        public static int ic_channel_d = 2131230986;
        public static int ic_channel_match = 2131230987;
        public static int ic_channel_mir = 2131230988;
        public static int ic_channel_otr = 2131230989;
        public static int ic_channel_pyatnica = 2131230990;
        public static int ic_channel_rentv = 2131230991;
        public static int ic_channel_rossia_1 = 2131230992;
        public static int ic_channel_spas = 2131230993;
        public static int ic_channel_tv3 = 2131230994;
        public static int ic_channel_tvc = 2131230995;

        private drawable() {}
    }
}
