package com.midavel.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import roboguice.fragment.RoboFragment;

/**
 * A fragment whose views keep no saved state: every view of its tree has saving switched off
 * once the view exists, so nothing is saved or restored for it.
 */
public class NoViewSaveFragment extends RoboFragment {
    public NoViewSaveFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        disableSaving(getView());
    }

    private static void disableSaving(View view) {
        if (view == null) {
            return;
        }
        view.setSaveEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableSaving(group.getChildAt(i));
            }
        }
    }
}
