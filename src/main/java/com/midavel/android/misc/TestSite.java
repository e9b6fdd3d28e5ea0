/*
 * Builds, once, a full-screen layout with one button in the bottom-right corner, and shows it over
 * the app's topmost view group on every call. Pressing the button on a web page opens an action
 * sheet with six numbered actions on that page.
 */
package com.midavel.android.misc;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;

public class TestSite {
	/**
	 * Created on the first show() and reused afterwards, so the button and its listener are set up
	 * only once.
	 */
	private static LinearLayout testSite = null;

	public static void show() {
		final AppActivity appActivity = AppActivity.instance;

		if (TestSite.testSite == null) {
			TestSite.testSite = new LinearLayout(appActivity);
			TestSite.testSite.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			TestSite.testSite.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

			Button button = new Button(appActivity);
			TestSite.testSite.addView(button);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On any other kind of current page the click does nothing.
					if (appActivity.getNavigator().getCurrentPage() instanceof WebViewFragment) {
						WebViewFragment fragment = (WebViewFragment)appActivity.getNavigator().getCurrentPage();
						ActionSheetManager manager = fragment.getActionSheetManager();
						ActionSheet as = manager.createActionSheet(fragment.getWeb(), Utils.createUniqueName("ActionSheet"), "What to do?");

						// Button i gets the id "button" plus i, the label "Action " plus i and i
						// itself, so ids run from button0 to button5.
						for (int i=0; i<6; i++) {
							as.addButton(String.format("button%s", i), String.format("Action %s", i), i);
						}

						as.show();
					}
				}
			});
		}

		ViewUtils.show(testSite, Utils.getAppTopMostViewGroup());
	}
}
