/*
 * Walks the navigator through page calls: addPage with the modal, unique and isregister options,
 * plus switchToPreviousPage, removeTopPage and the back key. After each step it checks the current
 * page, the page count, the layer and the action bar's left button. AppRun.describe reports the
 * screen so page titles can be checked. The back helper sends one back key press and drains the
 * main looper so navigation settles before anything is asserted.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;

import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void pagesOpenGoBackAndClose() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            Navigator nav = SliderContext.instance.getNavigator();
            String right = run.site.baseUrl() + "/mobile/right.html";
            // The relative URL is resolved against the site's base URL, and the title given here
            // shows up in describe.
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"title\":\"Right\"}]");
            assertEquals(right, AppRun.url(nav.getCurrentPage()));
            assertTrue(AppRun.describe().contains("title: Right"));
            WebViewFragment page = (WebViewFragment) nav.getCurrentPage();
            AppRun.exec(page, "BitrixMobile", "switchToPreviousPage", "[]");
            assertEquals(main, nav.getCurrentPage());

            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\"}]");
            // Back pops the added page, leaving main alone: a count of 1.
            back();
            assertEquals(main, nav.getCurrentPage());
            assertEquals(1, nav.getPageCount());

            // A modal page opens on a second layer, so the navigator leaves its primary layer
            // until back closes it.
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"title\":\"Modal\",\"modal\":true}]");
            assertFalse(nav.isOnPrimaryLayer());
            assertTrue(AppRun.describe().contains("title: Modal"));
            back();
            assertTrue(nav.isOnPrimaryLayer());
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"modal\":true}]");
            // Removing the only page of the modal layer closes the layer too and brings main back.
            AppRun.exec((WebViewFragment) nav.getCurrentPage(), "BitrixMobile", "removeTopPage", "[]");
            assertTrue(nav.isOnPrimaryLayer());
            assertEquals(main, nav.getCurrentPage());
            // A modal layer closed from its first page gives the menu button back.
            Button menu = SliderContext.instance.mActionBarController.getLeftButton();
            // The button is captured before the next modal opens, so the same object can be
            // compared once that layer closes.
            assertNotNull(menu);
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"modal\":true}]");
            AppRun.exec((WebViewFragment) nav.getCurrentPage(), "BitrixMobile", "switchToPreviousPage", "[]");
            assertTrue(nav.isOnPrimaryLayer());
            // assertSame shows the action bar got the very same button back, not a new one.
            assertSame(menu, SliderContext.instance.mActionBarController.getLeftButton());

            // Back on main with nothing to pop moves the task to the background, and main stays
            // current.
            back();
            assertTrue(shadowOf(SliderContext.instance).isTaskMovedToBack());
            assertEquals(main, nav.getCurrentPage());

            // So does a modal layer that the navigator clears.
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"modal\":true}]");
            // clear drops the modal layer directly, with no bridge call or key.
            nav.clear();
            assertSame(menu, SliderContext.instance.mActionBarController.getLeftButton());
        } finally {
            run.stop();
        }
    }

    @Test
    public void aUniquePageAlreadyShownGetsTheDataReadsItAndIsToldItOpened() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            Navigator nav = SliderContext.instance.getNavigator();
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\"}]");
            WebViewFragment page = (WebViewFragment) nav.getCurrentPage();
            // Sets a known last script, so the next check proves that onOpenPageAfter was
            // evaluated after it.
            page.getWeb().evaluateJavascript("marker", null);
            // A leading slash here, yet it matches the page already shown: with unique true, no
            // third page is added and the count stays 2.
            AppRun.exec(page, "BitrixMobile", "addPage", "[{\"url\":\"/mobile/right.html\",\"unique\":true,\"data\":{\"a\":1}}]");
            assertEquals(2, nav.getPageCount());
            assertEquals("try{BX.onCustomEvent(\"onOpenPageAfter\",[])}catch(e){}", AppRun.lastJs(page));
            // getData hands the data from the unique addPage call to the callback got.
            AppRun.exec(page, "BitrixMobile", "getData", "[\"got\"]");
            assertEquals("javascript: window.app.CallBackExecute('got',{\"a\":1});", shadowOf(page.getWeb()).getLastLoadedUrl());
        } finally {
            run.stop();
        }
    }

    @Test
    public void aClosedModalPageGetsNoMoreEvents() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            Navigator nav = SliderContext.instance.getNavigator();
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"modal\":true}]");
            WebViewFragment modal = (WebViewFragment) nav.getCurrentPage();
            // Back closes the modal, then one second of looper time lets the closing finish before
            // the event is sent.
            back();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            AppRun.exec(main, "BitrixMobile", "onCustomEvent", "[[{\"eventName\":\"ping\"}]]");
            assertTrue(shadowOf(main.getWeb()).getLastLoadedUrl().contains("ping"));
            // The closed modal's last URL has no ping, so it no longer receives events.
            assertFalse(shadowOf(modal.getWeb()).getLastLoadedUrl().contains("ping"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void aMarkedLinkInARegisterPageOpensANewPage() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            Navigator nav = SliderContext.instance.getNavigator();
            // An asset page opened with isregister true; with main, the count is 2.
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"file:///android_asset/www/unreach.html\",\"isregister\":true}]");
            WebViewFragment page = (WebViewFragment) nav.getCurrentPage();
            // The link carries the click-detect fragment; offering it to the page's WebViewClient
            // opens a third page whose URL has the fragment removed.
            String link = "file:///android_asset/www/unreach.html?b#__bx_android_click_detect__";
            shadowOf(page.getWeb()).getWebViewClient().shouldOverrideUrlLoading(page.getWeb(), link);
            AppRun.pump(() -> nav.getPageCount() == 3, 1000);
            assertEquals("file:///android_asset/www/unreach.html?b", AppRun.url(nav.getCurrentPage()));
        } finally {
            run.stop();
        }
    }

    /**
     * A down and up pair form one back press, and idle runs the work it queues.
     */
    private static void back() {
        SliderContext.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SliderContext.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
