package com.obrinex.adfactory;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int backgroundColor = 0x7f020004;
        public static final int circleProgressBarStyle = 0x7f020007;
        public static final int progressColor = 0x7f02001d;
        public static final int progressStartDegree = 0x7f02001e;
        public static final int progressStrokeWidth = 0x7f02001f;
        public static final int progressTimerStyle = 0x7f020020;
        public static final int textColor = 0x7f020024;
        public static final int widthOfTimerLine = 0x7f020028;
    }

    public static final class drawable {
        private drawable() {}

        public static final int close_btn = 0x7f050003;
        public static final int progress_bar = 0x7f050019;
        public static final int round = 0x7f05001b;
        public static final int rounded_button = 0x7f05001c;
    }

    public static final class font {
        private font() {}

        public static final int sf_pro_display_regular = 0x7f060000;
    }

    public static final class id {
        private id() {}

        public static final int activity_player = 0x7f07002b;
        public static final int background_layout = 0x7f070030;
        public static final int circularProgressbar = 0x7f070038;
        public static final int close = 0x7f07003b;
        public static final int cr = 0x7f07003c;
        public static final int mywebview = 0x7f070052;
        public static final int textView = 0x7f070079;
    }

    public static final class layout {
        private layout() {}

        public static final int progress_timer = 0x7f090018;
        public static final int second_ssd_activity = 0x7f090019;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c0006;
        public static final int progress_timer_description = 0x7f0c000d;
    }

    public static final class style {
        private style() {}

        public static final int Widget_CircularProgressBar = 0x7f0d0019;
        public static final int Widget_ProgressTimer = 0x7f0d001c;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CircularProgressBar = {
            0x7f02001d, 0x7f02001e, 0x7f02001f
        };
        public static final int CircularProgressBar_progressColor = 0;
        public static final int CircularProgressBar_progressStartDegree = 1;
        public static final int CircularProgressBar_progressStrokeWidth = 2;
        public static final int[] ProgressTimer = {
            0x01010095, 0x01010136, 0x01010137, 0x0101014f, 0x7f020004,
            0x7f02001d, 0x7f020024, 0x7f020028
        };
        public static final int ProgressTimer_android_max = 1;
        public static final int ProgressTimer_android_progress = 2;
        public static final int ProgressTimer_android_text = 3;
        public static final int ProgressTimer_android_textSize = 0;
        public static final int ProgressTimer_backgroundColor = 4;
        public static final int ProgressTimer_progressColor = 5;
        public static final int ProgressTimer_textColor = 6;
        public static final int ProgressTimer_widthOfTimerLine = 7;
    }
}
