/*
 * Receives each loaded page's URL and markup from JavaScript in the web view and decides what the
 * hosting WebViewFragment should show next. Pages of a start fragment only have their progress
 * hidden. For other pages, the offline page is loaded when the device is offline and the page is
 * neither the offline asset nor in the HTML5 application cache. Otherwise the body text is parsed
 * as an authorization response: a failed status starts re-authorization and a reload, and a
 * repeated failure shows the unreachable page. UI work is posted to the main thread because
 * JavaScript interface calls arrive on a background thread.
 */
package com.midavel.android.classes;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.auth.Authorization;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.fragments.IStartFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebViewFragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class JSPageContent {

    private WebViewFragment mFragment;
    private boolean mIsStartFragment;
    /**
     * Compared with the next URL to detect a second failure on the same page; set at the end of
     * every parse call.
     */
    private String lastParsedUrl = "";
    /**
     * Set on the first failed status and not cleared anywhere in this class.
     */
    private boolean hasStatusFailed = false;

    public JSPageContent() {

    }

    public void setFragment(WebViewFragment fragment) {
        this.mFragment = fragment;
        if(this.mFragment instanceof IStartFragment)
            this.mIsStartFragment = true;
    }


    @JavascriptInterface
    public void parse(String url, String content) {
        if(!mIsStartFragment) {
            // Content is parsed only when it could have been loaded: the network is up, the URL
            // resolves to the bundled offline page, or the page is in the application cache.
            if(AppActivity.instance.isNetworkAvailable() || UrlRecognizer.getFinalURL(url).equalsIgnoreCase("file:///android_asset/www/offline.html") || Html5_ApplicationCache.isPageCached(url, AppActivity.instance)) {
                Document doc = Jsoup.parse(content);
                Authorization.Response response = Authorization.parseResponse(doc.body().text());
                if (response.responseStatus == RequestState.StatusFail) {

                    // A failure on the URL parsed just before, after an earlier failure, stops the
                    // loop; e.g. parse(a) fails and reloads, the reload calls parse(a) again, and
                    // a second failure shows the unreachable page.
                    if (authorizationFailedForUrl(url)) {
                        showPageUnreachable();
                    } else {
                        hasStatusFailed = true;
                        showProgress();

                        try {
                            // A RuntimeException from clearing the cached copy is only printed, so
                            // authorization still starts.
                            Html5_ApplicationCache.clearForUrl(url, AppActivity.instance);
                        }catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                        if (mFragment != null) {
                            // The flag is raised for the duration of the request and lowered in
                            // the callback whatever the outcome; statuses other than the four
                            // handled leave the page as it is.
                            AppActivity.instance.isAlreadyAuthBegun = true;
                            Authorization.requestUsingPreferences(new Fn.VoidUnary<Authorization.Response>() {
                                @Override
                                public void apply(Authorization.Response response) {
                                    AppActivity.instance.isAlreadyAuthBegun = false;
                                    if (response.responseStatus == RequestState.Success) {
                                        reloadPage();
                                    } else if (response.responseStatus == RequestState.StatusFail ||
                                            response.responseStatus == RequestState.NotPortal ||
                                            response.responseStatus == RequestState.NoConnection) {
                                        showPageUnreachable();
                                    }
                                }
                            });
                        }
                    }
                }
                else {
                    // With no pull-to-refresh view nothing is hidden; an active refresh is ended
                    // in place of hiding the progress.
                    if (mFragment != null) {
                        if (mFragment.getPull() != null) {
                            if (mFragment.getPull().isRefreshing()) {
                                pullRefreshComplete();
                            } else {
                                hideProgress();
                            }
                        }
                    }
                }
            }
            else {
                showPageOffline();
            }
        } else {
            hideProgress();
        }
        lastParsedUrl = url;
    }

    private void showPageOffline() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.getWeb().loadUrl("file:///android_asset/www/offline.html");
            }
        });
    }

    private void showPageUnreachable() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.getWeb().loadUrl("file:///android_asset/www/unreach.html");
            }
        });
    }

    @JavascriptInterface
    private void reloadPage() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mFragment.getWeb().reload();
            }
        });
    }

    private void showProgress() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.showProgress();
            }
        });
    }

    private void hideProgress() {
        // Unlike the other helpers, this is delayed 200 ms on the main looper rather than posted
        // at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mFragment.hideProgress();
            }
        }, 200);

    }

    private void pullRefreshComplete() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mFragment.getPull().setRefreshing(false);
            }
        });
    }

    private boolean authorizationFailedForUrl(String url) {
        // True only when the same URL is parsed again after any earlier failed status.
        return (lastParsedUrl.equals(url) && hasStatusFailed);
    }



}
