package com.draritro.copilot;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_logo = 0x7f05004f;
        public static int ic_radar_notification = 0x7f050073;
    }

    public static final class string {
        private string() {}
        public static int accessibility_service_description = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        public static int api_base_url = 0x7f0d0100;
        public static int geocoding_base_url = 0x7f0d0101;
        public static int routing_base_url = 0x7f0d0102;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class font {
        private font() {}
        public static int jetbrains_mono = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f100000;
        public static int file_paths = 0x7f100001;
    }
}
