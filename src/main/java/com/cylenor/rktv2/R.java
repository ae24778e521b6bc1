package com.cylenor.rktv2;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int startingwindow_bgcolor = 0x7f050000;
    }
    public static final class id {
        public static final int logView1 = 0x7f080000;
        public static final int restartBtn = 0x7f080001;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }
    public static final class mipmap {
        public static final int icon = 0x7f020000;
    }
    public static final class string {
        public static final int activity_name = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int launcher_name = 0x7f060002;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int AppTheme_StartingWindowTheme = 0x7f070001;
    }
    public static final class xml {
        public static final int config = 0x7f040000;
        public static final int file_paths = 0x7f040001;
    }
}
