package com.honeywell.rfidservice;

public final class R {

    public static final class drawable {
        public static final int barcode_example_icon = 2131230841;
        public static final int ic_launcher = 2131230888;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 2131886110;

        private string() {}
    }

    private R() {}
}
