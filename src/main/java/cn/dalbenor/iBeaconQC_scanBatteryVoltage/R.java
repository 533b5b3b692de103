package cn.dalbenor.iBeaconQC_scanBatteryVoltage;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034153;
        public static int colorPrimary = 2131034154;
        public static int colorPrimaryDark = 2131034155;
    }

    public static final class id {
        private id() {}

        public static int beacon_list_item = 2131230782;
        public static int bn_copy_result = 2131230785;
        public static int bn_next_minor_batch = 2131230786;
        public static int bn_prev_minor_batch = 2131230787;
        public static int bn_start = 2131230788;
        public static int bn_stop = 2131230789;
        public static int cb_hide_qc_pass_items = 2131230792;
        public static int et_major = 2131230808;
        public static int et_minor_from = 2131230809;
        public static int et_minor_to = 2131230810;
        public static int et_uuid = 2131230811;
        public static int dalbenor_logo = 2131230825;
        public static int lv_beacon_list = 2131230830;
        public static int sb_rssi_filter = 2131230848;
        public static int tv_battery_voltage = 2131230900;
        public static int tv_device_scanning = 2131230901;
        public static int tv_max_rssi = 2131230902;
        public static int tv_minor = 2131230903;
        public static int tv_rssi = 2131230904;
        public static int tv_rssiFilter = 2131230905;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int beacon_list_item = 2131427358;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class raw {
        private raw() {}

        public static int ding = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623968;
        public static int copy_result = 2131623975;
        public static int hide_qc_pass_items = 2131624003;
        public static int minor_from = 2131624004;
        public static int minor_next_batch = 2131624005;
        public static int minor_prev_batch = 2131624006;
        public static int minor_scanned = 2131624007;
        public static int minor_to = 2131624008;
        public static int restart_scan_now = 2131624009;
        public static int scan_config = 2131624010;
        public static int start_scan = 2131624014;
        public static int stop_scan = 2131624016;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
    }
}
