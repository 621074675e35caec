package com.talbetro.httpclient;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f0200b2;
    }
    public static final class id {
        public static final int UpAppActionButton=0x7f0700a9;
        public static final int UpAppApplicationName=0x7f0700a8;
    }
    public static final class layout {
        public static final int main=0x7f030020;
        public static final int update=0x7f030032;
    }
    public static final class string {
        public static final int UpAppActionButton=0x7f0c0028;
        public static final int UpAppActionButtonNoup=0x7f0c0029;
        public static final int UpAppActionButtonUpdate=0x7f0c002a;
        public static final int UpAppTextAppName=0x7f0c0027;
        public static final int app_name=0x7f0c0026;
    }
}
