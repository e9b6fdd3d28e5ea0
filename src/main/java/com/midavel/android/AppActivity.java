/*
 * Sets up and runs the app's main screen: on creation it prepares WebView and java.net cookies,
 * clears the HTML5 application cache and cookies after an app version change, publishes the push
 * token, starts listening for connectivity and shows the start screen. Key-up events pass through
 * a fixed chain of handlers before the page stack is used for Back. Push-notification intents,
 * both at launch and later, queue the notification and may authorize into the account it targets.
 * Pause and resume switch the inFront flag, pause or resume web timers, wake waiting threads, fire
 * resume events and retry any postponed authorization. That authorization runs only while the
 * activity is in front and a network is reported.
 */
package com.midavel.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.StartFragment;
import com.midavel.android.appirater.Appirater;
import com.midavel.android.auth.AuthForm;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.context.DownloadContext;
import com.midavel.android.context.SliderContext;
import com.midavel.android.events.EventStartApp;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.CordovaPlugins;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.android.net.NetworkConnectivityListener;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.android.webrtc.HeadsetStateReceiver;
import com.midavel.android.webrtc.WebRtcContext;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

import java.net.CookieHandler;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.Observes;

public abstract class AppActivity extends DownloadContext {
    /**
     * onKeyUp asks interceptors newest-first; returning true consumes the key and stops all
     * further handling.
     */
    public static interface KeyInterceptor {
        boolean interceptKey(int keyCode, KeyEvent keyEvent);
    }

    /**
     * Listeners are called at the end of onPause and onResume, in registration order.
     */
    public static interface StateChangeListener {
        void onPause();
        void onResume();
    }

    private static final String mTAG = "AppActivity";

    private static final int REQUEST_BARCODE = 0;

    /**
     * Filled by wakeUpOnResume from any thread; the copy-on-write list lets onResume iterate while
     * other threads add to it.
     */
    private static final List<Thread> threadsToBeResumed = new CopyOnWriteArrayList<Thread>();

    /**
     * Registration order matters: the last registered interceptor is asked first.
     */
    private final ArrayList<KeyInterceptor> keyEventInterceptors = new ArrayList<KeyInterceptor>();

    private final List<StateChangeListener> stateChangeListeners = new LinkedList<StateChangeListener>();

    @Inject
    public CordovaPlugins cordovaPlugins;
    // Used for Background auth
    private volatile boolean inFront = false;

    public volatile boolean isAlreadyAuthBegun = false;

    /**
     * True while an authorization has been deferred; postponeAuthorization sets it and
     * processPendingAuthorization clears it before sending the request.
     */
    private final Fn.LockBox<Boolean> hasAuthorizationPending = new Fn.LockBox<Boolean>(false);

    /**
     * Started in onCreate and stopped in onDestroy; its handler retries pending authorization when
     * the state becomes connected.
     */
    private final NetworkConnectivityListener connectivityListener = new NetworkConnectivityListener();

    public HeadsetStateReceiver headsetStateReceiver;

    @Inject
    public Pref mPref;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated from saved state, the app is restarted through
        // Utils.restartTheApp; the rest of onCreate still runs afterwards.
        if (savedInstanceState != null) {
            Utils.restartTheApp(AppActivity.this);
        }

        super.onCreate(savedInstanceState);

        // The shared instance is set only by the first activity created; later instances leave it
        // unchanged.
        if (instance == null)
            instance = this;

        // webrtc
        headsetStateReceiver = new HeadsetStateReceiver(this);
        headsetStateReceiver.register();

        if (getActivity().getResources().getBoolean(R.bool.useAppRater))
            Appirater.appLaunched(this);

        if (!NetUtils.isInitialized())
            NetUtils.init(this);

        // The sync manager must exist here because onResume calls
        // CookieSyncManager.getInstance().startSync().
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy();

        try {
            PackageInfo packageInfo;
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            String previouslySavedVersion = mPref.getLastVersion();

            // A null stored version (first launch) or a different one, e.g. "2.1" saved and "2.2"
            // installed, clears the HTML5 cache and all cookies and stores the new version; the
            // same version, ignoring case, skips both.
            if (previouslySavedVersion == null || !previouslySavedVersion.equalsIgnoreCase(currentVersion)) {
                Html5_ApplicationCache.clearAll(this);

                coreCookieManager.removeAllCookies();
                mPref.setLastVersion(currentVersion);
			}

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version check is skipped and startup continues.
            e.printStackTrace();
        }

