package com.daldevan.deskcontroller;

public final class R
{
    public static final class string
    {
        public final static int fatal_error_msg = 0x7F040000;
        public final static int ministro_needed_msg = 0x7f040001;
        public final static int ministro_not_found_msg = 0x7f040002;
        public final static int unsupported_android_version = 0x7f040003;
    }
    public static final class layout
    {
        public final static int splash = 0x7F030000;
    }
    public static final class drawable
    {
        public final static int icon = 0x7F020000;
    }
    public static final class array
    {
        public final static int bundled_in_assets = 0x7F010000;
        public final static int bundled_in_lib = 0x7f010001;
        public final static int bundled_libs = 0x7f010002;
        public final static int qt_libs = 0x7f010003;
        public final static int qt_sources = 0x7f010004;
    }
}
