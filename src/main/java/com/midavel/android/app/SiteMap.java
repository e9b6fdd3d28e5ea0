/*
 * Parses the "appmap" object of a server response into page URLs, a style flag, a settings URL and
 * a hash, and records a Status that says how far parsing got. The constructor does all the work
 * and the getters return what it found. Unless the status is SUCCESS, every field but server,
 * status and the source JSON stays null or false. AppStarter uses the status to choose between its
 * error path and starting the app.
 */
package com.midavel.android.app;

import com.midavel.android.Utils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteMap {
    /**
     * NO_MOBILE means no response or no appmap key. NO_APPMAP means appmap is not an object.
     * NO_MAIN_PAGE means main yields no URL. SUCCESS covers everything else.
     */
    public enum Status {
        SUCCESS,
        NO_MAIN_PAGE,
        NO_MOBILE,
        NO_APPMAP
    }

    private static final String JSON_KEY_APPMAP = "appmap";
    private static final String JSON_KEY_URL = "url";

    private final URL server;
    private JSONObject sourceJson = null;
    private JSONObject siteMapJson = null;
    private String left = null;
    private String right = null;
    private String main = null;
    private boolean modernB24Style = false;
    private String settings = null;
    private String hash = null;
    private String checkoutUrlPath = null;
    private Status status = null;

    public SiteMap(URL server, JSONObject json) {
        this.server = server;
        this.sourceJson = json;
        if (json != null && json.has(JSON_KEY_APPMAP)) {
            // optJSONObject gives null when the value is a string, number or other non-object,
            // which yields NO_APPMAP.
            this.siteMapJson = json.optJSONObject(JSON_KEY_APPMAP);
            // Parse mobile settings
            if (this.siteMapJson == null) {
                this.status = Status.NO_APPMAP;
            } else {
                // Parse "appmap" object
                this.main = parseUrl("main");
                if (this.main == null) {
                    this.status = Status.NO_MAIN_PAGE;
                } else {
                    this.modernB24Style = readModernB24Style("main");
                    // left is tried first and menu is the fallback.
                    left = parseUrl("left", "menu");
                    right = parseUrl("right");
                    settings = parseUrl("settings");
                    hash = siteMapJson.optString("hash", null);
                    // Taken from Utils at parse time, not from the response.
                    checkoutUrlPath = Utils.getCheckoutUrlPath();
                    status = Status.SUCCESS;
                }
            }
        } else {
            this.status = Status.NO_MOBILE;
        }
    }

    /**
     * @param possibleNames look for any of these nodes, the first one with a url wins
     */
    private String parseUrl(String... possibleNames) {
        String url = null;
        JSONObject page;
        for (String name : possibleNames) {
            // optString turns an object value into its JSON text, which is parsed back so its url
            // can be read: {"url":"/m/"} gives /m/. Text that is not JSON throws, and the raw text
            // itself is returned. A page without a url gives null, and the next name is tried.
            url = siteMapJson.optString(name, null);
            if (url != null) {
                try {
                    page = new JSONObject(url);
                    url = page.optString(JSON_KEY_URL, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (url != null) {
                break;
            }
        }
        return url;
    }

    /**
     * @param pageName name of different pages of the siteMap like "main", "left" etc.
     * @return true if the application uses modern B24 style in current page
     * or false otherwise
     */
    private boolean readModernB24Style(String pageName) {
        // The page is an object or, as parseUrl reads it, text holding one. A missing page object
        // or flag means false.
        JSONObject pageSettings;
        try {
            pageSettings = new JSONObject(siteMapJson.optString(pageName));
        } catch (JSONException e) {
            pageSettings = null;
        }
        return pageSettings != null && pageSettings.optBoolean("bx24ModernStyle");
    }

    public JSONObject toJson() throws JSONException {
        // Copies by reserializing the whole source response, including keys outside appmap.
        return new JSONObject(sourceJson.toString());
    }

    public URL getServer() {
        return server;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public String getMain() {
        return main;
    }

    public boolean isModernB24Style() {
        return modernB24Style;
    }

    public String getSettings() {
        return settings;
    }

    public String getHash() {
        return hash;
    }

    public String getCheckoutUrlPath() {
        return checkoutUrlPath;
    }

    public Status getStatus() {
        return status;
    }
}
