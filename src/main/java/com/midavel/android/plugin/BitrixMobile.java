package com.midavel.android.plugin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.auth.AuthForm;
import com.midavel.android.classes.ButtonSetting;
import com.midavel.android.fragments.IStartFragment;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.google.common.eventbus.EventBus;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Cordova plugin: pages call its actions through cordova.exec; each action is a
 * MiscJsAPI method of this class, taking the page's arguments in order.
 */
public class BitrixMobile extends BitrixMiscCordovaPlugin {
    /**
     * An event for the pages registered on the JS event bus; they run BX.onCustomEvent(name,
     * [parameters]). parameters is the raw JS text of the arguments, or null for none.
     */
    public static class JsCustomEvent {
        public final String name;
        public String parameters = null;

        public JsCustomEvent(String name) {
            this.name = name;
        }
    }

    private static final EventBus JS_EVENTBUS = new EventBus();

    /**
     * The plugin most recently created or bound to a page.
     */
    public static BitrixMobile instance = null;

    /**
     * The page callback and web view of a running barcode scan; AppActivity.onActivityResult
     * answers them.
     */
    public static String barCodeCallback = "";
    public static CordovaWebView barcodeWebview = null;

    public BitrixMobile() {
        instance = this;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
    }

    public static EventBus getJsEventbus() {
        return JS_EVENTBUS;
    }

    /**
     * The page action for openBXTableImpl: settings is the table's JSON.
     */
    @MiscJsAPI
    public PluginResult openBXTable(final JSONObject settings) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    openBXTableImpl(new JSONArray().put(settings), activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Sends the native event eventName to this plugin's page as a BX event whose one argument is
     * value.
     */
    public void convertToBXEvent(boolean value, String eventName) throws JSONException {
        if (webView == null) {
            return;
        }
        final JSONArray arguments = new JSONArray();
        arguments.put(value);
        webView.sendJavascript(String.format("try{BX.onCustomEvent(%s, %s);}catch(e){}",
                JSONObject.quote(eventName), arguments.toString()));
    }

    /**
     * args = [{eventName, params}]: posts the event on the JS event bus, so every open page gets
     * it; params, when given, is its one argument.
     */
    @MiscJsAPI
    public PluginResult onCustomEvent(JSONArray args) throws JSONException {
        final JSONObject eventData = args.getJSONObject(0);
        final JsCustomEvent event = new JsCustomEvent(eventData.getString("eventName"));
        final Object params = eventData.opt("params");
        if (params != null && params != JSONObject.NULL) {
            event.parameters = params instanceof String ? JSONObject.quote((String) params) : params.toString();
        }
        getJsEventbus().post(event);
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Opens a list page for the table settings in args[0]; the page calling this (the plugin's
     * web view) gets the list's callbacks.
     */
    public void openBXTableImpl(JSONArray args, AppActivity activity) throws JSONException {
        final TableSettings settings = new TableSettings(args.getJSONObject(0));

        final ListFragment.Type type;
        if (!settings.isMarkMode()) {
            type = ListFragment.Type.Web;
        } else if (settings.isMultiple()) {
            type = ListFragment.Type.Multiple;
        } else {
            type = ListFragment.Type.Single;
        }

        final ListFragment list = new ListFragment(activity, webView);
        final Bundle arguments = new Bundle();
        arguments.putString("type", type.name());
        list.setArguments(arguments);
        list.setSettings(settings);
        list.setParent(findCallerFragment());
        list.setTitle(settings.getTitle());

        // In single-select mode the row tap answers the callback; the button object only holds it.
        final JSONObject button = settings.getButton();
        if (button != null && type != ListFragment.Type.Single) {
            final ButtonSetting buttonSetting = new ButtonSetting(button);
            buttonSetting.position = ButtonSetting.Position.RIGHT;
            list.getButtons().setRight(list.createJsCallbackButton(buttonSetting));
        }

        activity.getNavigator().addPage(list);
    }

    /**
     * A click runs the button's callback in the fragment's page.
     */
    public static View.OnClickListener createJsButtonHandler(final ButtonSetting buttonSetting, final WebViewFragment fragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonSetting.jsCallback != null) {
                    fragment.executeCallback(buttonSetting.jsCallback, null);
                }
            }
        };
    }

    /**
     * The page action for AuthForm.showInCreateMode: the start page over the app.
     */
    @MiscJsAPI
    public PluginResult showInCreateMode() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthForm.showInCreateMode();
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * A start page's action for IStartFragment.fireStartApp: the page's start fragment starts the
     * app from the server at url and answers callbackId (a script expression); other pages have
     * none.
     */
    @MiscJsAPI
    public PluginResult fireStartApp(final String url, final String callbackId) {
        final WebViewFragment page = findCallerFragment();
        if (page instanceof IStartFragment) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((IStartFragment) page).fireStartApp(url, callbackId);
                }
            });
        }
        return new PluginResult(PluginResult.Status.OK);
    }

    private WebViewFragment findCallerFragment() {
        if (webView instanceof WebView) {
            final Fragment parent = ((WebView) webView).getParentFragment();
            if (parent instanceof WebViewFragment) {
                return (WebViewFragment) parent;
            }
        }
        return null;
    }
}
