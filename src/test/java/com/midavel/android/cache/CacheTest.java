/*
 * Covers the CacheManager storages and the HTML5 application cache. A bitmap fetched through the
 * combined memory, disk and HTTP storage is back-filled into memory and disk, and refetching it
 * after memory is cleared needs no new HTTP request. A saved site map and an older last version
 * set up the cache-clearing checks. A new app version clears the page cache, and so does a
 * different set of menu pages, while the same pages keep it. Offline, a page that was not cached
 * is replaced by the bundled offline page.
 */
package com.midavel.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.app.SiteMap;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.context.SliderContext;
import com.midavel.android.net.NetUtils;
import com.midavel.android.web.WebViewFragment;

import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void storagesFetchThroughEachOtherAndBackFill() throws Exception {
        AppRun run = new AppRun(true);
        try {
            run.startMain();
            String url = run.site.baseUrl() + "/images/bob.png";
            // The first get goes through to HTTP and fills the memory and disk storages on its way
            // back, so both are checked right after.
            assertNotNull(CacheManager.getMemDiskHttpStorage().get(url, Bitmap.class));
            assertNotNull(CacheManager.getMemoryStorage().get(url, Bitmap.class));
            assertTrue(CacheManager.getDiskStorage().getCacheFile(url).isFile());

            // With memory cleared, the next get is served from the disk copy and fills memory
            // again; the log shows a single GET, so HTTP was not used the second time.
            CacheManager.getMemoryStorage().clear();
            assertNotNull(CacheManager.getMemDiskHttpStorage().get(url, Bitmap.class));
            assertNotNull(CacheManager.getMemoryStorage().get(url, Bitmap.class));
            assertEquals(1, Collections.frequency(run.site.requestLog(), "GET /images/bob.png"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void html5CacheIsClearedOnANewAppVersionAndWhenTheSitesPagesChange() throws Exception {
        AppRun run = new AppRun(true);
        try {
            Context app = RuntimeEnvironment.getApplication();
            String base = run.site.baseUrl();
            String page = base + "/mobile/index.html";
            // This map with main, left and right pages is saved as the site's previous map. The
            // last version "0.9" and the cached main page make startup see an older app version.
            JSONObject map = new JSONObject().put("appmap", new JSONObject()
                    .put("main", new JSONObject().put("url", page).put("bx24ModernStyle", false))
                    .put("left", new JSONObject().put("url", base + "/mobile/menu.html"))
                    .put("right", new JSONObject().put("url", base + "/mobile/right.html")));
            Pref pref = new Pref(app);
            pref.saveSiteMap(new SiteMap(new URL(base), map));
            pref.setLastVersion("0.9");
            Html5_ApplicationCache.markPageCached(page, app);

            run.startMain();
            // Startup has cleared the page's cache mark and recorded the current version "1.0".
            assertFalse(Html5_ApplicationCache.isPageCached(page, app));
            assertEquals("1.0", pref.getLastVersion());

            // The same pages keep the cache; another menu page clears it.
            AppActivity activity = (AppActivity) SliderContext.instance;
            Html5_ApplicationCache.markPageCached(page, app);
            // Running the starter with the site's own map, whose pages are the same, keeps the
            // cache mark. Pointing left at right.html instead of menu.html clears it.
            activity.mAppStarter.execute(new URL(base), NetUtils.getAppMapJson(new URL(base)), null);
            assertTrue(Html5_ApplicationCache.isPageCached(page, app));
            map.getJSONObject("appmap").put("left", new JSONObject().put("url", base + "/mobile/right.html"));
            activity.mAppStarter.execute(new URL(base), map, null);
            assertFalse(Html5_ApplicationCache.isPageCached(page, app));
            // A condition that is never true makes pump run queued work for the full 500 ms before
            // the app is stopped.
            AppRun.pump(() -> false, 500);
        } finally {
            run.stop();
        }
    }

    @Test
    public void aPageNotCachedWhileOfflineGivesTheOfflinePage() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            String cached = AppRun.url(main);
            // The main page is finished before the network is switched off, and its content parsed
            // later keeps its URL.
            shadowOf(main.getWeb()).getWebViewClient().onPageFinished(main.getWeb(), cached);
            shadowOf((ConnectivityManager) main.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // BitrixPageContent is the object the page's script calls with its content, so calling
            // parse here stands in for a page reporting what it loaded.
            JSPageContent content = (JSPageContent) shadowOf(main.getWeb()).getJavascriptInterface("BitrixPageContent");

            content.parse(cached, "<html><body>Main page</body></html>");
            AppRun.pump(() -> false, 300);
            assertFalse(AppRun.url(main).contains("offline.html"));

            // right.html was never loaded before going offline, so its parse makes the fragment
            // load the bundled offline.html asset.
            content.parse(run.site.baseUrl() + "/mobile/right.html", "<html><body>Right</body></html>");
            AppRun.pump(() -> false, 300);
            assertEquals("file:///android_asset/www/offline.html", AppRun.url(main));
        } finally {
            run.stop();
        }
    }
}
