/*
 * Shows the stored accounts in a list and lets the user add, edit or switch between them. The
 * adapter is filled from AccountStorage and refilled on the UI thread whenever the storage
 * observer fires. The static txtDummy lets showOrNotDummy toggle an empty-list placeholder without
 * an instance. A tap opens the account's editor, dismisses the list when the account is already
 * signed in, or authenticates against it and restarts the app on success. While that request runs,
 * disableButtonHandler intercepts the Back key.
 */
package com.midavel.android.accounts;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.NoViewSaveFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.utils.AndroidCompatibility;
import com.google.inject.Singleton;

import java.net.URL;

@Singleton()
public class AccountListFragment extends NoViewSaveFragment {
	/**
	 * Edit-mode flag read by the item click handler; isChecked flips it on every call.
	 */
	boolean isEditButtonChecked;
	/**
	 * Held statically so showOrNotDummy can reach the view from outside the fragment; null until
	 * onViewCreated has run.
	 */
	static TextView txtDummy;

	/**
	 * Returns true only for a Back key release; the press and every other key give false. It is
	 * registered before an account switch request and by registerKeyInterceptorAfterRemoveAccount,
	 * and unregistered when the request ends or the signed-in account's list is dismissed.
	 */
	static AppActivity.KeyInterceptor disableButtonHandler =
			new AppActivity.KeyInterceptor(){
				@Override
				public boolean interceptKey(int keyCode, KeyEvent keyEvent) {
					return keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
				}
			};

