/*
 * Robolectric tests of the table-list screen that a web page opens through the BitrixMobile
 * openBXTable call. They cover section headers, search, pull to refresh, row clicks, the alphabet
 * side bar, picking rows with an answer to the page, file rows, nested lists, and the empty, error
 * and offline footers. open sends the call and waits for rows; rows flattens the laid-out rows
 * into one string that the assertions compare; row finds a row by title; search types into the
 * search box. Each test starts an AppRun, takes the main page from startMain and stops the run in
 * finally.
 */
package ru.calreto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TableListTest {
    /**
     * A JSON member, not a full object; tests append further members after a comma, and open wraps
     * the result in [{...}].
     */
    static final String URL = "\"url\":\"/mobile/list.json\"";

    static Object current() {
        return SliderContext.instance.getNavigator().getCurrentPage();
    }

    /** Opens a table as a page does and waits for its rows (more than the search header). */
    static ListView open(WebViewFragment page, String settings) throws Exception {
        // The arguments are a one-element JSON array, e.g.
        // [{"url":"/mobile/list.json","name":"People"}].
        AppRun.exec(page, "BitrixMobile", "openBXTable", "[{" + settings + "}]");
        // More than one child is needed because the first child is the search header. The result
        // is ignored; the cast below throws if no ListFragment came up.
        AppRun.pump(() -> current() instanceof ListFragment && ((ListFragment) current()).getListView().getChildCount() > 1, 10000);
        return ((ListFragment) current()).getListView();
    }

    /** The rows shown: titles, section headers in brackets, the footer. */
    static String rows(ListView view) throws Exception {
        // The condition never holds, so this only lets queued UI work run for about 100 ms before
        // the rows are read.
        AppRun.pump(() -> false, 100);
        StringBuilder s = new StringBuilder();
        // Only laid-out children are read, not the adapter's whole data, so the string shows what
        // is on screen.
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            View section = row.findViewById(R.id.section);
            if (section != null && section.getVisibility() == View.VISIBLE) {
                // The section view's first child holds its text. A visible header is written as
                // [Staff] before the row's own title.
                s.append('[').append(((TextView) ((android.view.ViewGroup) section).getChildAt(0)).getText()).append(']');
            }
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView footer = (TextView) row.findViewById(R.id.empty_row);
            // A row with neither a title nor a footer view adds at most its section header to the
            // string.
            if (title != null) s.append(title.getText()).append('|');
            if (footer != null) s.append("footer:").append(footer.getText()).append('|');
        }
        return s.toString();
    }

    static View row(ListView view, String title) {
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView t = (TextView) view.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) return view.getChildAt(i);
        }
        // Throwing AssertionError fails the test and names the missing row.
        throw new AssertionError("no row " + title);
    }

    static void search(ListView view, String text) throws Exception {
        ((EditText) view.findViewById(R.id.search)).setText(text);
        // Filtering happens after the text changes, so rows is read only after this pause.
        AppRun.pump(() -> false, 300);
    }

    @Test
    public void siteListShowsSectionsSearchesOpensARowAndReloadsOnPull() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            ListView list = open(page, URL + ",\"name\":\"People\",\"use_sections\":\"YES\"");
            assertEquals("People", ((TextView) SliderContext.instance.findViewById(R.id.pageTitle)).getText().toString());
            // With use_sections the site's rows fall under Staff and Guests, and the footer counts
            // the whole list.
            assertEquals("[Staff]Alice Brown|Bob Green|[Guests]Carol White|footer:3 people, 1 file|", rows(list));
            // The footer row is the shown list's, not the parsed category's.
            assertEquals(3, ((ListFragment) current()).mListAdapter.listData.getCategoryItems("people").size());

            search(list, "GREEN");
            // Search ignores case, and its results are grouped under the category name instead of
            // the sections.
            assertEquals("[People]Bob Green|", rows(list));
            search(list, "remote");
            // "remote" is in no title, so search also matches other fields of the row.
            assertEquals("[People]Carol White|", rows(list));
            search(list, "text");
            assertEquals("[Files]a.txt|", rows(list));
            // Cancel clears the search and brings back the sectioned list.
            list.findViewById(R.id.cancel_button).performClick();
            AppRun.pump(() -> false, 300);
            assertEquals("[Staff]Alice Brown|Bob Green|[Guests]Carol White|footer:3 people, 1 file|", rows(list));

            // SwipeRefreshLayout has no public way to fire its listener, so its private mListener
            // is read by reflection and called as a pull would.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(((ListFragment) current()).getView().findViewById(R.id.refresh))).onRefresh();
            // Two GETs: the one from open and the one from the refresh. startsWith also counts
            // URLs with a query.
            assertTrue(AppRun.pump(() -> run.site.requestLog().stream().filter(r -> r.startsWith("GET /mobile/list.json")).count() == 2, 8000));

            row(list, "Bob Green").performClick();
            AppRun.pump(() -> current() instanceof WebViewFragment, 5000);
            // Bob Green's row opens index.html with its person id as the query.
            assertEquals(run.site.baseUrl() + "/mobile/index.html?person=2", ((WebViewFragment) current()).getUrl());
        } finally {
            run.stop();
        }
    }

    @Test
    public void alphabetSideBarBringsTheLettersFirstRowToTheTop() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            StringBuilder data = new StringBuilder();
            // Builds 26 rows, {"NAME":"A name"} to {"NAME":"Z name"}, with a comma before each but
            // the first.
            for (char c = 'A'; c <= 'Z'; c++) data.append(data.length() == 0 ? "" : ",").append("{\"NAME\":\"").append(c).append(" name\"}");
            ListView list = open(page, URL + ",\"alphabet_index\":\"YES\",\"table_data\":{\"data\":[" + data + "]}");
            View sideBar = SliderContext.instance.findViewById(R.id.sideBar);
            assertEquals(View.VISIBLE, sideBar.getVisibility());

            long t = SystemClock.uptimeMillis();
            // The test takes each letter to be 30 px tall: M is index 12 from A, so y = 30*12+5 =
            // 365 falls 5 px into M's slot.
            sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 30 * 12 + 5, 0));
            AppRun.pump(() -> false, 300);
            assertTrue(rows(list), rows(list).startsWith("[M]M name|"));
        } finally {
            run.stop();
        }
    }

    /** Keeps every script the app runs in its web views (the shadow keeps only the last). */
    @Implements(WebView.class)
    public static class ShadowJsLog extends ShadowWebView {
        /**
         * Static, so the test reads the scripts without reaching the shadow instance.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // super still runs, so ShadowWebView keeps its own last-script record.
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    @Config(shadows = ShadowJsLog.class)
    public void pickingOneAnswersWithTheItemsCategoryAndCloses() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            // With multiple NO, a single click ends the pick and answers callback 7.
            ListView list = open(page, URL + ",\"markmode\":\"YES\",\"multiple\":\"NO\",\"callback\":\"7\"");
            search(list, "text");
            assertEquals("[Files]a.txt|", rows(list));

            row(list, "a.txt").performClick();
            assertTrue(AppRun.pump(() -> current() == page, 5000));
            // The single pick answers through evaluateJavascript, caught by ShadowJsLog; the
            // answer is keyed by the item's category, files.
            assertTrue(ShadowJsLog.scripts.toString(), ShadowJsLog.scripts.stream().anyMatch(js ->
                    js.startsWith("window.app.CallBackExecute('7',{\"files\":[{\"ID\":\"f1\"")));
        } finally {
            run.stop();
        }
    }

    @Test
    public void pickingSeveralAcrossCategoriesAnswersWithEachOnOk() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            ListView list = open(page, URL + ",\"cache\":\"NO\",\"markmode\":\"YES\",\"multiple\":\"YES\",\"okname\":\"OK\",\"callback\":\"done\"");
            RadioGroup switcher = (RadioGroup) SliderContext.instance.findViewById(R.id.radioGroup);
            // One radio button per category: people and files.
            assertEquals(2, switcher.getChildCount());
            TextView files = (TextView) switcher.getChildAt(1);
            assertEquals("Files", files.getText().toString());
            // 18 sp in pixels, e.g. scaledDensity 2.0 gives 36 px.
            assertEquals(18 * files.getResources().getDisplayMetrics().scaledDensity, files.getTextSize(), 0.01);

            row(list, "Bob Green").performClick();
            switcher.getChildAt(1).performClick();
            // Switching to Files shows only its row while the footer stays the same.
            assertEquals("a.txt|footer:3 people, 1 file|", rows(list));
            row(list, "a.txt").performClick();
            ((ListFragment) current()).getButtons().getRight().performClick();
            AppRun.pump(() -> current() == page, 5000);
            // This answer comes back through loadUrl as a javascript: URL, so the shadow's last
            // loaded URL holds it.
            String js = shadowOf(page.getWeb()).getLastLoadedUrl();
            assertTrue(js, js.startsWith("javascript: window.app.CallBackExecute('done',{\"people\":[{\"ID\":\"2\""));
            assertTrue(js, js.contains("\"files\":[{\"ID\":\"f1\""));
        } finally {
            run.stop();
        }
    }

    @Test
    public void filesListDownloadsAndOpensAFileAndOpensANestedList() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            ListView list = open(page, URL + ",\"type\":\"files\",\"use_sections\":\"YES\",\"table_data\":{\"data\":["
                    + "{\"NAME\":\"a.txt\",\"SECTION_ID\":\"s\",\"URL\":{\"URL\":\"/upload/a.txt\"}},{\"NAME\":\"\",\"SECTION_ID\":\"s\"},"
                    + "{\"NAME\":\"Docs\",\"SECTION_ID\":\"s\",\"TABLE_URL\":\"/mobile/list.json?dir=docs\",\"TABLE_SETTINGS\":{\"type\":\"files\",\"name\":\"Docs\"}}],"
                    + "\"sections\":[{\"ID\":\"s\",\"NAME\":\"Shared\"}]}");
            // The row with an empty NAME adds nothing to the text, so only a.txt and Docs show
            // under Shared.
            assertEquals("[Shared]a.txt|Docs|", rows(list));

            row(list, "a.txt").performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("a.txt", shadowOf(dialog).getTitle().toString());
            // The dialog titled with the file name stays up until the download ends; the pump
            // waits up to 8 s for it to close.
            AppRun.pump(() -> !dialog.isShowing(), 8000);
            Intent open = shadowOf(SliderContext.instance).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The downloaded file is handed out through the app's file provider, with type
            // text/plain for a.txt.
            assertEquals("content://ru.calreto.app.fileprovider/downloads/a.txt", open.getData().toString());
            assertEquals("text/plain", open.getType());

            row(list, "Docs").performClick();
            // The Docs click has already opened the nested list, and open is used here for its
            // wait. A null settings value still sends the call, as the text [{null}].
            ListView nested = open(page, null);
            assertEquals("Docs", ((TextView) SliderContext.instance.findViewById(R.id.pageTitle)).getText().toString());
            // The nested list is loaded from the row's TABLE_URL and titled by its TABLE_SETTINGS
            // name.
            assertTrue(run.site.requestLog().contains("GET /mobile/list.json?dir=docs"));
            assertTrue(rows(nested), rows(nested).startsWith("Alice Brown|"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void offlineShowsTheNoConnectionFooterARowWithoutUrlOpensNothingAndNoDataShowsSo() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            ListView withData = open(page, URL + ",\"table_data\":{\"data\":[{\"NAME\":\"No link\"}]}");
            row(withData, "No link").performClick();
            AppRun.pump(() -> false, 300);
            // A row without a URL opens nothing, so the list stays the current page.
            assertTrue(current() instanceof ListFragment);
            assertEquals("footer:No data|", rows(open(page, URL + ",\"table_data\":{\"error\":\"access denied\"}")));
            // An error answer and a data object that is not an array both end with only the No
            // data footer, which is also the row open's wait counts.
            assertEquals("footer:No data|", rows(open(page, URL + ",\"table_data\":{\"data\":{}}")));

            // With no active network reported and cache NO, the list shows the offline footer
            // instead of requesting rows.
            shadowOf((ConnectivityManager) SliderContext.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ListView list = open(page, URL + ",\"cache\":\"NO\"");
            assertEquals("footer:No Internet connection.|", rows(list));
        } finally {
            run.stop();
        }
    }
}
