package com.syvolin.blind_watermark;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int camera_id = 2130968699;
        public static final int show_fps = 2130969376;
    }

    public static final class id {
        private id() {}

        public static final int any = 2131296432;
        public static final int back = 2131296458;
        public static final int front = 2131296839;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131755091;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CameraBridgeViewBase = { 2130968699,
                2130969376 };
        public static final int CameraBridgeViewBase_camera_id = 0;
        public static final int CameraBridgeViewBase_show_fps = 1;
    }
}
