// Stand-in for Cordova-Android's org.apache.cordova.CordovaChromeClient (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.webkit.WebChromeClient;

/** Base WebChromeClient of Cordova web views; keeps the host and the web view for subclasses. */
public class CordovaChromeClient extends WebChromeClient {
    protected final CordovaInterface cordova;
    protected final CordovaWebView appView;

    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }
}
