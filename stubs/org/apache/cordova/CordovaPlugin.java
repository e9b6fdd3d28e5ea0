// Stand-in for Cordova-Android's org.apache.cordova.CordovaPlugin (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base class of native plugins. PluginManager creates one instance per service (no-arg ctor),
 * calls initialize, then execute for each call from the page.
 */
public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public CordovaPlugin() {
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Runs an action called from the page. Returns false when the action is unknown; the caller
     * then reports INVALID_ACTION to the page.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** Result of an activity started through CordovaInterface.startActivityForResult. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** The activity came to the front again. */
    public void onResume(boolean multitasking) {
    }

    /** The web view or activity is going away. */
    public void onDestroy() {
    }
}
