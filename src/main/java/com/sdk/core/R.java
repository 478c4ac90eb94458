package com.sdk.core;

public final class R {
    public static final class dimen {
        public static final int hit_text_size=0x7f080045;
        public static final int login=0x7f080046;
    }
    public static final class string {
        public static final int aeye_alive_fail=0x7f07000d;
        public static final int aeye_alive_success=0x7f07000e;
        public static final int aeye_begin_recog=0x7f07000f;
        public static final int aeye_camera_error=0x7f070010;
        public static final int aeye_camera_notice=0x7f070011;
        public static final int aeye_camera_switch=0x7f070012;
        public static final int aeye_capture_fail=0x7f070013;
        public static final int aeye_capture_success=0x7f070014;
        public static final int aeye_face_blick=0x7f070015;
        public static final int aeye_face_down=0x7f070016;
        public static final int aeye_face_left=0x7f070017;
        public static final int aeye_face_lost=0x7f070018;
        public static final int aeye_face_mouth=0x7f070019;
        public static final int aeye_face_no_detected=0x7f07001a;
        public static final int aeye_face_recog=0x7f07001b;
        public static final int aeye_face_right=0x7f07001c;
        public static final int aeye_face_shake=0x7f07001d;
        public static final int aeye_face_up=0x7f07001e;
        public static final int aeye_msg_cancel=0x7f07001f;
        public static final int aeye_msg_ok=0x7f070020;
        public static final int aeye_msg_retry=0x7f070021;
        public static final int aeye_quality_bright=0x7f070022;
        public static final int aeye_quality_dim=0x7f070023;
        public static final int aeye_quality_fail=0x7f070024;
        public static final int aeye_quality_failed=0x7f070025;
        public static final int aeye_quality_far=0x7f070026;
        public static final int aeye_quality_near=0x7f070027;
        public static final int aeye_quality_out=0x7f070028;
        public static final int aeye_quality_pass=0x7f070029;
        public static final int aeye_quality_uneven=0x7f07002a;
        public static final int aeye_recog_timeout=0x7f07002b;
        public static final int aeye_user_cancel=0x7f07002c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090003;
        public static final int AppTheme=0x7f090078;
        public static final int CustomDialog=0x7f0900a5;
        public static final int CustomProgressDialog=0x7f0900a6;
        public static final int Theme_splash=0x7f0900e3;
        public static final int Translucent_Dialog=0x7f0900e9;
        public static final int selectorDialog=0x7f09012d;
    }
    public static final class color {
        public static final int black=0x7f0c000b;
        public static final int blue=0x7f0c000c;
        public static final int cancle_default=0x7f0c0016;
        public static final int cancle_press=0x7f0c0017;
        public static final int confirm_default=0x7f0c001b;
        public static final int confirm_press=0x7f0c001c;
        public static final int faq_bg=0x7f0c0021;
        public static final int gray=0x7f0c0023;
        public static final int green=0x7f0c0026;
        public static final int help_bg=0x7f0c0028;
        public static final int history_bg=0x7f0c002d;
        public static final int history_list_bg=0x7f0c002e;
        public static final int history_state_text_color=0x7f0c002f;
        public static final int info_bg=0x7f0c0030;
        public static final int info_button_text_color=0x7f0c0031;
        public static final int info_whole_bg=0x7f0c0032;
        public static final int light_blue=0x7f0c0035;
        public static final int login_bg=0x7f0c0038;
        public static final int login_id_desc=0x7f0c0039;
        public static final int login_psd_error=0x7f0c003a;
        public static final int login_title_text_color=0x7f0c003b;
        public static final int main_bg=0x7f0c003d;
        public static final int main_time_color=0x7f0c003e;
        public static final int recog_bg=0x7f0c004c;
        public static final int recog_text_color=0x7f0c004d;
        public static final int recog_title=0x7f0c004e;
        public static final int recog_title_bar_color=0x7f0c004f;
        public static final int red=0x7f0c0050;
        public static final int red_hint=0x7f0c0051;
        public static final int text_color=0x7f0c005e;
        public static final int title_go_back_color=0x7f0c005f;
        public static final int title_text_color=0x7f0c0060;
        public static final int white=0x7f0c0065;
    }
    public static final class drawable {
        public static final int aeye_alive_down=0x7f02003b;
        public static final int aeye_alive_eye=0x7f02003c;
        public static final int aeye_alive_left=0x7f02003d;
        public static final int aeye_alive_mouth=0x7f02003e;
        public static final int aeye_alive_normal=0x7f02003f;
        public static final int aeye_alive_right=0x7f020040;
        public static final int aeye_alive_sound=0x7f020041;
        public static final int aeye_alive_up=0x7f020042;
        public static final int aeye_bg_faceok=0x7f020043;
        public static final int aeye_bg_noface=0x7f020044;
        public static final int aeye_faceok_land=0x7f020045;
        public static final int aeye_noface_land=0x7f020046;
        public static final int aeye_num1=0x7f020047;
        public static final int aeye_num2=0x7f020048;
        public static final int aeye_num3=0x7f020049;
        public static final int aeye_num4=0x7f02004a;
        public static final int aeye_num5=0x7f02004b;
        public static final int aeye_num6=0x7f02004c;
        public static final int aeye_prompt=0x7f02004d;
        public static final int aeye_return=0x7f02004e;
        public static final int aeye_switch_camera=0x7f02004f;
        public static final int ic_launcher=0x7f020058;
        public static final int normal=0x7f02005d;
    }
    public static final class id {
        public static final int bottombk=0x7f0d0099;
        public static final int faceRect=0x7f0d0091;
        public static final int faceStatus=0x7f0d0092;
        public static final int ivNumber=0x7f0d0096;
        public static final int ivReturn=0x7f0d0094;
        public static final int ivSwitch=0x7f0d0095;
        public static final int movies=0x7f0d009a;
        public static final int preview_view=0x7f0d0090;
        public static final int tvCheckHint=0x7f0d0098;
        public static final int tvEnvHint=0x7f0d0097;
        public static final int tvRecogTimeCountdown=0x7f0d009b;
        public static final int tvTop=0x7f0d0093;
    }
    public static final class anim {
        public static final int aeye_anim_count=0x7f05000a;
        public static final int aeye_anim_down=0x7f05000b;
        public static final int aeye_anim_eye=0x7f05000c;
        public static final int aeye_anim_left=0x7f05000d;
        public static final int aeye_anim_mouth=0x7f05000e;
        public static final int aeye_anim_normal=0x7f05000f;
        public static final int aeye_anim_right=0x7f050010;
        public static final int aeye_anim_shake=0x7f050011;
        public static final int aeye_anim_up=0x7f050012;
    }
    public static final class layout {
        public static final int aeye_recognize=0x7f040023;
    }
    public static final class raw {
        public static final int aeye_down=0x7f060000;
        public static final int aeye_eye=0x7f060001;
        public static final int aeye_face=0x7f060002;
        public static final int aeye_left=0x7f060003;
        public static final int aeye_mouth=0x7f060004;
        public static final int aeye_right=0x7f060005;
        public static final int aeye_shake=0x7f060006;
        public static final int aeye_up=0x7f060007;
        public static final int blinkmouth_model=0x7f060008;
        public static final int facepose_model=0x7f060009;
        public static final int mark_model=0x7f06000a;
    }
}
