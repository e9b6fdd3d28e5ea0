/*
 * Shows the stored portal URL strings as list rows, splits each into a server and a login, and
 * highlights the one equal to the last successful URL while logged in. In edit mode the checkmark
 * is hidden and the remove and edit buttons appear. Remove deletes the string from the fragment's
 * shared list and from this adapter, saves the list through BitrixMobileAccounts and refreshes the
 * empty placeholder.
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
import com.midavel.android.utils.AndroidCompatibility;

public class AccountAdapterBitrixMobile extends ArrayAdapter<String> {
	private static final int viewResourceId = R.layout.account_list_item_bitrix_mobile;
	private boolean showEditControls = false;
	private final LayoutInflater layoutInflater = AppActivity.instance.getLayoutInflater();
	
	public AccountAdapterBitrixMobile() {
		super(AppActivity.instance, AccountAdapterBitrixMobile.viewResourceId);
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = layoutInflater.inflate(AccountAdapterBitrixMobile.viewResourceId, parent, false);
		
		String account = this.getItem(position);
		
		// StartFragment stores the portal URL (any scheme), which may have no "/login" part.
		String[] pairServerLogin = account.replaceFirst("^https?://", "").split("/");
		
		TextView serverTextView = (TextView)view.findViewById(R.id.server);
		TextView loginTextView = (TextView)view.findViewById(R.id.login);
		
		serverTextView.setText(pairServerLogin[0]);
		loginTextView.setText(pairServerLogin.length > 1 ? pairServerLogin[1] : "");
		
		// current marker
		LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.rootLayout);
	
		String currentAccount = AppActivity.instance.mPref.getLastSuccessUrl();
		
		boolean isLoggedIn = AppActivity.instance.mPref.getAuthStatus();
		
		// Plain string equality, so the same portal written with another scheme or with a trailing
		// slash is not marked current.
		boolean loggedInWithThisAccount = (isLoggedIn && currentAccount != null && account.equals(currentAccount));
		
		if (this.showEditControls) {
			AndroidCompatibility.setViewBackground(rootLayout, AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
		} else {
			if (loggedInWithThisAccount) {
				AndroidCompatibility.setViewBackground(rootLayout, AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_current_states));
			} else {
				AndroidCompatibility.setViewBackground(rootLayout, AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
			}
		}
		
		// remove button
		ImageView removeButton = (ImageView)view.findViewById(R.id.removeButton);
		removeButton.setVisibility(this.showEditControls ? View.VISIBLE : View.GONE);
		
		ImageView checkmarkImageView = (ImageView)view.findViewById(R.id.checkmarkImage);
		checkmarkImageView.setImageResource(loggedInWithThisAccount ? R.drawable.menu_icon_check_gray : R.drawable.menu_icon_check_empty);
		checkmarkImageView.setVisibility(this.showEditControls ? View.GONE : View.VISIBLE);
		
		// edit button
		ImageView editButton = (ImageView)view.findViewById(R.id.editButton);
		// Edit taps are not handled here; in edit mode a row tap reaches AccountListBitrixMobile's
		// item click listener, which opens the edit form.
		editButton.setVisibility(this.showEditControls ? View.VISIBLE : View.GONE);
		
		removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The static list and the adapter hold separate entries, so the URL is removed
				// from both before the list is saved.
				AccountListBitrixMobile.array.remove(getItem(position));
				AccountAdapterBitrixMobile.this.remove(getItem(position));
				BitrixMobileAccounts.update(AppActivity.instance, AccountListBitrixMobile.array);
				
				AppActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						AccountListBitrixMobile.showOrNotDummy();
					}
				});				
			}
		});
		
		return view;
	}
	
	public void setShowEditControls(boolean showEditControls) {
		this.showEditControls = showEditControls;
		
		this.notifyDataSetChanged();
	}
}
