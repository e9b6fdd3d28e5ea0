/*
 * Covers pull-to-refresh, the popup loader, scrolling and keyboard capture through bridge calls on
 * the main page. The first test enables pull with a callback and fires the layout's refresh
 * listener through reflection. It waits for the page callback, ends the refresh with
 * onRefreshComplete, and then toggles the loader and the scroll bar. The second test turns on
 * keyboard capture and halves the main view's height, so the next global layout reports the
 * keyboard as shown.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class PullAndLoadersTest {

    @Test
    public void pullRunsThePageCallbackUntilRefreshCompletes() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            SwipeRefreshLayout pull = main.getPull();
            AppRun.exec(main, "BitrixMobile", "setPullSettings", "[{\"enable\":true,\"callback\":\"cbPull\"}]");
            assertTrue(pull.isEnabled());
            pull(pull);
            // The pull leaves the layout refreshing after the callback is sent; only
            // onRefreshComplete from the page stops it.
            assertTrue(AppRun.pump(() -> "javascript: window.app.CallBackExecute('cbPull',{});".equals(AppRun.url(main)), 3000));
            assertTrue(pull.isRefreshing());
            AppRun.exec(main, "BitrixMobile", "onRefreshComplete", "[]");
            assertFalse(pull.isRefreshing());

            View loader = main.getView().findViewById(R.id.popupProgressContainer);
            // The loader text comes from the argument; hiding the loader sets its container to
            // GONE, not INVISIBLE.
            AppRun.exec(main, "BitrixMobile", "showPopupLoader", "[\"Saving\"]");
            assertEquals(View.VISIBLE, loader.getVisibility());
            assertEquals("Saving", ((TextView) main.getView().findViewById(R.id.loadingText)).getText().toString());
            AppRun.exec(main, "BitrixMobile", "hidePopupLoader", "[]");
            assertEquals(View.GONE, loader.getVisibility());

            // "yes" turns the page's vertical scroll bar on.
            AppRun.exec(main, "BitrixMobile", "enableScroll", "[\"yes\"]");
            assertTrue(main.getWeb().isVerticalScrollBarEnabled());
        } finally {
            run.stop();
        }
    }

    @Test
    public void capturedKeyboardIsReportedToThePages() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            AppRun.exec(main, "BitrixMobile", "setEnableCaptureKeyboard", "[\"yes\"]");
            View screen = SliderContext.instance.findViewById(R.id.main);
            // Laying out the main view at half height mimics a keyboard covering the lower half;
            // the global layout dispatch lets the layout listeners see the smaller size.
            screen.layout(0, 0, screen.getWidth(), screen.getHeight() / 2);
            main.getWeb().getViewTreeObserver().dispatchOnGlobalLayout();
            AppRun.pump(() -> false, 100);
            // The main page gets onKeyboardDidShow as a loaded URL, while the left page gets
            // will-show and did-show together in one evaluated script.
            assertEquals("javascript: try{BX.onCustomEvent('onKeyboardDidShow', []);}catch(e){console.log(e)}", AppRun.url(main));
            assertEquals("BX.onCustomEvent('onKeyboardWillShow', []);BX.onCustomEvent('onKeyboardDidShow', []);",
                    AppRun.lastJs(SliderContext.instance.drawerController.getLeft()));
        } finally {
            run.stop();
        }
    }

    /** The user's pull: the layout's refresh listener, as the gesture calls it. */
    private static void pull(SwipeRefreshLayout pull) throws Exception {
        // The refresh listener is held in the private mListener field, so reflection reads it and
        // calls onRefresh as the pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }
}