	public static void registerKeyInterceptorAfterRemoveAccount()
	{
		AppActivity.instance.registerKeyEventInterceptor(disableButtonHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// authProgress and progressBar belong to the activity layout, not this fragment's view, so
		// they are looked up through the activity.
		final RelativeLayout authProgress = (RelativeLayout)AppActivity.instance.findViewById(R.id.authProgress);
		final ProgressBar progressBar = (ProgressBar) AppActivity.instance.findViewById(R.id.progress);
		final RelativeLayout actionBar = (RelativeLayout)view.findViewById(R.id.actionbar);
		final ListView list = (ListView) view.findViewById(R.id.accountList);
		final ImageView addButton = (ImageView) view.findViewById(R.id.addButton);
		final ImageView workModeButton = (ImageView) view.findViewById(R.id.workModeButton);
		final TextView workModeTextView = (TextView)view.findViewById(R.id.workModeTextView);

		// The toolbar settings give a color and two images, which
		// createBackgroundConsideringLargeScreens combines into the single drawable applied to the
		// action bar below.
		final AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig = AppActivity.instance.getAppConfig().controllerSettings.toolbarBackground;
		final Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(AppActivity.instance.getResources(),
				toolbarBackgroundConfig.color, toolbarBackgroundConfig.image, toolbarBackgroundConfig.imageLarge);

		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.getIndeterminateDrawable().setColorFilter(
						getResources().getColor(R.color.progress_bar_ring_color),
						PorterDuff.Mode.SRC_ATOP);
				AndroidCompatibility.setViewBackground(actionBar, toolbarBackground);
			}
		});

		txtDummy = (TextView)view.findViewById(R.id.txtDummy);

		// Filled once here from the current list; later changes arrive through the storage
		// observer set at the end of this method.
		final AccountAdapter adapter = new AccountAdapter();

		for (UserAccount account : AccountStorage.getAccounts()) {
			adapter.add(account);
		}

		list.setAdapter(adapter);

		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showOrNotDummy();
			}
		});

		// isChecked flips the flag on every click, so this branch runs only when the flip lands on
		// true: add and mode buttons hide, and the text view that leaves edit mode appears.
		workModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isChecked()) { // edit mode
					addButton.setVisibility(View.INVISIBLE);
					workModeButton.setVisibility(View.GONE);
					workModeTextView.setVisibility(View.VISIBLE);
					adapter.setShowEditControls(isEditButtonChecked);
				}
			}
		});

		// Mirror of the mode button: the branch runs when the flip sets the flag back to false,
		// restoring both buttons and hiding the edit controls.
		workModeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!isChecked()) { //select mode
					addButton.setVisibility(View.VISIBLE);
					workModeButton.setVisibility(View.VISIBLE);
					workModeTextView.setVisibility(View.GONE);
					adapter.setShowEditControls(isEditButtonChecked);
				}
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NativeAuthForm.addNewUser();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int pos, final long id) {
				final UserAccount account = adapter.getItem(pos);

				if(isEditButtonChecked) {
						NativeAuthForm.editUser(account);
				} else {
					// The account that is already signed in needs no request while auth status is
					// set: the list is hidden and the action bar and drawers are handed back.
					if(account.equals(AccountStorage.fromPreferences()) && AppActivity.instance.mPref.getAuthStatus()) {
						AppActivity.instance.unregisterKeyEventInterceptor(disableButtonHandler);
						TopmostFragments.hide(AccountListFragment.class);
						AppActivity.instance.getSupportActionBar().show();
						AppActivity.instance.drawerController.unlockDrawers();
					} else {
						AppActivity.instance.registerKeyEventInterceptor(disableButtonHandler);
						AppActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								authProgress.setVisibility(View.VISIBLE);
							}
						});

						final String checkoutUrlPath = Utils.getCheckoutUrlPath();
						URL requestUrl = Utils.appendUrlPath(account.serverUrl, checkoutUrlPath);

						// The callback may run off the UI thread, so view and interceptor changes
						// are posted with runOnUiThread.
						Authorization.asyncRequest(requestUrl, account.login, account.password, Authorization.Cookie.IGNORE, new Fn.VoidUnary<Authorization.Response>() {
							@Override
							public void apply(final Authorization.Response authResponse) {
								if (authResponse.responseStatus == RequestState.Success) {
									AppActivity.instance.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Data is saved and Back released before the restart,
											// so both are in place when the app reloads with this
											// account.
											Authorization.saveData(account, checkoutUrlPath, authResponse);
											authProgress.setVisibility(View.GONE);
											AppActivity.instance.unregisterKeyEventInterceptor(disableButtonHandler);
											Utils.restartTheApp(AppActivity.instance);
										}
									});

								} else {
									AppActivity.instance.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// On failure the list stays open, the spinner hides
											// and Back is released; the message text comes from
											// the response.
											authProgress.setVisibility(View.GONE);
											AppActivity.instance.unregisterKeyEventInterceptor(disableButtonHandler);
										}
									});

									MessageBoxFragment.show("", Utils.getAuthorizationResponseMessage(authResponse));
								}
							}
						});
					}
				}
			}
		});

		// AccountStorage holds one observer, so this replaces any earlier one. The adapter is
		// cleared and refilled from the full list, posted to the UI thread because
		// notifyAboutChanges runs on whatever thread changed the storage.
		AccountStorage.setDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				AppActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.clear();
						for (UserAccount account : AccountStorage.getAccounts()) {
							adapter.add(account);
						}
					}
				});
			}
		});
	}

	public static void setStatusBarBackground() {
		final Drawable statusBarBackground = new ColorDrawable(Color.parseColor("#556574"));
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AndroidCompatibility.setViewBackground(Utils.getAppTopMostViewGroup(), statusBarBackground);
			}
		});
	}

	/**
	 * Does nothing until a view has set txtDummy; afterwards the placeholder shows only while
	 * storage is empty.
	 */
	public static void showOrNotDummy() {
		if (txtDummy != null) {
			txtDummy.setVisibility(AccountStorage.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Flips isEditButtonChecked and returns the new value: false becomes true and true is
	 * returned. Each call changes state, so it must be called once per click.
	 */
	private boolean isChecked()
	{
		if(isEditButtonChecked) {
			isEditButtonChecked = false;
			return  false;
		} else {
			isEditButtonChecked = true;
			return true;
		}
	}
}
