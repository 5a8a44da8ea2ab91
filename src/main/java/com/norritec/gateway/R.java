package com.norritec.gateway;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130771968;
    }

    public static final class drawable {
        private drawable() {}

        public static int flag_id = 2130837504;
        public static int tv_banner = 2130837505;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;
        public static int ic_launcher_round = 2130903042;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 2130968576;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131034112;
    }

    public static final class style {
        private style() {}

        public static int Theme_Gateway = 2131099648;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 2131165184;
        public static int network_security_config = 2131165185;
    }
}
