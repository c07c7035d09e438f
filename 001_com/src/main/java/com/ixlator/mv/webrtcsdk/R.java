package com.ixlator.mv.webrtcsdk;

/**
 * Compile-time resource references.
 */

public final class R {

    private R() {
    }


    public static final class id {
        public static int local_video_view = 0;
        public static int local_video_layout = 0;
        public static int remote_video_view = 0;
        public static int remote_video_layout = 0;


        private id() {
        }
    }

    public static final class layout {
        public static int ac_webrtc_video = 0;


        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0;
        public static int version = 0;

        private string() {
        }
    }
}
