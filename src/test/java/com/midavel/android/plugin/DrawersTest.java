/*
 * Checks that openLeft opens the left drawer only while the page has not locked it with
 * setUserLockLeftDrawer "yes". The drawer slides over time, so settle advances the main looper and
 * the layout's scroll before each isOpenLeft check.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class DrawersTest {

    @Test
    public void theLeftDrawerOpensUnlessTheUserLockedIt() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            SliderContext a = SliderContext.instance;
            DrawerLayout layout = a.getDrawerLayout();
            // With "yes" the open request is ignored and the drawer stays closed; "no" then lets
            // the same request open it.
            AppRun.exec(main, "BitrixMobile", "setUserLockLeftDrawer", "[\"yes\"]");
            AppRun.exec(main, "BitrixMobile", "openLeft", "[]");
            settle(layout);
            assertFalse(a.drawerController.isOpenLeft());

            AppRun.exec(main, "BitrixMobile", "setUserLockLeftDrawer", "[\"no\"]");
            AppRun.exec(main, "BitrixMobile", "openLeft", "[]");
            settle(layout);
            assertTrue(a.drawerController.isOpenLeft());
        } finally {
            run.stop();
        }
    }

    /** Runs the frames of the drawer's slide, as drawing the screen does. */
    private static void settle(DrawerLayout layout) {
        // 50 steps of 20 ms give one simulated second for the slide, and each computeScroll moves
        // the drawer as a drawn frame would.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.computeScroll();
        }
    }
}
