/*
 * Seeds AccountStorage with three accounts, one of them current with a rejected password, and
 * walks the account list. The walk edits a saved password, checks the back key, deletes every row,
 * adds accounts and checks which one is marked current, then switches accounts. The switch kills
 * the process and relaunches AuthActivity, which a new process must start with the chosen login.
 * The row and tap helpers build adapter views and pump the loop afterwards.
 */
package com.midavel.android.accounts;

import static com.midavel.android.auth.NativeAuthFormTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.auth.NativeAuthFormTest;
import com.midavel.android.app.SavedAccountStartTest;
import com.midavel.android.context.SliderContext;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AccountListFragmentTest {

    static View row(ListView list, int position) {
        // A fresh row view from the adapter, so clicks on its buttons go through the adapter's
        // listeners and not through a view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, int position) throws Exception {
        // The position is also passed as the item id; pumping with a condition that is never true
        // simply runs the loop for the given time.
        list.performItemClick(row(list, position), position, position);
        AppRun.pump(() -> false, 300);
    }

    static void tap(AuthActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        AppRun.pump(() -> false, 300);
    }

    @Test
    public void theListEditsDeletesAddsMarksAndSwitchesAccounts() throws Exception {
        AppRun run = new AppRun(true);
        try {
            String base = run.site.baseUrl();
            // What an earlier session left: three accounts, one of them on another name of the same
            // host; the current one's password has changed since.
            Application app = RuntimeEnvironment.getApplication();
            // Storage is filled before the activity starts, so the list loads these accounts.
            AccountStorage.init(app);
            AccountStorage.addOrUpdate(new UserAccount(new URL(base), "otp", "stale"));
            AccountStorage.addOrUpdate(new UserAccount(new URL(base.replace("127.0.0.1", "localhost")), "admin", "old"));
            UserAccount admin = new UserAccount(new URL(base), "admin", "old");
            AccountStorage.addOrUpdate(admin);
            // Makes the admin account with password "old" the current one, so the start tries it
            // and fails.
            new Pref(app).setAccount(admin);

            AuthActivity a = run.start(AuthActivity.class);
            assertTrue(AppRun.pump(() -> a.findViewById(R.id.accountList) != null && a.findViewById(R.id.accountList).isShown(), 10000));
            // The failed login shows the authorization-failed alert before the list.
            assertEquals(a.getString(R.string.oops_authorization_is_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ListView list = (ListView) a.findViewById(R.id.accountList);
            // All three rows, including the account on the localhost name.
            assertEquals(3, list.getAdapter().getCount());

            tap(a, R.id.workModeButton);
            tap(list, 2);
            // The login field confirms that row 2 opened the otp account.
            assertEquals("otp", ((TextView) NativeAuthFormTest.form(a).findViewById(R.id.login)).getText().toString());
            // Saving with the new password gives the null result the test expects, and the stored
            // otp entry, now at index 0, holds the new password.
            assertEquals(null, save(a, base, "otp", "app-pass-otp"));
            assertEquals("app-pass-otp", AccountStorage.getAccounts().get(0).password);
            // The saved form is gone: back is the app's again, and on the first page moves the task back.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // With the form closed, back on the first page moves the task to the back.
            assertTrue(shadowOf(a).isTaskMovedToBack());

            // Each removal shifts the next account to position 0, so three clicks on row 0 remove
            // all three accounts.
            row(list, 0).findViewById(R.id.removeButton).performClick();
            row(list, 0).findViewById(R.id.removeButton).performClick();
            row(list, 0).findViewById(R.id.removeButton).performClick();
            AppRun.pump(() -> false, 300);
            assertEquals(0, list.getAdapter().getCount());
            // txtDummy is shown while the list is empty.
            assertEquals(View.VISIBLE, a.findViewById(R.id.txtDummy).getVisibility());

            tap(a, R.id.workModeTextView);
            tap(a, R.id.addButton);
            assertEquals(null, save(a, base, "admin", "secret"));
            assertTrue(SavedAccountStartTest.mainPageShown(base));
            ImageView mark = (ImageView) row(list, 0).findViewById(R.id.checkmarkImage);
            // The gray check marks admin as the current account after its save.
            assertEquals(R.drawable.menu_icon_check_gray, shadowOf(mark.getDrawable()).getCreatedFromResId());

            tap(a, R.id.addButton);
            assertEquals(null, save(a, base, "otp", "app-pass-otp"));
            mark = (ImageView) row(list, 0).findViewById(R.id.checkmarkImage);
            // After adding otp, row 0 is not the current account, so its mark is the empty check.
            assertEquals(R.drawable.menu_icon_check_empty, shadowOf(mark.getDrawable()).getCreatedFromResId());
            tap(list, 0);
            // Switching to row 0 kills the process and schedules AuthActivity to start again.
            assertTrue(AppRun.pump(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 10000));
            assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // Cleared so that later waits on a killed process are not satisfied by this kill.
            ShadowProcess.clearKilledProcesses();
            int before = run.site.requestLog().size();
            run.startInNewProcess(AuthActivity.class);
            assertTrue(SavedAccountStartTest.mainPageShown(base));
            assertEquals("otp", SliderContext.instance.mPref.getAccount().login);
            // Only requests after the restart are checked; the new process logs in through GET
            // /mobile/.
            assertTrue(run.site.requestLog().subList(before, run.site.requestLog().size()).contains("GET /mobile/"));
        } finally {
            run.stop();
        }
    }
}
