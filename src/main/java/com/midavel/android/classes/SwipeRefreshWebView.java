package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.midavel.android.web.WebView;

/**
 * Pull-to-refresh around a page. Its direct child is the web view's container, so whether the
 * content can still scroll up is asked of the web view itself.
 */
public class SwipeRefreshWebView extends SwipeRefreshLayout {
    private WebView webView = null;

    public SwipeRefreshWebView(Context context) {
        super(context);
    }

    public SwipeRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * A pull starts a refresh only while the page is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp() {
        if (webView != null) {
            return webView.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }
}
