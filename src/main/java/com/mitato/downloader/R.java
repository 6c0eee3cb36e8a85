package com.mitato.downloader;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_dark = 2130772014;
        public static int brand = 2130772076;
        public static int brand_dark = 2130772077;
        public static int brand_light = 2130772015;
        public static int ink = 2130772080;
        public static int muted = 2130772732;
        public static int window_bg = 2130772757;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2130837663;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAccount = 2131492952;
        public static int btnAccountCenter = 2131492953;
        public static int btnCapture = 2131492954;
        public static int btnClear = 2131492955;
        public static int btnClearCookie = 2131492956;
        public static int btnDiag = 2131492957;
        public static int btnDownload = 2131492958;
        public static int btnDownloadPicked = 2131492959;
        public static int btnDrive = 2131492960;
        public static int btnLoginAliyun = 2131492961;
        public static int btnLoginQuark = 2131492962;
        public static int btnLoginUc = 2131492963;
        public static int btnLoginXunlei = 2131492964;
        public static int btnParse = 2131492965;
        public static int btnPlay = 2131492966;
        public static int btnPrimary = 2131492967;
        public static int btnSecondary = 2131492968;
        public static int btnSettings = 2131492969;
        public static int btnSwitchAccount = 2131492970;
        public static int btnTasks = 2131492971;
        public static int cb = 2131492974;
        public static int etLink = 2131493041;
        public static int etPwd = 2131493042;
        public static int ivPreview = 2131493088;
        public static int pb = 2131493201;
        public static int pbLoading = 2131493202;
        public static int popupHost = 2131493207;
        public static int rb1024 = 2131493215;
        public static int rb128 = 2131493216;
        public static int rb16 = 2131493217;
        public static int rb256 = 2131493218;
        public static int rb32 = 2131493219;
        public static int rb512 = 2131493220;
        public static int rb64 = 2131493221;
        public static int rb8 = 2131493222;
        public static int rbDark = 2131493223;
        public static int rbLight = 2131493224;
        public static int rbSystem = 2131493225;
        public static int rgTheme = 2131493229;
        public static int rgThreads1 = 2131493230;
        public static int rgThreads2 = 2131493231;
        public static int rvFiles = 2131493238;
        public static int rvTasks = 2131493239;
        public static int svPreview = 2131493295;
        public static int tabAliyun = 2131493296;
        public static int tabQuark = 2131493298;
        public static int tabUc = 2131493299;
        public static int tabXunlei = 2131493300;
        public static int tvAccount = 2131493346;
        public static int tvAliyun = 2131493347;
        public static int tvArrow = 2131493348;
        public static int tvDir = 2131493349;
        public static int tvEmpty = 2131493350;
        public static int tvHint = 2131493351;
        public static int tvMeta = 2131493352;
        public static int tvName = 2131493353;
        public static int tvPath = 2131493354;
        public static int tvQuark = 2131493355;
        public static int tvSelected = 2131493356;
        public static int tvStatus = 2131493357;
        public static int tvUc = 2131493358;
        public static int tvXunlei = 2131493359;
        public static int webView = 2131493372;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_file_list = 2131689500;
        public static int activity_login = 2131689501;
        public static int activity_main = 2131689502;
        public static int activity_my_drive = 2131689503;
        public static int activity_preview = 2131689504;
        public static int activity_settings = 2131689505;
        public static int activity_tasks = 2131689506;
        public static int item_file = 2131689525;
        public static int item_task = 2131689526;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2130968631;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GeZi = 2131034664;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131099649;

        private xml() {
        }
    }
}
