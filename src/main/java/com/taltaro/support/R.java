package com.taltaro.support;

public final class R {
    private R() {
    }

    public static final class color {
        public static int zr_accent = 0x7f050064;
        public static int zr_background = 0x7f050065;
        public static int zr_error = 0x7f050066;
        public static int zr_launcher_bg = 0x7f050067;
        public static int zr_muted = 0x7f050068;
        public static int zr_text = 0x7f050069;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070072;
        public static int ic_support_shortcut = 0x7f070073;

        private drawable() {
        }
    }

    public static final class id {
        public static int code = 0x7f080049;
        public static int content = 0x7f08004b;
        public static int copy = 0x7f08004d;
        public static int end = 0x7f080057;
        public static int intro = 0x7f080066;
        public static int qr = 0x7f08007b;
        public static int quick_access = 0x7f08007c;
        public static int retry = 0x7f08007e;
        public static int root = 0x7f080081;
        public static int secret = 0x7f080090;
        public static int session = 0x7f080092;
        public static int share = 0x7f080093;
        public static int start = 0x7f08009f;
        public static int status = 0x7f0800a0;
        public static int title = 0x7f0800b6;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int code_label = 0x7f0e0024;
        public static int copied = 0x7f0e0037;
        public static int copy_secret = 0x7f0e0038;
        public static int end = 0x7f0e0039;
        public static int end_confirm_stay = 0x7f0e003a;
        public static int end_confirm_text = 0x7f0e003b;
        public static int end_confirm_title = 0x7f0e003c;
        public static int ended = 0x7f0e003d;
        public static int error_prefix = 0x7f0e003e;
        public static int expired = 0x7f0e003f;
        public static int intro_text = 0x7f0e0040;
        public static int intro_title = 0x7f0e0041;
        public static int qr_description = 0x7f0e0043;
        public static int remote_accessibility_description = 0x7f0e0044;
        public static int retry = 0x7f0e0045;
        public static int secret_label = 0x7f0e0047;
        public static int session_hint = 0x7f0e0048;
        public static int share_link = 0x7f0e0049;
        public static int share_title = 0x7f0e004a;
        public static int start = 0x7f0e004b;
        public static int starting = 0x7f0e004c;
        public static int waiting = 0x7f0e004e;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TaltaroSupport = 0x7f0f010a;
        public static int TaltaroButton = 0x7f0f015f;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;
        public static int remote_accessibility = 0x7f110002;

        private xml() {
        }
    }
}
