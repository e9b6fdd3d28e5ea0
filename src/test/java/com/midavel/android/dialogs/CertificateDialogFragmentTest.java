/*
 * Checks the question shown for an untrusted https certificate. The user saying no fails the login
 * through the form, with or without a scheme in the address. A no also fails a blocking
 * Authorization.request with nothing posted and no key store written. The user saying yes logs in
 * and keeps one entry in the app's BKS key store.
 */
package com.midavel.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.app.SavedAccountStartTest;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.NativeAuthFormTest;
import com.midavel.android.plugin.RequestState;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CertificateDialogFragmentTest {

    /** Taps save with the https address and answers the certificate question; returns the next message. */
    static String saveAndAnswer(AuthActivity a, String httpsBase, int button) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) NativeAuthFormTest.form(a).findViewById(R.id.server)).setText(httpsBase);
        ((TextView) NativeAuthFormTest.form(a).findViewById(R.id.login)).setText("admin");
        ((TextView) NativeAuthFormTest.form(a).findViewById(R.id.pass)).setText("secret");
        a.findViewById(R.id.buttonSave).performClick();
        assertTrue(AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("127.0.0.1", shadowOf(question).getTitle().toString());
        question.getButton(button).performClick();
        AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != question, 2000);
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        return next == question ? null : shadowOf(next).getMessage().toString();
    }

    @Test
    public void anUntrustedCertificateIsKeptOnlyWhenTheUserSaysYes() throws Exception {
        AppRun run = new AppRun(true);
        try {
            // startHttps returns the https base address of the test site, whose certificate the
            // app does not accept without asking.
            String https = run.site.startHttps();
            AuthActivity a = run.start(AuthActivity.class);
            AppRun.pump(() -> a.findViewById(R.id.buttonSave) != null, 5000);
            File keyStore = new File(a.getFilesDir(), "keystore.bks");

            assertEquals(a.getString(R.string.oops_authorization_is_failed),
                    saveAndAnswer(a, https, DialogInterface.BUTTON_NEGATIVE));
            // Without a scheme the answer stands: the login is not sent over http instead.
            assertEquals(a.getString(R.string.oops_authorization_is_failed),
                    saveAndAnswer(a, https.substring("https://".length()), DialogInterface.BUTTON_NEGATIVE));
            // A blocking request asks too, and sends nothing after a no.
            FutureTask<Authorization.Response> blocking = new FutureTask<>(() -> Authorization.request(
                    new URL(https + "/mobile/"), "admin", "secret", Authorization.Cookie.IGNORE));
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            new Thread(blocking).start();
            assertTrue(AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppRun.pump(blocking::isDone, 10000);
            // After a no, the response status is StatusFail, no key store file exists and no POST
            // reached the site.
            assertEquals(RequestState.StatusFail, blocking.get().responseStatus);
            assertTrue(!keyStore.exists());
            assertTrue(!run.site.requestLog().contains("POST /mobile/"));

            // A yes gives no error box and the app reaches the main page.
            assertEquals(null, saveAndAnswer(a, https, DialogInterface.BUTTON_POSITIVE));
            assertTrue(SavedAccountStartTest.mainPageShown(run.site.baseUrl()));
            KeyStore kept = KeyStore.getInstance("BKS");
            // The key store is opened with the BKS type and the password from the keystorePassword
            // string, and holds exactly one entry after the yes.
            kept.load(new FileInputStream(keyStore), a.getString(R.string.keystorePassword).toCharArray());
            assertEquals(1, kept.size());
        } finally {
            run.stop();
        }
    }
}
