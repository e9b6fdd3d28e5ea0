package com.midavel.android.sliding_panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports the touches passing through it to a SlidingPanelTouchInterface and
 * otherwise dispatches them as usual, consuming nothing itself.
 */
public class TouchTrackingLayout extends FrameLayout implements SlidingPanel.TouchInterfaceUser {
    private SlidingPanelTouchInterface touchInterface = null;
    /** Raw (screen) y of the previous event; raw, since this view may move with the panel. */
    private float lastRawY;

    public TouchTrackingLayout(Context context) {
        super(context);
    }

    public TouchTrackingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSlidingPanelTouchInterface(SlidingPanelTouchInterface slidingPanelTouchInterface) {
        touchInterface = slidingPanelTouchInterface;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchInterface != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawY = event.getRawY();
                    touchInterface.onTouchDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float rawY = event.getRawY();
                    final int deltaY = (int) (rawY - lastRawY);
                    if (deltaY != 0) {
                        // Only the whole pixels reported are taken off, so no motion is lost.
                        lastRawY += deltaY;
                        touchInterface.onTouchMove(deltaY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchInterface.onTouchUpOrCancel();
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
