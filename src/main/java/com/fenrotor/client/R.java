package com.fenrotor.client;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130771968;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_launcher_round = 2130837506;

        private mipmap() {
        }
    }
}
