/*
 * Builds its view in code, with no layout resource: a full-screen dimmed layer with a centered,
 * tinted indeterminate spinner.
 */
package com.midavel.android.auth;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.midavel.android.R;

/**
 * A topmost overlay (shown through TopmostFragments) with a spinner while an operation runs. It
 * takes the touches, and AppActivity swallows keys while it shows.
 */
public class OperationProgressFragment extends Fragment {
    /**
     * The empty public constructor lets the framework re-create the fragment.
     */
    public OperationProgressFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 128 of 255 is about half opaque, so the screen behind stays visible but dimmed.
        root.setBackgroundColor(Color.argb(128, 0, 0, 0));
        // The layer takes the taps, so views underneath can't be pressed while it shows.
        root.setClickable(true);

        final ProgressBar progress = new ProgressBar(inflater.getContext());
        progress.setIndeterminate(true);
        // SRC_ATOP tints the spinner in the ring color and keeps the drawable's shape and alpha.
        progress.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.progress_bar_ring_color), PorterDuff.Mode.SRC_ATOP);
        root.addView(progress, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return root;
    }
}
