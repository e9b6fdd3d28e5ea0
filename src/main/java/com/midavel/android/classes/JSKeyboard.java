package com.midavel.android.classes;

import android.support.v4.app.FragmentActivity;

/**
 * The object pages reach as "BitrixKeyboard" (WebViewFragment adds it to every page). It exposes
 * no methods yet.
 */
public class JSKeyboard {
    private final FragmentActivity activity;

    public JSKeyboard(FragmentActivity activity) {
        this.activity = activity;
    }
}
