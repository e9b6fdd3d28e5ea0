package ru.calreto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import site.SiteStandIn;

/**
 * Starts the site's stand-in on the port of R.string.url and an activity of the app the way
 * Android starts it, then lets its main looper and worker threads run.
 */
public class AppRun {
    public final SiteStandIn site;
    public ActivityController<? extends Activity> controller;

    public AppRun(boolean withSite) {
        // Each start is a new process for the app: no activity of an earlier start is current.
        SliderContext.instance = null;
        site = withSite ? SiteStandIn.start(8765, SiteStandIn.DEFAULT_DATA_FILE) : null;
    }

    public <T extends Activity> T start(Class<T> activityClass) {
        ActivityController<T> c = Robolectric.buildActivity(activityClass).setup();
        controller = c;
        return c.get();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean pump(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    public static String url(Fragment page) {
        if (!(page instanceof WebViewFragment) || ((WebViewFragment) page).getWeb() == null) return null;
        return shadowOf(((WebViewFragment) page).getWeb()).getLastLoadedUrl();
    }

    /** What the screen shows: the action bar, the main page, the menu drawer's page and a dialog. */
    public static String describe() {
        StringBuilder s = new StringBuilder();
        AppActivity activity = SliderContext.instance;
        if (activity != null) {
            boolean bar = activity.getSupportActionBar() != null && activity.getSupportActionBar().isShowing();
            TextView title = (TextView) activity.findViewById(com.midavel.android.R.id.pageTitle);
            s.append("action bar: ").append(bar ? "shown" : "hidden")
                    .append(", title: ").append(title == null ? "" : title.getText()).append('\n');
            s.append("main page: ").append(url(activity.getNavigator().getCurrentPage())).append('\n');
            s.append("menu drawer: ").append(url(activity.drawerController.getLeft())).append('\n');
            s.append("fragments:");
            java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            for (Fragment f : fragments == null ? new java.util.ArrayList<Fragment>() : fragments) {
                if (f != null && f.isVisible()) s.append(' ').append(f.getClass().getSimpleName());
            }
            s.append("\nviews:");
            android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
            for (int i = 0; i < content.getChildCount(); i++) {
                android.view.View v = content.getChildAt(i);
                if (v.getVisibility() != android.view.View.VISIBLE) continue;
                s.append(' ').append(v.getId() > 0 ? activity.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName());
            }
            android.view.View save = activity.findViewById(com.midavel.android.R.id.buttonSave);
            if (save != null && save.isShown()) s.append(" (form with ").append(((TextView) save).getText()).append(')');
            s.append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            s.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
        }
        return s.toString();
    }

    /** Calls a plugin the way the page does: the bridge's exec with the JSON argument string. */
    public static void exec(WebViewFragment page, String service, String action, String argsJson) {
        page.getWeb().pluginManager.exec(service, action, "cb" + System.nanoTime(), argsJson);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script the app ran in the page, besides the bridge's answers to the page's calls. */
    public static String lastJs(WebViewFragment page) {
        List<String> scripts = ((Scripts) Shadow.extract(page.getWeb())).scripts;
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (!scripts.get(i).startsWith("cordova.callbackFromNative(")) return scripts.get(i);
        }
        return null;
    }

    /** A web view's shadow (robolectric.properties) that keeps every script run in it. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> scripts = new ArrayList<String>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Starts MainActivity against the stand-in and waits for its main page. */
    public WebViewFragment startMain() throws Exception {
        start(MainActivity.class);
        pump(() -> SliderContext.instance.getNavigator().getCurrentPage() instanceof WebViewFragment
                && url(SliderContext.instance.getNavigator().getCurrentPage()) != null, 15000);
        return (WebViewFragment) SliderContext.instance.getNavigator().getCurrentPage();
    }

    public void stop() {
        if (site != null) site.stop();
    }

    /** Starts an activity with the intent that launches it, e.g. a notification's. */
    public <T extends Activity> T start(Class<T> activityClass, android.content.Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(activityClass, intent).setup();
        controller = c;
        return c.get();
    }

    /**
     * The app's next start in a new process: the running activity ends and the app's injector (its
     * singletons) goes with it; files and preferences stay. Plain statics stay too.
     */
    public <T extends Activity> T startInNewProcess(Class<T> activityClass) {
        if (controller != null) controller.pause().stop().destroy();
        roboguice.RoboGuice.destroyInjector(org.robolectric.RuntimeEnvironment.getApplication());
        SliderContext.instance = null;
        return start(activityClass);
    }
}
