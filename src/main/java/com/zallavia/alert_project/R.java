package com.zallavia.alert_project;

public final class R {
    private R() {
    }

    public static final class mipmap {
        /* Activity app icon. */
        public static final int ic_launcher = 0x7f100003;
        public static final int ic_launcher_background = 0x7f100004;
        public static final int ic_launcher_foreground = 0x7f100005;
        public static final int ic_launcher_monochrome = 0x7f100006;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int notification_sound = 0x7f12000c;
        public static final int truth = 0x7f120012;

        private raw() {
        }
    }
}
