package com.calterex.player;

public final class R {
    private R() {
    }

    public static final class id {
        public static int gl_view = 2131034156;
        public static int root = 2131034171;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Trapezoid = 2131296261;

        private style() {
        }
    }
}
