/*
 * Shows a draggable overlay above the app's topmost view group with two buttons. One button hides
 * the overlay and opens the account list; the other reloads the last successful account URL. All
 * state is static, so one overlay view serves every call. Each show resets sizes and offsets,
 * re-reads screen, toolbar and status-bar metrics, rebinds the listeners and puts the overlay back
 * at its start margins. Opening the list registers showSite, which on the back key closes the list
 * and calls show again.
 */
package com.midavel.android.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.AppActivity.KeyInterceptor;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountListBitrixMobile;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.view.ViewUtils;

public class AccountJoystick {

	/**
	 * Set false when the account list is opened from the overlay and true when the back key
	 * returns from it; within this class it is only written, never read.
	 */
	public static boolean onPage = false;
	/**
	 * Inflated once, when the class is first loaded, through AppActivity.instance, so that
	 * instance must exist by then; every show re-adds this same view.
	 */
	static LayoutInflater layoutInflater = (LayoutInflater) AppActivity.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	static View view = layoutInflater.inflate(R.layout.account_joystick, null);
	static RelativeLayout joystick;
	static ImageView openAccountList, updateAccount, moveJoystick;
	static RelativeLayout.LayoutParams params;
	static OnGlobalLayoutListener sizeListener;
	/**
	 * Drag and bounds state shared by show and the touch listener, all in pixels. deltaX and
	 * deltaY hold the offset from the touch point to the overlay's margins when a drag starts.
	 */
	static int deltaX = 0, deltaY = 0, screenWidth = 0, screenHeight = 0,
			movingViewWidth = 0, movingViewHeight = 0, actionBarHeight = 0,
			statusBarHeight = 0;

	public static void show() {
		// Zeroed first so no size or offset from an earlier show survives, for example when the
		// status bar dimension is not found below.
		deltaX = 0;
		deltaY = 0;
		screenWidth = 0;
		screenHeight = 0;
		movingViewWidth = 0;
		movingViewHeight = 0;
		actionBarHeight = 0;
		statusBarHeight = 0;
		// Show joystick
		ViewUtils.show(view, Utils.getAppTopMostViewGroup());
		// Looked up after the view is shown, and again on each show, so the listeners below are
		// bound to the current children.
		joystick = (RelativeLayout) view.findViewById(R.id.joystick);
		openAccountList = (ImageView) view.findViewById(R.id.openAccountList);
		updateAccount = (ImageView) view.findViewById(R.id.updateAccount);
		moveJoystick = (ImageView) view.findViewById(R.id.moveJoystick);
		// Get screen metrics
		DisplayMetrics displaymetrics = new DisplayMetrics();
		AppActivity.instance.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		// Get action bar height
		actionBarHeight = AppActivity.instance.getToolbar().getHeight();
		// Get status bar height
		int resourceId = AppActivity.instance.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		// Without a status_bar_height dimension the height stays 0, and the bottom clamp then
		// ignores the status bar.
		if (resourceId > 0) {
			statusBarHeight = AppActivity.instance.getResources()
					.getDimensionPixelSize(resourceId);
		}
		// Get moving view sizes
		ViewTreeObserver vto = joystick.getViewTreeObserver();
		// The sizes stay 0 until the first layout pass. Until then, the right and bottom clamps
		// treat the overlay as zero-sized. The listener of an earlier show is replaced.
		vto.removeGlobalOnLayoutListener(sizeListener);
		sizeListener = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				movingViewWidth = joystick.getWidth();
				movingViewHeight = joystick.getHeight();
			}
		};
		vto.addOnGlobalLayoutListener(sizeListener);
		// Set Joystick margins
		params = (RelativeLayout.LayoutParams) joystick.getLayoutParams();
		// Start position is 20 px from the left and 20 px below the toolbar; a toolbar 112 px high
		// gives topMargin 132.
		params.leftMargin = 20;
		params.topMargin = actionBarHeight + 20;
		joystick.setLayoutParams(params);
		// Set actions
		openAccountList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hides the overlay, shows the list over the app and locks the drawers. It also
				// registers showSite so that the back key brings the overlay back.
				onPage = false;
				ViewUtils.hide(view);
				TopmostFragments.show(AccountListBitrixMobile.class);
				AppActivity.instance.drawerController.lockDrawers();
				AppActivity.instance.registerKeyEventInterceptor(showSite);
			}
		});
		updateAccount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reloads the URL that AppStarter records as the last successful one on each
				// successful start.
				AccountListBitrixMobile.loadAccount(AppActivity.instance.mPref.getLastSuccessUrl());
			}
		});
		moveJoystick.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Raw coordinates are relative to the screen, so the offset stays correct while
				// the overlay moves under the finger.
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					params = (RelativeLayout.LayoutParams) joystick
							.getLayoutParams();
					// With leftMargin 20 and the finger at raw x 50, deltaX is 30; a later move to
					// x 200 gives leftMargin 170, so the overlay keeps its grip point.
					deltaX = X - params.leftMargin;
					deltaY = Y - params.topMargin;
					break;
				case MotionEvent.ACTION_MOVE:
					// Set position
					params.leftMargin = X - deltaX;
					if (params.leftMargin < 0)
						params.leftMargin = 0;
					params.topMargin = Y - deltaY;
					if (params.topMargin < actionBarHeight)
						params.topMargin = actionBarHeight; // Top bound
					if (params.leftMargin + movingViewWidth > screenWidth)
						params.leftMargin = screenWidth - movingViewWidth;
					// Bottom bound
					if (isDeviceXLarge()) {
						// On extra-large screens the overlay may reach the full display height.
						if (params.topMargin + movingViewHeight > screenHeight)
							params.topMargin = screenHeight - movingViewHeight;
					} else {
						// Elsewhere the status bar is subtracted as well: screen 1920, status bar
						// 72 and overlay 200 allow a top margin of at most 1648.
						if ((params.topMargin + statusBarHeight + movingViewHeight) > screenHeight)
							params.topMargin = screenHeight - statusBarHeight
									- movingViewHeight;
					}
					// Applying the params again requests a layout at the new margins.
					joystick.setLayoutParams(params);
					break;
				}
				// Consuming every event, including ones not handled above, keeps the rest of the
				// gesture coming to this handle.
				return true;
			}
		});
	}

	public static void hide() {
		// The static view stays inflated, so a later show adds the same view again.
		ViewUtils.hide(view);
	}

	private static boolean isDeviceXLarge() {
		// Only the size bits of screenLayout are compared, against the extra-large class.
		return (AppActivity.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Registered only by the account-list button. It acts on release of the back key: it closes
	 * the list, unlocks the drawers, rebuilds the overlay through show and unregisters itself.
	 * Other keys and the key press itself return false and go on to other handlers.
	 */
	public static KeyInterceptor showSite = new KeyInterceptor() {
		@Override
		public boolean interceptKey(int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				if(!onPage) onPage = true;
				TopmostFragments.hide(AccountListBitrixMobile.class);
				AppActivity.instance.drawerController.unlockDrawers();
				show();
				AppActivity.instance.unregisterKeyEventInterceptor(this);
				return true;
			}
			return false;
		}
	};

}
