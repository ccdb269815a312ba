package com.dd725.comic;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int error=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int btn_about=0x7f060015;
        public static final int btn_asc=0x7f060013;
        public static final int btn_desc=0x7f060014;
        public static final int btn_exit=0x7f060017;
        public static final int btn_jump=0x7f060012;
        public static final int btn_next=0x7f060007;
        public static final int btn_prex=0x7f060006;
        public static final int btn_reflash=0x7f060011;
        public static final int btn_titlelist_next=0x7f06000b;
        public static final int btn_titlelist_prex=0x7f06000a;
        public static final int btn_version=0x7f060016;
        public static final int img=0x7f06000c;
        public static final int img_info=0x7f060002;
        public static final int lv=0x7f06000e;
        public static final int lv_channel_list=0x7f060000;
        public static final int lv_title_list=0x7f060008;
        public static final int main=0x7f06000f;
        public static final int table_btn=0x7f060005;
        public static final int table_img=0x7f060001;
        public static final int tv=0x7f06000d;
        public static final int tv_info=0x7f060003;
        public static final int tv_intro=0x7f060004;
        public static final int tv_item=0x7f060010;
        public static final int tv_titlelist_pageinfo=0x7f060009;
    }
    public static final class layout {
        public static final int comit_channel_list=0x7f030000;
        public static final int comit_info=0x7f030001;
        public static final int comit_title_list=0x7f030002;
        public static final int list_item=0x7f030003;
        public static final int main=0x7f030004;
        public static final int sub_list_item=0x7f030005;
    }
    public static final class menu {
        public static final int list_menu=0x7f050000;
        public static final int main_menu=0x7f050001;
        public static final int show_menu=0x7f050002;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
