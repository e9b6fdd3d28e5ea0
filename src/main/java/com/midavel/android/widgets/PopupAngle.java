/*
 * A popup pointer view, one triangle high, that places an upward triangle under the horizontal
 * centre of its anchor. At each draw, onDraw converts the anchor's screen position into this
 * view's coordinates and keeps the triangle inside its own width. When the anchor is unmeasured or
 * hidden, it falls back to the edge named by the public position field, which is read at every
 * draw.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The pointer of a popup: a small upward triangle drawn under the centre of the anchor view that
 * opened the popup. When the anchor is not on screen, the pointer sits near the edge named by
 * position ("left" or "right").
 */
public class PopupAngle extends View {
    /**
     * Converted to pixels with the display density: at density 2 the triangle is 20 px high.
     */
    private static final float HEIGHT_DP = 10f;

    public String position;

    private final View anchor;
    private final float triangleHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int[] anchorLocation = new int[2];
    private final int[] ownLocation = new int[2];

    public PopupAngle(Context context, View anchor) {
        super(context);
        this.anchor = anchor;
        triangleHeight = HEIGHT_DP * context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the view takes the anchor's width; otherwise it takes the size
        // it is given.
        final int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? anchor.getWidth() : MeasureSpec.getSize(widthMeasureSpec);
        // ceil keeps a fractional height from being cut off; at density 1.5 the requested height
        // is 15.
        setMeasuredDimension(width, resolveSize((int) Math.ceil(triangleHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If the view was laid out shorter than the triangle, the triangle shrinks to fit.
        final float height = Math.min(triangleHeight, getHeight());
        // The half base equals the height, so the triangle is twice as wide as it is tall.
        final float halfBase = height;
        final float centerX;
        if (anchor.getWidth() > 0 && anchor.isShown()) {
            anchor.getLocationOnScreen(anchorLocation);
            getLocationOnScreen(ownLocation);
            // Example: anchor at screen x 100 and width 40, this view at x 60, gives centre 100 +
            // 20 - 60 = 60.
            centerX = anchorLocation[0] + anchor.getWidth() / 2f - ownLocation[0];
        } else if ("right".equals(position)) {
            centerX = getWidth() - 2 * halfBase;
        } else {
            centerX = 2 * halfBase;
        }
        // Clamped so the base never leaves the view: with width 300, halfBase 20 and centre 310, x
        // becomes 280.
        final float x = Math.max(halfBase, Math.min(getWidth() - halfBase, centerX));
        final float bottom = getHeight();
        path.reset();
        // Apex at the top of the triangle, base along the bottom edge of the view.
        path.moveTo(x, bottom - height);
        path.lineTo(x + halfBase, bottom);
        path.lineTo(x - halfBase, bottom);
        path.close();
        canvas.drawPath(path, paint);
    }
}
