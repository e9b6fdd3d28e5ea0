/*
 * Holds a bubble centre that stays NaN until placeIfNeeded places it, on the first draw or hit
 * test, near the right edge and a third of the way down. updatePosition moves the centre, and
 * constrainPosition keeps the bubble with its border and label inside the bounds. computeLabelRect
 * derives the label from the centre, the arrow direction and the text. Both touchHits and draw use
 * it, so the touch area follows what is drawn. Each setter calls invalidateSelf to ask for a
 * redraw.
 */
package com.midavel.android.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.midavel.android.utils.MathUtils;

/**
 * The minimised call: a round avatar bubble drawn at a movable centre inside the bounds. Under the
 * bubble it shows either the call direction as an arrow on the LEFT or RIGHT side (incoming or
 * outgoing) or a short text such as the call time.
 */
public class MinimizedCallDrawable extends Drawable {

    public enum ArrowDirection {
        LEFT,
        RIGHT
    }

    /**
     * Sizes in dp, turned into pixels with the display density in the constructor.
     */
    private static final float RADIUS_DP = 32f;
    private static final float BORDER_DP = 2f;
    private static final float MARGIN_DP = 16f;
    private static final float LABEL_HEIGHT_DP = 18f;
    private static final float TEXT_SIZE_DP = 12f;

    private final float density;
    private final float radius;
    private final float labelHeight;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint avatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final Path arrowPath = new Path();
    private final RectF labelRect = new RectF();

    private Bitmap avatar;
    private ArrowDirection arrowDirection = ArrowDirection.RIGHT;
    private String text = null;
    private boolean showingText = false;

    /** Bubble centre; NaN until placed (first drawn or moved). */
    private float centerX = Float.NaN;
    private float centerY = Float.NaN;

    public MinimizedCallDrawable(Context context, Bitmap avatar) {
        density = context.getResources().getDisplayMetrics().density;
        radius = RADIUS_DP * density;
        labelHeight = LABEL_HEIGHT_DP * density;

        borderPaint.setColor(Color.WHITE);
        borderPaint.setShadowLayer(3 * density, 0, density, 0x80000000);
        // Translucent black label background; setAlpha scales its 0xCC alpha instead of replacing
        // it.
        labelPaint.setColor(0xCC000000);
        foregroundPaint.setColor(Color.WHITE);
        foregroundPaint.setTextSize(TEXT_SIZE_DP * density);
        foregroundPaint.setTextAlign(Paint.Align.CENTER);

        setAvatar(avatar);
    }

    public void setArrowDirection(ArrowDirection arrowDirection) {
        this.arrowDirection = arrowDirection;
        invalidateSelf();
    }

    /** The picture shown in the bubble, scaled to cover it and cropped; null shows none. */
    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
        // CLAMP edges; the shader's scale and offset are set in draw from the current centre.
        avatarPaint.setShader(avatar != null ? new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
        invalidateSelf();
    }

    /** Shows text under the bubble instead of the arrow. */
    public void showText(String text) {
        this.text = text;
        showingText = true;
        invalidateSelf();
    }

    /** Shows the direction arrow under the bubble instead of the text. */
    public void showArrow() {
        showingText = false;
        invalidateSelf();
    }

    /** Whether a point in bounds coordinates falls on the bubble or its label. */
    public boolean touchHits(float x, float y) {
        placeIfNeeded();
        final float dx = x - centerX;
        final float dy = y - centerY;
        // Comparing squared distances avoids a square root; the border ring is not part of the hit
        // circle.
        if (dx * dx + dy * dy <= radius * radius) {
            return true;
        }
        computeLabelRect();
        return labelRect.contains(x, y);
    }

    /** Moves the bubble centre to the point, kept so that the bubble stays inside the bounds. */
    public void updatePosition(float x, float y) {
        centerX = x;
        centerY = y;
        constrainPosition();
        invalidateSelf();
    }

    private void placeIfNeeded() {
        if (Float.isNaN(centerX) || Float.isNaN(centerY)) {
            final Rect bounds = getBounds();
            // Example at density 3, in bounds 1080 px wide starting at 0: radius 96 and margin 48
            // put the centre at x 936.
            centerX = bounds.right - MARGIN_DP * density - radius;
            centerY = bounds.top + bounds.height() / 3f;
            constrainPosition();
        }
    }

