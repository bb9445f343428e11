package local.wuwei.app;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int error_box = 2131230802;
        public static int error_detail = 2131230803;
        public static int error_retry = 2131230804;
        public static int error_title = 2131230805;
        public static int fullscreen_container = 2131230810;
        public static int progress = 2131230837;
        public static int root = 2131230844;
        public static int web = 2131230905;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int ch_messages = 2131623972;
        public static int ch_messages_desc = 2131623973;
        public static int ch_service = 2131623974;
        public static int ch_service_desc = 2131623975;
        public static int chooser_title = 2131623976;
        public static int dl_failed = 2131623977;
        public static int dl_saved = 2131623978;
        public static int dl_started = 2131623979;
        public static int err_retry = 2131623980;
        public static int err_title = 2131623981;
        public static int me = 2131623982;
        public static int msg_audio = 2131623983;
        public static int msg_file = 2131623984;
        public static int msg_image = 2131623985;
        public static int msg_new = 2131623986;
        public static int perm_needed = 2131623987;
        public static int perm_notif_needed = 2131623988;
        public static int svc_text = 2131623991;
        public static int svc_title = 2131623992;
    }

    public static final class raw {
        private raw() {
        }

        public static int mkcert_rootca = 2131558400;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_provider_paths = 2131820544;
        public static int network_security_config = 2131820545;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034165;
        public static int wuwei_bg = 2131034202;
        public static int wuwei_bg_dark = 2131034203;
        public static int wuwei_theme = 2131034204;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_wuwei = 2131165277;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Wuwei = 2131689738;
    }
}
