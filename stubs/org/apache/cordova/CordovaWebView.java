// Stand-in for Cordova-Android's org.apache.cordova.CordovaWebView (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * A WebView with the native side of the Cordova bridge. The page calls
 * {@code _cordovaNative.exec(service, action, callbackId, JSON.stringify(args))}; the call goes to
 * pluginManager.exec, and results come back through CallbackContext (see its javadoc for the JS
 * form). sendJavascript runs JS in the page on the UI thread with evaluateJavascript (API 19+;
 * loadUrl("javascript:...") before).
 */
public class CordovaWebView extends WebView {
    /** Name of the bridge object the page sees. */
    public static final String NATIVE_BRIDGE_NAME = "_cordovaNative";

    public PluginManager pluginManager;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CordovaWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        pluginManager = new PluginManager(this, context instanceof CordovaInterface ? (CordovaInterface) context : null);
        addJavascriptInterface(new NativeBridge(), NATIVE_BRIDGE_NAME);
    }

    /** Runs js in the page: at once when on the UI thread, else posted to it. */
    public void sendJavascript(final String js) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runJavascript(js);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runJavascript(js);
                }
            });
        }
    }

    private void runJavascript(String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            evaluateJavascript(js, null);
        else
            loadUrl("javascript:" + js);
    }

    /** The object the page calls; it runs on the WebView's JS bridge thread. */
    public final class NativeBridge {
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson) {
            pluginManager.exec(service, action, callbackId, argsJson);
        }
    }
}
