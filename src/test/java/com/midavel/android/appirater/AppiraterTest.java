/*
 * Checks the rating prompt on the tenth launch. The launch counter in the "appirater" preferences
 * is set to 9 before the app starts. That start raises it to 10 and shows a dialog titled "Rate "
 * followed by the application's label.
 */
package com.midavel.android.appirater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {

    @Test
    public void theTenthLaunchAsksForARating() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the app reads it during
        // startup.
        app.getSharedPreferences("appirater", Context.MODE_PRIVATE).edit().putInt("launch_count", 9).commit();
        AppRun run = new AppRun(true);
        try {
            run.startMain();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            String label = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
            assertEquals("Rate " + label, shadowOf(dialog).getTitle().toString());
            // The counter read back after startup is 10, so this launch was counted as well as
            // prompting.
            assertEquals(10, app.getSharedPreferences("appirater", Context.MODE_PRIVATE).getInt("launch_count", 0));
        } finally {
            run.stop();
        }
    }
}
