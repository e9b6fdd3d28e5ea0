/*
 * Runs the app's main page and sends it BitrixMobile calls that set action bar buttons and the
 * title bar. It then clicks the resulting native views and checks that each click loads the
 * matching CallBackExecute script into the page that registered it. The second test turns on the
 * modern style and gives the main page and a modal page each a right button. It clears the main
 * page's buttons while that page is hidden. Going back with the key then shows the main page again
 * without its bottom panel.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

    @Test
    public void pageButtonsAndTitleBarRunThePageCallbacks() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            ActionBarController bar = SliderContext.instance.mActionBarController;
            // A text button named Save; clicking it must run cbR on the main page with an empty
            // object.
            AppRun.exec(main, "BitrixMobile", "addButtons", "[{\"right\":{\"type\":\"text\",\"name\":\"Save\",\"callback\":\"cbR\"}}]");
            bar.getRightButton().performClick();
            // A condition that is never true makes pump just run queued main-thread work for the
            // given time, so the callback load lands before the URL is read.
            AppRun.pump(() -> false, 100);
            assertEquals("javascript: window.app.CallBackExecute('cbR',{});", AppRun.url(main));

            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"modal\":true}]");
            WebViewFragment modal = (WebViewFragment) SliderContext.instance.getNavigator().getCurrentPage();
            // The back-type button is registered by the modal page, so its callback cbL must go to
            // the modal page, not to main.
            AppRun.exec(modal, "BitrixMobile", "addButtons", "[{\"left\":{\"type\":\"back\",\"callback\":\"cbL\"}}]");
            bar.getLeftButton().performClick();
            AppRun.pump(() -> false, 100);
            assertEquals("javascript: window.app.CallBackExecute('cbL',{});", AppRun.url(modal));

            // Title, description, icon path and callback are set in one call.
            AppRun.exec(modal, "BitrixMobile", "setTitleBarParams", "[{\"title\":\"Title\",\"description\":\"About\",\"icon\":\"images/admin.png\",\"callback\":\"cbT\"}]");
            View logo = SliderContext.instance.findViewById(R.id.logoTitle);
            // pump waits for the logo to turn visible before its drawable is checked.
            assertTrue(AppRun.pump(() -> logo.getVisibility() == View.VISIBLE, 5000));
            assertNotNull(((android.widget.ImageView) logo).getDrawable());
            assertEquals("Title", ((TextView) SliderContext.instance.findViewById(R.id.pageTitle)).getText().toString());
            assertEquals("About", ((TextView) SliderContext.instance.findViewById(R.id.pageDescription)).getText().toString());
            // A click on the whole title layout runs cbT on the modal page.
            SliderContext.instance.findViewById(R.id.titleLayout).performClick();
            AppRun.pump(() -> false, 100);
            assertEquals("javascript: window.app.CallBackExecute('cbT',{});", AppRun.url(modal));
        } finally {
            run.stop();
        }
    }

    @Test
    public void aModernPageThatDroppedItsButtonLosesItsBottomPanelWhenShownAgain() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            // Both the stored preference and the page's own flag are set to the modern style; with
            // a right button, the main page then shows its bottom panel.
            SliderContext.instance.mPref.setModernStyleFlag(true);
            main.setBx24ModernStyleFlag(true);
            AppRun.exec(main, "BitrixMobile", "addButtons", "[{\"right\":{\"name\":\"Save\",\"callback\":\"cbS\"}}]");
            assertEquals(View.VISIBLE, main.getBottomPanelVisibility());

            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\",\"modal\":true}]");
            WebViewFragment modal = (WebViewFragment) SliderContext.instance.getNavigator().getCurrentPage();
            AppRun.exec(modal, "BitrixMobile", "addButtons", "[{\"right\":{\"name\":\"Done\",\"callback\":\"cbD\"}}]");
            // An empty object drops the main page's buttons while the modal page is still on top.
            AppRun.exec(main, "BitrixMobile", "addButtons", "[{}]");
            // A down and up back key pair closes the modal; the main page, shown again with no
            // button, must hide its bottom panel.
            SliderContext.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            SliderContext.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(main, SliderContext.instance.getNavigator().getCurrentPage());
            assertEquals(View.GONE, main.getBottomPanelVisibility());
        } finally {
            run.stop();
        }
    }
}
