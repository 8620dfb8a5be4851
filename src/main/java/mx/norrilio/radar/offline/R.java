package mx.norrilio.radar.offline;

public final class R {
    private R() {}
    public static final class xml { public static int data_extraction_rules = 0x7F020000; private xml() {} }
    public static final class drawable {
        public static int launcher = 0x7F010002;
        public static int daf_logo = 0x7F010000;
        public static int daf_logo_transparent = 0x7F010001;
        public static int radar_logo = 0x7F010003;

        private drawable() {}
    }
}
