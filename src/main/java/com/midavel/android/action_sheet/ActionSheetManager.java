/*
 * Keeps one ActionSheet per string ID for the host activity. Creating a sheet under an ID already
 * in use disposes the older sheet and replaces it, and dispose tears down every stored sheet and
 * then empties the map.
 */
package com.midavel.android.action_sheet;

import android.app.Activity;

import com.google.common.collect.HashBiMap;

import org.apache.cordova.CordovaWebView;

/**
 * An aggregate that keeps track of ActionSheets available for handling requests
 */
public class ActionSheetManager
{
	private final HashBiMap<String, ActionSheet> actionSheets = HashBiMap.create();
	private final Activity activity;

	public ActionSheetManager(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Disposes all stored action sheets
	 */
	public synchronized void dispose()
	{
		for (ActionSheet actionSheet : actionSheets.values())
		{
			actionSheet.dispose();
		}
		actionSheets.clear();
	}

	public synchronized ActionSheet createActionSheet(CordovaWebView webView, String id, String title)
	{
		if (id == null)
			throw new NullPointerException("id");

		ActionSheet actionSheet = new ActionSheet(activity, webView, id, title);
		// A plain put would drop the older sheet while it could still be on screen, so it is
		// hidden and its buttons removed first.
		if (actionSheets.containsKey(id))
		{
			actionSheets.get(id).dispose();
		}
		actionSheets.put(id, actionSheet);
		return actionSheet;
	}

	public ActionSheet getActionSheet(String id)
	{
		return actionSheets.get(id);
	}
}
