package com.midavel.android.log;

import android.content.Context;

import java.io.File;

public final class LogUtils {
    private static final String LOG_DIRECTORY_NAME = "logs";

    private LogUtils() {
    }

    /**
     * The "logs" directory in the application's private files directory, created when missing.
     */
    public static File getAppLogDirectory(Context context) {
        final File dir = new File(context.getFilesDir(), LOG_DIRECTORY_NAME);
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir;
    }
}
