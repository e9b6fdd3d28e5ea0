// Stand-in for Cordova-Android's org.apache.cordova.CordovaWebViewClient (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.webkit.WebViewClient;

/** Base WebViewClient of Cordova web views; keeps the host and the web view for subclasses. */
public class CordovaWebViewClient extends WebViewClient {
    protected final CordovaInterface cordova;
    protected CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }
}
