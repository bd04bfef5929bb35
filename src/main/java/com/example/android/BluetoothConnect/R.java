package com.example.android.BluetoothConnect;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int candidate_background=0x7f050003;
        public static final int candidate_normal=0x7f050000;
        public static final int candidate_other=0x7f050002;
        public static final int candidate_recommended=0x7f050001;
    }
    public static final class dimen {
        public static final int candidate_font_height=0x7f060001;
        public static final int candidate_vertical_padding=0x7f060002;
        public static final int key_height=0x7f060000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int sym_keyboard_delete=0x7f020001;
        public static final int sym_keyboard_done=0x7f020002;
        public static final int sym_keyboard_return=0x7f020003;
        public static final int sym_keyboard_search=0x7f020004;
        public static final int sym_keyboard_shift=0x7f020005;
        public static final int sym_keyboard_space=0x7f020006;
    }
    public static final class id {
        public static final int button_scan=0x7f090006;
        public static final int discoverable=0x7f09000b;
        public static final int edit_text_out=0x7f090009;
        public static final int endbutton=0x7f09000e;
        public static final int in=0x7f090008;
        public static final int inputpn=0x7f09000d;
        public static final int keyboard=0x7f090007;
        public static final int new_devices=0x7f090005;
        public static final int paired_devices=0x7f090003;
        public static final int pairing=0x7f09000c;
        public static final int scan=0x7f09000a;
        public static final int title_left_text=0x7f090000;
        public static final int title_new_devices=0x7f090004;
        public static final int title_paired_devices=0x7f090002;
        public static final int title_right_text=0x7f090001;
    }
    public static final class layout {
        public static final int custom_title=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int input=0x7f030003;
        public static final int main=0x7f030004;
        public static final int message=0x7f030005;
    }
    public static final class menu {
        public static final int option_menu=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int bt_not_enabled_leaving=0x7f070003;
        public static final int button_scan=0x7f07000d;
        public static final int connect=0x7f07000e;
        public static final int discoverable=0x7f07000f;
        public static final int endbutton=0x7f070012;
        public static final int ime_name=0x7f070013;
        public static final int inputpn=0x7f070011;
        public static final int label_go_key=0x7f070015;
        public static final int label_next_key=0x7f070016;
        public static final int label_send_key=0x7f070017;
        public static final int none_found=0x7f07000a;
        public static final int none_paired=0x7f070009;
        public static final int not_connected=0x7f070002;
        public static final int pairing=0x7f070010;
        public static final int scanning=0x7f070007;
        public static final int select_device=0x7f070008;
        public static final int send=0x7f070001;
        public static final int title_connected_to=0x7f070005;
        public static final int title_connecting=0x7f070004;
        public static final int title_not_connected=0x7f070006;
        public static final int title_other_devices=0x7f07000c;
        public static final int title_paired_devices=0x7f07000b;
        public static final int word_separators=0x7f070014;
    }
    public static final class xml {
        public static final int method=0x7f040000;
        public static final int qwerty=0x7f040001;
        public static final int symbols=0x7f040002;
        public static final int symbols_shift=0x7f040003;
    }
}
