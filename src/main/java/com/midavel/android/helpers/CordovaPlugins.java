/*
 * An application-wide singleton that hands out the injected BitrixMobile plugin, binding it to
 * AppActivity.instance on first use.
 */
package com.midavel.android.helpers;

import com.midavel.android.AppActivity;
import com.midavel.android.plugin.BitrixMobile;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.cordova.CordovaPlugin;

@Singleton
public class CordovaPlugins {
	@Inject
	private BitrixMobile bitrixMobile;
	
	public BitrixMobile getBitrixMobile() {
		return getPluginSetUp(bitrixMobile);
	}
	
	
	/**
	 * This assigns cordova only when it is unset, so an existing binding is kept. If
	 * AppActivity.instance is still null, the field stays null and the check runs again on the
	 * next call.
	 */
	private static <T extends CordovaPlugin> T getPluginSetUp(T plugin){
		if(plugin.cordova == null){
			plugin.cordova = AppActivity.instance;
		}
		return plugin;
	}
}
