package com.zalnera.commonsdk;

public final class R {
    public static final class anim
    {
        public static final int loading_anim = 2130968587;
    };
    public static final class layout
    {
        public static final int layout_alert_dialog = 2130903087;
        public static final int layout_loading_toast_small = 2130903093;
        public static final int layout_tip_dialog = 2130903101;
    }
    public static final class drawable
    {
        public static final int alert_dialog_bg = 2130837590;
        public static final int loading = 2130837697;

        public static final int button_ok_normal_bg = 2130837639;
        public static final int button_ok_focus_bg = 2130837638;
        public static final int button_ok_dialog_bg = 2130837637;

        public static final int button_cannel_normal_bg = 2130837626;
        public static final int button_cannel_focus_bg = 2130837625;
        public static final int button_cannel_bg = 2130837624;


    }
    public static final class style {
        public static final int AppTheme = 2131230884;
        public static final int NotificationText = 2131230930;
        public static final int NotificationTitle = 2131230931;
        public static final int dialogcustom = 2131231077;
    }
    public static final class string
    {
        public static final int known = 2131165237;
        public static final int cannel = 2131165224;
        public static final int ok = 2131165257;
    }

    public static final class color {
        public static final int colorPrimary = 2131361812;
        public static final int colorPrimaryDark = 2131361813;
        public static final int colorAccent = 2131361811;

        public static final int color_FFBBBBBB = 2131361861;

        public static final int color_666666 = 2131361826;
        public static final int color_FFDDDDDD = 2131361863;
        public static final int color_7F04A5EB = 2131361830;

        public static final int color_000_000_000 = 2131361816;
        public static final int color_220_220_220 = 2131361820;
        public static final int color_255_255_255 = 2131361822;

        public static final int cannel_text_color = 2131361944;

    };

    public static final class dimen
    {
        public static final int activity_horizontal_margin = 2131099702;
        public static final int activity_vertical_margin = 2131099760;

        public static final int height_size_1 = 2131099783;
        public static final int height_size_10 = 2131099784;
        public static final int height_size_100 = 2131099785;
        public static final int height_size_36 = 2131099787;
        public static final int height_size_72 = 2131099788;

        public static final int main_banner_height = 2131099802;

        public static final int text_size_34 = 2131099845;
        public static final int text_size_24 = 2131099844;

        public static final int px90 = 2131099834;
        public static final int px88 = 2131099833;
        public static final int px68 = 2131099831;
        public static final int px56 = 2131099830;
        public static final int px50 = 2131099827;
        public static final int px48 = 2131099826;
        public static final int px44 = 2131099825;
        public static final int px40 = 2131099823;
        public static final int px36 = 2131099822;
        public static final int px30 = 2131099821;
        public static final int px28 = 2131099820;

        public static final int px5362 = 2131099829;
        public static final int px1080 = 2131099814;
        public static final int px720 = 2131099832;
        public static final int px536 = 2131099828;
        public static final int px402 = 2131099824;
        public static final int px230 = 2131099819;
        public static final int px200 = 2131099818;
        public static final int px170 = 2131099817;
        public static final int px148 = 2131099816;
        public static final int px142 = 2131099815;

    }
    public static final class id
    {

        public static final int title = 2131492922;

        public static final int msg = 2131493052;

        public static final int cannel = 2131493053;
        public static final int ok = 2131493054;

    }
}
