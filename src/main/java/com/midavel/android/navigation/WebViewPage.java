package com.midavel.android.navigation;

import com.midavel.android.fragments.IFragment;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;

/**
 * A page that shows a web view. NavigationLayer registers such pages on the JS event bus.
 */
public interface WebViewPage extends IFragment {
    WebViewFragment asWebViewFragment();

    /**
     * A unique page is not opened twice: an open page with the same URL is reused.
     */
    boolean isUnique();

    void setUniqueness(boolean unique);

    boolean isClosableOnNewPage();

    void setClosableOnNewPage(boolean closableOnNewPage);

    /**
     * Receives the events posted on BitrixMobile.getJsEventbus().
     */
    void executeJsEventHandler(BitrixMobile.JsCustomEvent event);
}
