/*
 * Checks event fan-out. A custom event sent through onCustomEvent from an added page reaches both
 * that page and the main page below it as a BX.onCustomEvent script. Pausing and then resuming the
 * activity sends the left drawer's page the application-became-active event.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;

import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void customEventsReachEveryPageAndNativeEventsThePluginsPage() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            AppRun.exec(main, "BitrixMobile", "addPage", "[{\"url\":\"mobile/right.html\"}]");
            WebViewFragment page = (WebViewFragment) SliderContext.instance.getNavigator().getCurrentPage();
            // An array of event objects inside the bridge's own argument array; the params become
            // the single element of the event's argument list.
            AppRun.exec(page, "BitrixMobile", "onCustomEvent", "[[{\"eventName\":\"saved\",\"params\":{\"id\":7}}]]");
            AppRun.pump(() -> false, 100);
            String js = "javascript: try{BX.onCustomEvent('saved', [{\"id\":7}]);}catch(e){console.log(e)}";
            assertEquals(js, AppRun.url(main));
            assertEquals(js, AppRun.url(page));

            // The left page gets its event as evaluated script, not as a loaded javascript: URL,
            // so lastJs is read instead of url.
            run.controller.pause().resume();
            assertEquals("try{BX.onCustomEvent(\"UIApplicationDidBecomeActiveNotification\", [true]);}catch(e){}",
                    AppRun.lastJs(SliderContext.instance.drawerController.getLeft()));
        } finally {
            run.stop();
        }
    }
}
