package com.evrodex.installer;

/**
 * Resource IDs used by this app.
 */
public final class R {

    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int row_part      = 0x7f030001;
    }

    public static final class id {
        public static final int btn_pick      = 0x7f020001;
        public static final int btn_install   = 0x7f020000;
        public static final int tv_file       = 0x7f020004;
        public static final int tv_summary    = 0x7f020008;
        public static final int list_parts    = 0x7f020003;
        public static final int tv_status     = 0x7f020007;
        public static final int cb_part       = 0x7f020002;
        public static final int tv_part_name  = 0x7f020006;
        public static final int tv_part_detail= 0x7f020005;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class color {
        public static final int navy         = 0x7f010003;
        public static final int accent_blue  = 0x7f010000;
        public static final int accent_teal  = 0x7f010002;
        public static final int accent_green = 0x7f010001;
        public static final int page_bg      = 0x7f010004;
        public static final int text_dark    = 0x7f010006;
        public static final int text_muted   = 0x7f010007;
        public static final int row_bg       = 0x7f010005;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }
}
