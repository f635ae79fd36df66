package cn.weldenor.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130968576;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {
        }
    }
}
