package hy.xox;

public final class R {
    public static final class drawable {
        public static final int ic_launcher_background=0x7f020001;
        public static final int ic_launcher_foreground=0x7f020002;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
    }
    public static final class menu {
        public static final int kek=0x7f050000;
    }
    public static final class color{
        public static final int colorAccent=0x7f010000;
        public static final int colorPrimary=0x7f010001;
        public static final int colorPrimaryDark=0x7f010002;
        public static final int lemon = 0x7f010003;
        public static final int nice = 0x7f010004;
    }
    public static final class id {
        public static final int new_game=0x7f030000;
        public static final int root = 0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class xml {
        public static final int network_security_config=0x7f080000;
    }
}
