package com.midavel.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.midavel.android.utils.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds nine-patch drawables from plain bitmaps, which carry no nine-patch border of their own.
 */
public final class NinePatchBitmapFactory {
    /** Res_png_9patch: the region colour value meaning "not a single colour". */
    private static final int NO_COLOR = 0x00000001;

    private NinePatchBitmapFactory() {
    }

    /**
     * A drawable of the bitmap that stretches only the columns left..right-1 and the rows
     * top..bottom-1 (pixel coordinates in the bitmap); everything around them keeps its size. The
     * bands are kept inside the bitmap and at least one pixel wide. No content padding.
     */
    public static Drawable createNinePatchDrawable(Resources resources, Bitmap bitmap,
            int left, int top, int right, int bottom, String srcName) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int x0 = MathUtils.constrain(left, 0, Math.max(0, width - 1));
        final int x1 = MathUtils.constrain(right, x0 + 1, Math.max(x0 + 1, width));
        final int y0 = MathUtils.constrain(top, 0, Math.max(0, height - 1));
        final int y1 = MathUtils.constrain(bottom, y0 + 1, Math.max(y0 + 1, height));

        final byte[] chunk = createChunk(x0, x1, y0, y1, new Rect());
        return new NinePatchDrawable(resources, bitmap, chunk, new Rect(), srcName);
    }

    /**
     * The serialized Res_png_9patch chunk for one horizontal and one vertical stretch band, i.e.
     * a 3x3 grid of nine regions.
     */
    private static byte[] createChunk(int xStart, int xEnd, int yStart, int yEnd, Rect padding) {
        final int numXDivs = 2;
        final int numYDivs = 2;
        final int numColors = 9;
        final ByteBuffer buffer = ByteBuffer
                .allocate(32 + 4 * (numXDivs + numYDivs + numColors))
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);           // wasDeserialized: a serialized chunk is marked as such
        buffer.put((byte) numXDivs);
        buffer.put((byte) numYDivs);
        buffer.put((byte) numColors);
        buffer.putInt(0);               // xDivs offset (filled in when deserialized)
        buffer.putInt(0);               // yDivs offset
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);               // colors offset
        buffer.putInt(xStart);
        buffer.putInt(xEnd);
        buffer.putInt(yStart);
        buffer.putInt(yEnd);
        for (int i = 0; i < numColors; i++)
            buffer.putInt(NO_COLOR);
        return buffer.array();
    }
}
