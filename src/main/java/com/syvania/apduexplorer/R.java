package com.syvania.apduexplorer;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}
        public static int vsim_launcher_foreground = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int debug_network_security = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class color {
        private color() {}
        public static int vsim_launcher_background = 0x7f010000;
    }

}
