// Stand-in for Cordova-Android's org.apache.cordova.CallbackContext (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.util.Log;

import org.json.JSONObject;

/**
 * Sends a plugin's result for one call back to the page, through CordovaWebView.sendJavascript,
 * as:
 * <pre>cordova.callbackFromNative("&lt;callbackId&gt;", &lt;isSuccess&gt;, &lt;status&gt;, [&lt;message&gt;], false);</pre>
 * callbackId is a JSON string; isSuccess is true only for status OK; status is
 * PluginResult.Status.ordinal(); message is PluginResult.getMessage() (JSON text). A NO_RESULT
 * result sends nothing. Once a result is sent, later results are dropped.
 */
public class CallbackContext {
    private static final String TAG = "CallbackContext";

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished = false;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                Log.w(TAG, "callback " + callbackId + " already finished, result dropped: " + pluginResult.getMessage());
                return;
            }
            finished = true;
        }
        if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT.ordinal())
            return;

        boolean isSuccess = pluginResult.getStatus() == PluginResult.Status.OK.ordinal();
        webView.sendJavascript(String.format("cordova.callbackFromNative(%s, %s, %d, [%s], false);",
                JSONObject.quote(callbackId), isSuccess, pluginResult.getStatus(), pluginResult.getMessage()));
    }
}
