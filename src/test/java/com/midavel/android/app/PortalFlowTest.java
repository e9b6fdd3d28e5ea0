/*
 * A long scenario from the main page. The start page rejects text that is not an address, then
 * starts the local portal, whose row the joystick's list marks as current. The add form rejects a
 * bad address and an unreachable server while the error box can be recreated, then accepts an
 * https portal. Finally the joystick reloads the portal and moves with a drag. settle advances the
 * main looper clock so the app's delayed steps run between actions.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.accounts.BitrixMobileAccounts;
import com.midavel.android.context.SliderContext;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.web.WebViewFragment;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class PortalFlowTest {

    /** Lets the app's delayed work run (the splash's 500 ms steps). */
    static void settle() {
        // Advances the looper clock by one second and runs every task posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** From the main page: the start page, the portal started from it, the joystick, the portal list and form. */
    @Test
    public void theStartPageStartsThePortalAndTheJoystickOpensTheList() throws Exception {
        AppRun run = new AppRun(true);
        try {
            String base = run.site.baseUrl();
            WebViewFragment main = run.startMain();
            settle();
            // Calls showInCreateMode through the page's BitrixMobile JavaScript bridge.
            AppRun.exec(main, "BitrixMobile", "showInCreateMode", "[]");
            settle();
            assertTrue(AppRun.describe(), AppRun.pump(() -> TopmostFragments.isShowing(StartFragment.class), 5000));
            StartFragment start = (StartFragment) SliderContext.instance.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertEquals("file:///android_asset/www/start.html", AppRun.url(start));

            // Text that is no address is answered as a site that is no portal.
            AppRun.exec(start, "BitrixMobile", "fireStartApp", "[\"my portal\", \"40\"]");
            // The callback id 40 passed to fireStartApp comes back with status "unknown".
            assertTrue(AppRun.pump(() -> String.valueOf(AppRun.lastJs(start)).contains("app.CallBackExecute(40, { status: \"unknown\" })"), 10000));
            AppRun.exec(start, "BitrixMobile", "fireStartApp", "[\"" + base + "\", \"1\"]");
            assertTrue(AppRun.pump(() -> !TopmostFragments.isShowing(StartFragment.class), 10000));
            assertTrue(AppRun.lastJs(start).contains("status: \"success\""));
            assertTrue(SavedAccountStartTest.mainPageShown(base));
            // Starting the portal saved it as the only account.
            assertEquals(Arrays.asList(base), BitrixMobileAccounts.getArrayAccounts(SliderContext.instance));

            // The joystick opens the portal list; the current portal is marked.
            Activity a = SliderContext.instance;
            a.findViewById(R.id.openAccountList).performClick();
            settle();
            ListView list = (ListView) a.findViewById(R.id.accountList);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            // The row shows the server as host and port without the scheme.
            assertEquals("127.0.0.1:8765", ((TextView) row.findViewById(R.id.server)).getText().toString());
            assertEquals(R.drawable.menu_icon_check_gray,
                    shadowOf(((ImageView) row.findViewById(R.id.checkmarkImage)).getDrawable()).getCreatedFromResId());

            // The list's add button opens the portal form: text that is no address, a bad server,
            // then an https portal whose certificate nobody vouches for (trusted for this run).
            a.findViewById(R.id.addButton).performClick();
            settle();
            TextView server = (TextView) a.findViewById(R.id.server);
            // The page count is recorded so the test can check that failed saves push no page.
            int pages = SliderContext.instance.getNavigator().getPageCount();
            server.setText("my portal");
            a.findViewById(R.id.buttonSave).performClick();
            assertTrue(AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            settle();
            assertEquals(a.getString(R.string.errorInvalidServer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals(pages, SliderContext.instance.getNavigator().getPageCount());
            // Reset so that the next wait sees only an alert raised after this point.
            ShadowAlertDialog.reset();
            // Port 1 on loopback, where the test expects no server to answer.
            server.setText("http://127.0.0.1:1");
            a.findViewById(R.id.buttonSave).performClick();
            // The server is asked off the UI thread, which shows the progress meanwhile.
            assertEquals(View.VISIBLE, a.findViewById(R.id.authProgress).getVisibility());
            assertTrue(AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            settle();
            assertEquals(a.getString(R.string.errorInvalidServer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals(pages, SliderContext.instance.getNavigator().getPageCount());
            // The box as the system makes it again (e.g. after a rotation): its class and arguments.
            FragmentManager fm = SliderContext.instance.getSupportFragmentManager();
            Fragment box = fm.findFragmentByTag(MessageBoxFragment.class.getName());
            ((DialogFragment) Fragment.instantiate(a, box.getClass().getName(), box.getArguments())).show(fm, "again");
            settle();
            assertEquals(a.getString(R.string.errorInvalidServer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            int before = run.site.requestLog().size();
            // startHttps returns the base URL of the https server.
            String https = run.site.startHttps();
            server.setText(https);
            a.findViewById(R.id.buttonSave).performClick();
            // The save is done once two more requests have reached the site.
            int asked = before + 2;
            assertTrue(AppRun.pump(() -> run.site.requestLog().size() >= asked, 10000));
            settle();
            assertTrue(SavedAccountStartTest.mainPageShown(base));
            // Exactly two requests, both GET /mobile/.
            assertEquals(Arrays.asList("GET /mobile/", "GET /mobile/"), run.site.requestLog().subList(before, run.site.requestLog().size()));
            assertTrue(a.findViewById(R.id.joystick).isShown());
            // The accounts now list the first portal and then the https one.
            assertEquals(Arrays.asList(base, https), BitrixMobileAccounts.getArrayAccounts(a));

            // The joystick reloads the portal, and follows the finger.
            before = run.site.requestLog().size();
            // Reloading through the joystick again makes two GET /mobile/ requests.
            a.findViewById(R.id.updateAccount).performClick();
            int reloaded = before + 2;
            assertTrue(AppRun.pump(() -> run.site.requestLog().size() >= reloaded, 10000));
            settle();
            assertTrue(SavedAccountStartTest.mainPageShown(base));
            assertEquals(Arrays.asList("GET /mobile/", "GET /mobile/"), run.site.requestLog().subList(before, run.site.requestLog().size()));
            View joystick = a.findViewById(R.id.joystick);
            View handle = a.findViewById(R.id.moveJoystick);
            int top = ((RelativeLayout.LayoutParams) joystick.getLayoutParams()).topMargin;
            // The 50 px vertical drag moves the top margin by exactly 50, and the left margin ends
            // at 120.
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, top + 10, 0));
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, top + 60, 0));
            assertEquals(120, ((RelativeLayout.LayoutParams) joystick.getLayoutParams()).leftMargin);
            assertEquals(top + 50, ((RelativeLayout.LayoutParams) joystick.getLayoutParams()).topMargin);
        } finally {
            run.stop();
        }
    }
}
