package com.midavel.android.classes;

import android.support.v4.app.FragmentActivity;

/**
 * The object pages reach as "Bitrix24Android" (WebViewFragment adds it to every page). It exposes
 * no methods yet.
 */
public class JSInterface {
    private final FragmentActivity activity;

    public JSInterface(FragmentActivity activity) {
        this.activity = activity;
    }
}
