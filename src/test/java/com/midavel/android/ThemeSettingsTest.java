/*
 * Starts the app against AppRun's local site and waits for the toolbar to take the colour from the
 * site's settings. It then stores different settings under the same server hash and resolves the
 * settings again, checking that the new colour appears and that the settings file was fetched only
 * once.
 */
package com.midavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.midavel.android.context.SliderContext;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {

    /**
     * True only when the toolbar background is a plain ColorDrawable with exactly this ARGB value.
     */
    private static boolean toolbarIs(int color) {
        return SliderContext.instance.getToolbar().getBackground() instanceof ColorDrawable
                && ((ColorDrawable) SliderContext.instance.getToolbar().getBackground()).getColor() == color;
    }

    /** The site's settings layer wins over the built-in one; a second start with the same hash reuses the stored copy. */
    @Test
    public void siteSettingsColourTheNavigationBarAndTheSameHashReusesThem() throws Exception {
        AppRun run = new AppRun(true);
        try {
            run.startMain();
            assertTrue(AppRun.pump(() -> toolbarIs(0xFFE53935), 5000));
            // Exactly one fetch of settings.json so far.
            assertEquals(1, Collections.frequency(run.site.requestLog(), "GET /mobile/settings.json"));
            AppActivity activity = (AppActivity) SliderContext.instance;
            String hash = activity.mPref.getLastServerHash();
            // The stored server hash has 32 characters.
            assertEquals(32, hash.length());

            // The next start with the same hash takes the stored copy.
            activity.mPref.setLastServerSettings("{\"controller_settings\":{\"navigation_bar_background\":{\"color\":\"#43A047\"}}}");
            // Same hash as the stored one, so the settings come from preferences and not from the
            // URL.
            activity.resolveGetSettings(hash, run.site.baseUrl() + "/mobile/settings.json");
            assertTrue(AppRun.pump(() -> toolbarIs(0xFF43A047), 5000));
            // The count is still one, which shows no second request went out.
            assertEquals(1, Collections.frequency(run.site.requestLog(), "GET /mobile/settings.json"));
        } finally {
            run.stop();
        }
    }
}
