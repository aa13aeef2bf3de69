package com.meldarix.livingpad;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2130968576;
    }

    public static final class id {
        private id() {}

        public static int living_pad_web_view = 2131034161;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131165184;
    }

    public static final class raw {
        private raw() {}

        public static int bell = 2131230720;
        public static int cuckoo = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296256;
    }

    public static final class style {
        private style() {}

        public static int Theme_LivingPad = 2131361797;
    }
}