        // Installed after the possible wipe, so java.net HTTP connections in the process read and
        // write cookies through this proxy.
        CookieHandler.setDefault(coreCookieManager);

        AccountStorage.init(this);

        WebRtcContext.initialize(this);

        // The launch intent goes through the same push handling as later intents; it must follow
        // AccountStorage.init because that handling looks up stored accounts.
        onNewIntent(getIntent()); // process push notification messages

        String locale = Locale.getDefault().getLanguage();

        Utils.detectLanguage(locale);

        // Publish Google Push Token
        if (getResources().getBoolean(R.bool.useNotifications)) {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            String old_regId = GCMRegistrar.getRegistrationId(this);
            String sender_id = getResources().getString(R.string.sender_id);
            String regId = old_regId;
            // GCMRegistrar.register works asynchronously, so the immediate re-read may still
            // return no ID; in that case no token is saved during this start.
            if (regId.equals("")) {
                GCMRegistrar.register(this, sender_id);
                regId = GCMRegistrar.getRegistrationId(this);
            }

            if (regId != null && regId.length() > 0)
                mPref.setGoogleToken(regId);
        }

        // Must run before resolveGetSettings, which resolves the settings URL through
        // UrlRecognizer.
        UrlRecognizer.init(mPref);

        connectivityListener.startListening(this);
        // Message code 0 with a CONNECTED state retries authorization, so an authorization
        // postponed while offline runs once the network returns.
        connectivityListener.registerHandler(new Handler() {
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    if (connectivityListener.getState() == NetworkConnectivityListener.State.CONNECTED)
                        processPendingAuthorization();
                }
            };
        }, 0);

        inFront = true;

        // Shows the splash, empties the page stack and hides the action bar until start-up
        // continues.
        showStartFragment();
    }


    /**
     * A missing handler for the intent would throw; instead a dialog offers to open a store page
     * for the barcode scanner app. The message is the same for every intent, and the dialog is
     * shown on the UI thread of the shared instance.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        try {   // Validate that there is a hander for intent
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException activityNotFoundException) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            builder.setMessage(instance.getResources().getString(R.string.bar_code_install_app));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    SliderContext.instance.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.zxing.client.android")));
                }
            });
            builder.setNeutralButton(android.R.string.cancel, null);
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }


    /**
     * Checks run in a fixed order: interceptors, popups of TOP fragments, the progress overlay,
     * the gallery, the account list and auth form, the page context menu, then the page stack. The
     * first that applies decides the result.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        for (int i = keyEventInterceptors.size() - 1; i >= 0; --i) {
            if (keyEventInterceptors.get(i).interceptKey(keyCode, event))
                return true;
        }

        // Every TOP fragment is cast to ButtonPopupFragment; the first one showing is dismissed
        // and false is returned.
        ArrayList<Fragment> fragments = drawerController.getFragments().getForType(Fragments.ItemType.TOP);
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                ButtonPopupFragment popupFragment = (ButtonPopupFragment) f;
                if (popupFragment != null && popupFragment.isShowing()) {
                    popupFragment.dismiss();
                    return false;
                }
            }
        }

        // While an operation progress overlay is visible, every key is consumed without action.
        if (TopmostFragments.isShowing(OperationProgressFragment.class)) {
            return true;
        }

        if (mGalleryController.isShowing()) {
            mGalleryController.hide();
            return true;
        }

		/* Event handler for AuthForm */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves the account list and restores the action bar and drawers only when no
            // auth form is open, the current account still exists and the stored auth status is
            // true.
            if (TopmostFragments.isShowing(AccountListFragment.class) && !AuthForm.isShowing() && !AccountStorage.currentAccountWasDeleted() && mPref.getAuthStatus()) {
                TopmostFragments.hide(AccountListFragment.class);
                AppActivity.instance.getSupportActionBar().show();
                AppActivity.instance.drawerController.unlockDrawers();
                return true;
            }

            // With the auth form open, Back hides the start fragment only if the account list is
            // visible or at least one account is stored.
            if (AuthForm.isShowing() && (TopmostFragments.isShowing(AccountListFragment.class) || !AccountStorage.isEmpty())) {
                TopmostFragments.hide(StartFragment.class);
                return true;
            }
        }

		/* Back key: close the context menu or go back a page */
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (getNavigator().getCurrentPage() instanceof WebViewFragment) {
                WebViewFragment fragment = (WebViewFragment) getNavigator().getCurrentPage();
                // An open context menu is closed first, and the key is not reported as consumed.
                if (fragment != null && fragment.getContextMenu() != null && fragment.getContextMenu().isShow()) {
                    fragment.getContextMenu().hide();
                    return false;
                }
            }
            // When the current page is not the first one, it and any later pages are removed; with
            // pages A, B, C and C current, C is dropped. On the first page or with no pages, the
            // task goes to the background instead of finishing.
            if (getNavigator().getPageCount() >= 1
                    && getNavigator().getCurrentPage() != getNavigator().getFirstPage()
                    ) {
                getNavigator().removeCurrentAndSubsequentPages();
                return true;
            } else {
                moveTaskToBack(true);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // canceled stays 1 with empty format and text unless the scan returned RESULT_OK and a
        // callback name and target web view are set. A success produces e.g. {format: "QR_CODE",
        // text: "abc", canceled: '0'}, with JSONObject.quote escaping both strings.
        if (requestCode == REQUEST_BARCODE) {
            String format = "";
            String text = "";
            int canceled = 1;
            if (resultCode == AppActivity.RESULT_OK) {
                if (BitrixMobile.barCodeCallback.length() > 0 && BitrixMobile.barcodeWebview != null) {
                    canceled = 0;
                    format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                    text = intent.getStringExtra("SCAN_RESULT");
                }
            }

            // The callback runs for cancelled scans too, so the page always gets a reply.
            WebViewFragment webViewFragment = getNavigator().findWebFragment(BitrixMobile.barcodeWebview);
            webViewFragment.executeCallback(BitrixMobile.barCodeCallback,
                    String.format("{format: %s, text: %s, canceled: '%s'}"
                            , JSONObject.quote(format)
                            , JSONObject.quote(text)
                            , canceled));
        } else {
            // Other request codes go to the registered callback; any exception it throws becomes
            // an upload-error toast.
            if (mActivityResultCallback != null) {
                try {
                    mActivityResultCallback.onActivityResult(requestCode, resultCode, intent);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.error_on_upload_image, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Bundle extras = intent.getExtras();
        // Only intents carrying a "messageParams" JSON payload are handled; others return before
        // notifications are cancelled.
        final String messageParams = extras != null ? extras.getString("messageParams") : null;
        if (messageParams == null)
            return;
        try {
            final JSONObject notificationData = new JSONObject(messageParams);
            // Distinguishes a tap while the app was running from a cold start caused by the
            // notification.
            final boolean appWasRunning = extras.getBoolean("app_was_running");

            final Fn.VoidProcedure addPushNotification = new Fn.VoidProcedure() {
                @Override
                public void call() {
                    PushNotifications.put(notificationData, !appWasRunning);
                }
            };

            // "target" holds the push ID of the account the notification is meant for.
            final String pushNotificationId = notificationData.optString("target", null);
            final UserAccount account =
                    pushNotificationId != null
                            ? AccountStorage.findByPushNotificationId(pushNotificationId)
                            : null;
            final UserAccount currentAccount = AccountStorage.fromPreferences();

            /*
             * if corresponding account exists in storage and the app was started
             * due to push notification
             */
            final boolean accountIsValid = account != null && !appWasRunning;
            // Compares the target with the account stored in preferences, i.e. the one currently
            // loaded.
            final boolean isForCurrentAccount = account != null && currentAccount != null && account.equals(currentAccount);
            // The notification is queued here when there is no target, on a cold start with a
            // known target, or when the target is not the current account. On a cold start the
            // target account is also recorded with a synthetic success response. A running app
            // showing the target account queues it further down instead, so it is never queued
            // twice.
            if (pushNotificationId == null || accountIsValid || !isForCurrentAccount) {
                addPushNotification.call();
                if (accountIsValid) {
                    Authorization.saveData(account, "", Authorization.newFakeSuccessAuthorizationResponse());
                }
            }

            if (account != null) { // notification target exists
                if (isForCurrentAccount) {
                    // the target account is currently in WebView
                    // omit authorization; a cold start has queued the notification above
                    if (appWasRunning)
                        addPushNotification.call();
                } else {
                    // authorize on the target account
                    final String checkoutUrlPath = Utils.getCheckoutUrlPath();
                    // The checkout URL is the account's server URL plus the shared checkout path.
                    final URL checkoutUrl = Utils.appendUrlPath(account.serverUrl, checkoutUrlPath);
                    final UserAccount accountForSave = account;
                    // Logs into the target account without existing cookies; on success its data
                    // is saved, and a running app is restarted so it reloads under that account. A
                    // failed response leaves everything unchanged.
                    Authorization.asyncRequest(checkoutUrl, account.login, account.password, Authorization.Cookie.IGNORE,
                            new Fn.VoidUnary<Authorization.Response>() {
                                @Override
                                public void apply(Authorization.Response res) {
                                    if (res.responseStatus == RequestState.Success) {
                                        Authorization.saveData(accountForSave, checkoutUrlPath, res);
                                        // the app is already running with another account: restart it
                                        if (appWasRunning) {
                                            Utils.restartTheApp(AppActivity.this);
                                        }
                                    }
                                }
                            });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All of the app's notifications are cleared once a push payload is handled, including
        // when its JSON fails to parse.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    // Background auth
    public boolean isInFront() {
        return inFront;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared first so background authorization callbacks stop acting while paused.
        inFront = false;

        // Only the left drawer page's web view has its timers paused; onResume resumes the same
        // view.
        if (drawerController != null && drawerController.getLeft() != null && drawerController.getLeft().getWeb() != null)
            drawerController.getLeft().getWeb().pauseTimers();

        for (StateChangeListener listener : stateChangeListeners)
            listener.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        inFront = true;

        if (drawerController != null && drawerController.getLeft() != null && drawerController.getLeft().getWeb() != null)
            drawerController.getLeft().getWeb().resumeTimers();

        CookieSyncManager.getInstance().startSync();

        // Object.notify requires holding the thread's monitor; each registered thread is woken
        // once and the list is then emptied.
        for (final Thread thread : threadsToBeResumed)
            synchronized (thread) {
                thread.notify();
            }
        threadsToBeResumed.clear();

        // Points the plugin at the left drawer's web view before sending the did-become-active
        // event to that page.
        BitrixMobile bitrixMobile = cordovaPlugins.getBitrixMobile();
        WebViewFragment item = drawerController.getLeft();
        if (item != null && bitrixMobile != null) {
            bitrixMobile.webView = item.getWeb();
            try {
                bitrixMobile.convertToBXEvent(true, "UIApplicationDidBecomeActiveNotification");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Delivers push notifications queued while the activity was not in front.
        PushNotifications.processImmediate();

        // Every web fragment with a plugin manager gets the Cordova resume document event and a
        // plugin onResume call.
        for (ArrayList<Fragment> fragments: drawerController.getFragments().get().values()) {
            for(Fragment fragment: fragments) {
                if( fragment instanceof WebViewFragment) {
                    WebViewFragment currentWebFragment = (WebViewFragment) fragment;
                    if(currentWebFragment.getWeb() != null && currentWebFragment.getWeb().pluginManager != null) {
                        currentWebFragment.getWeb().loadUrl("javascript:try{cordova.fireDocumentEvent('resume');}catch(e){console.log('exception firing resume event from native');};");
                        currentWebFragment.getWeb().pluginManager.onResume(true);
                    }
                }
            }
        }

        // Runs after inFront is set, since pending authorization only proceeds while the activity
        // is in front.
        processPendingAuthorization();

        for (StateChangeListener listener : stateChangeListeners)
            listener.onResume();
    }

    @Override
    public void onDestroy() {
        LOG.d(mTAG, "onDestroy()");
        super.onDestroy();

        // Only the first LEFT fragment's web view is torn down: the Cordova destroy channel fires,
        // a blank page is loaded and its plugins are destroyed.
        ArrayList<Fragment> leftFragments = drawerController.getFragments().getForType(Fragments.ItemType.LEFT);
        if (leftFragments != null && leftFragments.size() > 0) {
            WebViewFragment webFragment = (WebViewFragment) leftFragments.get(0);
            WebView appView = webFragment.getWeb();
            if (appView != null) {
// Send destroy event to the page
                appView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing " + "destroy" + " event from native');};");

// Load about:blank so that no page resources stay in memory.
                appView.loadUrl("about:blank");

                if (appView.pluginManager != null) {
                    appView.pluginManager.onDestroy();
                }
            }
        }

        WebRtcContext.terminate();
        // Undoes the registration made in onCreate, as does stopping the connectivity listener.
        unregisterReceiver(headsetStateReceiver);
        connectivityListener.stopListening(this);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        return networkInfo != null;
    }

    /**
     * Called through RoboGuice when an EventStartApp is fired: resets the action bar and page
     * stack, shows the splash and then loads settings for the event's server.
     */
    public void handleStartApp(@Observes EventStartApp eventStartApp) {
        mEventStartApp = eventStartApp;
        mActionBarController.setAlreadyInit(false);
        getNavigator().clear();
        mSplashController.show();
        resolveGetSettings(mEventStartApp.serverHash, mEventStartApp.serverSettings);
    }

    /**
     * Themed settings are used only when themes are enabled and both arguments are non-empty. A
     * changed hash (e.g. "a1" stored, "b2" given) stores the new hash and reloads settings from
     * the HTTP cache; an unchanged one reuses the stored string. Missing or unparsable settings
     * become an empty object, and the config helper is always loaded.
     */
    public void resolveGetSettings(String serverHash, String serverSettingsUrl) {
        JSONObject settings = null;

        if (getResources().getBoolean(R.bool.useThemes) && serverHash != null && !serverHash.isEmpty() && serverSettingsUrl != null && !serverSettingsUrl.isEmpty()) {
            if (mPref.getLastServerHash() == null || !mPref.getLastServerHash().equalsIgnoreCase(serverHash)) {
                mPref.setLastServerHash(serverHash);
                String finalUrl = null;
                if (!serverSettingsUrl.isEmpty()) {
                    finalUrl = UrlRecognizer.getFinalURL(serverSettingsUrl);
                }

                if (serverHash.isEmpty()) {
                    mPref.setLastServerSettings("");
                } else if (finalUrl != null && !finalUrl.isEmpty()) {
                    // If the resolved URL is null or empty, the previously stored settings stay in
                    // place under the new hash.
                    mPref.setLastServerSettings(CacheManager.getHttpStorage().get(finalUrl, String.class));
                }
            }
            String lastServerSettings = mPref.getLastServerSettings();
            if (lastServerSettings != null && !lastServerSettings.isEmpty()) {
                try {
                    settings = new JSONObject(lastServerSettings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (settings == null) {
            settings = new JSONObject();
        }

        mAppConfigHelper.load(settings, null);
    }

    public void showStartFragment() {
        mSplashController.show();

        getNavigator().clear();

        getSupportActionBar().hide();
    }

    /**
     * The caller's thread is expected to wait on its own monitor; the next onResume wakes it with
     * notify.
     */
    public static void wakeUpOnResume(final Thread thread) {
        Utils.assertNotNull(thread, "thread");
        threadsToBeResumed.add(thread);
    }

    /**
     * The deferred authorization runs on the next onResume or when connectivity reports CONNECTED.
     */
    protected void postponeAuthorization() {
        hasAuthorizationPending.put(true);
    }

    /**
     * Proceeds only when a request is pending, the activity is in front and a network is reported.
     * The flag is cleared before the request, so a failure is not retried until postponed again.
     * Success while still in front sends onEnterOnline to the left drawer's page.
     */
    private void processPendingAuthorization() {
        hasAuthorizationPending.execute(new Fn.VoidUnary<Fn.LockBox<Boolean>>() {
            @Override
            public void apply(Fn.LockBox<Boolean> res) {
                if (hasAuthorizationPending.get() && isInFront() && isNetworkAvailable()) {
                    hasAuthorizationPending.put(false);

                    final UserAccount account = AccountStorage.fromPreferences();
                    final URL checkoutUrl = Utils.appendUrlPath(account.serverUrl, Utils.getCheckoutUrlPath());
                    Authorization.asyncRequest(checkoutUrl, account.login, account.password, Authorization.Cookie.USE,
                            new Fn.VoidUnary<Authorization.Response>() {
                                @Override
                                public void apply(Authorization.Response res) {
                                    if (res.responseStatus == RequestState.Success && isInFront())
                                        try {
                                            if (isInFront()) {
                                                BitrixMobile bitrixMobile = mCordovaPlugins.getBitrixMobile();
                                                bitrixMobile.webView = instance.drawerController.getLeft().getWeb();
                                                bitrixMobile.onCustomEvent(new JSONArray("[{ eventName: onEnterOnline }]"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                }
                            });
                }
            }
        });
    }

    /**
     * Removing first keeps each interceptor once; re-registering moves it to the end, so it is
     * asked first.
     */
    public void registerKeyEventInterceptor(final KeyInterceptor l) {
        keyEventInterceptors.remove(l);
        keyEventInterceptors.add(l);
    }

    public void unregisterKeyEventInterceptor(final KeyInterceptor l) {
        keyEventInterceptors.remove(l);
    }

    /**
     * Removing first keeps each listener once; re-registering moves it to the end of the call
     * order.
     */
    public void registerStateListener(final StateChangeListener l) {
        stateChangeListeners.remove(l);
        stateChangeListeners.add(l);
    }

    public void unregisterStateListener(final StateChangeListener l) {
        stateChangeListeners.remove(l);
    }
}
