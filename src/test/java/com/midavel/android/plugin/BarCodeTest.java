/*
 * Drives the page's barCode action twice in one app run. The first round has a scanner present: it
 * answers the scan request and checks that the asking page gets its callback. The second round
 * turns on activity checking, so the scan intent cannot start and the app shows a dialog asking
 * the user to install a scanner. Both rounds go through AppRun.exec, and AppRun.pump lets queued
 * main-thread work run before the page URL or the dialog is read.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BarCodeTest {

    @Test
    public void theScanAnswersTheAskingPageOrAsksToInstallAScanner() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            AppRun.exec(main, "BitrixMobile", "barCode", "[\"cbScan\"]");
            ShadowActivity activity = shadowOf(SliderContext.instance);
            // The scan is started for a result, so it is read from the queue of started-for-result
            // intents; request code 0 is the one the reply must carry back.
            ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
            assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
            assertEquals(0, request.requestCode);
            // RESULT_OK with a format and text extra becomes the cbScan callback with canceled
            // '0', as checked next.
            activity.receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT_FORMAT", "EAN_13").putExtra("SCAN_RESULT", "4006381333931"));
            AppRun.pump(() -> false, 100);
            assertEquals("javascript: window.app.CallBackExecute('cbScan',{format: \"EAN_13\", text: \"4006381333931\", canceled: '0'});", AppRun.url(main));

            // With activity checking on, Robolectric refuses to start an intent no activity
            // resolves, so the second scan takes the install-prompt path.
            shadowOf(SliderContext.instance.getApplication()).checkActivities(true);
            AppRun.exec(main, "BitrixMobile", "barCode", "[\"cbScan\"]");
            // Waits until a dialog exists, within the given limit, before its message is read.
            AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1000);
            assertEquals(SliderContext.instance.getString(R.string.bar_code_install_app),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            run.stop();
        }
    }
}
