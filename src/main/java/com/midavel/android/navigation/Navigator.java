/*
 * Keeps a list of navigation layers whose last entry is the top one, starting with a single
 * primary layer. A modal page opens a new ordinary layer, which locks the drawers and saves the
 * action bar's left button. Closing that layer disposes it, reruns page-switch handling on the
 * layer below, restores the saved button and unlocks the drawers once the primary layer is on top
 * again. Most changes are posted through runOnUiThread.
 */
package com.midavel.android.navigation;

import android.support.v4.app.Fragment;
import android.widget.Button;

import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.IFragment;
import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.cordova.CordovaWebView;

public class Navigator {
	private final SliderContext activity;
	private final ArrayList<NavigationLayer> navigationLayers = new ArrayList<>();
	/**
	 * One entry is pushed per added layer and popped when an ordinary layer closes.
	 */
	private final Stack<Button> actionBarLeftButtonToRestore = new Stack<>();

	public boolean isOnPrimaryLayer() {
		return topLayer().getType() == NavigationLayer.Type.PRIMARY;
	}
	/**
	 * The most recently added layer; every page operation works on it.
	 */
	private NavigationLayer topLayer() {
		return navigationLayers.get(navigationLayers.size() - 1);
	}


	public Navigator(SliderContext activity) {
		this.activity = activity;
		// Like any added layer, this also pushes the current left button, which only ordinary
		// layers pop.
		addLayer(NavigationLayer.Type.PRIMARY); // initialize with primary navigation page layer
	}

	public void updateViews() {
		for (NavigationLayer navigationLayer : navigationLayers) {
			navigationLayer.updateViews();
		}
	}

	public void addPage(final IFragment page) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (page.isModal()) {
					addLayer(NavigationLayer.Type.ORDINARY);
				}

				topLayer().addPage(page);
			}
		});
	}

	private void addLayer(final NavigationLayer.Type layerType) {
		actionBarLeftButtonToRestore.push(activity.mActionBarController.getLeftButton());

		// runOnUiThread runs at once when called on the UI thread, so inside addPage the new layer
		// already exists when topLayer() is read.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				navigationLayers.add(new NavigationLayer(layerType, activity));

				if (layerType != NavigationLayer.Type.PRIMARY) {
					activity.drawerController.lockDrawers();
				}
			}
		});
	}

	public Fragment getFirstPage() {
		return navigationLayers.get(0).getFirstPage();
	}

	public Fragment getCurrentPage() {
		return topLayer().getCurrentPage();
	}

	/**
	 * Removes pages from the end until the current page is last, then removes it through
	 * removeTopPage, which may close an ordinary layer. With pages A, B, C and B current, C goes
	 * and then B.
	 */
	public void removeCurrentAndSubsequentPages() {
		NavigationLayer topLayer = topLayer();

		Fragment handledPage = topLayer.getCurrentPage();

		// removing all pages after handledPage starting from the end
		while (!topLayer.isEmpty()) {
			if (topLayer.getLastPage() == handledPage) {
				break;
			}

			topLayer.removeLastPage();
		}

		if (topLayer.getLastPage() == handledPage) {
			removeTopPage();
		}
	}

	public void removeTopPage() {
		// Checked before posting, so an empty top layer fails at once on the caller's thread.
		if (topLayer().isEmpty()) {
			throw new IllegalStateException("removeTopPage() called on empty page layer");
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (topLayer().getPageCount() > 1) {
					topLayer().removeLastPage();
				} else {
					// The primary layer can be emptied but is never removed.
					if (topLayer().getType() == NavigationLayer.Type.PRIMARY) {
						topLayer().removeLastPage();
					} else {
						// removing last page in any layer except primary...
						// ...should result in removing current layer:

						removeLayer(topLayer());
						topLayer().onSwitchedTo();

						// also, restoring left button after removing ordinary layer:

						activity.mActionBarController.setLeftButton(actionBarLeftButtonToRestore.pop());
					}
				}
			}
		});
	}

	public void clear() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Ordinary layers are emptied and removed one by one, each restoring its saved
				// left button, until only the primary layer is left, which is emptied but kept.
				while (topLayer().getType() != NavigationLayer.Type.PRIMARY) {
					topLayer().clear();
					removeLayer(topLayer());
					activity.mActionBarController.setLeftButton(actionBarLeftButtonToRestore.pop());
				}
				topLayer().clear();
			}
		});
	}

	private void removeLayer(final NavigationLayer navigationLayer) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				navigationLayers.remove(navigationLayer);
				navigationLayer.dispose();
				if (isOnPrimaryLayer())
					activity.drawerController.unlockDrawers();
			}
		});
	}

	public void switchToPreviousPage() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On a layer's first page, going back empties the layer; with more than one layer
				// the top one is also closed, while a lone primary layer is only emptied.
				if (topLayer().getCurrentPage() == topLayer().getFirstPage()) {
					topLayer().clear();

					if (navigationLayers.size() > 1) {
						removeLayer(topLayer());
						topLayer().onSwitchedTo();
						activity.mActionBarController.setLeftButton(actionBarLeftButtonToRestore.pop());
					}
				} else {
					topLayer().switchToPreviousPage();
				}
			}
		});
	}

	/**
	 * Sums pages across all layers, not just the top one.
	 */
	public int getPageCount() {
		int pageCount = 0;
		for (NavigationLayer navigationLayer : navigationLayers) {
			pageCount += navigationLayer.getPageCount();
		}

		return pageCount;
	}

	@Deprecated
	public void updateContextMenuSizes() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				topLayer().updateContextMenuSizes();
			}
		});
	}

	/**
	 * Scans every layer from the bottom up and returns the first web page whose web view is that
	 * same instance, or null when none is.
	 */
	public WebViewFragment findWebFragment(CordovaWebView webView) {
		for (NavigationLayer layer : navigationLayers) {
			final int pageCount = layer.getPageCount();
			for (int n = 0; n < pageCount; n++) {
				Fragment page = layer.getPage(n);
				if (page instanceof WebViewFragment && ((WebViewFragment) page).getWeb() == webView) {
					return (WebViewFragment) page;
				}
			}
		}

		return null;
	}
}
