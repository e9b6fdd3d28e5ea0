/*
 * Calls window.<receiverName>.CallBackExecute in the web view, with the callback id first as a
 * quoted JS string and each argument deep-serialized to JSON by flexjson. Example: receiver "app",
 * id 7 and args "x", 3 produce window.app.CallBackExecute('7',"x",3);.
 */
package com.midavel.android.web;

import com.midavel.android.functional.Fn;

import flexjson.JSONSerializer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CordovaWebView;

public class WebUtils {
	public static void executeBxCallback(
		CordovaWebView webView,
		String receiverName,
		int callbackId,
		Object... args
	) {
		String[] argStrings = Fn.map(args, new Fn.Unary<String, Object>() {
			final JSONSerializer jsonSerializer = new JSONSerializer();

			@Override
			public String apply(Object argument) {
				return jsonSerializer.deepSerialize(argument);
			}
		});

		// The id is passed as a single-quoted JS string, not a number.
		final String callbackIdString = String.format("'%s'", callbackId);
		final String[] callBackExecuteArgs = ArrayUtils.addAll(new String[] {callbackIdString, }, argStrings);

		final String jsCode = String.format("window.%s.CallBackExecute(%s);", receiverName, StringUtils.join(callBackExecuteArgs, ','));
		webView.sendJavascript(jsCode);
	}
}
