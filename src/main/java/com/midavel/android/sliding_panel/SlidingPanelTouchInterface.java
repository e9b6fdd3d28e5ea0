package com.midavel.android.sliding_panel;

/**
 * Receives the touch stream of a content view: a press, each move (vertical distance since the
 * previous one, positive downwards) and the release or cancel.
 */
public interface SlidingPanelTouchInterface {
    void onTouchDown();

    void onTouchUpOrCancel();

    void onTouchMove(int deltaY);
}
