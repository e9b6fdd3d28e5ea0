// Plain stand-in for the media engine's peer-connection engine (no media engine is bundled).
package com.midavel.android.webrtc;

import android.content.Context;
import android.util.Log;

/** Process-wide set-up and tear-down of the peer-connection engine; keeps only its state. */
public final class WebRtcContext {
    private static final String TAG = "WebRtcContext";

    private static Context appContext = null;

    private WebRtcContext() {
    }

    /** Sets the engine up once; later calls before terminate() do nothing. */
    public static synchronized void initialize(Context context) {
        if (appContext != null)
            return;
        appContext = context.getApplicationContext();
        Log.d(TAG, "initialized");
    }

    /** Releases the engine; it may be initialized again afterwards. */
    public static synchronized void terminate() {
        if (appContext == null)
            return;
        appContext = null;
        Log.d(TAG, "terminated");
    }
}
