/*
 * Builds one list row per UserAccount, showing the login, the host with its port, a lock icon for
 * https and an avatar, and marks the row of the account the app is logged in with. An edit mode,
 * switched by setShowEditControls, swaps the checkmark for remove and edit buttons. Remove goes
 * through AccountStorage and then refreshes the list fragment's empty placeholder on the UI
 * thread. Edit opens NativeAuthForm for the row's account.
 */
package com.midavel.android.accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.utils.AndroidCompatibility;

public class AccountAdapter extends ArrayAdapter<UserAccount> {
	private static final int viewResourceId = R.layout.account_list_item;
	/**
	 * Static, so one image updater serves every adapter instance.
	 */
	private static ImageUpdater imageUpdater = new ImageUpdater(true);
	private boolean showEditControls = false;
	private final LayoutInflater layoutInflater = AppActivity.instance.getLayoutInflater();

	public AccountAdapter() {
		super(AppActivity.instance, AccountAdapter.viewResourceId);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		UserAccount account = this.getItem(position);

		// A fresh row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		View view = layoutInflater.inflate(AccountAdapter.viewResourceId, parent, false);

		TextView loginTextView = (TextView)view.findViewById(R.id.login);
		loginTextView.setText(account.login);

		TextView serverTextView = (TextView)view.findViewById(R.id.server);
		serverTextView.setText(account.getServerWithPort());

		ImageView secureImageView = (ImageView)view.findViewById(R.id.secureImage);
		secureImageView.setVisibility(account.serverUrl.getProtocol().equals("https") ? View.VISIBLE : View.GONE);
		
		// current marker
		LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.rootLayout);
		ImageView checkmarkImageView = (ImageView)view.findViewById(R.id.checkmarkImage);
		
		UserAccount currentAccount = AccountStorage.fromPreferences();
		boolean isLoggedIn = AppActivity.instance.mPref.getAuthStatus();
		
		// True only while the auth status is set, a stored current account exists and it equals
		// this row's account.
		boolean loggedInWithThisAccount = (isLoggedIn && currentAccount != null && account.equals(currentAccount));
		
		// In edit mode every row gets the plain background, so the current-account highlight shows
		// only outside edit mode.
		if (this.showEditControls) {
			AndroidCompatibility.setViewBackground(rootLayout, AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
		} else {
			if (loggedInWithThisAccount) {
				AndroidCompatibility.setViewBackground(rootLayout, AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_current_states));
			} else {
				AndroidCompatibility.setViewBackground(rootLayout, AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
			}
		}
		checkmarkImageView.setImageResource(loggedInWithThisAccount ? R.drawable.menu_icon_check_gray : R.drawable.menu_icon_check_empty);		

		// edit controls
		ImageView removeButton = (ImageView)view.findViewById(R.id.removeButton);
		removeButton.setVisibility(this.showEditControls ? View.VISIBLE : View.GONE);
		checkmarkImageView.setVisibility(this.showEditControls ? View.GONE : View.VISIBLE);
		removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The key interceptor is registered before the account is removed from storage.
				AccountListFragment.registerKeyInterceptorAfterRemoveAccount();
				AccountStorage.remove(AccountAdapter.this.getItem(position));

				AppActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						AccountListFragment.showOrNotDummy();
					}
				});
			}
		});

		// edit button
		ImageView editButton = (ImageView)view.findViewById(R.id.editButton);
		editButton.setVisibility(this.showEditControls ? View.VISIBLE : View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NativeAuthForm.editUser(AccountAdapter.this.getItem(position));
			}
		});

		ImageView avatarImageView = (ImageView)view.findViewById(R.id.avatar);
		if (account.avatarUrl != null) {
			// The URL tag is set before the update call, which runs with tag checking disabled.
			avatarImageView.setTag(R.id.imageUpdaterUrlTag, account.avatarUrl.toString());
			AccountAdapter.imageUpdater.updateSilently(account.avatarUrl.toString(), avatarImageView, ImageUpdater.TagChecking.DISABLE);
		}
		
		return view;
	}
	
	public void setShowEditControls(boolean showEditControls) {
		this.showEditControls = showEditControls;
		
		// Redraws all rows so each one picks up the new mode.
		this.notifyDataSetChanged();
	}
}
