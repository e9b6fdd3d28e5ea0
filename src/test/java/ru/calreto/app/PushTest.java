/*
 * Tests push notifications end to end under Robolectric. deliver sends a push broadcast to the
 * app's receiver, then builds and runs the intent service the receiver started, which posts a
 * notification. Each test takes that notification's content intent and hands it to MainActivity,
 * either the running one through the controller or a fresh start. It then checks what reaches the
 * web pages or the site. LoadedUrls, installed for the whole class through @Config, records every
 * loadUrl call in one static list shared by all web views, so a test clears it right before the
 * step it checks.
 */
package ru.calreto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import com.midavel.android.Pref;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.context.SliderContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.LoadedUrls.class)
public class PushTest {
    /** Keeps every URL a web view is told to load (the stock shadow keeps only the last). */
    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * Static, so it gathers loads from every web view and keeps them between tests unless
         * cleared.
         */
        static final List<String> all = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            all.add(url);
            // Passing the call on keeps the stock shadow's getLastLoadedUrl working for the other
            // checks.
            super.loadUrl(url);
        }
    }

    /** Delivers a GCM broadcast to the app's receiver and runs the service it starts, as the device does. */
    static void deliver(Application app, Intent gcmBroadcast) throws Exception {
        // setPackage makes the broadcast explicit to this app's own package.
        app.sendBroadcast(gcmBroadcast.setPackage(app.getPackageName()));
        // Waits up to two seconds for the receiver to queue a service, then runs that service's
        // work on this thread through handleIntent.
        AppRun.pump(() -> shadowOf(app).peekNextStartedService() != null, 2000);
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    static Intent push(String message, String target) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("target", target);
    }

    @Test
    public void aPushTappedWhileTheAppRunsReachesTheMenuPage() throws Exception {
        AppRun run = new AppRun(true);
        try {
            run.startMain();
            Application app = RuntimeEnvironment.getApplication();
            // the start registered: the registration reaches the service, which stores the token
            Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
            // The token is stored under googleToken in the default preferences; the empty default
            // makes the prefix check fail when nothing was stored.
            String token = PreferenceManager.getDefaultSharedPreferences(app).getString("googleToken", "");
            assertTrue(token, token.startsWith("APA91"));
            // The sender id in resources and the service's constant must agree.
            assertEquals(app.getString(R.string.sender_id), GCMIntentService.APP_SENDER_ID);

            deliver(app, push("Hello", "push-target-admin"));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's text is the push's message.
            assertEquals("Hello", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

            Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            // Cleared just before the tap, so only loads caused by the new intent are checked.
            LoadedUrls.all.clear();
            // The tap reaches the running activity as a new intent between pause and resume, as
            // when the app is already open.
            run.controller.pause().newIntent(tap).resume();
            // The push reaches the page as a javascript: url that fires onPushNotification with
            // the target and message, catching errors in the page. The notification is gone
            // afterwards.
            assertTrue(LoadedUrls.all.toString(), LoadedUrls.all.contains(
                    "javascript:try{BX.onCustomEvent('onPushNotification', [{\"target\":\"push-target-admin\",\"message\":\"Hello\"}]);}catch(e){console.log(e)}"));
            assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        } finally {
            run.stop();
        }
    }

    @Test
    public void aPushForAnotherSavedAccountLogsInToItAndRestartsIntoIt() throws Exception {
        AppRun run = new AppRun(true);
        try {
            Application app = RuntimeEnvironment.getApplication();
            URL server = new URL(run.site.baseUrl());
            AccountStorage.init(app);
            UserAccount admin = new UserAccount(server, "admin", "secret");
            admin.pushNotificationId = "push-target-admin";
            AccountStorage.addOrUpdate(admin);
            UserAccount current = new UserAccount(server, "otp", "secret");
            AccountStorage.addOrUpdate(current);
            new Pref(app).setAccount(current);
            run.startMain();
            // Drops the services the start queued, so deliver picks up the one the push starts.
            shadowOf(app).clearStartedServices();

            // The push's target matches the saved admin account, not the current otp one.
            deliver(app, push("For admin", "push-target-admin"));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
            run.controller.pause().newIntent(tap).resume();

            Activity activity = run.controller.get();
            // Tapping makes the activity finish; up to ten seconds are allowed for the login
            // against the site.
            assertTrue(AppRun.pump(() -> activity.isFinishing(), 10000));
            // The login request carries basic auth built from the admin account's login and
            // password.
            assertEquals("Basic " + Base64.encodeToString("admin:secret".getBytes(), Base64.NO_WRAP), run.site.lastHeaders().get("Authorization"));
            assertEquals("admin", new Pref(app).getAccount().login);
            Intent restart = shadowOf(activity).getNextStartedActivity();
            // The app stores admin as its account and restarts MainActivity with a task-clearing
            // intent, so it comes back under the new account.
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            run.stop();
        }
    }

    @Test
    public void aPushTappedAfterTheAppWasClosedReachesTheMenuPageOnceItHasLoaded() throws Exception {
        AppRun run = new AppRun(true);
        try {
            Application app = RuntimeEnvironment.getApplication();
            AccountStorage.init(app);
            UserAccount current = new UserAccount(new URL(run.site.baseUrl()), "admin", "secret");
            current.pushNotificationId = "push-target-admin";
            AccountStorage.addOrUpdate(current);
            new Pref(app).setAccount(current);

            deliver(app, push("Closed", "push-target-admin"));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // No activity was running when the push arrived, so the tap's intent is the one that
            // starts MainActivity.
            run.start(MainActivity.class, shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
            String menuUrl = run.site.baseUrl() + "/mobile/menu.html";
            // Waits up to fifteen seconds for the menu drawer to load the site's menu page.
            assertTrue(AppRun.pump(() -> menuUrl.equals(AppRun.url(SliderContext.instance.drawerController.getLeft())), 15000));

            WebView menu = SliderContext.instance.drawerController.getLeft().getWeb();
            // Reporting the menu page as finished is what hands over the push; the last loaded url
            // is then the event script.
            shadowOf(menu).getWebViewClient().onPageFinished(menu, menuUrl);
            String js = shadowOf(menu).getLastLoadedUrl();
            assertTrue(js, js.contains("BX.onCustomEvent('onPushNotification', [{") && js.contains("\"message\":\"Closed\""));
            // With the earlier contains check, equal first and last positions mean
            // onPushNotification appears exactly once.
            assertEquals(js, js.indexOf("onPushNotification"), js.lastIndexOf("onPushNotification"));
        } finally {
            run.stop();
        }
    }
}
