// Plain stand-in for the media engine's video renderer (no media engine is bundled): it renders no video.
package com.midavel.android.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * The call's video area. Draws a solid dark background: dark grey while rendering, black when
 * stopped or paused.
 */
public class StreamView extends View {
    private static final int RENDERING_COLOR = Color.rgb(0x20, 0x20, 0x20);

    private boolean rendering = true;
    private boolean paused = false;

    public StreamView(Context context) {
        super(context);
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopRendering() {
        rendering = false;
        invalidate();
    }

    public void restartRendering() {
        rendering = true;
        invalidate();
    }

    /** Drops the streams shown; with none left there is nothing to render. */
    public void removeTracks() {
        rendering = false;
        invalidate();
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    public void onPause() {
        paused = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(rendering && !paused ? RENDERING_COLOR : Color.BLACK);
    }
}
