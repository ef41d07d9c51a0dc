package me.caldavio;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080025;
        public static final int activity_vertical_margin=0x7f080026;
    }
    public static final class drawable {
        public static final int ic_action_about=0x7f02004f;
        public static final int caldavio_boxshadow=0x7f02005e;
        public static final int caldavio_ico=0x7f02005f;
        public static final int caldavio_msg_in=0x7f020060;
        public static final int caldavio_msg_in_selected=0x7f020061;
        public static final int caldavio_msg_out=0x7f020062;
        public static final int caldavio_send=0x7f020063;
        public static final int caldavio_send_disabled=0x7f020064;
        public static final int caldavio_usr_blue=0x7f020065;
    }
    public static final class id {
        public static final int editText=0x7f09006f;
        public static final int frameLayout=0x7f090072;
        public static final int icon=0x7f09003b;
        public static final int linearLayout=0x7f09006d;
        public static final int list_empty_view_text1=0x7f090079;
        public static final int list_empty_view_text2=0x7f09007a;
        public static final int login_dialog=0x7f090075;
        public static final int messages_frg=0x7f09006c;
        public static final int msg=0x7f090073;
        public static final int msgOut=0x7f09007b;
        public static final int presentation_ok_button=0x7f09007d;
        public static final int presentation_text=0x7f090076;
        public static final int relativeLayoutMsgOut=0x7f090071;
        public static final int retry_no=0x7f090077;
        public static final int retry_yes=0x7f090078;
        public static final int send=0x7f090070;
        public static final int status=0x7f09007c;
        public static final int caldavio_action_info=0x7f09007e;
        public static final int caldavio_chat=0x7f09006b;
        public static final int caldavio_status=0x7f09006e;
        public static final int time=0x7f090074;
    }
    public static final class layout {
        public static final int activity_caldavio=0x7f030018;
        public static final int fragment_caldavio=0x7f030019;
        public static final int incoming_message=0x7f03001a;
        public static final int internet_offline=0x7f03001b;
        public static final int messages_fragment=0x7f03001c;
        public static final int outgoing_message=0x7f03001d;
        public static final int caldavio_presentation=0x7f03001f;
    }
    public static final class menu {
        public static final int menu_caldavio=0x7f0d0001;
    }
    public static final class string {
        public static final int CaldavioTopLabelConnected=0x7f0b0000;
        public static final int CaldavioTopLabelConnecting=0x7f0b0001;
        public static final int CaldavioTopLabelDisconnected=0x7f0b0002;
        public static final int CaldavioTopLabelUpdating=0x7f0b0003;
        public static final int app_name=0x7f0b0019;
        public static final int empty_msg_frg=0x7f0b003f;
        public static final int hello_blank_fragment=0x7f0b0044;
        public static final int caldavio_action_info=0x7f0b0054;
        public static final int caldavio_send_btn=0x7f0b0055;
        public static final int title_activity_caldavio=0x7f0b0056;
        public static final int caldavio_msg_sent=0x7f0b0057;
        public static final int caldavio_msg_delivered=0x7f0b0058;
        public static final int caldavio_msg_seen=0x7f0b0059;
    }
    public static final class style {
        public static final int CaldavioTheme=0x7f0c0072;
    }
}
