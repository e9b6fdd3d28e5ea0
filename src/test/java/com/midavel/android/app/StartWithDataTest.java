/*
 * Checks that a start page can hand the app an app map of its own and the app rebuilds itself from
 * it. The main page's script bridge first brings up StartFragment with showInCreateMode. The test
 * then fetches the site's app map, rewrites its main entry and passes the map to
 * fireStartAppWithData. It expects the main and left pages to follow that map, the start page to
 * close, and the modern-style flag to reach the main page.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertTrue;

import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.net.NetUtils;
import com.midavel.android.web.WebViewFragment;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class StartWithDataTest {

    /** A start page hands the app an app map of its own; the app starts from it and the start page gives way. */
    @Test
    public void theStartPageStartsTheAppFromItsOwnAppMap() throws Exception {
        AppRun run = new AppRun(true);
        try {
            String base = run.site.baseUrl();
            WebViewFragment main = run.startMain();
            PortalFlowTest.settle();
            // Calling showInCreateMode through the BitrixMobile bridge is what puts StartFragment
            // on top; settling before and after lets queued work finish.
            AppRun.exec(main, "BitrixMobile", "showInCreateMode", "[]");
            PortalFlowTest.settle();
            assertTrue(AppRun.pump(() -> TopmostFragments.isShowing(StartFragment.class), 5000));
            // The start page is looked up as the fragment in the activity's content container,
            // which is where the bridge call below is sent.
            StartFragment start = (StartFragment) SliderContext.instance.getSupportFragmentManager().findFragmentById(android.R.id.content);

            // Takes the site's real app map and points its main entry at right.html instead of the
            // default page, so a successful start is visible as a different current URL.
            JSONObject appMap = NetUtils.getAppMapJson(new URL(base));
            // The main page as text holding its object, in the modern style.
            JSONObject mainPage = appMap.getJSONObject("appmap").getJSONObject("main").put("url", base + "/mobile/right.html");
            appMap.getJSONObject("appmap").put("main", mainPage.put("bx24ModernStyle", true).toString());
            // The bridge arguments are a JSON array, so the whole map is wrapped as its single
            // element.
            AppRun.exec(start, "BitrixMobile", "fireStartAppWithData", "[" + appMap + "]");
            // settle runs inside each poll, so work started by the new app map keeps progressing
            // while the URLs are compared for up to 10 s.
            assertTrue(AppRun.describe(), AppRun.pump(() -> {
                PortalFlowTest.settle();
                return (base + "/mobile/right.html").equals(AppRun.url(SliderContext.instance.getNavigator().getCurrentPage()))
                        && (base + "/mobile/menu.html").equals(AppRun.url(SliderContext.instance.drawerController.getLeft()));
            }, 10000));
            assertTrue(AppRun.pump(() -> !TopmostFragments.isShowing(StartFragment.class), 3000));
            assertTrue(((WebViewFragment) SliderContext.instance.getNavigator().getCurrentPage()).getBx24ModernStyleFlag());
        } finally {
            run.stop();
        }
    }
}
