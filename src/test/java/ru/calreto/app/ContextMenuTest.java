/*
 * Exercises a page's context menu, shown through the BitrixMobile plugin's showContextMenu with
 * MENU. show waits up to three seconds for the popup, then up to three more for its list to hold
 * one row per item. The test covers each kind of item in MENU: an action, a url and an image. It
 * then checks row reuse in the adapter, taps, and closing with the back key.
 */
package ru.calreto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
    /**
     * Reply runs callback 12 and names a bundled icon, Right panel opens a path relative to the
     * site, and Alice's image is fetched from the site, which its request log shows.
     */
    static final String MENU = "[{\"items\":[{\"name\":\"Reply\",\"action\":\"12\",\"icon\":\"ic_info\"},"
            + "{\"name\":\"Right panel\",\"url\":\"mobile/right.html\"},{\"name\":\"Alice\",\"image\":\"images/alice.png\"}]}]";

    static ListView show(WebViewFragment page) throws Exception {
        AppRun.exec(page, "BitrixMobile", "showContextMenu", MENU);
        AppRun.pump(() -> page.getContextMenu() != null && page.getContextMenu().isShow(), 3000);
        ListView list = (ListView) page.getContextMenu().getMenuWindow().getContentView().findViewById(R.id.list);
        // Rows are laid out after the popup appears, so their count is awaited too; three is the
        // number of items in MENU.
        AppRun.pump(() -> list.getChildCount() == 3, 3000);
        return list;
    }

    @Test
    public void menuRunsAnActionOpensAUrlShowsIconsAndClosesOnBack() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            SliderContext activity = SliderContext.instance;
            ListView list = show(page);
            assertEquals("Right panel", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
            assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable());
            // Only the item with a url shows the arrow.
            assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.arrow).getVisibility());
            assertTrue(AppRun.pump(() -> run.site.requestLog().contains("GET /images/alice.png"), 5000));
            // A reused row shows only what its own item has: no url arrow, no earlier icon.
            View reused = list.getAdapter().getView(0, list.getChildAt(1), list);
            // Row 1's view is handed back as the recycled view for item 0, and that result is
            // reused again for item 1, so both directions of reuse are covered.
            assertEquals(View.GONE, reused.findViewById(R.id.arrow).getVisibility());
            assertNull(((ImageView) list.getAdapter().getView(1, reused, list).findViewById(R.id.icon)).getDrawable());

            list.getChildAt(0).performClick();
            // An action item answers with its action unquoted and an empty object, and the tap
            // also hides the menu.
            assertEquals("window.app.CallBackExecute(12,{});", AppRun.lastJs(page));
            assertFalse(page.getContextMenu().isShow());

            show(page).getChildAt(1).performClick();
            // A url item opens a new page in the navigator; its url is the site's base url joined
            // to the item's path.
            assertTrue(AppRun.pump(() -> activity.getNavigator().getCurrentPage() != page, 3000));
            assertEquals(run.site.baseUrl() + "/mobile/right.html", ((WebViewFragment) activity.getNavigator().getCurrentPage()).getUrl());
            assertFalse(page.getContextMenu().isShow());

            WebViewFragment right = (WebViewFragment) activity.getNavigator().getCurrentPage();
            show(right);
            // Back is sent as a down and up pair; with the menu open it only closes the menu, and
            // the same page stays current.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(right.getContextMenu().isShow());
            assertTrue(right == activity.getNavigator().getCurrentPage());
        } finally {
            run.stop();
        }
    }
}
