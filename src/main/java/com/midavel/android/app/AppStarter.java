/*
 * Turns a server's app-map JSON into a started session. It parses a SiteMap and records whether
 * authentication succeeded. On failure it reports invalid data, reopens the auth form for that
 * server and clears the navigator. On success it saves the check and last successful URLs and
 * clears the URL recognizer cache. It also clears the HTML5 application cache when pages or style
 * differ from the stored map, saves the new map and fires EventStartApp on the UI thread. The
 * caller's callback runs only through a wrapper that stores the auth flag first, so the callback
 * sees the new value.
 */
package com.midavel.android.app;

import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.events.EventStartApp;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.EventManager;

@Singleton
public class AppStarter {
    /**
     * Injected by Guice; execute throws at once if it is missing.
     */
    @Inject
    private EventManager eventManager;

    public void execute(final URL serverUrl, JSONObject json, final Fn.VoidUnary<SiteMap.Status> callback) {
        // Stores success or failure in preferences before passing the status on; a null caller
        // callback is allowed.
        Fn.VoidUnary<SiteMap.Status> callbackWrapper = new Fn.VoidUnary<SiteMap.Status>() {
            @Override
            public void apply(final SiteMap.Status status) {
                AppActivity.instance.mPref.setAuthStatus(status == SiteMap.Status.SUCCESS);
                if (callback != null) {
                    callback.apply(status);
                }
            }
        };
        if (eventManager == null) throw new NullPointerException("eventManager");
        final SiteMap siteMap = new SiteMap(serverUrl, json);
        // Every status except SUCCESS takes this branch: NO_APPMAP, NO_MOBILE and NO_MAIN_PAGE.
        // The callback gets the actual status.
        if (siteMap.getStatus() != SiteMap.Status.SUCCESS) {
            // runOnUiThread runs the change immediately on the UI thread and queues it from any
            // other thread.
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BitrixMobileAuthForm.authProgress.setVisibility(View.GONE);
                }
            });
            callbackWrapper.apply(siteMap.getStatus());
            String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
            MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorInvalidDataFromServer));
            BitrixMobileAuthForm.editUser(serverUrl.toString());
            AppActivity.instance.getNavigator().clear();
        } else {
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BitrixMobileAuthForm.authProgress.setVisibility(View.GONE);
                }
            });
            Pref pref = AppActivity.instance.mPref;
            pref.setCheckUrl(siteMap.getCheckoutUrlPath());
            pref.setLastSuccessUrl(serverUrl.toString());
            UrlRecognizer.clearCache();
            Utils.asyncSendStatistic();
            // Clear application cache if necessary
            if (cacheableStuffChanged(siteMap, pref)) {
                Html5_ApplicationCache.clearAll(AppActivity.instance);
            }
            try {
                // A serialization failure is only logged, and the start goes on.
                pref.saveSiteMap(siteMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final EventStartApp event = new EventStartApp(siteMap.getServer(),
                    siteMap.getCheckoutUrlPath(), siteMap.getLeft(), siteMap.getRight(),
                    siteMap.getMain(), siteMap.getSettings(), siteMap.getHash());
            // The callback runs before the event, and the event is fired only through the UI
            // thread.
            callbackWrapper.apply(SiteMap.Status.SUCCESS);
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    eventManager.fire(event);
                }
            });
        }
    }

    /**
     * @return true if any of left page/right page/main page/B24 style has changed.
     * This means that we need to clear cache
     */
    private boolean cacheableStuffChanged(SiteMap siteMap, Pref pref) {
        boolean cacheablePropertiesChanged = false;
        // Looked up by the new map's server, so the first start on a server always clears the
        // caches.
        SiteMap previousSiteMap = pref.getSiteMap(siteMap.getServer());
        if (previousSiteMap == null) {
            // No site map stored for this server yet - clear cache
            cacheablePropertiesChanged = true;
        }
        if (previousSiteMap != null) {
            // Settings and hash are not compared, so a change to them alone keeps the caches.
            boolean leftPageChanged = !stringsAreEqualOrBothNull(siteMap.getLeft(), previousSiteMap.getLeft());
            boolean rightPageChanged = !stringsAreEqualOrBothNull(siteMap.getRight(), previousSiteMap.getRight());
            boolean startPageChanged = !stringsAreEqualOrBothNull(siteMap.getMain(), previousSiteMap.getMain());
            boolean modernStyleChanged = (siteMap.isModernB24Style() != previousSiteMap.isModernB24Style());
            cacheablePropertiesChanged = leftPageChanged || rightPageChanged || startPageChanged || modernStyleChanged;
        }
        return cacheablePropertiesChanged;
    }

    private boolean stringsAreEqualOrBothNull(String one, String another) {
        // null and null give true; "a" and null give false; "a" and "a" give true.
        return (one == null && another == null) || (one != null && another != null && one.equals(another));
    }
}
