package tr.valvavan.pos;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }
        public static int ic_launcher_background = 2130903048;
        public static int ic_launcher_foreground = 2130903049;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131034118;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class xml {
        private xml() {
        }
        public static int network_security_config = 2131558402;
        public static int nfc_tech_filter = 2131558403;
        public static int file_paths = 2131558400;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Quickly = 2131427336;
    }
}
