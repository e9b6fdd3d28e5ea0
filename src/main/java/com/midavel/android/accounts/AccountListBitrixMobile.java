/*
 * Fragment listing stored portal URLs through a shared static list and adapter, with an edit mode
 * and an add button. onViewCreated reloads the list from BitrixMobileAccounts and wires the edit
 * toggle and the taps. The add button, or a tap in edit mode, hands control to
 * BitrixMobileAuthForm after registering showAccountList, so Back returns to this list. A tap
 * outside edit mode opens the portal through loadAccount when the network is up. loadAccount
 * pushes a start page and fetches the portal's app map on a worker thread, then either starts the
 * app with the map's callback or pops the page and shows an error.
 */
package com.midavel.android.accounts;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.app.StartFragment;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.IStartFragment;
import com.midavel.android.fragments.NoViewSaveFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.net.NetUtils;
import com.midavel.android.utils.AndroidCompatibility;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class AccountListBitrixMobile extends NoViewSaveFragment {
	/**
	 * Static so that the static showOrNotDummy, called from the adapter's remove handler, can
	 * reach the current view's placeholder.
	 */
	static TextView txtDummy;
	boolean isEditButtonChecked;
	ImageView addButton;
	/**
	 * Shared with AccountAdapterBitrixMobile, which removes entries from it directly before saving
	 * it.
	 */
	static ArrayList<String> array = new ArrayList<String>();
	/**
	 * Built at class load, which needs AppActivity.instance, and kept across fragment instances,
	 * so onViewCreated empties it before refilling it.
	 */
	static final AccountAdapterBitrixMobile adapter = new AccountAdapterBitrixMobile();
	/**
	 * Its first value is read when the class loads, so AppActivity.instance must exist by then.
	 */
	public static String selectedAccount = AppActivity.instance.mPref.getLastSuccessUrl();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.portal_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final RelativeLayout actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
		final AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig = AppActivity.instance
				.getAppConfig().controllerSettings.toolbarBackground;
		
		final Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(AppActivity.instance.getResources(),
				toolbarBackgroundConfig.color,
				toolbarBackgroundConfig.image,
				toolbarBackgroundConfig.imageLarge);
		
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				AndroidCompatibility.setViewBackground(actionBar, toolbarBackground);
			}
		});
		
		workModeButton  = (ImageView) view.findViewById(R.id.workModeButton);
		workModeTextView = (TextView) view.findViewById(R.id.workModeTextView);
		txtDummy = (TextView)view.findViewById(R.id.txtDummy);
		// Clears the list object held so far before the field is pointed at the freshly loaded
		// one; the adapter is then emptied and refilled entry by entry.
		array.clear();
		adapter.clear();
		array = BitrixMobileAccounts.getArrayAccounts(AppActivity.instance);

		for (String account : array) {
			adapter.add(account);
		}

		accountList = (ListView)view.findViewById(R.id.accountList);
		accountList.setAdapter(adapter);

		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				showOrNotDummy();
			}
		});

		workModeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This button is visible only while edit mode is off, so the toggle turns edit
				// mode on here; the add button and this button hide and the text label appears.
				if(isChecked()) {
					addButton.setVisibility(View.INVISIBLE);
					workModeButton.setVisibility(View.GONE);
					workModeTextView.setVisibility(View.VISIBLE);
					adapter.setShowEditControls(isEditButtonChecked);
				} 
			}
		});
		
		workModeTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turns edit mode back off, since isChecked returns false after switching from on,
				// and restores the add button and the edit button.
				if(!isChecked()) {
					addButton.setVisibility(View.VISIBLE);
					workModeButton.setVisibility(View.VISIBLE);
					workModeTextView.setVisibility(View.GONE);
					adapter.setShowEditControls(isEditButtonChecked);
				}
			}
		});

		addButton = (ImageView)view.findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Swaps the site key interceptor for showAccountList, so Back from the auth form
				// reopens this list. It then hides the action bar, locks the drawers, clears the
				// navigator and removes this fragment before opening the form.
				AppActivity.instance.unregisterKeyEventInterceptor(AccountJoystick.showSite);
				AppActivity.instance.registerKeyEventInterceptor(showAccountList);
				AppActivity.instance.getSupportActionBar().hide();
				AppActivity.instance.drawerController.closeSliders();			
				AppActivity.instance.drawerController.lockDrawers();
				AppActivity.instance.getNavigator().clear();
				Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
				isEditButtonChecked = false;
				adapter.setShowEditControls(isEditButtonChecked);
				AppActivity.instance.getSupportFragmentManager().beginTransaction().remove(AccountListBitrixMobile.this).commit();
				BitrixMobileAuthForm.addNewUser();
			}
		});
		
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				String url = (String)adapterView.getItemAtPosition(position);
				
				// In edit mode a tap edits the portal instead of opening it, following the same
				// steps as the add button but passing the tapped URL.
				if (isEditButtonChecked) {
					selectedAccount = url;
					AppActivity.instance.unregisterKeyEventInterceptor(AccountJoystick.showSite);
					AppActivity.instance.registerKeyEventInterceptor(showAccountList);
					AppActivity.instance.getSupportActionBar().hide();
					AppActivity.instance.drawerController.closeSliders();			
					AppActivity.instance.drawerController.lockDrawers();
					AppActivity.instance.getNavigator().clear();
					Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
					isEditButtonChecked = false;
					adapter.setShowEditControls(isEditButtonChecked);
					AppActivity.instance.getSupportFragmentManager().beginTransaction().remove(AccountListBitrixMobile.this).commit();
					BitrixMobileAuthForm.editUser(AccountListBitrixMobile.selectedAccount);
				} else {
					// Without a network the list stays and a message box says so; with one, the
					// portal loads and this fragment is removed.
					if (AppActivity.instance.isNetworkAvailable()) {
						AppActivity.instance.unregisterKeyEventInterceptor(AccountJoystick.showSite);
						AccountJoystick.onPage = true;
						AccountListBitrixMobile.loadAccount(url);
						Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
						isEditButtonChecked = false;
						adapter.setShowEditControls(isEditButtonChecked);
						AppActivity.instance.getSupportFragmentManager().beginTransaction().remove(AccountListBitrixMobile.this).commit();
					} else {
						String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
						MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.noInternetConnection));
					}
				}
			}
		});
	}

	ListView accountList;
	ImageView workModeButton;
	TextView workModeTextView;

	public static AppActivity.KeyInterceptor showAccountList = new AppActivity.KeyInterceptor() {
		// Consumes only the release of the Back key, returning true; every other event returns
		// false and passes on. The interceptor unregisters itself after one use.
		public boolean interceptKey(int keyCode, KeyEvent event) {
			boolean result = true;

			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
				TopmostFragments.show(AccountListBitrixMobile.class);
				AppActivity.instance.drawerController.lockDrawers();
				AppActivity.instance.unregisterKeyEventInterceptor(this);
			} else {
				result = false;
			}

			return result;
		}
	};
	
	public static void loadAccount(final String url) {
		final StartFragment fragment = new StartFragment("file:///android_asset/www/login.html", AppActivity.instance);
		AppActivity.instance.getNavigator().addPage(fragment);
		// The page just pushed is read back as the current page, and the cast expects it to
		// implement IStartFragment.
		final IStartFragment currentPage = (IStartFragment)AppActivity.instance.getNavigator().getCurrentPage();
		final URL serverUrl = Utils.makeValidUrl(url.trim());
		// The app map is fetched off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = NetUtils.getAppMapJson(serverUrl);

				if (json != null) {
					// optString gives an empty string when the map has no callback entry.
					final String callback = json.optString("callback");

					BitrixMobileAuthForm.hideAuthForm();
					AppActivity.instance.runOnUiThread(new Runnable(){
						public void run() {
							currentPage.fireStartApp(url, callback);
						}
					});
				} else {
					// The start page pushed for this portal goes again.
					AppActivity.instance.runOnUiThread(new Runnable(){
						public void run() {
							AppActivity.instance.getNavigator().removeTopPage();
						}
					});
					String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
					MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorInvalidServer));
				}
			}
		}).start();
	}
	
	public static void showOrNotDummy() {		
		// Null until a view has been created; after that, the placeholder shows exactly when the
		// list is empty.
		if (txtDummy != null) {
			txtDummy.setVisibility(array.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	// toggles edit mode and returns true if it is now on
	private boolean isChecked() {
		boolean res = false;
		if (isEditButtonChecked) {
			isEditButtonChecked = false;
		} else {
			isEditButtonChecked = true;
			res = true;
		}		
		return res;
	}
}
