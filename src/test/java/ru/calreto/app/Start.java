package ru.calreto.app;

import com.midavel.android.app.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the site's stand-in and the app under Robolectric, then what
 * the screen shows. -Dstart=auth starts the native login activity instead of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppRun run = new AppRun(true);
        try {
            if ("auth".equals(System.getProperty("start"))) run.start(AuthActivity.class);
            else run.start(MainActivity.class);
            AppRun.pump(() -> false, Long.getLong("start.millis", 5000));
            System.out.println("=== screen ===\n" + AppRun.describe());
        } finally {
            run.stop();
        }
    }
}
