/*
 * Robolectric tests of the app's start. With the test site up, MainActivity opens the mobile index
 * page and the drawer menu, and once destroyed it leaves no headset or connectivity receiver
 * registered. With no site, or when the site answers 503, it shows the fatal-error dialog. Each
 * test builds an AppRun, starts MainActivity through it and polls state with AppRun.pump.
 */
package ru.calreto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.midavel.android.context.SliderContext;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainPageAndTheMenuFromTheSite() throws Exception {
        AppRun run = new AppRun(true);
        try {
            run.start(MainActivity.class);
            String base = run.site.baseUrl();
            // The page and the drawer load asynchronously, so the check is polled for up to 15 s,
            // with AppRun.describe() as the failure message.
            assertTrue(AppRun.describe(), AppRun.pump(() ->
                    (base + "/mobile/index.html").equals(AppRun.url(SliderContext.instance.getNavigator().getCurrentPage()))
                    && (base + "/mobile/menu.html").equals(AppRun.url(SliderContext.instance.drawerController.getLeft())), 15000));

            // Closed, the activity no longer listens for the headset or the network.
            run.controller.pause().stop().destroy();
            // getReceiversForIntent lists the receivers still registered with the application for
            // that intent.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        } finally {
            // In finally, so the run is stopped even when an assertion fails.
            run.stop();
        }
    }

    @Test
    public void siteDownShowsTheFatalErrorDialog() throws Exception {
        AppRun run = new AppRun(false);
        MainActivity activity = run.start(MainActivity.class);
        // The pump result is not checked here; the assertions below do the checking.
        AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Title and message must both come from the app's string resources: serverConnectionError
        // and close_app.
        assertEquals(activity.getString(R.string.serverConnectionError), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.close_app), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theActivityIsUpWhileTheSiteHoldsItsAnswer() throws Exception {
        AppRun run = new AppRun(false);
        try (ServerSocket site = new ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1"))) {
            // The site takes the request and holds its answer: the activity is up meanwhile.
            site.setSoTimeout(15000);
            run.start(MainActivity.class);
            // The socket has not answered yet, so no dialog may be up while the activity is
            // running.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // accept blocks up to the 15 s set by setSoTimeout, then throws SocketTimeoutException
            // and fails the test.
            try (Socket request = site.accept()) {
                OutputStream out = request.getOutputStream();
                // A bare 503 with an empty body; Connection: close together with closing the
                // socket ends the exchange.
                out.write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            assertTrue(AppRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
        }
    }
}
