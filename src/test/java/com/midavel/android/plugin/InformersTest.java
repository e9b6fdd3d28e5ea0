/*
 * Exercises the notification area. setNotificationUrl gives the popups their page URLs, setBadge
 * fills the chat and notification badges, and clicking each button opens its ButtonPopupFragment.
 * Each opening is also announced to the main page with a custom event. The popups are the first
 * and second TOP fragments held by the drawer controller, and the back key closes an open one.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class InformersTest {

    @Test
    public void informersShowBadgesAndOpenTheirPopups() throws Exception {
        AppRun run = new AppRun(true);
        try {
            WebViewFragment main = run.startMain();
            SliderContext a = SliderContext.instance;
            AppRun.exec(main, "BitrixMobile", "setNotificationUrl", "[\"mobile/right.html\",\"mobile/menu.html\"]");
            AppRun.exec(main, "BitrixMobile", "setBadge", "[\"chat\", 7]");
            // 60 is shown as "50+", a capped label, while 7 is shown as is.
            AppRun.exec(main, "BitrixMobile", "setBadge", "[\"notification\", 60]");
            AppRun.pump(() -> false, 100);
            assertTrue(a.findViewById(R.id.notifications).isShown());
            TextView chatBadge = (TextView) a.findViewById(R.id.chatBadge);
            assertEquals("7", chatBadge.getText().toString());
            assertEquals("50+", ((TextView) a.findViewById(R.id.notificationsBadge)).getText().toString());
            // A zero count hides the chat badge as INVISIBLE, keeping its space, rather than
            // showing 0.
            AppRun.exec(main, "BitrixMobile", "setBadge", "[\"chat\", 0]");
            assertEquals(View.INVISIBLE, chatBadge.getVisibility());

            ButtonPopupFragment chat = (ButtonPopupFragment) a.drawerController.getFragments().getForType(Fragments.ItemType.TOP).get(0);
            a.findViewById(R.id.btnIm).performClick();
            assertTrue(chat.isShowing());
            // The chat popup loads the first URL given to setNotificationUrl, resolved against the
            // site's base URL.
            assertEquals(run.site.baseUrl() + "/mobile/right.html", AppRun.url(chat));
            assertEquals("try{BX.onCustomEvent(\"onMessagesOpen\", [true]);}catch(e){}", AppRun.lastJs(main));
            // The back key closes the open popup instead of leaving the page.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(chat.isShowing());

            // The info button opens the second TOP fragment and sends onNotificationsOpen to the
            // main page.
            a.findViewById(R.id.btnInfo).performClick();
            assertEquals("try{BX.onCustomEvent(\"onNotificationsOpen\", [true]);}catch(e){}", AppRun.lastJs(main));
            assertTrue(((ButtonPopupFragment) a.drawerController.getFragments().getForType(Fragments.ItemType.TOP).get(1)).isShowing());
        } finally {
            run.stop();
        }
    }
}
