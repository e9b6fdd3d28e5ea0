package com.midavel.android.webrtc;

import android.util.Log;

/**
 * Helpers shared by the call classes.
 */
public final class WebrtcUtils {

    private WebrtcUtils() {
    }

    /**
     * Debug log under one tag. The message is a String.format pattern when arguments are given.
     */
    public static class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public void log(String format, Object... args) {
            Log.d(tag, args.length == 0 ? format : String.format(format, args));
        }
    }
}
