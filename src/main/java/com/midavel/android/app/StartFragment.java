/*
 * A web-view fragment that starts the app from a server address. fireStartApp fetches the server's
 * app map on a background thread. Back on the UI thread it resets the action bar, stores the
 * server and hands the JSON to AppStarter, then reports the result to the page as a JavaScript
 * callback. fireStartAppWithData skips the fetch and uses the given JSON with the server already
 * held in preferences. On success both hide the auth form and show the account joystick.
 */
package com.midavel.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountListBitrixMobile;
import com.midavel.android.accounts.BitrixMobileAccounts;
import com.midavel.android.auth.AuthForm;
import com.midavel.android.fragments.IStartFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.NetUtils;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Inject;

import java.net.URL;

import org.json.JSONObject;

public class StartFragment extends WebViewFragment implements IStartFragment {
    @Inject
    private AppStarter appStarter;

    /**
     * For TopmostFragments, which builds its fragments with newInstance: the page comes from the
     * "page" argument.
     */
    public StartFragment() {
    }

    public StartFragment(String url, AppActivity context) {
        super(url, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void fireStartApp(String url, final String callbackId) {
        // Trimmed and normalized with Utils.makeValidUrl before the fetch.
        final URL serverUrl = Utils.makeValidUrl(url.trim());
        // The app map is fetched off the UI thread; the rest runs on it.
        new Thread(new Runnable() {
            public void run() {
                final JSONObject json = NetUtils.getAppMapJson(serverUrl);
                AppActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // A null app map means the fetch gave nothing; the page gets status
                        // unknown and nothing is started.
                        if (json != null) {
                            // Actionbar
                            AppActivity.instance.mActionBarController.setTitleIcon(null);
                            AppActivity.instance.mActionBarController.setTitle("");
                            AppActivity.instance.mActionBarController.setDescription("");
                            AppActivity.instance.mActionBarController.setTitleCallback("");
                            AppActivity.instance.mActionBarController.removeRightButton();
                            AppActivity.instance.mActionBarController.hideActionBarInformers();
                            AppActivity.instance.drawerController.closeSliders();
                            // Configuration
                            // Stores the bare server URL, the key of its site map. fireStartAppWithData reads it
                            // back.
                            AppActivity.instance.mPref.setServer(serverUrl);
                            appStarter.execute(serverUrl, json, new Fn.VoidUnary<SiteMap.Status>() {
                                @Override
                                public void apply(SiteMap.Status status) {
                                    String statusText;
                                    // NO_APPMAP has no text of its own, so it falls through to
                                    // unknown.
                                    if (status == SiteMap.Status.NO_MAIN_PAGE) {
                                        statusText = "main_page_not_found";
                                    } else if (status == SiteMap.Status.NO_MOBILE) {
                                        statusText = "mobile_not_found";
                                    } else if (status == SiteMap.Status.SUCCESS) {
                                        statusText = "success";
                                    } else {
                                        statusText = "unknown";
                                    }
                                    // The comparison ignores case, so "success" matches the enum
                                    // name SUCCESS. giveWayToTheApp runs before the page hears the
                                    // result.
                                    if (statusText.equalsIgnoreCase(String.valueOf(SiteMap.Status.SUCCESS))) {
                                        giveWayToTheApp(serverUrl);
                                    }
                                    // callbackId is inserted as is, without quotes: id 7 with
                                    // success gives app.CallBackExecute(7, { status: "success"
                                    // });.
                                    webView.sendJavascript(String.format("app.CallBackExecute(%s, { status: \"%s\" });", callbackId, statusText));
                                }
                            });
                        } else {
                            webView.sendJavascript(String.format("app.CallBackExecute(%s, { status: \"%s\" });", callbackId, "unknown"));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void fireStartAppWithData(JSONObject json) {
        // The server is whatever mPref holds. On success the start page gives way as after
        // fireStartApp.
        final URL serverUrl = AppActivity.instance.mPref.getServer();
        // Runs on the caller's thread, and the page gets no callback for any status.
        appStarter.execute(serverUrl, json, new Fn.VoidUnary<SiteMap.Status>() {
            @Override
            public void apply(SiteMap.Status status) {
                if (status == SiteMap.Status.SUCCESS) {
                    giveWayToTheApp(serverUrl);
                }
            }
        });
    }

    private void giveWayToTheApp(URL serverUrl) {
        // Drops the account-list back-key handler and records the server as an account before the
        // auth form is hidden and the joystick shown.
        AppActivity.instance.unregisterKeyEventInterceptor(AccountListBitrixMobile.showAccountList);
        BitrixMobileAccounts.saveAccount(AppActivity.instance, serverUrl.toString());
        // The start page shown over the app (AuthForm) gives way to it.
        AuthForm.hide();
        AccountJoystick.show();
    }
}
