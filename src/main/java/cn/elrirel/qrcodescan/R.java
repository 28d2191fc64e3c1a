package cn.elrirel.qrcodescan;

public final class R {
    public static final class color {
        public static final int bg_blue = 2131099652;
        public static final int dark_blue = 2131099653;
        public static final int possible_result_points = 2131099651;
        public static final int result_view = 2131099649;
        public static final int viewfinder_mask = 2131099650;
    }

    public static final class drawable {
        public static final int back_icon = 2130837508;
        public static final int qrcode_scan_line = 2130837554;
        public static final int scan_icon = 2130837557;
        public static final int top_menu = 2130837564;
        public static final int top_menu_button = 2130837566;
    }

    public static final class id {
        public static final int about_version_code = 2131296270;
        public static final int auto_focus = 2131296256;
        public static final int back_btn = 2131296273;
        public static final int content = 2131296280;
        public static final int decode = 2131296257;
        public static final int decode_failed = 2131296258;
        public static final int decode_succeeded = 2131296259;
        public static final int encode_failed = 2131296260;
        public static final int encode_succeeded = 2131296261;
        public static final int footer = 2131296370;
        public static final int gridview = 2131296268;
        public static final int launch_product_query = 2131296262;
        public static final int main_dialog_layout = 2131296402;
        public static final int matchCode = 2131296352;
        public static final int menu_btn = 2131296369;
        public static final int photo = 2131296403;
        public static final int preview_view = 2131296371;
        public static final int quit = 2131296263;
        public static final int restart_preview = 2131296264;
        public static final int return_scan_result = 2131296265;
        public static final int search_book_contents_failed = 2131296266;
        public static final int search_book_contents_succeeded = 2131296267;
        public static final int split = 2131296271;
        public static final int title = 2131296272;
        public static final int viewfinder_view = 2131296372;
        public static final int webview = 2131296269;
    }

    public static final class layout {
        public static final int activity_capture = 2130903062;
        public static final int qrcode_top_menu = 2130903083;
    }

    public static final class raw {
        public static final int beep = 2131034112;
    }

    public static final class string {
        public static final int error_scan = 2131165195;
        public static final int menu_settings = 2131165192;
        public static final int no_qrcode = 2131165197;
        public static final int scan_code = 2131165194;
        public static final int scan_from_photo = 2131165196;
        public static final int scan_text = 2131165193;
    }
}
