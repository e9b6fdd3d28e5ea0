/*
 * Checks that restarting the auth screen in a new process with an account already saved by the
 * native form reaches the main page. That restart must make a GET to the site's /mobile/ entry and
 * no new login POST. With no active network, the restart must reach the main page without any
 * request at all. The helpers mainPageShown and finishLoading are also used by other test classes
 * after they log in.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.midavel.android.R;
import com.midavel.android.auth.NativeAuthFormTest;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SavedAccountStartTest {

    /**
     * Polls through AppRun.pump for up to 15000 ms until the navigator's current page URL equals
     * base plus "/mobile/index.html", and returns what pump reports for that condition, so callers
     * can assert on it.
     */
    public static boolean mainPageShown(String base) throws Exception {
        return AppRun.pump(() -> (base + "/mobile/index.html")
                .equals(AppRun.url(SliderContext.instance.getNavigator().getCurrentPage())), 15000);
    }

    /**
     * Calls the web view client's onPageFinished by hand with the fragment's own URL, because a
     * Robolectric web view does not load pages on its own.
     */
    static void finishLoading(WebViewFragment page) {
        WebView web = page.getWeb();
        shadowOf(web).getWebViewClient().onPageFinished(web, AppRun.url(page));
    }

    @Test
    public void nextStartsLogInWithTheSavedAccountOrStartOffline() throws Exception {
        AppRun run = new AppRun(true);
        try {
            AuthActivity first = run.start(AuthActivity.class);
            String base = run.site.baseUrl();
            AppRun.pump(() -> first.findViewById(R.id.buttonSave) != null, 5000);
            NativeAuthFormTest.save(first, base, "admin", "secret");
            assertTrue(mainPageShown(base));
            // Both the main page and the left drawer page are finished before the restart, so the
            // new process starts from pages that have completed loading.
            finishLoading((WebViewFragment) SliderContext.instance.getNavigator().getCurrentPage());
            finishLoading(SliderContext.instance.drawerController.getLeft());

            // The request log keeps growing for the whole run, so its size is taken first and only
            // the entries after this index are checked below.
            int before = run.site.requestLog().size();
            run.startInNewProcess(AuthActivity.class);
            assertTrue(AppRun.describe(), mainPageShown(base));
            List<String> requests = run.site.requestLog().subList(before, run.site.requestLog().size());
            assertTrue(requests.toString(), requests.contains("GET /mobile/"));
            assertFalse(requests.toString(), requests.contains("POST /mobile/"));

            // Setting the active network info to null makes the app see no connection, so the next
            // start must not add a single entry to the request log.
            ConnectivityManager cm = (ConnectivityManager) first.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            before = run.site.requestLog().size();
            run.startInNewProcess(AuthActivity.class);
            assertTrue(AppRun.describe(), mainPageShown(base));
            assertEquals(before, run.site.requestLog().size());
        } finally {
            run.stop();
        }
    }
}