    private void constrainPosition() {
        final Rect bounds = getBounds();
        // The border widens the bubble, and the bottom limit also reserves half the label, which
        // hangs below the bubble. Example at density 3: extent 102, so centerY stays at most
        // bottom - 129.
        final float extent = radius + BORDER_DP * density;
        centerX = MathUtils.constrain(centerX, bounds.left + extent, bounds.right - extent);
        centerY = MathUtils.constrain(centerY, bounds.top + extent, bounds.bottom - extent - labelHeight / 2);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // An unplaced centre stays NaN, because constrain would carry the NaN through;
        // placeIfNeeded picks the default later.
        if (!Float.isNaN(centerX)) {
            constrainPosition();
        }
    }

    private void computeLabelRect() {
        final float labelWidth;
        if (showingText && text != null) {
            // Text width plus labelHeight gives half a label height of padding at each end; the
            // arrow label is 1.5 label heights wide, 81 px at density 3.
            labelWidth = foregroundPaint.measureText(text) + labelHeight;
        } else {
            labelWidth = labelHeight * 1.5f;
        }
        // The label is centred vertically on the bubble's lowest point.
        final float top = centerY + radius - labelHeight / 2;
        final float left;
        if (showingText) {
            left = centerX - labelWidth / 2;
        } else if (arrowDirection == ArrowDirection.LEFT) {
            // Arrow labels line up with the bubble's left or right edge, on the same side as the
            // arrow.
            left = centerX - radius;
        } else {
            left = centerX + radius - labelWidth;
        }
        labelRect.set(left, top, left + labelWidth, top + labelHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        // Empty bounds are skipped, so no centre is placed from zero-size bounds.
        if (getBounds().isEmpty()) {
            return;
        }
        placeIfNeeded();

        canvas.drawCircle(centerX, centerY, radius + BORDER_DP * density, borderPaint);
        if (avatar != null) {
            // The larger scale makes the bitmap cover the circle. Example: with radius 96, a
            // 100x200 avatar scales by 1.92 to 192x384 and is cropped top and bottom.
            final float scale = Math.max(2 * radius / avatar.getWidth(), 2 * radius / avatar.getHeight());
            shaderMatrix.setScale(scale, scale);
            // Centres the scaled bitmap on the bubble; the shader exists here because setAvatar
            // made one for this bitmap.
            shaderMatrix.postTranslate(centerX - avatar.getWidth() * scale / 2, centerY - avatar.getHeight() * scale / 2);
            avatarPaint.getShader().setLocalMatrix(shaderMatrix);
            canvas.drawCircle(centerX, centerY, radius, avatarPaint);
        }

        if (showingText && (text == null || text.isEmpty())) {
            // Text mode with no text draws no label.
            return;
        }
        computeLabelRect();
        final float corner = labelHeight / 2;
        canvas.drawRoundRect(labelRect, corner, corner, labelPaint);
        if (showingText) {
            final Paint.FontMetrics metrics = foregroundPaint.getFontMetrics();
            // ascent is negative, so this puts the middle of the glyph box on the label's centre
            // line.
            final float baseline = labelRect.centerY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(text, labelRect.centerX(), baseline, foregroundPaint);
        } else {
            // half is a quarter of the label height, so the triangle is half a label high; the
            // sign of tip points it left or right.
            final float half = labelHeight / 4;
            final float cx = labelRect.centerX();
            final float cy = labelRect.centerY();
            final float tip = arrowDirection == ArrowDirection.LEFT ? -half : half;
            arrowPath.reset();
            arrowPath.moveTo(cx + tip, cy);
            arrowPath.lineTo(cx - tip, cy - half);
            arrowPath.lineTo(cx - tip, cy + half);
            arrowPath.close();
            canvas.drawPath(arrowPath, foregroundPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        borderPaint.setAlpha(alpha);
        avatarPaint.setAlpha(alpha);
        // Example: alpha 128 gives round(204 * 128 / 255) = 102.
        labelPaint.setAlpha(Math.round(0xCC * alpha / 255f));
        foregroundPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the avatar takes the filter; the border, label and arrow keep their colours.
        avatarPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the round bubble and its shadow leave pixels around it uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
