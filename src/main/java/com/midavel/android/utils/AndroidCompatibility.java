/*
 * Chooses, by the running SDK level, between the current and the deprecated form of a View call,
 * so callers need no version check.
 */
package com.midavel.android.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls whose API changed across Android versions.
 */
public final class AndroidCompatibility {
    private AndroidCompatibility() {
    }

    @SuppressWarnings("deprecation")
    public static void setViewBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(background);
        else
            view.setBackgroundDrawable(background);
    }
}
