package com.android.googleinstaller;

public final class R {
    public static final class drawable {
        public static final int dialog_bg=0x7f020000;
        public static final int download_btn_bg=0x7f020001;
        public static final int download_cancle_btn_bg=0x7f020002;
        public static final int ic_launcher_background=0x7f020003;
        public static final int logo=0x7f020004;
        public static final int shape_blue_progressbar1=0x7f020005;
    }
    public static final class mipmap {
        public static final int gg_log=0x7f050000;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int dialog_layout=0x7f040001;
        public static final int google_install_dialog_layout=0x7f040002;
    }
    public static final class id {
        public static final int cancel=0x7f030000;
        public static final int cancel_install_btn=0x7f030001;
        public static final int dialog_desc=0x7f030002;
        public static final int download_status_desc=0x7f030003;
        public static final int install_btn=0x7f030004;
        public static final int install_layout=0x7f030005;
        public static final int installing_layout=0x7f030006;
        public static final int no_install_btn=0x7f030007;
        public static final int progressBar=0x7f030008;
        public static final int progress_desc=0x7f030009;
        public static final int progress_layout=0x7f03000a;
        public static final int progress_tv=0x7f03000b;
        public static final int reboot=0x7f03000c;
        public static final int startInstall=0x7f03000d;
        public static final int title_tv=0x7f03000e;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int dialog_clear_install_text=0x7f060001;
        public static final int dialog_google_install_hint=0x7f060002;
        public static final int dialog_google_kit_hint=0x7f060003;
        public static final int dialog_install_text=0x7f060004;
        public static final int dialog_no_install_text=0x7f060005;
        public static final int dialog_progress_zero_text=0x7f060006;
        public static final int dialog_title_hint=0x7f060007;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
        public static final int dialog=0x7f070001;
    }
    public static final class color {
        public static final int blue=0x7f010000;
        public static final int colorAccent=0x7f010001;
        public static final int colorPrimary=0x7f010002;
        public static final int colorPrimaryDark=0x7f010003;
        public static final int gray=0x7f010004;
    }
}
