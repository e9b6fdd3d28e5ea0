/*
 * Opens the photo gallery through the BitrixMobile plugin's showGallery and inspects the popup
 * window it shows. The checks cover the ViewPager's current item, the text under the visible photo
 * and the indicator's dots. A swipe is played as raw touch events, and the back key closes the
 * gallery. dots and description read what the views have laid out and drawn, so they hold only
 * after layout and after the main looper has run.
 */
package ru.calreto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Which of the indicator's dots is filled. */
    static String dots(View indicator) {
        // Draws the indicator into an offscreen bitmap of its own size. The shadow canvas records
        // each circle in drawing order, so the result has one character per dot: 'o' for a filled
        // dot, '.' otherwise. With three photos and the second current this gives ".o.".
        Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            s.append(shadowOf(canvas).getDrawnCircle(i).paint.getStyle() == Paint.Style.FILL ? 'o' : '.');
        }
        return s.toString();
    }

    static String description(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The visible page is the child whose left edge sits at the pager's scroll offset; if
            // none lines up, as mid-scroll, the result is null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return ((TextView) pager.getChildAt(i).findViewById(R.id.description)).getText().toString();
        }
        return null;
    }

    @Test
    public void galleryOpensOnTheDefaultPhotoSwipesAndClosesOnBack() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            AppRun.exec(page, "BitrixMobile", "showGallery", "[{\"photos\":[{\"url\":\"images/alice.png\",\"description\":\"Alice\"},"
                    + "{\"url\":\"images/bob.png\",\"description\":\"Bob\"},{\"url\":\"images/carol.png\",\"description\":\"Carol\"}],"
                    + "\"default_photo\":\"images/bob.png\"}]");
            SliderContext activity = SliderContext.instance;
            assertTrue(AppRun.pump(() -> activity.mGalleryController.isShowing(), 3000));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ViewPager pager = (ViewPager) popup.getContentView().findViewById(R.id.pager);
            View indicator = popup.getContentView().findViewById(R.id.indicator);
            // Waiting for bob.png shows the default photo was fetched from the site.
            assertTrue(AppRun.pump(() -> run.site.requestLog().contains("GET /images/bob.png"), 5000));
            // default_photo selects index 1, the second of the three photos, instead of the first.
            assertEquals(1, pager.getCurrentItem());
            assertEquals("Bob", description(pager));
            assertEquals(".o.", dots(indicator));

            long t = SystemClock.uptimeMillis();
            // The finger goes down at x 300, moves left in 40-pixel steps every 10 ms through x
            // 40, and lifts at 20: a quick left swipe that should advance one page.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
            for (int x = 280; x > 20; x -= 40)
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 100, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 100, 0));
            // Lets the pager's settling scroll finish before the page is read.
            AppRun.pump(() -> false, 500);
            assertEquals(2, pager.getCurrentItem());
            assertEquals("..o", dots(indicator));

            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // Back closes the gallery and leaves the page it was opened from current.
            assertFalse(activity.mGalleryController.isShowing());
            assertTrue(page == activity.getNavigator().getCurrentPage());
        } finally {
            run.stop();
        }
    }
}
