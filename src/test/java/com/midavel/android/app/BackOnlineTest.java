/*
 * Prepares a saved account, a last successful server response and cached menu and content pages,
 * then starts AuthActivity with no active network. It checks that the menu loads from cache with
 * no request. It then restores the network and sends the connectivity broadcast, expecting a login
 * request with Basic credentials and the onEnterOnline event in the menu page.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.midavel.android.Pref;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.context.SliderContext;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BackOnlineTest {

    @Test
    public void anOfflineStartLogsInWhenTheNetworkComesBackAndTheMenuGetsOnEnterOnline() throws Exception {
        AppRun run = new AppRun(true);
        try {
            Context app = RuntimeEnvironment.getApplication();
            String base = run.site.baseUrl();
            UserAccount account = new UserAccount(new URL(base), "admin", "secret");
            account.lastMenuPageUrl = base + "/mobile/menu.html";
            account.lastContentPageUrl = base + "/mobile/index.html";
            Pref pref = new Pref(app);
            pref.setAccount(account);
            pref.setLastVersion("1.0");
            // The stored response has the server's shape: success status and an appmap with main
            // and left page URLs.
            pref.setLastResponse(new JSONObject().put("status", "success").put("appmap", new JSONObject()
                    .put("main", new JSONObject().put("url", account.lastContentPageUrl))
                    .put("left", new JSONObject().put("url", account.lastMenuPageUrl))).toString());
            // Marking both pages cached lets the offline start show them.
            Html5_ApplicationCache.markPageCached(account.lastMenuPageUrl, app);
            Html5_ApplicationCache.markPageCached(account.lastContentPageUrl, app);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Saved so the test can restore the same network later.
            NetworkInfo online = connectivity.getActiveNetworkInfo();
            // A null active network makes the app see itself as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);

            run.start(AuthActivity.class);
            // describe() supplies the failure message if the menu never loads.
            assertTrue(AppRun.describe(), AppRun.pump(() -> AppRun.url(SliderContext.instance.drawerController.getLeft()) != null, 10000));
            // The offline start made no request to the site.
            assertTrue(run.site.requestLog().isEmpty());

            shadowOf(connectivity).setActiveNetworkInfo(online);
            // The same broadcast the system sends when connectivity changes.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The menu's URL records the JavaScript run in it, so the onEnterOnline call shows
            // there.
            assertTrue(AppRun.pump(() -> String.valueOf(AppRun.url(SliderContext.instance.drawerController.getLeft()))
                    .contains("BX.onCustomEvent('onEnterOnline'"), 5000));
            assertEquals("GET /mobile/", run.site.requestLog().get(0));
            // The login sends the saved credentials as HTTP Basic authorization.
            assertTrue(run.site.lastHeaders().get("Authorization").startsWith("Basic "));
        } finally {
            run.stop();
        }
    }
}
