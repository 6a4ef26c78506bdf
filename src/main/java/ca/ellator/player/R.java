package ca.ellator.player;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 2131165263;
        public static int ic_launcher_background = 2131165280;
        public static int splash = 2131165295;
        public static int splash_icon = 2131165296;
        public static int tv_banner = 2131165300;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int home_override_description = 2131558437;
        public static int package_name = 2131558439;
        public static int title_activity_main = 2131558442;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_home_override = 2131755008;
        public static int config = 2131755009;
        public static int device_admin = 2131755010;
        public static int file_paths = 2131755011;
        private xml() {}
    }
}
