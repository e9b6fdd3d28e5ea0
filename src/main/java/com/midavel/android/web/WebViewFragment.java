/*
 * Shows one web page in a WebView placed inside a pull-to-refresh layout, along with a full-screen
 * loader, a popup loader, a bottom options panel and a sliding panel. onCreateView builds the
 * views and the WebView, and onViewCreated then sets up its settings, clients and JavaScript
 * bridges before loading the URL stored in the arguments. Native code reaches the page by loading
 * "javascript:" URLs (executeCallback, executeJsEventHandler). Most view changes are posted to the
 * UI thread through the shared app activity. The fragment registers for app configuration changes
 * in onCreateView and unregisters in onDestroy, so config-driven backgrounds follow the fragment's
 * lifetime.
 */
package com.midavel.android.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.classes.JSInterface;
import com.midavel.android.classes.JSKeyboard;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.fragments.NativeInput;
import com.midavel.android.fragments.PageAssociatedButtonSet;
import com.midavel.android.graphics.BackgroundDrawable;
import com.midavel.android.navigation.WebViewPage;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.sliding_panel.TouchTrackingLayout;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.widgets.ContextMenu;
import com.midavel.android.widgets.DatePicker;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.io.File;
import java.util.Locale;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
public class WebViewFragment extends RoboFragment implements WebViewPage, AppConfig.ConfigurationObserver {
    // Set from the constructor argument, or from the static activity instance by the no-argument
    // constructor. Used for UI-thread posting in onCreateView and for screen measurement in
    // setEnableCaptureKeyboard.
    private final AppActivity activity;
    private NativeInput mInput;
    // Bundle key for the start URL. onViewCreated reads the same key as the literal "page", so
    // both must stay equal.
    public static final String ARGUMENT_PAGE_URL = "page";
    // Kept only for other code to read through getOnLoadFinishListener; this class never calls it.
    protected onLoadFinishListener mOnLoadFinishListener;
    private Bitmap mTitleIcon = null;
    private String mTitle = "";
    // Starts as "left" until setTitleBarGravity replaces it.
    private String titlebarGravity = "left";
    private String mDescription = "";
    private String mTitleCallback = "";
    private String mData = "";
    private boolean isUnique;
    private boolean isClosableOnNewPage;
    private boolean mIsModal;
    private DatePicker mDatePicker;
    private ContextMenu mContextMenu;
    private LinearLayout bottomPanel;
    Button bottomPanelButton;
    private boolean bx24ModernStyle;
    // Edge flag for the keyboard layout listener, so show and hide events fire once per change and
    // not on every layout pass.
    private boolean isSoftKeyboardVisible = false;
    private SlidingPanel mSlidingPanel = null;
    // Root view from the latest onCreateView. updateWebViewBackground does nothing while it is
    // null.
    private View lastCreatedView = null;
    private ActionSheetManager actionSheetManager = null;
    // One button set per fragment, returned as the same instance by getButtons.
    private final PageAssociatedButtonSet associatedButtonSet = new PageAssociatedButtonSet();

    protected WebView webView;
    // Stored by setPullSettings when pull is enabled. PullGetData runs it as a page callback if it
    // is non-empty, and reloads the page otherwise.
    public String mJsCallBack;
    public boolean isLoadSuccess;
    // Set true when a pull starts, both on the reload path and in PullGetData. Nothing in this
    // class clears it, so setPullRunning is the only way back to false.
    private boolean mIsPullRunning;
    private boolean mEnableScroll;

    @Inject protected EventManager mEventManager;

    // Used when the framework re-creates the fragment. The arguments must already hold the page
    // URL, or onCreateView and onViewCreated throw.
    public WebViewFragment() {
        activity = AppActivity.instance;
    }

    // Rejects a null URL. The Bundle must be attached before setUrl, because setUrl writes into
    // getArguments().
    public WebViewFragment(String url, AppActivity activity) {
        this.activity = activity;
        if (url == null) {
            throw new IllegalArgumentException("url");
        }

        setArguments(new Bundle());
        setUrl(url);
    }

