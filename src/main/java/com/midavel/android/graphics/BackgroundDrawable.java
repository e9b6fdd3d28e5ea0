package com.midavel.android.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws an inner drawable over its whole bounds in one of three ways: stretched, tiled, or scaled
 * to cover the bounds with the overflow cropped. An inner drawable without an intrinsic size (a
 * colour, a bitmap drawable with no bitmap) is always stretched.
 */
public class BackgroundDrawable extends Drawable {

    public enum FillMode {
        /** Scaled to the bounds, ignoring the aspect ratio. */
        STRETCH,
        /** Repeated at its intrinsic size from the top left corner. */
        REPEAT,
        /** Scaled, keeping the aspect ratio, until it covers the bounds; centred and cropped. */
        FIT_WITH_CROP
    }

    private final Drawable inner;
    private final FillMode fillMode;
    /** A tiling copy of the inner bitmap, for REPEAT over a BitmapDrawable. */
    private final BitmapDrawable tiledBitmap;

    public BackgroundDrawable(Resources resources, Drawable inner, FillMode fillMode) {
        this.inner = inner;
        this.fillMode = fillMode;
        BitmapDrawable tiled = null;
        if (fillMode == FillMode.REPEAT && inner instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) inner).getBitmap();
            if (bitmap != null) {
                tiled = new BitmapDrawable(resources, bitmap);
                tiled.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
        tiledBitmap = tiled;
    }

    private boolean hasIntrinsicSize() {
        return inner.getIntrinsicWidth() > 0 && inner.getIntrinsicHeight() > 0;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (tiledBitmap != null) {
            tiledBitmap.setBounds(bounds);
        }
        if (fillMode == FillMode.FIT_WITH_CROP && hasIntrinsicSize()) {
            final int width = inner.getIntrinsicWidth();
            final int height = inner.getIntrinsicHeight();
            final float scale = Math.max((float) bounds.width() / width, (float) bounds.height() / height);
            final int scaledWidth = Math.round(width * scale);
            final int scaledHeight = Math.round(height * scale);
            final int left = bounds.left + (bounds.width() - scaledWidth) / 2;
            final int top = bounds.top + (bounds.height() - scaledHeight) / 2;
            inner.setBounds(left, top, left + scaledWidth, top + scaledHeight);
        } else if (fillMode == FillMode.REPEAT && hasIntrinsicSize()) {
            inner.setBounds(0, 0, inner.getIntrinsicWidth(), inner.getIntrinsicHeight());
        } else {
            inner.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.clipRect(bounds);
        if (fillMode == FillMode.REPEAT && tiledBitmap != null) {
            tiledBitmap.draw(canvas);
        } else if (fillMode == FillMode.REPEAT && hasIntrinsicSize()) {
            // Not a bitmap: draws copies at the intrinsic size.
            final int width = inner.getIntrinsicWidth();
            final int height = inner.getIntrinsicHeight();
            for (int y = bounds.top; y < bounds.bottom; y += height) {
                for (int x = bounds.left; x < bounds.right; x += width) {
                    inner.setBounds(x, y, x + width, y + height);
                    inner.draw(canvas);
                }
            }
        } else {
            inner.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        inner.setAlpha(alpha);
        if (tiledBitmap != null) {
            tiledBitmap.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        inner.setColorFilter(colorFilter);
        if (tiledBitmap != null) {
            tiledBitmap.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return inner.getOpacity();
    }
}
