package com.qualarel;

public final class R {

    public static final class attr {
        public static final int adSize = 0x7f030022;
        public static final int adSizes = 0x7f030023;
        public static final int adUnitId = 0x7f030024;
    }

    public static final class drawable {
        public static final int fblike = 0x7f07007e;
        public static final int image_loading = 0x7f070089;
    }

    public static final class id {
        public static final int auto = 0x7f080024;
        public static final int button = 0x7f08002f;
        public static final int center = 0x7f080033;
        public static final int none = 0x7f08009d;
        public static final int normal = 0x7f08009e;
        public static final int radio = 0x7f0800af;
        public static final int standard = 0x7f0800e0;
        public static final int text = 0x7f0800e7;
        public static final int text2 = 0x7f0800e8;
        public static final int wrap_content = 0x7f08010d;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f090007;
    }

    public static final class string {
        public static final int app_name = 0x7f0c0023;
        public static final int common_google_play_services_unknown_issue = 0x7f0c0045;
        public static final int s1 = 0x7f0c0055;
        public static final int s2 = 0x7f0c0056;
        public static final int s3 = 0x7f0c0057;
        public static final int s4 = 0x7f0c0058;
        public static final int s5 = 0x7f0c0059;
        public static final int s6 = 0x7f0c005a;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0d0132;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f030022, 0x7f030023, 0x7f030024 };
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
    }
}
