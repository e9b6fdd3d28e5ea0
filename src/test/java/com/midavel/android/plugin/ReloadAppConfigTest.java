/*
 * Checks reloadAppConfig: the call shows the splash at once, and the page callback cbConfig is
 * loaded once the config has been applied again. After a further second of main-looper time, the
 * splash is hidden.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ReloadAppConfigTest {

    @Test
    public void theConfigIsAppliedAgainBehindTheSplashThenThePageIsCalledBack() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            AppRun.exec(main, "BitrixMobile", "reloadAppConfig", "[\"cbConfig\"]");
            // The splash is already showing when the bridge call returns, before any looper work
            // runs.
            assertTrue(SliderContext.instance.mSplashController.isShow());
            assertTrue(AppRun.pump(() -> "javascript: window.app.CallBackExecute('cbConfig',{});".equals(AppRun.url(main)), 5000));
            // The splash stays up until the looper runs on; one more second is enough for it to
            // hide.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(SliderContext.instance.mSplashController.isShow());
        } finally {
            run.stop();
        }
    }
}
