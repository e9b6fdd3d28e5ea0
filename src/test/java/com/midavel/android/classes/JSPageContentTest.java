/*
 * Checks what happens when a loaded page reports a failed session. It logs in through the native
 * form and feeds the main page's content bridge first a normal body, then a body holding
 * {"status":"failed"}. The first failure must make exactly one GET /mobile/ and one reload with
 * the URL kept. A second failure shows the bundled unreach page.
 */
package com.midavel.android.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.midavel.android.R;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.app.SavedAccountStartTest;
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
public class JSPageContentTest {

    @Test
    public void aPageThatSaysFailedLogsInAgainAndReloadsThenShowsUnreach() throws Exception {
        AppRun run = new AppRun(true);
        try {
            String base = run.site.baseUrl();
            AuthActivity a = run.start(AuthActivity.class);
            AppRun.pump(() -> a.findViewById(R.id.buttonSave) != null, 5000);
            NativeAuthFormTest.save(a, base, "admin", "secret");
            assertTrue(SavedAccountStartTest.mainPageShown(base));
            WebViewFragment page = (WebViewFragment) SliderContext.instance.getNavigator().getCurrentPage();
            WebView web = page.getWeb();
            String url = AppRun.url(page);
            // What the page's script hands over once it has loaded: the page, then the same page
            // once the session has expired.
            JSPageContent content = (JSPageContent) shadowOf(web).getJavascriptInterface("BitrixPageContent");
            String failed = "<html><body>{\"status\":\"failed\"}</body></html>";
            // A normal body is parsed first, so the page counts as having loaded before it reports
            // a failure.
            content.parse(url, "<html><body><h1>Main page</h1></body></html>");

            // Only the requests made after this point are checked, so the login's own requests are
            // left out.
            int before = run.site.requestLog().size();
            content.parse(url, failed);
            // The reload count on the shadow web view must reach exactly 1 within 10 s.
            assertTrue(AppRun.pump(() -> shadowOf(web).getReloadInvocations() == 1, 10000));
            List<String> requests = run.site.requestLog().subList(before, run.site.requestLog().size());
            // Comparing the whole list as a string shows that the only request was GET /mobile/,
            // with no POST.
            assertEquals("[GET /mobile/]", requests.toString());
            assertEquals(url, AppRun.url(page));

            // The same failure right after the reload is not retried again; the page moves to
            // unreach.html.
            content.parse(url, failed);
            AppRun.pump(() -> false, 300);
            assertEquals("file:///android_asset/www/unreach.html", AppRun.url(page));
        } finally {
            run.stop();
        }
    }
}
