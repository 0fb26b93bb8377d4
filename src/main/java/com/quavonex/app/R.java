package com.quavonex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int main_color = 2131034651;
        public static int secondary_color = 2131034883;
        public static int splash_bg = 2131034888;
        public static int statusBar_Color = 2131034889;
        public static int white = 2131034898;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2131165356;
        public static int no_internet = 2131165417;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_retry = 2131230820;
        public static int no_internet_description = 2131231039;
        public static int no_internet_image = 2131231040;
        public static int no_internet_layout = 2131231041;
        public static int no_internet_title = 2131231042;
        public static int progressBar = 2131231084;
        public static int splash_background = 2131231138;
        public static int splash_footer_image = 2131231139;
        public static int splash_footer_text = 2131231140;
        public static int splash_logo = 2131231141;
        public static int splash_text = 2131231142;
        public static int swipe_refresh_layout = 2131231164;
        public static int webview = 2131231225;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int host_url = 2131755085;
        public static int no_internet_description = 2131755188;
        public static int no_internet_title = 2131755189;
        public static int project_id = 2131755195;
        public static int splash_text = 2131755202;
        public static int website_url = 2131755204;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WooApp = 2131821169;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
