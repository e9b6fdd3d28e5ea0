/*
 * Drives page loading for a WebViewFragment. It decides whether a followed link opens a new in-app
 * page, loads in place, or goes to an external app, and it serves device-load scripts from the
 * app's assets. At page start it resets per-page fragment state and shows progress. At finish it
 * marks the page cached, asks the page's JS to parse the document unless the console marker
 * already arrived, or swaps in a bundled offline page after an error. onReceivedError sets the
 * view's error flag, which onPageFinished reads.
 */
package com.midavel.android.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.midavel.android.AppActivity;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.PushNotifications;
import com.midavel.android.R;
import com.midavel.android.fragments.IStartFragment;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.misc.TestSite;

import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebViewClient;

public class WebViewClient extends CordovaWebViewClient {
	/**
	 * Captures the path after the prefix up to any query: ".../__deviceload__/a/b.js?v=1" yields
	 * "a/b.js", served from assets "scripts/a/b.js".
	 */
	private final static Pattern EMBEDDED_SCRIPT_URL_PATTERN = Pattern.compile("/bitrix/js/mobileapp/__deviceload__/([^?]*)");
	/**
	 * Static, so the numbering in the log is shared by all clients.
	 */
	private static int embeddedScriptCounter = 0;

	private WebViewFragment mFragment;
	private boolean mIgnoreAppHost;
	private boolean mIsStartFragment;
	private String	page_id = "";
	private long			startTime = 0;
	private long			finishTime = 0;
	private OnPageStartListener onPageStartListener = null;
	private final CordovaInterface cordovaInterface;

	public WebViewClient(CordovaInterface cordova) {
		super(cordova);

		cordovaInterface = cordova;
	}

	public WebViewClient(CordovaInterface cordova, WebViewFragment fragment, boolean ignoreAppHost) {
		super(cordova, fragment.getWeb());

		cordovaInterface = cordova;
		mFragment = fragment;
		mIgnoreAppHost = ignoreAppHost;
		// For a start fragment, onPageStarted never shows the progress indicator.
		if (mFragment instanceof IStartFragment) {
			mIsStartFragment = true;
		}
	}

	@Override
	public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
		super.onReceivedSslError(view, handler, error);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		// Offline, returning false lets the WebView load the URL itself.
		if(!AppActivity.instance.isNetworkAvailable()) return false;

		UrlRecognizer recognizedUrl = UrlRecognizer.get(url);
		if(recognizedUrl.isValid()) {
			// Stays in the app when the host check is ignored, or when the URL is on the app host
			// and is not a service URL.
			if(recognizedUrl.IS_VALID_URL && (mIgnoreAppHost || !recognizedUrl.isServiceUrl() && recognizedUrl.isAppHost())) {
				if (recognizedUrl.isAppHost() || mIgnoreAppHost) {
					// A click opens a new page on the navigator; otherwise the URL loads in this
					// view.
					if (recognizedUrl.isClick()) {
						AppActivity.instance.getNavigator().addPage(new WebViewFragment(recognizedUrl.getFinalUrl(), AppActivity.instance));
					}
					else {
						view.loadUrl(url);
					}
				}
			}
			else {
				// Other valid URLs go to an external viewer; a failure such as no app to handle it
				// is printed, and true still blocks the load.
				try {
					Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse(recognizedUrl.getFinalUrl()));
					view.getContext().startActivity(openlink);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	// Serves scripts requested under the device-load path from the app's assets
	@Override
	public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
		Matcher scriptPathMatcher = EMBEDDED_SCRIPT_URL_PATTERN.matcher(url);
		if (scriptPathMatcher.find()) {
			try {
				String relativeScriptPath = scriptPathMatcher.group(1);
				Log.d("WebViewClient", String.format("[%d] loading embedded script '%s'", embeddedScriptCounter++, relativeScriptPath));

				// A missing asset throws IOException, which is printed, and the request falls
				// through to the normal network load.
				return new WebResourceResponse("application/x-javascript", "utf-8", cordovaInterface.getActivity().getAssets().open("scripts/" + relativeScriptPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Clears the error flag for file pages such as the offline page loaded after an error, so
		// finishing that page does not load it yet again.
		if (url.startsWith("file://")) {
			mFragment.getWeb().setIsLoadError(false);
		}

		page_id = String.valueOf(Math.random() * 10000);
		Calendar.getInstance();
		mFragment.mJsCallBack = "";
		if (onPageStartListener != null) {
			onPageStartListener.onPageStarted(url);
		}
		// No spinner on the start fragment or while pull-to-refresh shows its own indicator.
		if (!mIsStartFragment && !mFragment.isPullRunning()) {
			mFragment.showProgress();
		}
		// Reset so a success marker from the previous page does not carry over.
		mFragment.isLoadSuccess = false;
	}
	@Override
	public void onPageFinished(android.webkit.WebView view, String url) {
		super.onPageFinished(view, url);
		Calendar.getInstance().getTime();

		if (mFragment.getPull() != null) {
			mFragment.getPull().setRefreshing(false);
		}

		if (!((com.midavel.android.web.WebView) view).isLoadError()) {
			// Recorded when loaded from the network; offline, parse must still see an uncached page.
			if (AppActivity.instance.isNetworkAvailable())
				Html5_ApplicationCache.markPageCached(url, AppActivity.instance);
			// The URL is escaped to fit inside the single-quoted JS string.
			if (!(url.startsWith("data:text/html")) && !mFragment.isLoadSuccess) {
				final String jsLoad = String.format("javascript:BitrixPageContent.parse('%s', document.documentElement.outerHTML);", StringEscapeUtils.escapeEcmaScript(view.getUrl()));
				view.loadUrl(jsLoad);
			} else {
				// Only the else path resets the flag here; progress is hidden only when the
				// fragment has a pull view and it is not refreshing.
				mFragment.isLoadSuccess = false;
				if (mFragment != null && mFragment.getPull() != null) {
					if (mFragment.getPull().isRefreshing()) {
						mFragment.getPull().setRefreshing(false);
					}
					else {
						mFragment.hideProgress();
					}
				}
			}
		} else {
			// After a load error, the bundled offline page replaces the failed one.
			mFragment.getWeb().loadUrl("file:///android_asset/www/unreach.html");
		}

		if (mFragment != null && mFragment.getOnLoadFinishListener() != null) {
			mFragment.getOnLoadFinishListener().onLoadFinish(mFragment.getWeb());
		}

		final WebViewFragment menuFragment = AppActivity.instance.drawerController.getLeft();
		// Postponed push notifications are processed only once the left drawer's web view has
		// finished a page.
		if (view == (menuFragment != null ? menuFragment.getWeb() : null)) {
			PushNotifications.processPostponed();
		}

		if (AppActivity.instance.getResources().getBoolean(R.bool.enableTestSite)) {
			TestSite.show();
		}
	}

	@Override
	public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
		// Only this app's WebView subclass carries the error flag that onPageFinished checks.
		if (view instanceof com.midavel.android.web.WebView) {
			((com.midavel.android.web.WebView)view).setIsLoadError(true);
		}
	}

	public void setOnPageStartListener(OnPageStartListener listener) {
		onPageStartListener = listener;
	}
	
	public interface OnPageStartListener{
		void onPageStarted(String url);
	}
}
