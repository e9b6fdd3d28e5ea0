/*
 * Manages one stack of pages shown in its own pager, which grows in when created and shrinks out
 * on dispose. New pages go at the end after any pages beyond the current one are dropped, so going
 * forward from a middle page discards what followed it. Every page switch, from a swipe or from
 * code, goes through onPageSwitch, which hides the keyboard, updates the action bar from the new
 * page and sends web pages JavaScript events saying they were hidden or opened. lastPosition
 * carries state from one switch to the next. Added web pages are registered on the JS event bus,
 * and every removed page is unregistered.
 */
package com.midavel.android.navigation;

import android.animation.Animator;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;
import com.midavel.android.events.EventHidePopup;
import com.midavel.android.fragments.IFragment;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.ContextMenu;

class NavigationLayer {
	public enum Type {
		PRIMARY, ORDINARY
	}

	private final SliderContext activity;
	private final FragmentStackPagerAdapter pagerAdapter;
	private final ViewPager viewPager;
	/**
	 * Read once from resources and used both for the grow-in animation in the constructor and the
	 * shrink-out in dispose().
	 */
	private final int animationDuration;
	private final Type type;
	private FrameLayout layerContainerView = null;
	/**
	 * Position handled by the previous onPageSwitch; compared with the new position to decide
	 * whether the old page gets an onHidePage event.
	 */
	private int lastPosition = 0;
	/**
	 * Shared by all layers so each pager gets a distinct view id, starting at 1.
	 */
	private static int nextId = 1;

	/**
	 * Pairs a matching web page with its adapter index so it can be given new data and switched
	 * to.
	 */
	private static class ReusableWebPage {
		public final WebViewFragment fragment;
		public final int index;

		private ReusableWebPage(WebViewFragment fragment, int index) {
			this.fragment = fragment;
			this.index = index;
		}
	}

	public NavigationLayer(Type type, SliderContext activity) {
		this.type = type;
		this.activity = activity;
		pagerAdapter = new FragmentStackPagerAdapter(this.activity.getSupportFragmentManager());
		viewPager = createAndSetupViewPager(activity, pagerAdapter);
		animationDuration = activity.getResources().getInteger(R.integer.navigationLayerAnimationDurationMsec);

		// Starts fully shrunk and transparent so the layer grows in from nothing over
		// animationDuration.
		viewPager.setScaleX(0.0f);
		viewPager.setScaleY(0.0f);
		viewPager.setAlpha(0.0f);

		viewPager.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(animationDuration).start();
	}

	/**
	 * Attaches the pager to its container only once; primary layers go into pageLayers, ordinary
	 * ones into rootContainer. If the container isn't found yet, a later call tries again.
	 */
	public void updateViews() {
		if (layerContainerView == null) {
			layerContainerView = (FrameLayout) activity.findViewById(type == Type.PRIMARY
					 ? R.id.pageLayers
					 : R.id.rootContainer);

			if (layerContainerView != null) {
				layerContainerView.addView(viewPager);
			}
		}
	}

