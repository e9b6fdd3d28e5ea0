/*
 * Drives the native login form against a test site and checks the error box or the extra fields
 * the form shows. It tries a site without the mobile entry, one without the cordova header and an
 * address where nothing listens. It then tries a login that needs a one-time code and a login that
 * needs a captcha. Each site flag is turned back on before the next case, so each case changes one
 * thing.
 */
package com.midavel.android.auth;

import static com.midavel.android.auth.NativeAuthFormTest.save;
import static com.midavel.android.auth.NativeAuthFormTest.tapSave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

/** The form's answers to a site that is no portal, an old site, an OTP and a captcha request. */
@RunWith(RobolectricTestRunner.class)
public class NativeAuthFormChecksTest {

    @Test
    public void theFormAsksForWhatTheSiteWants() throws Exception {
        AppRun run = new AppRun(true);
        try {
            AuthActivity a = run.start(AuthActivity.class);
            String base = run.site.baseUrl();
            AppRun.pump(() -> a.findViewById(R.id.buttonSave) != null, 5000);
            String notPortal = a.getString(R.string.errorInvalidServer);

            // With the mobile entry off, and then with the cordova header off, the form answers
            // with the same errorInvalidServer message.
            run.site.setMobileEntry(false);
            assertEquals(notPortal, save(a, base, "admin", "secret"));
            run.site.setMobileEntry(true);
            run.site.setCordovaHeader(false);
            assertEquals(notPortal, save(a, base, "admin", "secret"));
            run.site.setCordovaHeader(true);
            // No server there: https, then http, is refused.
            assertEquals(notPortal, save(a, "127.0.0.1:1", "admin", "secret"));

            // The login "otp" makes the site ask for a one-time code; the form answers with
            // auth_form_need_otp and shows the otpForm field.
            assertEquals(a.getString(R.string.auth_form_need_otp), save(a, base, "otp", "secret"));
            assertEquals(View.VISIBLE, a.findViewById(R.id.otpForm).getVisibility());
            ((TextView) a.findViewById(R.id.otpForm)).setText("000000");
            assertEquals(a.getString(R.string.oops_authorization_is_failed), tapSave(a));
            // After the code is entered, the request carries BX-APP-PASS "mobile" and Basic
            // authorization. The password has the code appended, so login "otp", password "secret"
            // and code "000000" encode "otp:secret000000".
            assertEquals("mobile", run.site.lastHeaders().get("BX-APP-PASS"));
            assertEquals("Basic " + Base64.getEncoder().encodeToString("otp:secret000000".getBytes(StandardCharsets.UTF_8)),
                    run.site.lastHeaders().get("Authorization"));

            // The login "captcha" shows the captcha form with a loaded image; after a key is
            // typed, save returns null because no error box appears.
            save(a, base, "captcha", "secret");
            assertEquals(View.VISIBLE, a.findViewById(R.id.captchaForm).getVisibility());
            assertNotNull(((ImageView) a.findViewById(R.id.captchaImage)).getDrawable());
            ((TextView) a.findViewById(R.id.captchaKey)).setText("QWERTY");
            assertEquals(null, tapSave(a));
            assertTrue(run.site.requestLog().toString(), AppRun.pump(() -> (base + "/mobile/index.html")
                    .equals(AppRun.url(SliderContext.instance.getNavigator().getCurrentPage())), 15000));
            // The first stored account carries the captcha login, so the account is saved only
            // after the captcha round succeeds.
            assertEquals("captcha", AccountStorage.getAccounts().get(0).login);
        } finally {
            run.stop();
        }
    }
}
