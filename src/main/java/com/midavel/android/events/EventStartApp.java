/*
 * Immutable event holding start-up values: a server URL, plus catalog, settings, hash, left, right
 * and main strings.
 */
package com.midavel.android.events;

import java.net.URL;

public class EventStartApp {
    public final String left;
    public final String right;
    public final String main;
    public final URL server;
    public final String serverCatalog;
    public final String serverSettings;
    public final String serverHash;
    /**
     * The URL and catalog come first, so the argument order differs from the field order.
     */
    public EventStartApp(URL server, String serverCatalog,String left, String right, String main, String serverSettings, String serverHash) {

        this.left = left;
        this.right = right;
        this.main = main;
        this.server = server;
        this.serverCatalog = serverCatalog;
        this.serverSettings = serverSettings;
        this.serverHash = serverHash;
    }
}
