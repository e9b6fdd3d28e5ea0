package com.midavel.android.web;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.webkit.WebSettings;

import com.midavel.android.AppActivity;
import com.midavel.android.cache.Html5_ApplicationCache;

import org.apache.cordova.CordovaWebView;

/**
 * The app's web view: knows the fragment that shows it, remembers whether the last load failed
 * and serves cached pages while offline.
 */
public class WebView extends CordovaWebView {
    private Fragment parentFragment = null;
    private boolean isLoadError = false;
    private Html5_ApplicationCache pageCacheChecker = null;

    public WebView(Context context) {
        super(context);
    }

    /**
     * The checker tells which pages the HTML5 application cache holds; loadUrl uses it offline.
     */
    public void setPageCacheChecker(Html5_ApplicationCache checker) {
        this.pageCacheChecker = checker;
    }

    public void setParentFragment(Fragment fragment) {
        this.parentFragment = fragment;
    }

    public Fragment getParentFragment() {
        return parentFragment;
    }

    public void setIsLoadError(boolean isLoadError) {
        this.isLoadError = isLoadError;
    }

    public boolean isLoadError() {
        return isLoadError;
    }

    /**
     * For http(s) pages: offline and cached, the page is read from the cache; otherwise the
     * default cache mode applies. Other URLs (javascript:, file:, ...) load unchanged.
     */
    @Override
    public void loadUrl(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            if (pageCacheChecker != null && !AppActivity.instance.isNetworkAvailable() && pageCacheChecker.isPageCached(url)) {
                getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        }
        super.loadUrl(url);
    }
}
