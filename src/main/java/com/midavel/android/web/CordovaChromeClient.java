/*
 * Shows full-screen custom views such as HTML5 video in a black, centered container laid over the
 * activity content, and lets the back key dismiss them. onShowCustomView registers a back-key
 * interceptor and adds the container. onHideCustomView undoes both, whether called from that
 * interceptor or by the WebView. The client also sets the fragment's load-success flag when the
 * page logs a marker, and feeds load progress into the bar it returns as the video loading view.
 */
package com.midavel.android.web;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.midavel.android.AppActivity;

import org.apache.cordova.CordovaInterface;

public class CordovaChromeClient extends org.apache.cordova.CordovaChromeClient {
	CordovaInterface mCordova;
	WebViewFragment mWebFragment;

	private CustomViewCallback customViewCallback = null;
	private AppActivity.KeyInterceptor backKeyInterceptor = null;
	/**
	 * Both views are built with AppActivity.instance as context, so that activity must exist
	 * before this client is constructed.
	 */
	private final ProgressBar videoLoadingProgressBar = new ProgressBar(AppActivity.instance);
	private final LinearLayout fullScreenContentContainer = new LinearLayout(AppActivity.instance);

	public CordovaChromeClient(CordovaInterface cordova, WebViewFragment webFragment) {
		super(cordova, webFragment.getWeb());

		fullScreenContentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		fullScreenContentContainer.setGravity(Gravity.CENTER);
		fullScreenContentContainer.setBackgroundColor(Color.BLACK);

		if (cordova == null)
			throw new NullPointerException("context");
		if (webFragment == null)
			throw new NullPointerException("web");
		
		mCordova = cordova;
		mWebFragment = webFragment;
	}
		
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		// Exact match ignoring case. WebViewClient clears this flag when a page starts and,
		// finding it set on finish, skips its parse call.
		if (message.equalsIgnoreCase("bxdata://success")) {
			mWebFragment.isLoadSuccess = true;
		}
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public void onProgressChanged(android.webkit.WebView view, int newProgress) {
		// Only the progress bar is updated; the parent's handling is not called.
		videoLoadingProgressBar.setProgress(newProgress);
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota,
				quotaUpdater);
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
		// The requested orientation is ignored.
		onShowCustomView(view, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Log.d("x", "onShowCustomView");

		// Kept so onHideCustomView can tell the WebView the view is gone.
		customViewCallback = callback;

		// Back key leaves the full-screen view
		backKeyInterceptor = new AppActivity.KeyInterceptor() {
			@Override
			public boolean interceptKey(int keyCode, KeyEvent event) {
				boolean intercept = false;

				// Only back-key release, and only while a view is shown. The interceptor is removed
				// when the view is hidden, by the back key or by the page.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					// Acts only while the container holds a view, so a leftover interceptor cannot
					// consume back presses.
					if (fullScreenContentContainer.getChildCount() > 0) {
						// Removing itself here is repeated in onHideCustomView via the same field,
						// which is harmless.
						AppActivity.instance.unregisterKeyEventInterceptor(this);
						onHideCustomView();
						intercept = true;
					}
				}

				return intercept;
			}
		};
		AppActivity.instance.registerKeyEventInterceptor(backKeyInterceptor);

		fullScreenContentContainer.addView(view);
		((ViewGroup) AppActivity.instance.findViewById(android.R.id.content)).addView(fullScreenContentContainer);
	}

	@Override
	public void onHideCustomView() {
		Log.d("x", "onHideCustomView");

		// Undoes onShowCustomView in reverse: interceptor, container, then its child.
		AppActivity.instance.unregisterKeyEventInterceptor(backKeyInterceptor);
		((ViewGroup) AppActivity.instance.findViewById(android.R.id.content)).removeView(fullScreenContentContainer);
		fullScreenContentContainer.removeAllViews();

		if (customViewCallback != null)
			customViewCallback.onCustomViewHidden();

		// Cleared so a second hide does not notify the WebView again.
		customViewCallback = null;
	}

	@Override
	public View getVideoLoadingProgressView() {
		return videoLoadingProgressBar;
	}
}
