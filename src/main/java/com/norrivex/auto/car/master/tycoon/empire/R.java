package com.norrivex.auto.car.master.tycoon.empire;

public final class R {
    private R() {}

    public static final class color {
        public static int staticSplashScreenBackgroundColor = 2131099860;

        private color() {}
    }

    public static final class drawable {
        public static int icon_large = 2131231022;
        public static int icon_small = 2131231023;

        private drawable() {}
    }

    public static final class id {
        public static int unitySurfaceView = 2131362333;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_monochrome = 2131689475;

        private mipmap() {}
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131886081;
        public static int FreeformWindowOrientation_portrait = 2131886082;
        public static int FreeformWindowSize_maximize = 2131886083;
        public static int FreeformWindowSize_phone = 2131886084;
        public static int FreeformWindowSize_tablet = 2131886085;
        public static int app_name = 2131886168;
        public static int default_web_client_id = 2131886225;
        public static int facebook_app_id = 2131886253;
        public static int facebook_client_token = 2131886254;
        public static int game_view_content_description = 2131886262;
        public static int gcm_defaultSenderId = 2131886263;
        public static int google_api_key = 2131886264;
        public static int google_app_id = 2131886265;
        public static int google_crash_reporting_api_key = 2131886266;
        public static int google_storage_bucket = 2131886267;
        public static int project_id = 2131886315;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 2131951812;
        public static int UnityThemeSelector = 2131951953;
        public static int UnityThemeSelector_Translucent = 2131951954;

        private style() {}
    }
}
