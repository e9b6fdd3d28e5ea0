package com.midavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.events.EventStartApp;
import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.EventManager;
import roboguice.event.Observes;

/**
 * The app's persistent settings, kept in the default SharedPreferences of the package. Every
 * instance reads and writes the same store, so separately injected copies always agree.
 */
public class Pref {
    private static final String KEY_SERVER = "serverUrl";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_AUTH_STATUS = "authStatus";
    private static final String KEY_MODERN_STYLE = "modernStyleFlag";
    private static final String KEY_LAST_RESPONSE = "lastResponse";
    private static final String KEY_LAST_SERVER_HASH = "lastServerHash";
    private static final String KEY_LAST_SERVER_SETTINGS = "lastServerSettings";
    private static final String KEY_LAST_VERSION = "lastVersion";
    private static final String KEY_LAST_SUCCESS_URL = "lastSuccessUrl";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CHECK_URL = "checkUrl";
    private static final String KEY_GOOGLE_TOKEN = "googleToken";
    private static final String KEY_LAST_CONTENT_PAGE_URL = "lastContentPageUrl";
    private static final String KEY_LAST_MENU_PAGE_URL = "lastMenuPageUrl";
    private static final String KEY_PUSH_NOTIFICATION_ID = "pushNotificationId";
    private static final String KEY_SITE_MAP_PREFIX = "siteMap:";
    /** Server settings as older app versions stored them: host (or URL), protocol and port apart. */
    private static final String KEY_LEGACY_SERVER = "server";
    private static final String KEY_LEGACY_PROTOCOL = "serverProtocol";
    private static final String KEY_LEGACY_PORT = "serverPort";

    @Inject
    EventManager mEventManager;

    private final SharedPreferences preferences;

    @Inject
    public Pref(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Keeps the started server and its checkout path.
     */
    public void handleStartApp(@Observes EventStartApp event) {
        if (event.server != null)
            setServer(event.server);
        if (event.serverCatalog != null)
            setCheckUrl(event.serverCatalog);
    }

    // ---- server and site maps

    /**
     * Null when none is stored.
     */
    public URL getServer() {
        final String server = preferences.getString(KEY_SERVER, null);
        if (server == null || server.isEmpty())
            return null;
        try {
            return new URL(server);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null removes the stored server.
     */
    public void setServer(URL server) {
        if (server == null)
            preferences.edit().remove(KEY_SERVER).apply();
        else
            putString(KEY_SERVER, server.toString());
    }

    /**
     * Stores the site map's source JSON under its server.
     */
    public void saveSiteMap(SiteMap siteMap) throws JSONException {
        final JSONObject json = siteMap.toJson();
        putString(siteMapKey(siteMap.getServer()), json.toString());
    }

    /**
     * The site map last saved for this server, or null when none was saved.
     */
    public SiteMap getSiteMap(URL server) {
        if (server == null)
            return null;
        final String json = preferences.getString(siteMapKey(server), null);
        if (json == null)
            return null;
        try {
            return new SiteMap(server, new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String siteMapKey(URL server) {
        return KEY_SITE_MAP_PREFIX + server.toString();
    }

    // ---- account

    /**
     * The current account, or null when none is stored.
     */
    public UserAccount getAccount() {
        final String json = preferences.getString(KEY_ACCOUNT, null);
        if (json == null || json.isEmpty())
            return null;
        try {
            return AccountStorage.accountJsonDeserializer.deserialize(json, UserAccount.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null removes the stored account.
     */
    public void setAccount(UserAccount account) {
        if (account == null) {
            preferences.edit().remove(KEY_ACCOUNT).apply();
            return;
        }
        // The same format AccountStorage uses for accounts.
        putString(KEY_ACCOUNT, AccountStorage.jsonSerializer.deepSerialize(account));
    }

    // ---- flags

    public boolean getAuthStatus() {
        return preferences.getBoolean(KEY_AUTH_STATUS, false);
    }

    public void setAuthStatus(boolean authorized) {
        preferences.edit().putBoolean(KEY_AUTH_STATUS, authorized).apply();
    }

    public boolean getModernStyleFlag() {
        return preferences.getBoolean(KEY_MODERN_STYLE, false);
    }

    public void setModernStyleFlag(boolean modernStyle) {
        preferences.edit().putBoolean(KEY_MODERN_STYLE, modernStyle).apply();
    }

    // ---- strings read back

    /**
     * The body of the last authorization response; "" when none.
     */
    public String getLastResponse() {
        return preferences.getString(KEY_LAST_RESPONSE, "");
    }

    public void setLastResponse(String response) {
        putString(KEY_LAST_RESPONSE, response);
    }

    /**
     * Null when never set.
     */
    public String getLastServerHash() {
        return preferences.getString(KEY_LAST_SERVER_HASH, null);
    }

    public void setLastServerHash(String hash) {
        putString(KEY_LAST_SERVER_HASH, hash);
    }

    /**
     * Null when never set.
     */
    public String getLastServerSettings() {
        return preferences.getString(KEY_LAST_SERVER_SETTINGS, null);
    }

    public void setLastServerSettings(String settings) {
        putString(KEY_LAST_SERVER_SETTINGS, settings);
    }

    /**
     * The app version seen at the last start; null on the first start.
     */
    public String getLastVersion() {
        return preferences.getString(KEY_LAST_VERSION, null);
    }

    public void setLastVersion(String version) {
        putString(KEY_LAST_VERSION, version);
    }

    /**
     * The server URL of the last successful start; null when none.
     */
    public String getLastSuccessUrl() {
        return preferences.getString(KEY_LAST_SUCCESS_URL, null);
    }

    public void setLastSuccessUrl(String url) {
        putString(KEY_LAST_SUCCESS_URL, url);
    }

    /**
     * Null when none is stored.
     */
    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, null);
    }

    public void setUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    /**
     * Null when none is stored.
     */
    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    // ---- strings only written

    public void setCheckUrl(String checkUrl) {
        putString(KEY_CHECK_URL, checkUrl);
    }

    public void setGoogleToken(String token) {
        putString(KEY_GOOGLE_TOKEN, token);
    }

    public void setLastContentPageUrl(String url) {
        putString(KEY_LAST_CONTENT_PAGE_URL, url);
    }

    public void setLastMenuPageUrl(String url) {
        putString(KEY_LAST_MENU_PAGE_URL, url);
    }

    public void setPushNotificationId(String id) {
        putString(KEY_PUSH_NOTIFICATION_ID, id);
    }

    // ---- server settings of older app versions (read only; nothing writes them any more)

    /**
     * The server host or URL stored by an older version; null when none.
     * @deprecated the server is stored as a URL now, see getServer and getAccount
     */
    @Deprecated
    public String getServerString() {
        return preferences.getString(KEY_LEGACY_SERVER, null);
    }

    /**
     * The server protocol stored by an older version; null when none.
     * @deprecated see getServer and getAccount
     */
    @Deprecated
    public String getServerProtocol() {
        return preferences.getString(KEY_LEGACY_PROTOCOL, null);
    }

    /**
     * The server port stored by an older version; "" when none.
     * @deprecated see getServer and getAccount
     */
    @Deprecated
    public String getServerPort() {
        return preferences.getString(KEY_LEGACY_PORT, "");
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
