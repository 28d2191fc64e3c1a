package com.sydazo.broid;

public final class R {
    public static final class color {
        public static final int blue=0x7f060000;
    }
    public static final class drawable {
        public static final int blue_button=0x7f020006;
        public static final int blue_button_normal=0x7f020007;
        public static final int blue_button_pressed=0x7f020008;
        public static final int myprogress_style=0x7f020026;
        public static final int qrcode_bg=0x7f020031;
        public static final int update=0x7f020077;
        public static final int update2=0x7f020078;
    }
    public static final class id {
        public static final int bottom_btn=0x7f0900bd;
        public static final int button_flipper=0x7f0900bc;
        public static final int content=0x7f090018;
        public static final int download_bottom_btn=0x7f0900c0;
        public static final int download_percent=0x7f0900ba;
        public static final int line=0x7f090052;
        public static final int no=0x7f0900bf;
        public static final int progress=0x7f0900bb;
        public static final int redownload=0x7f0900c3;
        public static final int start=0x7f0900c2;
        public static final int stop=0x7f0900c1;
        public static final int title=0x7f090010;
        public static final int title_ll=0x7f0900b9;
        public static final int yes=0x7f0900be;
    }
    public static final class layout {
        public static final int update_dialog=0x7f030034;
    }
    public static final class string {
        public static final int agree_update=0x7f070002;
        public static final int check_update_failed=0x7f070000;
        public static final int disagree_update=0x7f070003;
        public static final int notice_udpate=0x7f070001;
        public static final int recover=0x7f070005;
        public static final int redownload=0x7f070006;
        public static final int stop=0x7f070004;
        public static final int install=0x7f070007;
    }
    public static final class style {
        public static final int update_dialog=0x7f080000;
    }
}
