package com.htc.vr;

public final class R {
    public static final class anim {
        public static final int fade_in = 0x7f010000;
        public static final int fade_out = 0x7f010001;
    }

    public static final class drawable {
        public static final int circle_shape = 0x7f070000;
        public static final int circular_progress_bar = 0x7f070001;
        public static final int font = 0x7f070002;
        public static final int link_lock_screen_bg = 0x7f070003;
        public static final int runtime_loading = 0x7f070010;
    }

    public static final class id {
        public static final int error = 0x7f08000b;
        public static final int left = 0x7f080011;
        public static final int loading_textview = 0x7f080014;
        public static final int progressBar1 = 0x7f08001a;
        public static final int right = 0x7f08001c;
    }

    public static final class layout {
        public static final int error_layout = 0x7f0a0000;
        public static final int gaze_layout = 0x7f0a0001;
        public static final int presentation_main_layout = 0x7f0a0012;
    }

    public static final class string {
        public static final int lock_screen_text = 0x7f0c0001;
        public static final int wvr_vr_mode_component = 0x7f0c000a;
    }

    public static final class style {
        public static final int Animation_Activity_fade_in_out = 0x7f0d0000;
        public static final int Theme_WaveVR_Base = 0x7f0d000b;
        public static final int Theme_WaveVR_Black = 0x7f0d000c;
        public static final int Theme_WaveVR_Loading = 0x7f0d000d;
    }
}
