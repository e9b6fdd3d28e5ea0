/*
 * Drives the app's action sheet under Robolectric. A test starts MainActivity through AppRun and
 * sends a JSON sheet to the BitrixMobile plugin's showActionSheet. It then finds the sheet's title
 * and buttons in the activity's views and checks the script the app sends back to the page. The
 * helpers look views up in SliderContext.instance, so they work only after startMain has made an
 * activity current. TestSiteOn is a resource shadow that turns R.bool.enableTestSite on for the
 * second test, which opens the sample sheet from the test-site control instead of calling the
 * plugin.
 */
package ru.calreto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class ActionSheetTest {

    /** The app's resources with R.bool.enableTestSite on. */
    @Implements(Resources.class)
    public static class TestSiteOn extends ShadowResources {
        /**
         * The Resources object this shadow stands over; the reflector reaches its own, unshadowed
         * methods through it.
         */
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only this one flag is forced to true; every other id goes to the real getBoolean
            // through Direct_, so the app's other boolean resources keep their values. Calling
            // real.getBoolean directly would land back in this shadow and recurse.
            return id == R.bool.enableTestSite || reflector(Direct_.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Direct_ {
            @Direct boolean getBoolean(int id);
        }
    }

    /**
     * Returns the first Button in the sheet's button area whose text equals the given one,
     * skipping children that are not buttons. A missing button fails the test with an
     * AssertionError, so a call whose result is unused still checks that the button is there.
     */
    static Button button(String text) {
        ViewGroup area = (ViewGroup) SliderContext.instance.findViewById(R.id.actionSheetButtonArea);
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof Button && text.equals(((Button) area.getChildAt(i)).getText().toString()))
                return (Button) area.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Throws a NullPointerException when no sheet is on screen, so the tests check for a closed
     * sheet with findViewById instead.
     */
    static String title() {
        return ((TextView) SliderContext.instance.findViewById(R.id.actionSheetTitle)).getText().toString();
    }

    @Test
    public void sheetShowsTheButtonsAnswersATapAndCancelHidesIt() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            // Two buttons: the first has an id, the second only a title and callback 4; the test
            // taps the second to see that the answer carries the button's position.
            String sheet = "[{\"id\":\"share\",\"title\":\"Share\",\"buttons\":[{\"id\":\"mail\",\"title\":\"Mail\",\"callback\":3},{\"title\":\"Copy\",\"callback\":4}]}]";
            AppRun.exec(page, "BitrixMobile", "showActionSheet", sheet);
            assertEquals("Share", title());
            button("Mail");
            // Tapping Copy, the button at index 1, answers callback 4 with index 1 and closes the
            // sheet, as the null title view then shows.
            button("Copy").performClick();
            assertEquals("window.app.CallBackExecute('4',{\"index\":1});", AppRun.lastJs(page));
            assertNull(SliderContext.instance.findViewById(R.id.actionSheetTitle));

            AppRun.exec(page, "BitrixMobile", "showActionSheet", sheet);
            // Cancel closes the sheet without running a callback: the last script is still the
            // answer to the earlier tap.
            SliderContext.instance.findViewById(R.id.actionSheetCancelButton).performClick();
            assertNull(SliderContext.instance.findViewById(R.id.actionSheetTitle));
            assertEquals("window.app.CallBackExecute('4',{\"index\":1});", AppRun.lastJs(page));
        } finally {
            run.stop();
        }
    }

    @Test
    @Config(shadows = TestSiteOn.class)
    public void withTheTestSiteOnItsButtonOpensTheSampleSheet() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            // Reporting the main page as finished is the step that adds the test-site control; the
            // pump then lets posted work run for 200 ms.
            shadowOf(page.getWeb()).getWebViewClient().onPageFinished(page.getWeb(), AppRun.url(page));
            AppRun.pump(() -> false, 200);
            ViewGroup content = (ViewGroup) SliderContext.instance.findViewById(android.R.id.content);
            // The test-site control is taken to be the content view's last child, and its first
            // child is the button that opens the sample sheet.
            ViewGroup testSite = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            testSite.getChildAt(0).performClick();
            assertEquals("What to do?", title());
            button("Action 5");
            button("Action 2").performClick();
            String js = AppRun.lastJs(page);
            // The sample sheet's second button answers with index 2 and id button2; only these
            // parts of the answer are checked, not its whole text.
            assertTrue(js, js.startsWith("window.app.CallBackExecute('2',{") && js.contains("\"index\":2") && js.contains("\"id\":\"button2\""));
        } finally {
            run.stop();
        }
    }
}
