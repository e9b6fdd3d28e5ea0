/*
 * Checks the first start of the auth screen with the native login form. An empty password and a
 * wrong password each give their error box. Good data starts the app on the main page, removes the
 * form and stores the account. The account file must not hold the login as plain text. The save,
 * form and tapSave helpers are also used by other test classes to drive the same form.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class NativeAuthFormTest {

    /** Fills the form, taps save and returns the message box that answers (null when none). */
    public static String save(Activity a, String server, String login, String password) throws Exception {
        // Fields are looked up through the form view rather than the activity, so a row of the
        // account list with the same ids is not hit.
        View form = form(a);
        ((TextView) form.findViewById(R.id.server)).setText(server);
        ((TextView) form.findViewById(R.id.login)).setText(login);
        ((TextView) form.findViewById(R.id.pass)).setText(password);
        return tapSave(a);
    }

    /** The form's fields (the account list's rows use the same ids). */
    public static View form(Activity a) {
        // The form is taken as the parent of the save button, so this needs the button to be on
        // screen.
        return (View) a.findViewById(R.id.buttonSave).getParent();
    }

    /**
     * Returns the message of the dialog that answers the tap, or null when no new dialog appeared.
     * It waits up to 10 s for a new dialog or for the progress view to hide. It then waits another
     * 300 ms for a dialog shown just after the progress hides. The dialog found is dismissed, so
     * the next call's before and after comparison starts clean.
     */
    public static String tapSave(Activity a) throws Exception {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.buttonSave).performClick();
        AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                || a.findViewById(R.id.authProgress).getVisibility() != View.VISIBLE, 10000);
        AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == before) return null;
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void firstStartShowsTheFormAndGoodDataStartsTheApp() throws Exception {
        AppRun run = new AppRun(true);
        try {
            AuthActivity a = run.start(AuthActivity.class);
            String base = run.site.baseUrl();
            assertTrue(AppRun.pump(() -> a.findViewById(R.id.buttonSave) != null && a.findViewById(R.id.buttonSave).isShown(), 5000));

            // An empty password gives errorAllFieldsMustBeFilled and a wrong one gives
            // oops_authorization_is_failed.
            assertEquals(a.getString(R.string.errorAllFieldsMustBeFilled), save(a, base, "admin", ""));
            assertEquals(a.getString(R.string.oops_authorization_is_failed), save(a, base, "admin", "wrong"));

            assertEquals(null, save(a, base, "admin", "secret"));
            assertTrue(AppRun.describe(), AppRun.pump(() -> (base + "/mobile/index.html")
                    .equals(AppRun.url(SliderContext.instance.getNavigator().getCurrentPage())), 15000));
            // Once the app has started, the form is gone, so the save button is no longer found.
            assertEquals(null, a.findViewById(R.id.buttonSave));
            UserAccount stored = AccountStorage.getAccounts().get(0);
            assertEquals("admin", stored.login);
            assertEquals(base, stored.serverUrl.toString());
            // The file is decoded as ISO_8859_1 so that every byte becomes one character, and the
            // plain login "admin" must not appear anywhere in it.
            byte[] file = Files.readAllBytes(new File(a.getFilesDir(), "accounts.dat").toPath());
            assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("admin"));
        } finally {
            run.stop();
        }
    }
}
