/*
 * Gives each context one BitrixMobile instance whose cordova field is bound to the injected
 * activity on the first getPlugin call that finds it unset.
 */
package com.midavel.android.helpers;

import android.app.Activity;

import com.midavel.android.plugin.BitrixMobile;
import com.google.inject.Inject;

import org.apache.cordova.CordovaInterface;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class BitrixMobileHelper {
	@Inject
	private Activity mActivity;
	
	private BitrixMobile mBM = new BitrixMobile();
	public BitrixMobile getPlugin()
	{
		if (mBM.cordova ==null)
			mBM.cordova = (CordovaInterface)mActivity;
		return mBM;
	}
	
}
