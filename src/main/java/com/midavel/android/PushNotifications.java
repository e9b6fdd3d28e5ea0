package com.midavel.android;

import com.midavel.android.log.Logger;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Queue of push notification payloads waiting to reach the menu (left) page, which receives each
 * one as the JS event {@value #JS_EVENT_NAME} with the payload object as its only parameter:
 * BX.onCustomEvent('onPushNotification', [payload]).
 * <p>
 * Immediate payloads (the app was running) go out on the next processImmediate (each onResume);
 * postponed ones (the app was started by the notification) once the menu page has loaded
 * (processPostponed). Immediate payloads that find no menu page wait for it as postponed ones.
 */
public final class PushNotifications {
    public static final String JS_EVENT_NAME = "onPushNotification";

    private static final Logger logger = new Logger("PushNotifications");

    private static final List<JSONObject> immediate = new ArrayList<JSONObject>();
    private static final List<JSONObject> postponed = new ArrayList<JSONObject>();

    private PushNotifications() {
    }

    public static synchronized void put(JSONObject payload, boolean isPostponed) {
        Utils.assertNotNull(payload, "payload");
        (isPostponed ? postponed : immediate).add(payload);
        logger.log("queued %s notification: %s", isPostponed ? "postponed" : "immediate", payload);
    }

    /**
     * Delivers the immediate payloads to the menu page, or keeps them for processPostponed when
     * there is no menu page yet.
     */
    public static synchronized void processImmediate() {
        if (immediate.isEmpty())
            return;
        final WebView menuWebView = getMenuWebView();
        if (menuWebView == null) {
            postponed.addAll(immediate);
        } else {
            deliver(menuWebView, immediate);
        }
        immediate.clear();
    }

    /**
     * Delivers every queued payload to the menu page, which has just loaded.
     */
    public static synchronized void processPostponed() {
        if (postponed.isEmpty() && immediate.isEmpty())
            return;
        final WebView menuWebView = getMenuWebView();
        if (menuWebView == null)
            return;
        final List<JSONObject> all = new ArrayList<JSONObject>(postponed);
        all.addAll(immediate);
        postponed.clear();
        immediate.clear();
        deliver(menuWebView, all);
    }

    private static WebView getMenuWebView() {
        final AppActivity activity = AppActivity.instance;
        if (activity == null || activity.drawerController == null)
            return null;
        final WebViewFragment menu = activity.drawerController.getLeft();
        return menu != null ? menu.getWeb() : null;
    }

    private static void deliver(final WebView webView, List<JSONObject> payloads) {
        final StringBuilder js = new StringBuilder("javascript:");
        for (JSONObject payload : payloads) {
            // JSONObject.toString is a valid JS object literal.
            js.append(String.format("try{BX.onCustomEvent('%s', [%s]);}catch(e){console.log(e)}", JS_EVENT_NAME, payload.toString()));
        }
        logger.log("delivering %s notification(s) to the menu page", payloads.size());
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js.toString());
            }
        });
    }
}
