/*
 * Keeps one mutable map from string key to ListAdapter per context, as scoped by the roboguice
 * context singleton; getAdapters returns the live map, so callers share registrations.
 */
package com.midavel.android.helpers;

import com.midavel.android.adapters.ListAdapter;

import java.util.HashMap;

import roboguice.inject.ContextSingleton;

/**
 * Adapters for collections
 */
@ContextSingleton
public class AdapterHelper {

	private HashMap<String, ListAdapter> mAdapterList = new HashMap<String, ListAdapter>();
	public HashMap<String, ListAdapter> getAdapters() {
		return mAdapterList;
	}
}
