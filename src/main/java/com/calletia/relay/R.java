package com.calletia.relay;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        public static int ic_stat_bell = 0x7f010003;
        public static int ic_ui_alert = 0x7f010004;
        public static int ic_ui_assistant = 0x7f010005;
        public static int ic_ui_battery = 0x7f010006;
        public static int ic_ui_call = 0x7f010007;
        public static int ic_ui_campaign = 0x7f010008;
        public static int ic_ui_check = 0x7f010009;
        public static int ic_ui_chevron = 0x7f01000a;
        public static int ic_ui_dot = 0x7f01000b;
        public static int ic_ui_in = 0x7f01000c;
        public static int ic_ui_lock = 0x7f01000d;
        public static int ic_ui_out = 0x7f01000e;
        public static int ic_ui_play = 0x7f01000f;
        public static int ic_ui_relay = 0x7f010010;
        public static int ic_ui_send = 0x7f010011;
        public static int ic_ui_settings = 0x7f010012;
        public static int ic_ui_skip = 0x7f010013;
        public static int ic_ui_stop = 0x7f010014;
        public static int ic_ui_x = 0x7f010015;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {
        }
    }
}
