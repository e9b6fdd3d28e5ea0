// Stand-in for Cordova-Android's org.apache.cordova.CallbackContext (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a plugin's results for one call back to the page, through CordovaWebView.sendJavascript,
 * as:
 * <pre>cordova.callbackFromNative("&lt;callbackId&gt;", &lt;isSuccess&gt;, &lt;status&gt;, [&lt;message&gt;], &lt;keepCallback&gt;);</pre>
 * callbackId is a JSON string; isSuccess is true only for status OK; status is
 * PluginResult.Status.ordinal(); message is PluginResult.getMessage() (JSON text); keepCallback
 * true means more results follow for this id. A NO_RESULT result sends nothing. Once a result
 * without keepCallback is sent, later results are dropped.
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
            finished = !pluginResult.getKeepCallback();
        }
        if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT.ordinal())
            return;

        boolean isSuccess = pluginResult.getStatus() == PluginResult.Status.OK.ordinal();
        webView.sendJavascript(String.format("cordova.callbackFromNative(%s, %s, %d, [%s], %s);",
                JSONObject.quote(callbackId), isSuccess, pluginResult.getStatus(),
                pluginResult.getMessage(), pluginResult.getKeepCallback()));
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
