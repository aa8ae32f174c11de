package com.ixtazo.plugins.barcode;

public final class R {
    public static final class drawable {
        public static int close = 2131230811;
        public static int flash_off = 2131230835;
        public static int flash_on = 2131230836;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_BarcodeScannerActivity = 2131689753;

        private style() {
        }
    }

    private R() {
    }
}
