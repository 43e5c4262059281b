package net.altaria.mousa;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background  = 2131165280;
        public static int ic_launcher_foreground  = 2131165281;
        public static int splash         = 2131165297;
        public static int widget_bg      = 2131165301;
        private drawable() {}
    }

    public static final class id {
        public static int w_label = 2131230914;
        public static int w_name  = 2131230915;
        public static int w_time  = 2131230916;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_prayer = 2131427373;
        private layout() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int widget_prayer_info = 2131820547;
        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        private color() {}
    }

    public static final class raw {
        public static int adhan_default = 2131558400;
        public static int adhan_fajr = 2131558401;
        public static int adhan_makkah = 2131558402;
        public static int dhikr1 = 2131558403;
        public static int dhikr10 = 2131558404;
        public static int dhikr11 = 2131558405;
        public static int dhikr12 = 2131558406;
        public static int dhikr13 = 2131558407;
        public static int dhikr14 = 2131558408;
        public static int dhikr15 = 2131558409;
        public static int dhikr16 = 2131558410;
        public static int dhikr17 = 2131558411;
        public static int dhikr18 = 2131558412;
        public static int dhikr2 = 2131558413;
        public static int dhikr3 = 2131558414;
        public static int dhikr4 = 2131558415;
        public static int dhikr5 = 2131558416;
        public static int dhikr6 = 2131558417;
        public static int dhikr7 = 2131558418;
        public static int dhikr8 = 2131558419;
        public static int dhikr9 = 2131558420;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int package_name = 2131623975;
        public static int custom_url_scheme = 2131623973;
        public static int title_activity_main = 2131623978;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }
}
