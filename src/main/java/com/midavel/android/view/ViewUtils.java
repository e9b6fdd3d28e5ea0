package com.midavel.android.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Shows and hides overlay views. Both run at once on the UI thread and are posted to it from any
 * other thread.
 */
public final class ViewUtils {
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private ViewUtils() {
    }

    /**
     * Adds the view on top of the group's children when it has no parent yet, and makes it
     * visible.
     */
    public static void show(final View view, final ViewGroup group) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() == null)
                    group.addView(view);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Removes the view from its parent, so the next show puts it on top again. A null or detached
     * view is left as it is.
     */
    public static void hide(final View view) {
        if (view == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup)
                    ((ViewGroup) parent).removeView(view);
            }
        });
    }

    private static void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            UI_HANDLER.post(action);
    }
}