    // Returns the URL the fragment was opened with, not the page currently shown; if no arguments
    // were set, getArguments() is null and this throws.
    public String getUrl() {
        return getArguments().getString(ARGUMENT_PAGE_URL);
    }

    private void setUrl(String url) {
        getArguments().putString(ARGUMENT_PAGE_URL, url);
    }

    // These view references are null until onCreateView assigns them, so the show and hide methods
    // must not run before it.
    private ProgressBar mProgress;

    private ViewGroup
        mProgressContainer,
        mPopupProgressContainer,
        mPopupProgressShape,
        mPopupProgressBack;
    private TextView mPopupProgressText;

    private WebViewClient mWebViewClient;
    private CordovaChromeClient mCordovaChromeClient;
    private SwipeRefreshWebView refresh;


    // An orientation change can change the action bar height, so the visible bottom panel is
    // resized to match. The main background is then rebuilt, because its drawable is chosen with
    // landscape orientation in mind.
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        if (bottomPanel.getVisibility() == View.VISIBLE) {
            final TypedValue tv = new TypedValue();
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Raw pixel fallback for when the theme does not resolve actionBarSize.
                    int optionsPanelHeight = 50;
                    if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }

                    bottomPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));
                }
            });
        }
        updateWebViewBackground();
    }

    public boolean isPullRunning() {
        return mIsPullRunning;
    }

    public void setPullRunning(boolean isrunning) {
        this.mIsPullRunning = isrunning;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null)
            throw new NullPointerException("getArguments()");

        mTitle = args.getString("title");
        mDescription = args.getString("description");

        // Absent arguments become empty strings, so getTitle and getDescription return non-null
        // right after view creation.
        if (mTitle == null) mTitle = "";
        if (mDescription == null) mDescription = "";

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.webview_fragment, container, false);

        // Must be assigned before onAppConfigChanged below, which reaches updateWebViewBackground
        // through lastCreatedView.
        lastCreatedView = view;

        mProgressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
        mPopupProgressShape = (ViewGroup) view.findViewById(R.id.popupShape);
        mPopupProgressBack = (ViewGroup) view.findViewById(R.id.popupBack);
        mPopupProgressText = (TextView) view.findViewById(R.id.loadingText);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mPopupProgressContainer = (ViewGroup) view.findViewById(R.id.popupProgressContainer);
        mInput = new NativeInput((LinearLayout)view.findViewById(R.id.nativeInput));
        bottomPanel = (LinearLayout) view.findViewById(R.id.optionsPanel);

        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressLoader);
        final int progressBarColor = getResources().getColor(R.color.progress_bar_ring_color);
        // Tints both spinners with the configured ring color using SRC_ATOP, which keeps each
        // drawable's shape and replaces its color.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mProgress.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_ATOP);
                progressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_ATOP);
            }
        });


        refresh = (SwipeRefreshWebView)view.findViewById(R.id.refresh);

        // Pull-to-refresh stays off until setPullSettings enables it.
        refresh.setEnabled(false);

        // The config holds a comma-separated color list. For example, "#ff0000, #00ff00" gives two
        // ints, and the trim allows spaces after commas. Color.parseColor throws
        // IllegalArgumentException on a token it cannot parse, so one bad entry fails view
        // creation.
        String[] arrayColors = AppActivity.instance.getAppConfig().pullDown.arrowColor.split(",");

        int[] resultArrayColors = new int[arrayColors.length];
        for (int i = 0; i < arrayColors.length; i++) {
            resultArrayColors[i] = Color.parseColor(arrayColors[i].trim());
        }

        refresh.setColorSchemeColors(resultArrayColors);

        final WebView contentWebView = new WebView(AppActivity.instance);
        // runOnUiThread runs at once when already on the UI thread, as onCreateView is. That is
        // why mProgressContainer and lastCreatedView are assigned above this call.
        AppActivity.instance.getAppConfig().registerConfigurationObserver(this);
        onAppConfigChanged();

        TouchTrackingLayout webViewContainer = (TouchTrackingLayout) lastCreatedView.findViewById(R.id.webviewContainer);

        contentWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contentWebView.setAlpha(5);
        }
        contentWebView.setAlwaysDrawnWithCacheEnabled(true);
        contentWebView.setVisibility(View.VISIBLE);
        webViewContainer.addView(contentWebView);

        // The sliding panel is given the refresh layout and the WebView container, then attached
        // to the root view.
        mSlidingPanel = new SlidingPanel(activity, this, refresh, webViewContainer);
        mSlidingPanel.attachTo(view);

        contentWebView.getSettings().setDatabaseEnabled(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Every fragment shares the same application-cache singleton as its page cache checker.
        contentWebView.setPageCacheChecker(Html5_ApplicationCache.INSTANCE);
        webView = contentWebView;

        actionSheetManager = new ActionSheetManager(AppActivity.instance);

        // Links the refresh layout to the WebView it wraps.
        refresh.setWebView(webView);

        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("getArguments()");
        }
        final String pageUrl = args.getString("page", null);
        if (pageUrl == null) {
            throw new NullPointerException("page.getUrl()");
        }

        refresh.setSoundEffectsEnabled(true);
        webView.setParentFragment(this);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Builds the user agent from the OS release, the device model and a fixed API level of
        // "11". For example, Android 9 on model "X" gives "(Android9; X; BXAPI_VERSION_11)" after
        // the prefix.
        webView.getSettings().setUserAgentString(String.format(
            "BitrixMobile (Android%s; %s; BXAPI_VERSION_%s)",
            Build.VERSION.RELEASE, Build.MODEL, "11"
        ));

        // mkdirs creates the cache directory if it is absent before it is handed to the WebView as
        // the app cache path.
        File cacheDirectory = getActivity().getCacheDir();
        cacheDirectory.mkdirs();
        webView.getSettings().setAppCachePath(cacheDirectory.getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // The default is black with alpha 1 out of 255, which is almost transparent. It is
        // replaced by the configured main color unless that color is opaque black, so a black
        // setting keeps the near-transparent default.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        int bgColor = AppActivity.instance.getAppConfig().controllerSettings.mainBackground.color;
        if (bgColor != Color.BLACK) {
            webView.setBackgroundColor(bgColor);
        }
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The "isregister" flag is passed to the client and defaults to false when absent.
        mWebViewClient = new WebViewClient(AppActivity.instance, this, args.getBoolean("isregister", false));
        // Each time a new page starts, the sliding panel is hidden and cleared so it does not keep
        // content from the previous page.
        mWebViewClient.setOnPageStartListener(new WebViewClient.OnPageStartListener() {
            @Override
            public void onPageStarted(String url) {
                mSlidingPanel.hide();
                mSlidingPanel.clear();
            }
        });
        webView.setWebViewClient(mWebViewClient);

        mCordovaChromeClient = new CordovaChromeClient(AppActivity.instance, this);
        webView.setWebChromeClient(mCordovaChromeClient);

        // The three bridges are added before loadUrl, because injected objects only show up in
        // pages loaded after addJavascriptInterface is called.
        webView.addJavascriptInterface(new JSInterface(getActivity()), "Bitrix24Android");
        JSPageContent pageContent = new JSPageContent();
        pageContent.setFragment(this);
        webView.addJavascriptInterface(pageContent, "BitrixPageContent");
        webView.addJavascriptInterface(new JSKeyboard(getActivity()), "BitrixKeyboard");
        webView.loadUrl(pageUrl);
    }

    // Forwards pause to the WebView so page activity follows the fragment's lifecycle.
    @Override
    public void onPause() {
        super.onPause();

        webView.onPause();
    }

    // Resumes the WebView paused in onPause.
    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();
    }

    // Cleanup runs before super.onDestroy: dispose the action sheets, stop config callbacks, clear
    // and destroy the plugins, fire the page's cordova destroy channel inside a try/catch, then
    // remove the WebView's children.
    @Override
    public void onDestroy() {
        actionSheetManager.dispose();
        AppActivity.instance.getAppConfig().unregisterConfigurationObserver(this);

        if (webView != null) {
            if (webView.pluginManager != null) {
                webView.pluginManager.clearPluginObjects();
                webView.pluginManager.onDestroy();
            }
            webView.loadUrl("javascript:try{" +
                    "cordova.require('cordova/channel').onDestroy.fire();" +
                "}catch(e){" +
                    "console.log('exception firing destroy event from native');" +
                "};"
            );
            webView.setFocusable(true);
            webView.removeAllViews();
        }

        super.onDestroy();
    }

    // Walks the view tree depth-first, clearing each background's drawable callback so the
    // drawable no longer points at its view, then empties each group. AdapterView throws
    // UnsupportedOperationException from removeAllViews, so that exception is swallowed and its
    // children stay attached.
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {    //AdapterView
            }
        }
    }

    // Runs before super so getView() still returns the root view to unbind.
    @Override
    public void onDestroyView() {
        unbindDrawables(getView());
        super.onDestroyView();
    }

    public WebView getWeb() {
        return webView;
    }

    public SwipeRefreshLayout getPull() {
        return refresh;
    }

    public void setDatePicker(DatePicker picker) {
        this.mDatePicker = picker;
    }

    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    // callbackId is escaped into a quoted string, but arParams is inserted raw as a JavaScript
    // expression, with null becoming "{}". For example, id cb'1 with null params gives
    // "javascript: window.app.CallBackExecute('cb\'1',{});". The load is posted to the UI thread,
    // so PullGetData's background thread can call this.
    public void executeCallback(String callbackId, String arParams) {
        arParams = (arParams != null ? arParams : "{}");
        final String jsCall = String.format("javascript: window.app.CallBackExecute('%s',%s);", escapeJsString(callbackId), arParams);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(jsCall);
                }
            }
        });
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == (char) 0x2028 || c == (char) 0x2029) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // All work is posted to the UI thread and skipped while refresh is null. pullText, downText
    // and loadText are not used here. Enabling stores jsCallBack and installs a listener chosen by
    // the reload mode; disabling only turns the layout off and keeps the old listener and
    // mJsCallBack.
    public void setPullSettings(final boolean enable, final String pullText, final String downText, final String loadText, final String jsCallBack, final String reload) {
        AppActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (refresh != null) {
                    if (enable) {
                        mJsCallBack = jsCallBack;
                        refresh.setEnabled(true);
                        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                         @Override
                                                         public void onRefresh() {
                                                             // "RELOAD" mode, matched case-insensitively, waits
                                                             // 1500 ms and then either reloads the current URL or
                                                             // shows a no-connection toast, stopping the spinner
                                                             // in both cases. Any other mode shows the spinner
                                                             // and hands off to PullGetData, and the spinner is
                                                             // then stopped by onRefreshComplete or by
                                                             // PullGetData when offline.
                                                             if (reload.equalsIgnoreCase("RELOAD")) {
                                                                 mIsPullRunning = true;
                                                                 // onRefresh runs on the UI thread, so this Handler
                                                                 // is bound to the main looper and the delayed reload
                                                                 // also runs there.
                                                                 new Handler().postDelayed(new Runnable() {
                                                                     public void run() {
                                                                         if (!AppActivity.instance.isNetworkAvailable()) {
                                                                             Toast.makeText(AppActivity.instance, WebViewFragment.this.getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
                                                                             refresh.setRefreshing(false);
                                                                         } else {
                                                                             if (webView != null) {
                                                                                 webView.loadUrl(webView.getUrl());
                                                                             }
                                                                             if (refresh != null) {
                                                                                 refresh.setRefreshing(false);
                                                                             }
                                                                         }
                                                                     }
                                                                 }, 1500);
                                                             } else {
                                                                 refresh.setRefreshing(true);
                                                                 new PullGetData().execute();
                                                             }
                                                         }
                                                     });
                    } else {
                        refresh.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public ContextMenu getContextMenu() {
        return mContextMenu;
    }

    public void setContextMenu(ContextMenu menu) {
        mContextMenu = menu;
    }

    // Null or empty text falls back to the default loading string. Visibility is checked on the
    // calling thread before posting, so two quick calls can both post, and both leave the same
    // state.
    public void showPopupLoader(String text) {
        final String _text = (text == null || text.length() == 0) ? AppActivity.instance.getString(R.string.loading_webview) : text;

        if (mPopupProgressContainer.getVisibility() == View.GONE) {
            AppActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    if (mPopupProgressContainer != null) {
                        mPopupProgressContainer.setVisibility(View.VISIBLE);
                        mPopupProgressText.setText(_text);
                    }
                }
            });
        }
    }

    // Skipped if the fragment has been detached by the time the post runs. It also makes the
    // refresh layout visible again, in case showProgress hid it.
    public void hidePopupLoader() {
        if (mPopupProgressContainer.getVisibility() == View.VISIBLE) {
            AppActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    if (mPopupProgressContainer != null) {
                        mPopupProgressContainer.setVisibility(View.GONE);
                    }

                    if (refresh != null) {
                        refresh.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    // The full-screen progress replaces the content, so the refresh layout is hidden while it
    // shows.
    public void showProgress() {
        if (mProgressContainer.getVisibility() == View.GONE) {
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressContainer != null) {
                        mProgressContainer.setVisibility(View.VISIBLE);
                    }

                    if (refresh != null) {
                        refresh.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    // Content becomes visible at once, but the progress overlay only turns GONE when the fade-out
    // animation ends. Until then a repeat call still sees VISIBLE and starts the fade again.
    public void hideProgress() {
        if (mProgressContainer.getVisibility() == View.VISIBLE) {
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    if (mProgressContainer != null) {
                        final Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.loading_screen_out);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mProgressContainer.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        mProgressContainer.startAnimation(fadeOut);
                    }

                    if (refresh != null) {
                        refresh.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    // Reads bottomPanel directly, so it throws if called before onCreateView.
    public int getBottomPanelVisibility() {
        return bottomPanel.getVisibility();
    }

    // The toolbar background is built on the calling thread and applied on the UI thread. Showing
    // the panel resizes it to the action bar height, with a 50 px fallback. Calls before
    // onCreateView are ignored.
    public void setBottomPanelVisibility(final boolean visibility) {
        if (bottomPanel != null) {
            final TypedValue tv = new TypedValue();
            final AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig = AppActivity.instance.getAppConfig().controllerSettings.toolbarBackground;
            final Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(AppActivity.instance.getResources(), toolbarBackgroundConfig.color, toolbarBackgroundConfig.image, toolbarBackgroundConfig.imageLarge);
            AppActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    if (visibility) {
                        AndroidCompatibility.setViewBackground(bottomPanel, toolbarBackground);
                        int optionsPanelHeight = 50;
                        if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                            optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                        }
                        bottomPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));
                        bottomPanel.setVisibility(View.VISIBLE);
                    } else {
                        bottomPanel.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    // The panel holds one button at a time: the previous button is detached from its parent before
    // the new one is added. A new button that already has a parent makes addView throw
    // IllegalStateException.
    public void setBottomPanelButton(final Button button) {
        if (button != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((bottomPanelButton != null) && (bottomPanelButton.getParent() != null)) {
                        ((ViewGroup) bottomPanelButton.getParent()).removeView(bottomPanelButton);
                    }
                    bottomPanelButton = button;
                    bottomPanel.addView(bottomPanelButton);
                }
            });
        }
    }

    // Detaches the current button on the UI thread and forgets it. The button is expected to still
    // have a parent when the post runs.
    public void removeBottomPanelButton() {
        if (bottomPanelButton != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup)bottomPanelButton.getParent()).removeView(bottomPanelButton);
                    bottomPanelButton = null;
                }
            });
        }
    }

    @Override
    public PageAssociatedButtonSet getButtons() {
        return associatedButtonSet;
    }

    @Override
    public boolean getBx24ModernStyleFlag() {
        return bx24ModernStyle;
    }

    @Override
    public void setBx24ModernStyleFlag(boolean flag) {
        this.bx24ModernStyle = flag;
    }

    @Override
    public Bitmap getTitleIcon() {
        return mTitleIcon;
    }

    @Override
    public void setTitleIcon(Bitmap icon) {
        mTitleIcon = icon;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getTitleBarGravity() {
        return titlebarGravity;
    }

    @Override
    public void setTitleBarGravity(String gravity) {
        titlebarGravity = gravity;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String getTitleCallback() {
        return mTitleCallback;
    }

    @Override
    public void setTitleCallback(String callback) {
        mTitleCallback = callback;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    public NativeInput getInput() {
        return mInput;
    }

    public ProgressBar getProgress() {
        return mProgress;
    }

    public SlidingPanel getSlidingPanel() {
        return mSlidingPanel;
    }

    public ActionSheetManager getActionSheetManager() {
        return actionSheetManager;
    }

    // Rebuilds the loading-screen background from the current config, with its fill mode, onto the
    // progress container, then refreshes the main background. Both steps need the views from
    // onCreateView.
    @Override
    public void onAppConfigChanged() {
        AppActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final AppConfig.ControllerSettings.LoadingBackground loadingBackgroundConfig = AppActivity.instance.getAppConfig().controllerSettings.loadingBackground;
                final Drawable loadingBackgroundDrawable = AppConfig.createBackgroundConsideringLandscapeOrientation(AppActivity.instance.getResources(),
                        loadingBackgroundConfig.color,
                        loadingBackgroundConfig.image,
                        loadingBackgroundConfig.imageLandscape);
                final BackgroundDrawable.FillMode loadingBackgroundFillMode = AppConfig.getBackgroundFillMode(loadingBackgroundConfig.fillMode);
                final Drawable loadingBackground = new BackgroundDrawable(
                        AppActivity.instance.getResources(), loadingBackgroundDrawable, loadingBackgroundFillMode);
                AndroidCompatibility.setViewBackground(mProgressContainer, loadingBackground);

                updateWebViewBackground();
            }
        });
    }

    // Builds the main background from config, chosen by orientation and wrapped with its fill
    // mode, and sets it on the WebView container. It then invalidates the root view so the change
    // is redrawn.
    private void updateWebViewBackground() {
        if (lastCreatedView != null) {
            ViewGroup webViewContainer = (ViewGroup) lastCreatedView.findViewById(R.id.webviewContainer);
            if (webViewContainer != null) {
                final AppConfig.ControllerSettings.MainBackground mainBackgroundConfig = AppActivity.instance.getAppConfig().controllerSettings.mainBackground;
                final Drawable mainBackgroundDrawable = AppConfig.createBackgroundConsideringLandscapeOrientation(AppActivity.instance.getResources(),
                        mainBackgroundConfig.color,
                        mainBackgroundConfig.image,
                        mainBackgroundConfig.imageLandscape);
                final BackgroundDrawable.FillMode mainBackgroundFillMode = AppConfig.getBackgroundFillMode(mainBackgroundConfig.fillMode);
                final Drawable mainBackground = new BackgroundDrawable(
                        AppActivity.instance.getResources(), mainBackgroundDrawable, mainBackgroundFillMode);
                AndroidCompatibility.setViewBackground(webViewContainer, mainBackground);
            }
            lastCreatedView.invalidate();
        }
    }

    // Only the vertical scrollbar is toggled. The value is stored even when the WebView does not
    // exist yet, but it is applied only when it does.
    public void enableScroll(boolean value) {
        mEnableScroll = value;
        if (webView != null) {
            if (mEnableScroll) {
                webView.setVerticalScrollBarEnabled(true);
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            } else {
                webView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    // A fixed threshold of one third of the screen height is taken at the time of the call. For
    // example, with a 1920 px screen the threshold is 640. If the main view shrinks to 1100 px,
    // the difference is 820 and the keyboard counts as shown; back at 1900 px the difference is 20
    // and it counts as hidden. A difference exactly equal to the threshold changes nothing. Each
    // call with enable=true adds another listener.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setEnableCaptureKeyboard(boolean enable) {
        if (enable && webView != null) {
            final int heightDiffThreshold;
            final int screenHeight = activity.mDisplayController.getHeight();
            heightDiffThreshold = screenHeight / 3;
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (webView == null) {
                        return;
                    }

                    int heightDiff = screenHeight - activity.findViewById(R.id.main).getHeight();
                    if (heightDiff > heightDiffThreshold && !isSoftKeyboardVisible) { // a large height drop most likely means the soft keyboard is shown
                        isSoftKeyboardVisible = true;
                        // Only the end state is seen, so the will and did events are sent
                        // together: first as script to every web view, then as events on the
                        // shared JS event bus.
                        AppActivity.instance.drawerController.getFragments().sendJSAllWebView("", "BX.onCustomEvent('onKeyboardWillShow', []);" +
                                "BX.onCustomEvent('onKeyboardDidShow', []);");
                        BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardWillShow"));
                        BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardDidShow"));
                    } else if (heightDiff < heightDiffThreshold && isSoftKeyboardVisible) {
                        isSoftKeyboardVisible = false;
                        AppActivity.instance.drawerController.getFragments().sendJSAllWebView("", "BX.onCustomEvent('onKeyboardWillHide', []);" +
                                "BX.onCustomEvent('onKeyboardDidHide', []);");
                        BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardWillHide"));
                        BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardDidHide"));
                    }
                }
            });
        }
    }

    @Override
    public void setIsModal(boolean value) {
        mIsModal = value;
    }

    @Override
    public boolean isModal() {
        return mIsModal;
    }

    @Override
    public Fragment asFragment() {
        return this;
    }

    @Override
    public WebViewFragment asWebViewFragment() {
        return this;
    }

    @Override
    public boolean isUnique() {
        return isUnique;
    }

    @Override
    public void setUniqueness(boolean unique) {
        isUnique = unique;
    }

    @Override
    public boolean isClosableOnNewPage() {
        return isClosableOnNewPage;
    }

    @Override
    public void setClosableOnNewPage(boolean closableOnNewPage) {
        isClosableOnNewPage = closableOnNewPage;
    }

    // Called through the Guava event bus. The event name is escaped into a quoted string, but the
    // parameters go in raw inside the array brackets, with null giving an empty array. The whole
    // call is wrapped in try/catch so page errors are only logged, and the load is posted to the
    // UI thread.
    @Override
    @Subscribe
    public void executeJsEventHandler(BitrixMobile.JsCustomEvent event) {
        if (webView != null) {
            final String jsCode = String.format("javascript: try{BX.onCustomEvent('%s', [%s]);}catch(e){console.log(e)}",
                    escapeJsString(event.name), (event.parameters != null ? event.parameters : ""));

            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(jsCode);
                    }
                }
            });
        }
    }

    // Stops the pull spinner on the UI thread. It is the normal end of a pull started through
    // PullGetData when the network is available.
    @Override
    public void onRefreshComplete() {
        if (refresh != null) {
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });
        }
    }

    // Runs the pull action off the UI thread. It runs the stored page callback if there is one,
    // and reloads the page on the UI thread otherwise. All WebView calls are posted back to the UI
    // thread, either here or inside executeCallback.
    private class PullGetData extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            mIsPullRunning = true;
            if (AppActivity.instance.isNetworkAvailable() && webView != null) {
                // Gets the fragment back through the WebView's parent link set in onViewCreated,
                // which here is this same fragment.
                WebViewFragment fragment = (WebViewFragment)webView.getParentFragment();
                if (fragment.mJsCallBack.length() > 0) {
                    executeCallback(fragment.mJsCallBack, "{}");
                } else {
                    AppActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.reload();
                        }
                    });
                }
            }
            // The result is only passed along to onPostExecute, which does not read it.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When offline, doInBackground did nothing, so this stops the spinner itself. When
            // online, the spinner is left for onRefreshComplete.
            if (!AppActivity.instance.isNetworkAvailable()) {
                Toast.makeText(AppActivity.instance, AppActivity.instance.getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
                refresh.setRefreshing(false);
            }
        }
    }

    // Callback type for a finished load, receiving the WebView that loaded.
    public interface onLoadFinishListener {
        public void onLoadFinish(WebView webView);
    }

    public void setOnFinishListener(onLoadFinishListener listener) {
        this.mOnLoadFinishListener = listener;
    }

    public onLoadFinishListener getOnLoadFinishListener() {
        return mOnLoadFinishListener;
    }
}
