// Stand-in for Cordova-Android's org.apache.cordova.PluginManager (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps services to plugin classes from the app's res/xml/config.xml entries
 * &lt;feature name="Service"&gt;&lt;param name="android-package" value="fqcn"/&gt;&lt;/feature&gt;,
 * creates each plugin once on first use and runs the page's calls on it.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, String> pluginClasses = new HashMap<String, String>();
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
        loadConfig(webView.getContext());
    }

    private void loadConfig(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.w(TAG, "res/xml/config.xml not found: no plugins");
            return;
        }
        XmlResourceParser parser = res.getXml(id);
        try {
            String feature = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("feature".equals(parser.getName())) {
                        feature = parser.getAttributeValue(null, "name");
                    } else if (feature != null && "param".equals(parser.getName())
                            && "android-package".equals(parser.getAttributeValue(null, "name"))) {
                        // Only the android-package param is read here, so every plugin is first
                        // created by its first exec call; Cordova's PluginManager also reads an
                        // onload param and creates those plugins at startup.
                        pluginClasses.put(feature, parser.getAttributeValue(null, "value"));
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(parser.getName())) {
                    feature = null;
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "bad config.xml", e);
        } catch (IOException e) {
            Log.e(TAG, "bad config.xml", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Runs service.action(rawArgs) for the page; results reach the page through the callback
     * callbackId. Creation failures, an unknown action (execute returned false) and bad JSON are
     * reported to the callback as errors.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin;
        try {
            plugin = createPlugin(service);
        } catch (ClassNotFoundException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, e.getMessage()));
            return;
        } catch (IllegalAccessException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, e.toString()));
            return;
        } catch (ReflectiveOperationException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INSTANTIATION_EXCEPTION, e.toString()));
            return;
        }

        try {
            JSONArray args = new JSONArray(rawArgs == null ? "[]" : rawArgs);
            if (!plugin.execute(action, args, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
                        "Invalid action: " + service + "." + action));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    private synchronized CordovaPlugin createPlugin(String service) throws ReflectiveOperationException {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin != null)
            return plugin;
        String className = pluginClasses.get(service);
        if (className == null)
            throw new ClassNotFoundException("No plugin for service " + service + " in config.xml");
        // A failure here reaches exec, which reports it by exception type, and a class that is not
        // a CordovaPlugin throws ClassCastException to exec's caller; Cordova's PluginManager
        // checks the class type and catches creation errors, so it reports any plugin it cannot
        // make as CLASS_NOT_FOUND_EXCEPTION.
        plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        plugin.initialize(cordova, webView);
        plugins.put(service, plugin);
        return plugin;
    }

    public void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : createdPlugins())
            plugin.onResume(multitasking);
    }

    public void onDestroy() {
        for (CordovaPlugin plugin : createdPlugins())
            plugin.onDestroy();
    }

    /** Forgets the created plugins; later calls create them anew. */
    public synchronized void clearPluginObjects() {
        plugins.clear();
    }

    private synchronized ArrayList<CordovaPlugin> createdPlugins() {
        return new ArrayList<CordovaPlugin>(plugins.values());
    }
}
