/*
 * Starts the app from the stored account. It shows the splash and then opens the app offline from
 * cached pages or signs in again with the saved login and password. With no stored account it
 * falls back to the login form or the account list. Both sign-in outcomes end by finishing the
 * splash controller's auth phase and hiding the splash. On success the response JSON goes to
 * AppStarter, which builds the site map and starts the app.
 */
package com.midavel.android.app;

import android.os.Bundle;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void showStartFragment() {
		// The flag stays false until AppStarter sets it from the site map status.
		mPref.setAuthStatus(false);
		super.showStartFragment();
		// The splash controller is registered for auth and first-start notices before it is shown.
		registerAuthObserver(mSplashController);
		registerFirstStartObserver(mSplashController);
		mSplashController.show();
		final UserAccount account = AccountStorage.fromPreferences();
		if (account != null) {
			// Set before signing in, so the server held in preferences is this account's while the
			// request runs.
			mPref.setServer(account.serverUrl);
			mSplashController.onStartAuth();
			// The check URL is the account server plus the checkout path. An offline start needs
			// no network, both last menu and content URLs set, and each page cached. If any of
			// these is missing, sign-in goes over the network even without a connection.
			final URL checkoutUrl = Utils.appendUrlPath(account.serverUrl, Utils.getCheckoutUrlPath());
			// We have saved creds
			if (!isNetworkAvailable() && account.lastMenuPageUrl != null && Html5_ApplicationCache.isPageCached(account.lastMenuPageUrl, this) && account.lastContentPageUrl != null && Html5_ApplicationCache.isPageCached(account.lastContentPageUrl, this)) {
				// Open in offline mode
				startInOfflineMode(account.serverUrl);
			} else {
				Authorization.asyncRequest(checkoutUrl, account.login, account.password, Authorization.Cookie.USE, new Fn.VoidUnary<Authorization.Response>() {
					@Override
					public void apply(Authorization.Response authResponse) {
						if (authResponse.responseStatus == RequestState.Success) {
							// The account is refreshed with the new authorization and stored, the
							// response data is saved, and the JSON goes to AppStarter.
							account.storeAuthorization(authResponse);
							AccountStorage.addOrUpdate(account);
							Authorization.saveData(account, Utils.getCheckoutUrlPath(), authResponse);
							mAppStarter.execute(account.serverUrl, authResponse.responseJson, new Fn.VoidUnary<SiteMap.Status>() {
								@Override
								public void apply(final SiteMap.Status status) {
									AppActivity.instance.mSplashController.hide();
								}
							});
							notifyAuthAllSuccess(authResponse.responseBody);
						} else {
							// On failure the error message is shown, then the login form or
							// account list.
							notifyAuthAllFail(authResponse.responseBody);
							String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
							MessageBoxFragment.show(messageBoxTitle, Utils.getAuthorizationResponseMessage(authResponse));
							showLoginFormOrAccountList();
						}
						mSplashController.onFinishAuth(AppActivity.instance);
						mSplashController.hide();
					}
				});
			}
		} else {
			showLoginFormOrAccountList();
		}
	}

	private void startInOfflineMode(URL serverUrl) {
		try {
			// Restarts from the last response JSON kept in preferences. If that text does not
			// parse, nothing starts, but the splash is still finished and hidden below.
			final JSONObject json = new JSONObject(mPref.getLastResponse());
			mAppStarter.execute(serverUrl, json, new Fn.VoidUnary<SiteMap.Status>() {
				@Override
				public void apply(final SiteMap.Status status) {
					AppActivity.instance.mSplashController.hide();
				}
			});
			// Success goes to the splash controller with the status of the response built by
			// newFakeSuccessAuthorizationResponse.
			mSplashController.throwSuccessAuthCallback(AppActivity.instance, Authorization.newFakeSuccessAuthorizationResponse().responseStatus.toString());
			postponeAuthorization();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSplashController.onFinishAuth(AppActivity.instance);
		mSplashController.hide();
	}

	private void showLoginFormOrAccountList() {
		// With no stored accounts the first-user form opens. Otherwise the account list covers the
		// app with the action bar hidden and the drawers locked.
		if (AccountStorage.isEmpty()) {
			mSplashController.hide();
			NativeAuthForm.addFirstUser();
		} else {
			TopmostFragments.show(AccountListFragment.class);
			AccountListFragment.setStatusBarBackground();
			AppActivity.instance.getSupportActionBar().hide();
			AppActivity.instance.drawerController.lockDrawers();
			mSplashController.hide();
		}
	}
}
