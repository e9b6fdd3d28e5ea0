/*
 * Checks that values from the built-in app configuration reach the drawers, the list's toolbar and
 * the list rows. It also checks that AppConfigIo.load keeps a background colour and never fetches
 * an image given for the same background. The first test opens a JSON table through the
 * BitrixMobile bridge and reads colours from the inflated views. The second test loads a
 * hand-written configuration into a fresh AppConfig and checks the site's request log.
 */
package com.midavel.android.app_config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BuiltinAppConfigTest {

    @Test
    public void builtinValuesReachTheListsBarsAndDrawers() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment page = run.startMain();
            SliderContext activity = SliderContext.instance;
            DrawerLayout drawers = activity.getDrawerLayout();
            // The built-in configuration leaves both drawers unlocked, so the left and right sides
            // are each checked.
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(Gravity.LEFT));
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(Gravity.RIGHT));

            // openBXTable takes a JSON object with the list's URL; the test waits up to 10 s until
            // the current page is a ListFragment with more than two rows, which shows the data has
            // arrived.
            AppRun.exec(page, "BitrixMobile", "openBXTable", "[{\"url\":\"" + run.site.baseUrl() + "/mobile/list.json\"}]");
            assertTrue(AppRun.pump(() -> activity.getNavigator().getCurrentPage() instanceof ListFragment
                    && ((ListFragment) activity.getNavigator().getCurrentPage()).getListView().getCount() > 2, 10000));
            ListFragment list = (ListFragment) activity.getNavigator().getCurrentPage();
            // toolbar_background: app_config's #1E88E5 over the base's #424242
            assertEquals(0xFF1E88E5, ((ColorDrawable) list.getView().findViewById(R.id.radioGroupPanel).getBackground()).getColor());
            ListView rows = list.getListView();
            // Robolectric does not lay out list rows by itself; populateItems creates the child
            // views so getChildAt can return row 1.
            shadowOf(rows).populateItems();
            View row = rows.getChildAt(1);
            assertEquals("Alice Brown", ((TextView) row.findViewById(R.id.title)).getText().toString());
            // The title text colour is opaque black and the detail colour is 0xFF757575; both come
            // from the configuration rather than the row layout.
            assertEquals(0xFF000000, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
            assertEquals(0xFF757575, ((TextView) row.findViewById(R.id.detail)).getCurrentTextColor());
        } finally {
            run.stop();
        }
    }

    /** discardInPresenseOf: a colour given for a background drops its image, which is then never fetched. */
    @Test
    public void aBackgroundColourDiscardsTheImageOfTheSameBackground() throws Exception {
        AppRun run = new AppRun(true);
        try {
            run.startMain();
            String image = run.site.baseUrl() + "/images/alice.png";
            // The JSON gives main_background both a colour and an image URL on the test site; the
            // third argument to load is null.
            AppConfig config = new AppConfig();
            new AppConfigIo(SliderContext.instance).load(config, new JSONObject("{\"controller_settings\":{\"main_background\":"
                    + "{\"color\":\"#E53935\",\"image\":\"" + image + "\"}}}"), null);
            // The colour string #E53935 is stored as an ARGB int with full alpha, 0xFFE53935.
            assertEquals(0xFFE53935, config.controllerSettings.mainBackground.color);
            // The assertion message prints the whole request log, so a failure shows whether the
            // image was requested.
            assertFalse(run.site.requestLog().toString(), run.site.requestLog().contains("GET /images/alice.png"));
        } finally {
            run.stop();
        }
    }
}
