// Stand-in for Cordova-Android's org.apache.cordova.LOG (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.util.Log;

/** Cordova's logging helper; only the debug level is used by the app. */
public class LOG {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
