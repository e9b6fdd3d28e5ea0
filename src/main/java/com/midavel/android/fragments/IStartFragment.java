/*
 * Lets a fragment start the app from a URL and callback ID, or from JSON data.
 */
package com.midavel.android.fragments;

import org.json.JSONObject;

public interface IStartFragment {
    public void fireStartApp(String requestedUrlStr, String callbackID);
    public void fireStartAppWithData(JSONObject eventDataJSON);
}
