package com.zendelin.risch.ICRest.lib;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296256;
        public static final int activity_vertical_margin = 2131296257;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837593;
    }

    public static final class id {
        public static final int button = 2131230772;
        public static final int textView = 2131230771;
    }

    public static final class layout {
        public static final int activity_my = 2130903050;
    }

    public static final class string {
        public static final int about = 2131492864;
        public static final int action_settings = 2131492866;
        public static final int app_name = 2131492867;
        public static final int hello_world = 2131492909;
        public static final int title_activity_my = 2131492929;
    }
}
