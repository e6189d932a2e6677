package com.bratafen.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
    }

    public static final class drawable {
        private drawable() {}
        public static int bratafen_logo = 0x7f060000;
        public static int ic_attach = 0x7f060001;
        public static int ic_back = 0x7f060002;
        public static int ic_call_audio = 0x7f060003;
        public static int ic_call_end = 0x7f060004;
        public static int ic_call_video = 0x7f060005;
        public static int ic_camera = 0x7f060006;
        public static int ic_camera_switch = 0x7f060007;
        public static int ic_delete = 0x7f060008;
        public static int ic_earpiece = 0x7f060009;
        public static int ic_lock = 0x7f06000a;
        public static int ic_mic = 0x7f06000b;
        public static int ic_mic_off = 0x7f06000c;
        public static int ic_minimize = 0x7f06000d;
        public static int ic_more_vertical = 0x7f06000e;
        public static int ic_nav_calls = 0x7f06000f;
        public static int ic_nav_chats = 0x7f060010;
        public static int ic_nav_groups = 0x7f060011;
        public static int ic_nav_tools = 0x7f060012;
        public static int ic_nav_updates = 0x7f060013;
        public static int ic_play = 0x7f060014;
        public static int ic_send = 0x7f060015;
        public static int ic_share = 0x7f060016;
        public static int ic_speaker = 0x7f060017;
        public static int ic_stat = 0x7f060018;
        public static int ic_stop = 0x7f060019;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f050000;
    }
}
