package com.midavel.android.fragments;

import android.widget.LinearLayout;

/**
 * The native input panel of a web page (R.id.nativeInput in webview_fragment).
 */
public class NativeInput {
    private final LinearLayout layout;

    public NativeInput(LinearLayout layout) {
        this.layout = layout;
    }
}