	private ViewPager createAndSetupViewPager(Context context, FragmentStackPagerAdapter pagerAdapter) {
		ViewPager viewPager = new BXViewPager(context);
		((BXViewPager)viewPager).isMotionEnabled = activity.getResources().getBoolean(R.bool.useSlider);
		viewPager.setId(nextId++);
		viewPager.setClickable(true);
		viewPager.setAdapter(pagerAdapter);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

		// Ordinary layers start below the action bar, offset by its height at creation time;
		// primary layers fill their container.
		if (type == Type.ORDINARY) {
			lp.setMargins(0, AppActivity.instance.mActionBarController.getActionBar().getHeight(), 0, 0);
		}

		viewPager.setLayoutParams(lp);

		// Swipes reach onPageSwitch through this listener; switches from code that leave the pager
		// where it was are handled in setViewPagerCurrentItem.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int newPosition) {
				onPageSwitch(newPosition);
			}
		});

		return viewPager;
	}

	public Type getType() {
		return type;
	}

	private void hideSoftwareKeyboard(ViewPager viewPager) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
	}

	private void updateActionBarAccordingTo(IFragment page) {
		activity.mActionBarController.setTitleIcon(page.getTitleIcon());
		activity.mActionBarController.setTitle(page.getTitle());
		activity.mActionBarController.setDescription(page.getDescription());
		activity.mActionBarController.setTitleCallback(page.getTitleCallback());
		activity.mActionBarController.setTitleBarGravity(page.getTitleBarGravity());

		// Only primary layers show informers, except on list pages, and decide title bar
		// visibility; ordinary layers always hide the informers.
		if (type == Type.PRIMARY) {
			if (page.asFragment() instanceof ListFragment) {
				activity.mActionBarController.hideActionBarInformers();
			} else {
				activity.mActionBarController.showActionBarInformers();
			}

			// With the modern style in use, both the stored preference and the page must allow it
			// for the title bar to show with notifications on the right; otherwise notifications
			// are centered and the title bar is hidden.
			if (activity.getResources().getBoolean(R.bool.usingModernStyleFlag)) {
				if (activity.mPref.getModernStyleFlag() && page.getBx24ModernStyleFlag()) {
					activity.mActionBarController.setNotificationsGravity("right");
					activity.mActionBarController.showTitleBar();
				} else {
					activity.mActionBarController.setNotificationsGravity("center");
					activity.mActionBarController.hideTitleBar();
				}
			} else {
				activity.mActionBarController.showTitleBar();
			}
		} else {
			activity.mActionBarController.hideActionBarInformers();
		}
	}

	/**
	 * Runs the constructor's animation in reverse; only once it ends are all pages removed and the
	 * pager detached from its container.
	 */
	public void dispose() {
		viewPager.animate()
			.scaleX(0.0f)
			.scaleY(0.0f)
			.alpha(0.0f)
			.setDuration(animationDuration)
			.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override
				public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					clear();
					layerContainerView.removeView(viewPager);
				}
				@Override
				public void onAnimationCancel(Animator animation) {}
			})
			.start();
	}

	/**
	 * Removes from the end one page at a time, so each page is unregistered from the JS bus and
	 * the offscreen limit follows the shrinking count.
	 */
	public void clear() {
		while (pagerAdapter.getCount() > 0) {
			removeLastPage();
		}
	}

	/**
	 * A unique web page whose URL matches an open page is not added. The open page gets the new
	 * data and is switched to instead, and the new page leaves the event bus again.
	 */
	public void addPage(IFragment page) {
		activity.mEventManager.fire(new EventHidePopup());

		boolean replacePage = false;

		if (page instanceof WebViewPage) {
			BitrixMobile.getJsEventbus().register(page);
			WebViewFragment newFragment = ((WebViewPage) page).asWebViewFragment();
			if (newFragment.isUnique()) {
				ReusableWebPage reusablePage = findReusableWebPage(newFragment.getUrl());
				if (reusablePage != null) {
					replacePage = true;
					reuseWebPage(reusablePage, newFragment.getData());
					BitrixMobile.getJsEventbus().unregister(page);
				}
			}
		}

		if (!replacePage) {
			addPageToEnd(page);
		}
	}

	/**
	 * Scans from index 0 and returns the first web page whose URL matches, compared through the
	 * case-ignoring URL helper; pages without a URL never match. Returns null when nothing
	 * matches.
	 */
	private ReusableWebPage findReusableWebPage(String url) {
		ReusableWebPage reusablePage = null;

		for (int n = 0; n < pagerAdapter.getCount(); n++) {
			WebViewFragment webFragment = null;
			Fragment fragment = pagerAdapter.getItem(n);
			if (fragment instanceof WebViewFragment) {
				webFragment = (WebViewFragment) fragment;
			}
			String fragmentUrl = webFragment != null ? webFragment.getUrl() : null;
			if (fragmentUrl != null && Utils.equalsIgnoreCaseUrls(url,fragmentUrl)) {
				reusablePage = new ReusableWebPage(webFragment, n);
				break;
			}
		}

		return reusablePage;
	}

	private void reuseWebPage(ReusableWebPage reusablePage, String data) {
		reusablePage.fragment.setData(data);
		setViewPagerCurrentItem(reusablePage.index);
	}

	/**
	 * Pages after the current one go first, so with pages A, B, C and B current, adding D leaves
	 * A, B, D with D shown.
	 */
	private void addPageToEnd(IFragment page) {
		int currentPosition = viewPager.getCurrentItem();

		removeAfter(currentPosition);
		pagerAdapter.add(page.asFragment());
		updateViewPagerOffscreenPageLimit();
		switchToLastPage();
	}

	public boolean isEmpty() {
		return getPageCount() == 0;
	}

	public int getPageCount() {
		return pagerAdapter.getCount();
	}

	public Fragment getCurrentPage() {
		return pagerAdapter.getItem(viewPager.getCurrentItem());
	}

	public Fragment getFirstPage() {
		return pagerAdapter.getItem(0);
	}

	public Fragment getLastPage() {
		return pagerAdapter.getItem(pagerAdapter.getCount() - 1);
	}

	public Fragment getPage(int position) {
		return pagerAdapter.getItem(position);
	}

	public void switchToLastPage() {
		setViewPagerCurrentItem(pagerAdapter.getCount() - 1);
	}

	public void switchToPreviousPage() {
		setViewPagerCurrentItem(viewPager.getCurrentItem() - 1);
	}

	private void setViewPagerCurrentItem(int itemPosition) {
		boolean unchanged = itemPosition == viewPager.getCurrentItem();
		viewPager.setCurrentItem(itemPosition, true);
		if (unchanged) {
			onPageSwitch(itemPosition); // onPageSelected is not fired when the page isn't actually switched
		}
	}

	public void updateContextMenuSizes() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int n = 0; n < pagerAdapter.getCount(); n++) {
					Fragment fragment = pagerAdapter.getItem(n);
					if (fragment instanceof IFragment) {
						ContextMenu contextMenu = ((IFragment) fragment).getContextMenu();
						if (contextMenu != null) {
							contextMenu.updateSize();
							if (viewPager.getCurrentItem() == n && contextMenu.getMenuWindow().isShowing()) {
								contextMenu.refresh();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Keeping the limit equal to the page count makes the pager retain the views of all pages
	 * instead of only those next to the current one.
	 */
	private void updateViewPagerOffscreenPageLimit() {
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
	}

	public void removeLastPage() {
		remove(getLastPage());
	}

	private void remove(int position) {
		Fragment page = pagerAdapter.getItem(position);
		if (page != null) {
			remove(page);
		}
	}

	/**
	 * Walks backwards from the last index down to position + 1; with 5 pages and position 2 it
	 * removes index 4, then 3.
	 */
	private void removeAfter(int position) {
		for (int n = pagerAdapter.getCount() - 1; n > position; n--) {
			remove(n);
		}
	}

	/**
	 * Unregisters from the bus before removing from the adapter, then shrinks the offscreen limit
	 * to the new count.
	 */
	private void remove(Fragment page) {
		BitrixMobile.getJsEventbus().unregister(page);
		pagerAdapter.remove(page);
		updateViewPagerOffscreenPageLimit();
	}

	/**
	 * For "onOpenPage" the events are onOpenPageBefore and onOpenPageAfter; the try/catch keeps a
	 * page without BX from raising a script error. Nothing is sent while the fragment has no web
	 * view.
	 */
	private static void sendPageChangeEvents(WebViewFragment switchedFragment, String eventName) {
		WebView web = switchedFragment.getWeb();
		if (web != null) {
			// fires both the "Before" and the "After" variant of the event
			web.sendJavascript(String.format("try{BX.onCustomEvent(\"%sBefore\",[])}catch(e){}", eventName));
			web.sendJavascript(String.format("try{BX.onCustomEvent(\"%sAfter\",[])}catch(e){}", eventName));
		}
	}

	/**
	 * Reruns switch handling for the current page so the action bar and page events match this
	 * layer again after the layer above it is removed.
	 */
	public void onSwitchedTo() {
		onPageSwitch(viewPager.getCurrentItem());
	}

	private void onPageSwitch(int newPosition) {
		// The old page is only told it was hidden when the position really changed, while the new
		// page gets onOpenPage either way.
		if (newPosition != lastPosition) {
			Fragment oldFragment = pagerAdapter.getItem(lastPosition);
			if (oldFragment instanceof WebViewFragment) {
				sendPageChangeEvents((WebViewFragment)oldFragment, "onHidePage");
			}
		}

		hideSoftwareKeyboard(viewPager);

		Fragment switchedFragment = pagerAdapter.getItem(newPosition);
		if (switchedFragment instanceof IFragment) {
			IFragment switchedPage = (IFragment) switchedFragment;
			activity.mActionBarController.addButtons(switchedPage);
			updateActionBarAccordingTo(switchedPage);
		}
		if (switchedFragment instanceof WebViewFragment) {
			sendPageChangeEvents((WebViewFragment)switchedFragment, "onOpenPage");
		}

		// Recorded last so the next switch knows which page to hide.
		lastPosition = newPosition;
	}
}
