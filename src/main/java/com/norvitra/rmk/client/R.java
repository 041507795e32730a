package com.norvitra.rmk.client;

/** Application resource IDs. */
public final class R {

    private R() {
    }

    public static final class color {
        public static int rmk_splash_beige = 2130837510;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;
        public static int rmk_logo = 2130968596;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230723;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RalvalorCRM = 2131296265;
        public static int Theme_RalvalorCRM_Launch = 2131296266;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131427328;

        private xml() {
        }
    }
}
