/*
 * Checks the sliding panel above a page. panel sends a setSlidingPanel call through the
 * BitrixMobile plugin and lets the main looper run two seconds ahead; drag plays a one-step
 * vertical swipe and does the same. The panel's bar, the parent of its button area, slides by
 * translationY between 0 when shown and minus the panel height when hidden. A sticky panel pushes
 * the content down with a top margin, while a non-sticky one shifts it by translationY.
 */
package ru.calreto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    static void panel(WebViewFragment page, String json) {
        AppRun.exec(page, "BitrixMobile", "setSlidingPanel", "[" + json + "]");
        // idleFor advances the looper's clock, so work posted for later, such as animations,
        // finishes before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        // A single move from fromY straight to toY 10 ms after the down, then the finger lifts at
        // the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void panelShowsButtonsHidesClearsStaysStickyAndFollowsADrag() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            View root = page.getView();
            ViewGroup buttons = (ViewGroup) root.findViewById(R.id.buttonArea);
            View bar = (View) buttons.getParent();
            View content = root.findViewById(R.id.refresh);
            // Height measured before any panel call; every offset below is compared with it.
            int height = page.getSlidingPanel().getHeight();
            assertTrue(height > 0);

            panel(page, "{\"buttons\":[{\"name\":\"Like\",\"callback\":\"like\"},{\"name\":\"Share\",\"callback\":\"share\"}],\"show\":true}");
            assertEquals(2, buttons.getChildCount());
            assertEquals(0, bar.getTranslationY(), 0);
            assertEquals(height, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);
            buttons.getChildAt(1).performClick();
            AppRun.pump(() -> false, 100);
            // A tap answers through loadUrl with a javascript: url carrying the button's callback
            // string in quotes.
            assertEquals("javascript: window.app.CallBackExecute('share',{});", shadowOf(page.getWeb()).getLastLoadedUrl());

            panel(page, "{\"show\":false}");
            assertEquals(-height, bar.getTranslationY(), 0);
            assertEquals(0, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);

            panel(page, "{\"buttons\":[{\"name\":\"Only\",\"callback\":\"only\"}],\"sticky\":false,\"show\":true}");
            assertEquals(1, buttons.getChildCount());
            // With sticky false, the content moves down by translation equal to the panel height
            // instead of a margin.
            assertEquals(height, content.getTranslationY(), 0);
            View web = root.findViewById(R.id.webviewContainer);
            // Dragging the page up 300 pixels hides the bar; dragging back down shows it and moves
            // the content down again.
            drag(web, 400, 100);
            assertEquals(-height, bar.getTranslationY(), 0);
            drag(web, 100, 400);
            assertEquals(0, bar.getTranslationY(), 0);
            assertEquals(height, content.getTranslationY(), 0);

            // An empty button list removes every button.
            panel(page, "{\"buttons\":[]}");
            assertEquals(0, buttons.getChildCount());
        } finally {
            run.stop();
        }
    }
}
