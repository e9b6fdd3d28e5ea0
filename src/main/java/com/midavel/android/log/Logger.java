package com.midavel.android.log;

import android.util.Log;

/**
 * Debug logging under a fixed tag, with String.format-style messages.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void log(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
